/*
 * Stand-in for Play Games' OnTurnBasedMatchUpdateReceivedListener
 * (com.google.android.gms.games.multiplayer.turnbased.b): hears the matches the Play Games
 * stand-in pushes.
 */
package com.google.android.gms.games.multiplayer.turnbased;

public interface b {

  void a(c match);

  /** That match was removed. */
  void a(String matchId);

}
