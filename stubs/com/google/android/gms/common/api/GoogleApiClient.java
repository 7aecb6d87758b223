/*
 * Stand-in for Play services' GoogleApiClient: the connection to the Play Games stand-in
 * (PlayGamesServer) that GameHelper builds. It knows the APIs asked for, whether it is connected,
 * the listeners registered through the Games APIs (the service pushes to them while the client is
 * connected) and the gravity of the Games popups.
 */
package com.google.android.gms.common.api;

import com.google.android.gms.games.PlayGamesServer;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {

  /** The APIs asked for, as GameHelper's client flags (1 games, 4 and 8 cloud). */
  public final int clients;
  /** The listeners registered through the Games APIs, by kind ("requests", "quests", ...). */
  public final Map<String, Object> listeners = new HashMap<String, Object>();
  /** Set by Games.setGravityForPopups. */
  public int popupGravity;
  private boolean connected;

  public GoogleApiClient(int clients) {
    this.clients = clients;
  }

  /** Whether the client is connected. */
  public boolean d() {
    return connected;
  }

  /** Connects the local player, if any API was asked for and the service lets the player in. */
  public boolean connect() {
    connected = clients != 0 && PlayGamesServer.connect(this);
    return connected;
  }

  public void disconnect() {
    connected = false;
  }

}
