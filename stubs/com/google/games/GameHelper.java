/*
 * Stand-in for the Play Games game helper (com.google.games.GameHelper): it signs the one local
 * player of the Play Games stand-in (PlayGamesServer) in and out, connects again when the
 * activity starts if the player signed in before, hands on what the service delivered with the
 * sign-in, and tells its listener of sign-in, sign-out and a closed Games UI.
 */
package com.google.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.PlayGamesServer;
import com.google.android.gms.games.request.GameRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GameHelper {

  /** The listener of the helper. */
  public interface a {
    void onSignInFailed();

    void onSignInSucceeded(GameHelper helper);

    void onSignOut();

    void onPlayServicesWillStop();

    void onClosedUI();
  }

  /** The result code of a Games UI in which the player signed out. */
  static final int RESULT_RECONNECT_REQUIRED = 10001;

  private final GoogleApiClient client;
  private final int uiRequestCode;
  private a listener;
  /** What the service handed over with this sign-in, by kind (see PlayGamesServer.hint). */
  private final Map<String, Object> hints = new HashMap<String, Object>();

  /** signInRequestCode is kept for a sign-in UI, which the stand-in does not show. */
  public GameHelper(Activity activity, int clients, int signInRequestCode, int uiRequestCode) {
    this.client = new GoogleApiClient(clients);
    this.uiRequestCode = uiRequestCode;
  }

  public void a(a listener) {
    this.listener = listener;
  }

  /** The activity started: connects again if the player signed in before. */
  public void a(Activity activity) {
    if (!c() && PlayGamesServer.isSignedIn()) {
      connect();
    }
  }

  /** The activity stopped: disconnects. */
  public void d() {
    client.disconnect();
  }

  public GoogleApiClient b() {
    return client;
  }

  /** Whether the player is signed in. */
  public boolean c() {
    return client.d();
  }

  /** Sign-in asked for by the player; the listener hears the outcome. */
  public void o() {
    connect();
  }

  /** Signs the player out; the caller reports it. */
  public void l() {
    PlayGamesServer.signOut();
    client.disconnect();
  }

  /** A result for one of the helper's request codes: its Games UI closed. */
  public void a(int requestCode, int resultCode, Intent data) {
    if (requestCode == uiRequestCode) {
      b(resultCode);
      listener.onClosedUI();
    }
  }

  /** The result code of a Games UI: when the player signed out there, the listener hears it. */
  public void b(int resultCode) {
    if (resultCode == RESULT_RECONNECT_REQUIRED && c()) {
      l();
      listener.onSignOut();
    }
  }

  // What came with the sign-in. social gaming: k() requests, f() quest, i() clears them
  @SuppressWarnings("unchecked")
  public ArrayList<GameRequest> k() {
    return (ArrayList<GameRequest>) hint("requests");
  }

  public com.google.android.gms.games.quest.b f() {
    return (com.google.android.gms.games.quest.b) hint("quest");
  }

  public void i() {
    hints.remove("requests");
    hints.remove("quest");
  }

  /** Turn-based multiplayer: the match the player opened before this sign-in, or null. */
  public com.google.android.gms.games.multiplayer.turnbased.c j() {
    return (com.google.android.gms.games.multiplayer.turnbased.c) hint("match");
  }

  // cloud saves: e(), g(), h() snapshot
  public boolean e() {
    return hint("snapshot") != null;
  }

  public com.google.android.gms.games.snapshot.c g() {
    return (com.google.android.gms.games.snapshot.c) hint("snapshot");
  }

  /** Whether the pending snapshot is a new one the player chose. */
  public boolean h() {
    return Boolean.TRUE.equals(hint("snapshotNew"));
  }

  Object hint(String kind) {
    return hints.get(kind);
  }

  private void connect() {
    PlayGamesServer.post(new Runnable() {
      public void run() {
        if (client.connect()) {
          hints.putAll(PlayGamesServer.takeHints());
          listener.onSignInSucceeded(GameHelper.this);
        } else {
          listener.onSignInFailed();
        }
      }
    });
  }

}
