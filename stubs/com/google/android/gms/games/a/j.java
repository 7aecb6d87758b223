/*
 * Stand-in for Play Games' Leaderboards API (the type of com.google.android.gms.games.c.h): the
 * leaderboards of the Play Games stand-in, which the host run defines and may fill with other
 * players' scores. Submitted scores are kept with their time; a load answers each player's best
 * score in the time span (a day, a week, all time), of everyone or of the player and friends.
 */
package com.google.android.gms.games.a;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.PlayGamesServer;
import com.google.android.gms.games.g;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class j implements PlayGamesServer.Part {

  /** The answer of a load of scores. */
  public static final class b extends PlayGamesServer.Answer<f> {
    b(int status, f scores) {
      super(status, scores);
    }
  }

  /** The status of a load of a leaderboard that does not exist. */
  public static final int STATUS_UNKNOWN_LEADERBOARD = 1;
  private static final long DAY = 24L * 60 * 60 * 1000;

  private final Map<String, List<e>> leaderboards = new HashMap<String, List<e>>();

  public j() {
    PlayGamesServer.register(this);
  }

  public void reset() {
    leaderboards.clear();
  }

  public void define(String id) {
    leaderboards.put(id, new ArrayList<e>());
  }

  /** A score submitted at a time; one of an unknown leaderboard is dropped. */
  public void submit(String id, g player, long value, long timestamp) {
    if (leaderboards.containsKey(id)) {
      leaderboards.get(id).add(new e(player, value, timestamp));
    }
  }

  /** The UI of all leaderboards. */
  public Intent a(GoogleApiClient client) {
    PlayGamesServer.check(client);
    return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
  }

  /** The UI of one leaderboard. */
  public Intent a(GoogleApiClient client, String id) {
    return a(client).putExtra("leaderboard", id);
  }

  /** Submits the signed-in player's score. */
  public void a(GoogleApiClient client, String id, long score) {
    PlayGamesServer.check(client);
    submit(id, PlayGamesServer.localPlayer(), score, System.currentTimeMillis());
  }

  /** Loads the best scores: span 0 a day, 1 a week, 2 all time; collection 0 everyone, 1 friends. */
  public com.google.android.gms.common.api.e<b> a(GoogleApiClient client, String id, int span, int collection, int maxResults) {
    PlayGamesServer.check(client);
    List<e> submitted = leaderboards.get(id);
    if (submitted == null) {
      return new com.google.android.gms.common.api.e<b>(new b(STATUS_UNKNOWN_LEADERBOARD, null));
    }
    long since = span == 0 ? System.currentTimeMillis() - DAY : span == 1 ? System.currentTimeMillis() - 7 * DAY : Long.MIN_VALUE;
    Map<String, e> best = new LinkedHashMap<String, e>();
    for (e score : submitted) {
      String playerId = score.j().b();
      boolean shown = collection == 0 || playerId.equals(PlayGamesServer.localPlayer().b()) || PlayGamesServer.isFriend(playerId);
      if (shown && score.timestamp >= since && (!best.containsKey(playerId) || best.get(playerId).e() < score.e())) {
        best.put(playerId, score);
      }
    }
    f scores = new f();
    scores.addAll(best.values());
    Collections.sort(scores, new Comparator<e>() {
      public int compare(e first, e second) {
        return Long.compare(second.e(), first.e());
      }
    });
    scores.subList(Math.min(maxResults, scores.size()), scores.size()).clear();
    return new com.google.android.gms.common.api.e<b>(new b(0, scores));
  }

}
