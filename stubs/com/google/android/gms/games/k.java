/*
 * Stand-in for Play Games' Players API (the type of com.google.android.gms.games.c.l, also
 * Games.Players): the signed-in player of the Play Games stand-in.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class k {

  /** The signed-in player's id. */
  public String a(GoogleApiClient client) {
    return b(client).b();
  }

  /** The signed-in player. */
  public g b(GoogleApiClient client) {
    PlayGamesServer.check(client);
    return PlayGamesServer.localPlayer();
  }

  public String getCurrentPlayerId(GoogleApiClient client) {
    return a(client);
  }

  public Player getCurrentPlayer(GoogleApiClient client) {
    return b(client);
  }

}
