/*
 * Stand-in for Play Games' Quest (com.google.android.gms.games.quest.b): a quest of the Play
 * Games stand-in.
 */
package com.google.android.gms.games.quest;

public interface b {

  int STATE_UPCOMING = 1;
  int STATE_OPEN = 2;
  int STATE_ACCEPTED = 3;
  int STATE_COMPLETED = 4;
  int STATE_EXPIRED = 5;
  int STATE_FAILED = 6;
  int[] QUEST_STATE_ALL = {STATE_UPCOMING, STATE_OPEN, STATE_ACCEPTED, STATE_COMPLETED, STATE_EXPIRED, STATE_FAILED};

  String b();

  /** The name. */
  String c();

  /** The description. */
  String d();

  /** The current milestone. */
  a g();

  String getIconImageUrl();

  String getBannerImageUrl();

  /** The state. */
  int j();

  /** When the quest ends. */
  long m();

  /** When the quest starts. */
  long p();

}
