/*
 * Stand-in for Play Games' OnInvitationReceivedListener (com.google.android.gms.games.multiplayer.e):
 * hears the invitations the Play Games stand-in pushes.
 */
package com.google.android.gms.games.multiplayer;

public interface e {

  void a(a invitation);

  /** The invitation to that match was removed. */
  void a(String invitationId);

}
