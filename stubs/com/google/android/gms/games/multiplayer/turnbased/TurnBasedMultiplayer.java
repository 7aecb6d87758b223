/*
 * Stand-in for Play Games' TurnBasedMultiplayer API (the type of com.google.android.gms.games.c.j):
 * the turn-based matches of the Play Games stand-in, in memory. A match is made from the
 * select-opponents result (the local player first, with the first turn, then the invited players)
 * or by the host run for another player (create); turns pass among the participants (see c);
 * finish, leave, cancel and rematch change a match's status. The host run plays the other
 * participants' turns (play), picks a match in the inbox (pick) and removes matches (remove): what
 * reaches the local player is pushed to the connected clients' listeners, as an invitation when
 * the turn first reaches them. The select-opponents UI and the inbox are Games activities whose
 * result the host run gives (extras "players", "min_automatch_players", "max_automatch_players";
 * "turn_based_match").
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.e;
import com.google.android.gms.games.PlayGamesServer;
import com.google.android.gms.games.g;
import com.google.android.gms.games.multiplayer.ParticipantResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TurnBasedMultiplayer implements PlayGamesServer.Part {

  /** The status of a call on a match the service doesn't hold. */
  static final int NOT_FOUND = 6506;

  private final Map<String, c> matches = new LinkedHashMap<String, c>();
  private int made;

  public TurnBasedMultiplayer() {
    PlayGamesServer.register(this);
  }

  public void reset() {
    matches.clear();
    made = 0;
  }

  /** Makes a match of these players in turn order, the local player among them. */
  public c create(List<g> players, int slots, int variant) {
    c match = new c("M" + ++made, players, slots, variant);
    matches.put(match.c(), match);
    return match;
  }

  /** Another participant plays a turn (see c.turn): an invitation or the match reaches the local player. */
  public int play(String matchId, String participantId, byte[] data, String next) {
    final c match = matches.get(matchId);
    int before = match.a(match.m()).b();
    int code = match.turn(participantId, data, next);
    int mine = match.a(match.m()).b();
    if (code == 0 && before == 0 && mine == 1) {
      PlayGamesServer.push("invitations", (com.google.android.gms.games.multiplayer.e listener) -> listener.a(new com.google.android.gms.games.multiplayer.a(match.i().get(0))));
    } else if (code == 0 && mine == 2) {
      PlayGamesServer.push("matches", (b listener) -> listener.a(match));
    }
    return code;
  }

  /** The match the player picks in the inbox (the host run gives it as the inbox's result), accepting an invitation to it. */
  public c pick(String matchId) {
    c match = matches.get(matchId);
    if (match.a(match.m()).b() == 1) {
      match.a(match.m()).status = 2;
    }
    return match;
  }

  /** The match leaves the service: the local player hears it, as an invitation while only invited. */
  public void remove(final String matchId) {
    c match = matches.remove(matchId);
    if (match.a(match.m()).b() == 1) {
      PlayGamesServer.push("invitations", (com.google.android.gms.games.multiplayer.e listener) -> listener.a(matchId));
    } else {
      PlayGamesServer.push("matches", (b listener) -> listener.a(matchId));
    }
  }

  /** Creates a match from the select-opponents result. */
  public e<f.b> a(GoogleApiClient client, com.google.android.gms.games.multiplayer.turnbased.e config) {
    PlayGamesServer.check(client);
    List<g> players = new ArrayList<g>();
    players.add(PlayGamesServer.localPlayer());
    for (String id : config.players) {
      players.add(PlayGamesServer.player(id));
    }
    int slots = config.autoMatch == null ? 0 : config.autoMatch.getInt("max_automatch_players");
    boolean valid = !players.contains(null) && players.size() + slots > 1;
    return new e<f.b>(new f.b(valid ? 0 : c.INVALID, valid ? create(players, slots, config.variant) : null));
  }

  /** Takes the local player's turn. */
  public e<f.e> a(GoogleApiClient client, String matchId, byte[] data, String next) {
    c match = find(client, matchId);
    return new e<f.e>(new f.e(match == null ? NOT_FOUND : match.turn(match.m(), data, next), match));
  }

  /** Finishes the match for the local player. */
  public e<f.e> a(GoogleApiClient client, String matchId, byte[] data, ParticipantResult[] results) {
    c match = find(client, matchId);
    return new e<f.e>(new f.e(match == null ? NOT_FOUND : match.finish(data, results), match));
  }

  /** Leaves during the local player's turn, handing it to next. */
  public e<f.c> a(GoogleApiClient client, String matchId, String next) {
    c match = find(client, matchId);
    return new e<f.c>(new f.c(match == null ? NOT_FOUND : match.leave(true, next), match));
  }

  /** Leaves during another's turn. */
  public e<f.c> b(GoogleApiClient client, String matchId) {
    c match = find(client, matchId);
    return new e<f.c>(new f.c(match == null ? NOT_FOUND : match.leave(false, null), match));
  }

  public e<f.a> c(GoogleApiClient client, String matchId) {
    c match = find(client, matchId);
    return new e<f.a>(new f.a(match == null ? NOT_FOUND : match.cancel(), matchId));
  }

  /** A rematch of a complete match: its players again, the local player first, its data as the previous data. */
  public e<f.b> a(GoogleApiClient client, String matchId) {
    c match = find(client, matchId);
    c rematch = null;
    if (match != null && match.p()) {
      List<g> players = new ArrayList<g>(match.players);
      players.remove(PlayGamesServer.localPlayer());
      players.add(0, PlayGamesServer.localPlayer());
      rematch = create(players, 0, match.variant);
      rematch.previousData = match.n();
      match.rematchId = rematch.c();
    }
    return new e<f.b>(new f.b(match == null ? NOT_FOUND : rematch == null ? c.INVALID : 0, rematch));
  }

  /** Loads the local player's matches in those statuses, and their invitations. */
  public e<f.d> a(GoogleApiClient client, int[] statuses) {
    PlayGamesServer.check(client);
    com.google.android.gms.games.multiplayer.b invitations = new com.google.android.gms.games.multiplayer.b();
    d loaded = new d();
    for (c match : matches.values()) {
      int mine = match.a(match.m()).b();
      if (mine == 1) {
        invitations.add(new com.google.android.gms.games.multiplayer.a(match.i().get(0)));
      }
      for (int status : statuses) {
        if (status == match.f() && (mine == 2 || mine == 5)) {
          loaded.add(match);
        }
      }
    }
    return new e<f.d>(new f.d(0, new a(invitations, loaded)));
  }

  public void a(GoogleApiClient client, b listener) {
    PlayGamesServer.check(client);
    client.listeners.put("matches", listener);
  }

  public void b(GoogleApiClient client) {
    PlayGamesServer.check(client);
    client.listeners.remove("matches");
  }

  /** The select-opponents UI. */
  public Intent a(GoogleApiClient client, int minPlayers, int maxPlayers, boolean autoMatch) {
    PlayGamesServer.check(client);
    return new Intent("com.google.android.gms.games.SHOW_SELECT_OPPONENTS").putExtra("min_players", minPlayers)
        .putExtra("max_players", maxPlayers).putExtra("allow_automatch", autoMatch);
  }

  /** The match inbox. */
  public Intent a(GoogleApiClient client) {
    PlayGamesServer.check(client);
    return new Intent("com.google.android.gms.games.SHOW_MULTIPLAYER_INBOX");
  }

  private c find(GoogleApiClient client, String matchId) {
    PlayGamesServer.check(client);
    return matches.get(matchId);
  }

}
