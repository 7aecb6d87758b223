/*
 * Stand-in for Play Games' TurnBasedMatchConfig (com.google.android.gms.games.multiplayer.turnbased.e)
 * and its builder: the invited players, the auto-match criteria and the variant of a new match of
 * the Play Games stand-in.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Bundle;

import java.util.ArrayList;

public class e {

  public static final class a {
    private final e config = new e();

    /** The invited players' ids. */
    public a a(ArrayList<String> players) {
      if (players != null) {
        config.players.addAll(players);
      }
      return this;
    }

    public a a(Bundle autoMatchCriteria) {
      config.autoMatch = autoMatchCriteria;
      return this;
    }

    public a a(int variant) {
      config.variant = variant;
      return this;
    }

    public e a() {
      return config;
    }
  }

  final ArrayList<String> players = new ArrayList<String>();
  Bundle autoMatch;
  int variant = -1;

  public static a e() {
    return new a();
  }

}
