/*
 * Stand-in for the Play Games service and the game's server behind it (a sign-in service, not
 * rebuilt here): its state lives in memory. It holds the one local player who signs in, the other
 * players, whether the player is signed in on this device, what the service hands over with the
 * next sign-in (a pushed request, quest, match or snapshot) and the connected clients it pushes
 * to. Each API of the stand-in (achievements, leaderboards, ...) keeps its own state as a Part.
 * The host run seeds the state; reset() empties all of it.
 */
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.f;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlayGamesServer {

  /** A part of the service that keeps its own state; it registers itself when it is made. */
  public interface Part {
    void reset();
  }

  /** Hands a push to a listener. */
  public interface Push<L> {
    void to(L listener);
  }

  /** An answer of the service: a status and what it carries. */
  public static class Answer<T> implements f {
    private final Status status;
    private final T value;

    public Answer(int status, T value) {
      this.status = new Status(status);
      this.value = value;
    }

    public Status b() {
      return status;
    }

    public T c() {
      return value;
    }
  }

  private static final List<Part> parts = new ArrayList<Part>();
  private static final List<GoogleApiClient> clients = new ArrayList<GoogleApiClient>();
  private static final Map<String, g> players = new HashMap<String, g>();
  private static final Set<String> friends = new HashSet<String>();
  private static final Map<String, Object> hints = new HashMap<String, Object>();
  private static g localPlayer;
  private static boolean signedIn;

  private PlayGamesServer() {
  }

  /** Empties the service: no players, no one signed in, and every part's state cleared. */
  public static void reset() {
    clients.clear();
    players.clear();
    friends.clear();
    hints.clear();
    localPlayer = null;
    signedIn = false;
    for (Part part : parts) {
      part.reset();
    }
  }

  public static void register(Part part) {
    parts.add(part);
  }

  /** The player of this device, who signs in; with none, sign-in fails. */
  public static void setLocalPlayer(g player) {
    localPlayer = player;
    players.put(player.b(), player);
  }

  public static g localPlayer() {
    return localPlayer;
  }

  /** Another player the service knows, a friend of the local player or not. */
  public static void addPlayer(g player, boolean friend) {
    players.put(player.b(), player);
    if (friend) {
      friends.add(player.b());
    }
  }

  public static g player(String id) {
    return players.get(id);
  }

  public static boolean isFriend(String id) {
    return friends.contains(id);
  }

  /**
   * Something the service hands over with the next sign-in, by kind: "requests" (an
   * ArrayList of GameRequest), "quest" (a quest.b); GameHelper's getters read them.
   */
  public static void hint(String kind, Object value) {
    hints.put(kind, value);
  }

  /** Signs the local player in on a client; the hints then go with that sign-in. */
  public static boolean connect(GoogleApiClient client) {
    if (localPlayer == null) {
      return false;
    }
    if (!clients.contains(client)) {
      clients.add(client);
    }
    signedIn = true;
    return true;
  }

  /** The hints of this sign-in, handed over once. */
  public static Map<String, Object> takeHints() {
    Map<String, Object> taken = new HashMap<String, Object>(hints);
    hints.clear();
    return taken;
  }

  /** Whether the player signed in on this device and has not signed out since. */
  public static boolean isSignedIn() {
    return signedIn;
  }

  public static void signOut() {
    signedIn = false;
  }

  /** The Games APIs refuse a client that is not connected. */
  public static void check(GoogleApiClient client) {
    if (client == null || !client.d()) {
      throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }
  }

  /** Hands a push to the listener of that kind on each connected client, on the main thread. */
  @SuppressWarnings("unchecked")
  public static <L> void push(String kind, final Push<L> push) {
    for (GoogleApiClient client : clients) {
      final L listener = (L) client.listeners.get(kind);
      if (client.d() && listener != null) {
        post(new Runnable() {
          public void run() {
            push.to(listener);
          }
        });
      }
    }
  }

  public static void post(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

}
