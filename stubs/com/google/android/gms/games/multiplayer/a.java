/*
 * Stand-in for Play Games' Invitation (com.google.android.gms.games.multiplayer.a): the local
 * player's invitation to a turn-based match of the Play Games stand-in.
 */
package com.google.android.gms.games.multiplayer;

public class a {

  private final f inviter;

  public a(f inviter) {
    this.inviter = inviter;
  }

  /** The participant who made the match. */
  public f d() {
    return inviter;
  }

}
