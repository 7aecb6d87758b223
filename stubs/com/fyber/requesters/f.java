/*
 * Stand-in for the Fyber SDK's virtual currency requester and its currency server (an ad
 * service, not rebuilt here). The host run credits coins to a user with credit() and may set an
 * error; a(context) answers once on the main thread: the error, else the coins credited to the
 * started user since the last answer (zero when none), or a request error while the SDK is not
 * started.
 */
package com.fyber.requesters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;

import java.util.HashMap;
import java.util.Map;

public class f {

  /** Set by the host run: the error the server answers with, or null. */
  public static String error;

  private static final Map<String, Double> credited = new HashMap<>();

  private final e callback;

  private f(e callback) {
    this.callback = callback;
  }

  public static f a(e callback) {
    return new f(callback);
  }

  /** Called by the host run: the user earned coins in the wall. */
  public static synchronized void credit(String userId, double coins) {
    credited.merge(userId, coins, Double::sum);
  }

  private static synchronized double takeCredited(String userId) {
    Double coins = credited.remove(userId);
    return coins == null ? 0 : coins;
  }

  public void a(Context context) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (Fyber.started == null) {
          callback.onRequestError(RequestError.SDK_NOT_STARTED);
        } else if (error != null) {
          callback.a(new com.fyber.d.a_2(error));
        } else {
          callback.a(new com.fyber.d.b(takeCredited(Fyber.started.userId)));
        }
      }
    });
  }

}
