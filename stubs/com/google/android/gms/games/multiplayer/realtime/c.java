/*
 * Stand-in for Play Games' RoomConfig (com.google.android.gms.games.multiplayer.realtime.c): the
 * auto-match criteria of a new match of the Play Games stand-in.
 */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

public final class c {

  private c() {
  }

  /** The criteria; the stand-in opens a slot for each player that may be auto-matched. */
  public static Bundle a(int minPlayers, int maxPlayers, long exclusiveBitMask) {
    Bundle criteria = new Bundle();
    criteria.putInt("max_automatch_players", maxPlayers);
    return criteria;
  }

}
