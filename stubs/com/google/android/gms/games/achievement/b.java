/*
 * Stand-in for Play Games' AchievementBuffer (com.google.android.gms.games.achievement.b): the
 * achievements a load of the Play Games stand-in answers.
 */
package com.google.android.gms.games.achievement;

import java.util.ArrayList;

public class b extends ArrayList<a> {

  /** Releases the buffer. */
  public void a() {
    clear();
  }

  public int b() {
    return size();
  }

  public a b(int index) {
    return get(index);
  }

}
