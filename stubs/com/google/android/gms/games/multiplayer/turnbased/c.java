/*
 * Stand-in for Play Games' TurnBasedMatch (com.google.android.gms.games.multiplayer.turnbased.c):
 * one match of the Play Games stand-in as the local player sees it, kept up to date by
 * TurnBasedMultiplayer: its participants in turn order (p_1, p_2, ...), whose turn it is, the data
 * of the last turn, the data of the match it is a rematch of and the auto-match slots still open.
 * Its status: 0 auto-matching (an open slot has the turn), 1 active, 2 complete, 3 expired,
 * 4 canceled.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.PlayGamesServer;
import com.google.android.gms.games.g;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.android.gms.games.multiplayer.f;

import java.util.ArrayList;
import java.util.List;

public class c implements Parcelable {

  /** The status of a call the match is in no state for. */
  static final int INVALID = 6502;

  final List<g> players;
  public final int variant;
  byte[] previousData;
  String rematchId;
  private final String id;
  private final ArrayList<f> participants = new ArrayList<f>();
  private final int slots;
  private String me;
  private int status = 1;
  private String pending;
  private byte[] data;

  /** The players in turn order, the local player among them; the first joins and has the turn. */
  c(String id, List<g> players, int slots, int variant) {
    this.id = id;
    this.players = players;
    this.slots = slots;
    this.variant = variant;
    for (g player : players) {
      f participant = new f("p_" + (participants.size() + 1), player, participants.isEmpty() ? 2 : 0);
      participants.add(participant);
      if (player == PlayGamesServer.localPlayer()) {
        me = participant.i();
      }
    }
    pending = participants.get(0).i();
  }

  /**
   * Plays participantId's turn: keeps the data and hands the turn to next (who is invited if the
   * turn reaches them for the first time), or to an open auto-match slot when next is null.
   */
  int turn(String participantId, byte[] data, String next) {
    f nextParticipant = next == null ? null : a(next);
    if (status != 1 || !participantId.equals(pending)
        || (next == null ? slots == 0 : nextParticipant == null || nextParticipant.status > 2)) {
      return INVALID;
    }
    a(participantId).status = 2;
    if (next == null) {
      status = 0;
    } else if (nextParticipant.status == 0) {
      nextParticipant.status = 1;
    }
    pending = next;
    this.data = data;
    return 0;
  }

  /** The local player finishes: in their turn, or to confirm a match another finished. */
  int finish(byte[] data, ParticipantResult[] results) {
    f mine = a(me);
    if (!(status == 1 && me.equals(pending) || status == 2 && mine.status == 2)) {
      return INVALID;
    }
    for (int i = 0; results != null && i < results.length; i++) {
      if (a(results[i].participantId) != null) {
        a(results[i].participantId).result = results[i];
      }
    }
    if (data != null) {
      this.data = data;
    }
    mine.status = 5;
    status = 2;
    pending = null;
    return 0;
  }

  int cancel() {
    if (status > 1) {
      return INVALID;
    }
    status = 4;
    pending = null;
    return 0;
  }

  /** The local player leaves; during their turn it goes to next first. */
  int leave(boolean duringTurn, String next) {
    int code = duringTurn ? turn(me, data, next) : status > 1 || me.equals(pending) ? INVALID : 0;
    if (code == 0) {
      a(me).status = 4;
    }
    return code;
  }

  public String c() {
    return id;
  }

  /** The status. */
  public int f() {
    return status;
  }

  /** The local player's turn status: 0 invited, 1 theirs (to play or to confirm the end), 2 another's, 3 none. */
  public int g() {
    int mine = a(me).status;
    if (mine == 1) {
      return 0;
    }
    if (status == 1 && me.equals(pending) || status == 2 && mine == 2) {
      return 1;
    }
    return status <= 1 ? 2 : 3;
  }

  public ArrayList<f> i() {
    return participants;
  }

  /** The local player's participant id. */
  public String m() {
    return me;
  }

  /** The data of the last turn. */
  public byte[] n() {
    return data;
  }

  /** Whether a rematch can be made. */
  public boolean p() {
    return status == 2 && rematchId == null;
  }

  /** The data of the match this is a rematch of. */
  public byte[] r() {
    return previousData;
  }

  /** The open auto-match slots. */
  public int u() {
    return slots;
  }

  /** The participant ids in turn order. */
  public ArrayList<String> w() {
    ArrayList<String> ids = new ArrayList<String>();
    for (f participant : participants) {
      ids.add(participant.i());
    }
    return ids;
  }

  public f a(String participantId) {
    for (f participant : participants) {
      if (participant.i().equals(participantId)) {
        return participant;
      }
    }
    return null;
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
  }

}
