/*
 * Stand-in for Play Games' LeaderboardScore (com.google.android.gms.games.a.e): one score on a
 * leaderboard of the Play Games stand-in, with its player and when it was submitted.
 */
package com.google.android.gms.games.a;

import android.net.Uri;

import com.google.android.gms.games.g;

public class e {

  private final g player;
  private final long value;
  final long timestamp;

  public e(g player, long value, long timestamp) {
    this.player = player;
    this.value = value;
    this.timestamp = timestamp;
  }

  /** The raw score. */
  public long e() {
    return value;
  }

  /** The scorer's icon. */
  public Uri h() {
    return player.g();
  }

  /** The scorer. */
  public g j() {
    return player;
  }

}
