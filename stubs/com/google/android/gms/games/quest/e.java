/*
 * Stand-in for Play Games' QuestUpdateListener (com.google.android.gms.games.quest.e): hears the
 * quests the Play Games stand-in completes while the player is signed in.
 */
package com.google.android.gms.games.quest;

public interface e {

  void a(b quest);

}
