/*
 * Stand-in for Play Games' Requests API (the type of com.google.android.gms.games.c.o, also
 * Games.Requests): the requests the Play Games stand-in holds for the local player. The host run
 * puts requests in (pushed to the registered listener while signed in); loads answer the pending
 * inbox or the player's sent requests, by type; accepting or dismissing takes a request out of
 * the inbox. The send and inbox UIs are Games activities whose result the host run gives; the
 * inbox result names the chosen requests by id ("requests").
 */
package com.google.android.gms.games.request;

import android.content.Intent;
import android.graphics.Bitmap;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.e;
import com.google.android.gms.common.api.f;
import com.google.android.gms.games.PlayGamesServer;
import com.google.android.gms.games.g;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class c implements PlayGamesServer.Part {

  /** The answer of a load: the requests by type. */
  public static final class a extends PlayGamesServer.Answer<Map<Integer, com.google.android.gms.games.request.a>> {
    a(int status, Map<Integer, com.google.android.gms.games.request.a> byType) {
      super(status, byType);
    }

    public com.google.android.gms.games.request.a a(int type) {
      return c().get(type);
    }
  }

  /** The answer of an accept or dismiss: the status of each request. */
  public static final class b implements f {
    private final Map<String, Integer> outcomes;

    b(Map<String, Integer> outcomes) {
      this.outcomes = outcomes;
    }

    public Status b() {
      return new Status(0);
    }

    public Set<String> c() {
      return outcomes.keySet();
    }

    public int a(String requestId) {
      return outcomes.get(requestId);
    }
  }

  /** The status of a request that is not in the inbox. */
  public static final int STATUS_NOT_IN_INBOX = 1;
  private static final int DEFAULT_MAX_PAYLOAD_SIZE = 2048;

  private final List<GameRequest> requests = new ArrayList<GameRequest>();
  /** The largest payload the service takes. */
  public int maxPayloadSize = DEFAULT_MAX_PAYLOAD_SIZE;

  public c() {
    PlayGamesServer.register(this);
  }

  public void reset() {
    requests.clear();
    maxPayloadSize = DEFAULT_MAX_PAYLOAD_SIZE;
  }

  /** A request reaches the service; a listener hears it while the player is signed in. */
  public void receive(final GameRequest request) {
    requests.add(request);
    PlayGamesServer.push("requests", new PlayGamesServer.Push<OnRequestReceivedListener>() {
      public void to(OnRequestReceivedListener listener) {
        listener.onRequestReceived(request);
      }
    });
  }

  public void registerRequestListener(GoogleApiClient client, OnRequestReceivedListener listener) {
    PlayGamesServer.check(client);
    client.listeners.put("requests", listener);
  }

  public void unregisterRequestListener(GoogleApiClient client) {
    client.listeners.remove("requests");
  }

  /** Loads the inbox (direction 0) or the sent requests (1), of the types in the mask. */
  public e<a> a(GoogleApiClient client, int direction, int types, int sortOrder) {
    PlayGamesServer.check(client);
    Map<Integer, com.google.android.gms.games.request.a> byType = new HashMap<Integer, com.google.android.gms.games.request.a>();
    for (int type = GameRequest.TYPE_GIFT; type <= GameRequest.TYPE_WISH; type++) {
      if ((types & type) != 0) {
        byType.put(type, new com.google.android.gms.games.request.a());
      }
    }
    String me = PlayGamesServer.localPlayer().b();
    for (GameRequest request : requests) {
      boolean listed = direction == 0 ? inInbox(request) : request.d().b().equals(me);
      if (listed && byType.containsKey(request.g())) {
        byType.get(request.g()).add(request);
      }
    }
    return new e<a>(new a(0, byType));
  }

  /** Accepts a request of the inbox. */
  public e<b> a(GoogleApiClient client, String requestId) {
    PlayGamesServer.check(client);
    GameRequest request = inbox(requestId);
    if (request != null) {
      request.accept(PlayGamesServer.localPlayer().b());
    }
    return answer(requestId, request);
  }

  /** Dismisses a request of the inbox. */
  public e<b> b(GoogleApiClient client, String requestId) {
    PlayGamesServer.check(client);
    GameRequest request = inbox(requestId);
    requests.remove(request);
    return answer(requestId, request);
  }

  /** The inbox UI, listing the pending requests. */
  public Intent b(GoogleApiClient client) {
    PlayGamesServer.check(client);
    ArrayList<String> ids = new ArrayList<String>();
    for (GameRequest request : requests) {
      if (inInbox(request)) {
        ids.add(request.b());
      }
    }
    return new Intent("com.google.android.gms.games.SHOW_REQUEST_INBOX").putStringArrayListExtra("requests", ids);
  }

  /** The requests chosen in the inbox UI. */
  public ArrayList<GameRequest> a(Intent result) {
    ArrayList<GameRequest> chosen = new ArrayList<GameRequest>();
    for (String id : result.getStringArrayListExtra("requests")) {
      if (inbox(id) != null) {
        chosen.add(inbox(id));
      }
    }
    return chosen;
  }

  public int c(GoogleApiClient client) {
    PlayGamesServer.check(client);
    return maxPayloadSize;
  }

  /** The UI that sends a request to players the player picks. */
  public Intent a(GoogleApiClient client, int type, byte[] data, int lifetimeDays, Bitmap icon, String description) {
    PlayGamesServer.check(client);
    return new Intent("com.google.android.gms.games.SEND_REQUEST").putExtra("type", type).putExtra("data", data)
        .putExtra("lifetime", lifetimeDays).putExtra("icon", icon).putExtra("description", description);
  }

  private boolean inInbox(GameRequest request) {
    String me = PlayGamesServer.localPlayer().b();
    for (g recipient : request.e()) {
      if (recipient.b().equals(me)) {
        return !request.a(me);
      }
    }
    return false;
  }

  private GameRequest inbox(String requestId) {
    for (GameRequest request : requests) {
      if (request.b().equals(requestId) && inInbox(request)) {
        return request;
      }
    }
    return null;
  }

  private static e<b> answer(String requestId, GameRequest request) {
    Map<String, Integer> outcomes = new HashMap<String, Integer>();
    outcomes.put(requestId, request != null ? 0 : STATUS_NOT_IN_INBOX);
    return new e<b>(new b(outcomes));
  }

}
