/*
 * Stand-in for Play Games' Games class under its readable names: the same API objects as
 * com.google.android.gms.games.c, and the gravity of the Games popups.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {

  public static final k Players = c.l;
  public static final com.google.android.gms.games.request.c Requests = c.o;
  public static final com.google.android.gms.games.quest.f Quests = c.n;

  private Games() {
  }

  public static void setGravityForPopups(GoogleApiClient client, int gravity) {
    client.popupGravity = gravity;
  }

}
