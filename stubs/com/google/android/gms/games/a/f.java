/*
 * Stand-in for Play Games' LeaderboardScoreBuffer (com.google.android.gms.games.a.f): the scores
 * a load of the Play Games stand-in answers, best first.
 */
package com.google.android.gms.games.a;

import java.util.ArrayList;

public class f extends ArrayList<e> {

  /** Releases the buffer. */
  public void a() {
    clear();
  }

  public int b() {
    return size();
  }

  public e b(int index) {
    return get(index);
  }

}
