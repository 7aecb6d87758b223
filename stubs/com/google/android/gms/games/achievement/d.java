/*
 * Stand-in for Play Games' Achievements API (the type of com.google.android.gms.games.c.f): the
 * achievements of the Play Games stand-in, which the host run defines; loads answer their state
 * or the failure the host run sets (loadStatus), unlocks and steps change it, and the
 * achievements UI is a Games activity whose result the host run gives.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.e;
import com.google.android.gms.games.PlayGamesServer;

import java.util.LinkedHashMap;
import java.util.Map;

public class d implements PlayGamesServer.Part {

  /** The answer of a load. */
  public static final class a extends PlayGamesServer.Answer<b> {
    a(int status, b achievements) {
      super(status, achievements);
    }
  }

  private final Map<String, com.google.android.gms.games.achievement.a> achievements = new LinkedHashMap<String, com.google.android.gms.games.achievement.a>();
  /** The status loads answer: 0, or a failure such as 7 (a network error) with no achievements. */
  public int loadStatus;

  public d() {
    PlayGamesServer.register(this);
  }

  public void reset() {
    achievements.clear();
    loadStatus = 0;
  }

  public void define(com.google.android.gms.games.achievement.a achievement) {
    achievements.put(achievement.b(), achievement);
  }

  /** Loads the player's achievements. */
  public e<a> a(GoogleApiClient client, boolean forceReload) {
    PlayGamesServer.check(client);
    b buffer = new b();
    if (loadStatus == 0) {
      buffer.addAll(achievements.values());
    }
    return new e<a>(new a(loadStatus, buffer));
  }

  /** Unlocks an achievement; an unknown id changes nothing. */
  public void a(GoogleApiClient client, String id) {
    PlayGamesServer.check(client);
    if (achievements.containsKey(id)) {
      achievements.get(id).unlock();
    }
  }

  /** Sets an incremental achievement's steps to at least the given number. */
  public void a(GoogleApiClient client, String id, int steps) {
    PlayGamesServer.check(client);
    if (achievements.containsKey(id)) {
      achievements.get(id).setSteps(steps);
    }
  }

  /** The achievements UI. */
  public Intent a(GoogleApiClient client) {
    PlayGamesServer.check(client);
    return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
  }

}
