/*
 * Stand-in for Play Games' Milestone (com.google.android.gms.games.quest.a): the milestone of a
 * quest of the Play Games stand-in, reached when an event's count since the quest was accepted
 * hits its target.
 */
package com.google.android.gms.games.quest;

public class a {

  public static final int STATE_NOT_STARTED = 1;
  public static final int STATE_NOT_COMPLETED = 2;
  public static final int STATE_COMPLETED_NOT_CLAIMED = 3;
  public static final int STATE_CLAIMED = 4;

  private final String id;
  final String eventId;
  private final long target;
  private final byte[] reward;
  long progress;
  int state = STATE_NOT_STARTED;

  public a(String id, String eventId, long target, byte[] reward) {
    this.id = id;
    this.eventId = eventId;
    this.target = target;
    this.reward = reward;
  }

  public String b() {
    return id;
  }

  /** The progress. */
  public long c() {
    return progress;
  }

  /** The state. */
  public int e() {
    return state;
  }

  /** The target progress. */
  public long f() {
    return target;
  }

  /** The reward data. */
  public byte[] g() {
    return reward;
  }

}
