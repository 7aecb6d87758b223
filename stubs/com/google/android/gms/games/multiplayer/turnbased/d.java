/*
 * Stand-in for Play Games' TurnBasedMatchBuffer (com.google.android.gms.games.multiplayer.turnbased.d):
 * the matches a load of the Play Games stand-in answers.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import java.util.ArrayList;

public class d extends ArrayList<c> {

  /** Releases the buffer. */
  public void a() {
    clear();
  }

  public int b() {
    return size();
  }

  public c a(int index) {
    return get(index);
  }

}
