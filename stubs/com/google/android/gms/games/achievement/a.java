/*
 * Stand-in for Play Games' Achievement (com.google.android.gms.games.achievement.a): one
 * achievement the Play Games stand-in holds, standard or incremental, with its steps and state.
 */
package com.google.android.gms.games.achievement;

public class a {

  public static final int TYPE_STANDARD = 0;
  public static final int TYPE_INCREMENTAL = 1;
  public static final int STATE_UNLOCKED = 0;
  public static final int STATE_REVEALED = 1;

  private final String id;
  private final String name;
  private final int type;
  private final int totalSteps;
  private int currentSteps;
  private int state = STATE_REVEALED;

  /** totalSteps counts for an incremental achievement only. */
  public a(String id, String name, int type, int totalSteps) {
    this.id = id;
    this.name = name;
    this.type = type;
    this.totalSteps = totalSteps;
  }

  public String b() {
    return id;
  }

  /** The type. */
  public int c() {
    return type;
  }

  public String d() {
    return name;
  }

  /** The steps that unlock an incremental achievement. */
  public int h() {
    return totalSteps;
  }

  /** The state. */
  public int k() {
    return state;
  }

  /** The steps reached. */
  public int l() {
    return currentSteps;
  }

  void unlock() {
    state = STATE_UNLOCKED;
    currentSteps = totalSteps;
  }

  /** Steps only rise, and reaching the total unlocks. */
  void setSteps(int steps) {
    if (type == TYPE_INCREMENTAL && steps > currentSteps) {
      currentSteps = Math.min(steps, totalSteps);
      if (currentSteps == totalSteps) {
        unlock();
      }
    }
  }

}
