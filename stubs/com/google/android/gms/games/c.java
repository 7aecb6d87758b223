/*
 * Stand-in for Play Games' holder of its API objects (com.google.android.gms.games.c): each
 * field is one API of the Play Games stand-in.
 */
package com.google.android.gms.games;

public final class c {

  /** Players. */
  public static final k l = new k();

  // social gaming: achievements f, events g, leaderboards h, quests n, requests o
  public static final com.google.android.gms.games.achievement.d f = new com.google.android.gms.games.achievement.d();
  public static final com.google.android.gms.games.a.j h = new com.google.android.gms.games.a.j();
  public static final com.google.android.gms.games.quest.f n = new com.google.android.gms.games.quest.f();
  /** Events count towards quests, so the quests object serves both. */
  public static final com.google.android.gms.games.quest.f g = n;
  public static final com.google.android.gms.games.request.c o = new com.google.android.gms.games.request.c();

  /** Turn-based multiplayer: invitations, matches. */
  public static final com.google.android.gms.games.multiplayer.Invitations i = new com.google.android.gms.games.multiplayer.Invitations();
  public static final com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer j = new com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer();

  // cloud saves: snapshots p
  public static final com.google.android.gms.games.snapshot.f p = new com.google.android.gms.games.snapshot.f();

  private c() {
  }

}
