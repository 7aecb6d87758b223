/*
 * Stand-in for Play Games' Participant (com.google.android.gms.games.multiplayer.f): a player's
 * place in a match of the Play Games stand-in, with its participant id, its status (0 not invited
 * yet, 1 invited, 2 joined, 3 declined, 4 left, 5 finished, 6 unresponsive) and, once the match
 * is finished, its result. Only the local player and their friends see who the player is; others
 * see the name and the icon alone.
 */
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

import com.google.android.gms.games.PlayGamesServer;
import com.google.android.gms.games.g;

public class f {

  private final String id;
  private final g player;
  /** The status; the turn-based API changes it. */
  public int status;
  /** The result given when the match was finished. */
  public ParticipantResult result;

  public f(String id, g player, int status) {
    this.id = id;
    this.player = player;
    this.status = status;
  }

  /** The status. */
  public int b() {
    return status;
  }

  /** The display name. */
  public String f() {
    return player.c();
  }

  /** The icon image, or null. */
  public Uri g() {
    return player.g();
  }

  /** The participant id. */
  public String i() {
    return id;
  }

  /** The player, or null for one the local player doesn't know. */
  public g j() {
    return player == PlayGamesServer.localPlayer() || PlayGamesServer.isFriend(player.b()) ? player : null;
  }

}
