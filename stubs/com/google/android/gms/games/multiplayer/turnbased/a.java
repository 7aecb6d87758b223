/*
 * Stand-in for Play Games' LoadMatchesResponse (com.google.android.gms.games.multiplayer.turnbased.a):
 * what a load of the Play Games stand-in's turn-based matches answers.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.games.multiplayer.b;

public class a {

  private final b invitations;
  private final d matches;

  a(b invitations, d matches) {
    this.invitations = invitations;
    this.matches = matches;
  }

  /** The local player's invitations. */
  public b a() {
    return invitations;
  }

  public d b() {
    return matches;
  }

}
