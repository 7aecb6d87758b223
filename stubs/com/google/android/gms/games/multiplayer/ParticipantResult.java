/*
 * Stand-in for Play Games' ParticipantResult (com.google.android.gms.games.multiplayer): a
 * participant's result (0 win, 1 loss, 2 tie, 3 none) and place, given when a match of the Play
 * Games stand-in is finished.
 */
package com.google.android.gms.games.multiplayer;

public final class ParticipantResult {

  public final String participantId;
  public final int result;
  public final int placing;

  public ParticipantResult(String participantId, int result, int placing) {
    this.participantId = participantId;
    this.result = result;
    this.placing = placing;
  }

}
