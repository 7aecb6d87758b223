/*
 * Stand-in for Play Games' Invitations API (the type of com.google.android.gms.games.c.i): the
 * client's listener for the invitations the Play Games stand-in pushes (see
 * turnbased.TurnBasedMultiplayer, which keeps the matches they invite to).
 */
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.PlayGamesServer;

public class Invitations {

  public void a(GoogleApiClient client, e listener) {
    PlayGamesServer.check(client);
    client.listeners.put("invitations", listener);
  }

  public void a(GoogleApiClient client) {
    PlayGamesServer.check(client);
    client.listeners.remove("invitations");
  }

}
