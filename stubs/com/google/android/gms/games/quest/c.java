/*
 * Stand-in for Play Games' QuestBuffer (com.google.android.gms.games.quest.c): the quests a load
 * of the Play Games stand-in answers.
 */
package com.google.android.gms.games.quest;

import java.util.ArrayList;

public class c extends ArrayList<b> {

  /** Releases the buffer. */
  public void a() {
    clear();
  }

  public int b() {
    return size();
  }

  public b a(int index) {
    return get(index);
  }

}
