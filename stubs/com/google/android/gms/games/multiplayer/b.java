/*
 * Stand-in for Play Games' InvitationBuffer (com.google.android.gms.games.multiplayer.b): the
 * invitations a load of the Play Games stand-in answers.
 */
package com.google.android.gms.games.multiplayer;

import java.util.ArrayList;

public class b extends ArrayList<a> {

  /** Releases the buffer. */
  public void a() {
    clear();
  }

  public int b() {
    return size();
  }

}
