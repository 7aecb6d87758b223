/*
 * Stand-in for Play Games' TurnBasedMultiplayer (com.google.android.gms.games.multiplayer.turnbased.f):
 * the answers of the turn-based API of the Play Games stand-in (see TurnBasedMultiplayer).
 */
package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.games.PlayGamesServer;

public final class f {

  /** The answer of a cancel: the match id. */
  public static final class a extends PlayGamesServer.Answer<String> {
    a(int status, String matchId) {
      super(status, matchId);
    }

    public String a() {
      return c();
    }
  }

  /** The answer of a create or a rematch: the new match. */
  public static final class b extends PlayGamesServer.Answer<com.google.android.gms.games.multiplayer.turnbased.c> {
    b(int status, com.google.android.gms.games.multiplayer.turnbased.c match) {
      super(status, match);
    }
  }

  /** The answer of a leave. */
  public static final class c extends PlayGamesServer.Answer<com.google.android.gms.games.multiplayer.turnbased.c> {
    c(int status, com.google.android.gms.games.multiplayer.turnbased.c match) {
      super(status, match);
    }
  }

  /** The answer of a load. */
  public static final class d extends PlayGamesServer.Answer<com.google.android.gms.games.multiplayer.turnbased.a> {
    d(int status, com.google.android.gms.games.multiplayer.turnbased.a response) {
      super(status, response);
    }
  }

  /** The answer of a turn or a finish. */
  public static final class e extends PlayGamesServer.Answer<com.google.android.gms.games.multiplayer.turnbased.c> {
    e(int status, com.google.android.gms.games.multiplayer.turnbased.c match) {
      super(status, match);
    }
  }

  private f() {
  }

}
