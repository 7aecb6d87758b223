/*
 * Stand-in for Play Games' holder of its API objects (com.google.android.gms.games.c): each
 * field is one API of the Play Games stand-in.
 */
package com.google.android.gms.games;

public final class c {

  /** Players. */
  public static final k l = new k();

  // social gaming: achievements f, events g, leaderboards h, quests n, requests o

  /** Turn-based multiplayer: invitations, matches. */
  public static final com.google.android.gms.games.multiplayer.Invitations i = new com.google.android.gms.games.multiplayer.Invitations();
  public static final com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer j = new com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer();

  // cloud saves: snapshots p

  private c() {
  }

}
