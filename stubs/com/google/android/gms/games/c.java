/*
 * Stand-in for Play Games' holder of its API objects (com.google.android.gms.games.c): each
 * field is one API of the Play Games stand-in.
 */
package com.google.android.gms.games;

public final class c {

  /** Players. */
  public static final k l = new k();

  // social gaming: achievements f, events g, leaderboards h, quests n, requests o

  // turn-based multiplayer: invitations i, matches j

  // cloud saves: snapshots p
  public static final com.google.android.gms.games.snapshot.f p = new com.google.android.gms.games.snapshot.f();

  private c() {
  }

}
