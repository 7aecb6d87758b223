/*
 * Stand-in for the IronSource (Supersonic) SDK's offerwall, an ad service that is not rebuilt
 * here. It starts for one application key and user; it shows its wall as a stand-in activity
 * when the host run has left the wall available, and hears of the wall's close from it; each
 * credits request is answered once on the main thread by its currency server: the error the host
 * run sets, else the coins the host run credited to the user since the last answer (zero when
 * none).
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;

import java.util.HashMap;
import java.util.Map;

public class IronSource {

  public enum AD_UNIT {
    OFFERWALL
  }

  /** Set by the host run: whether the server has a wall to show. */
  public static boolean offerwallReady = true;
  /** Set by the host run: the error that credits requests get, or null. */
  public static IronSourceError creditsError;

  private static final Map<String, Integer> credited = new HashMap<>();
  private static final Map<String, Integer> totals = new HashMap<>();
  private static OfferwallListener listener;
  private static String userId;
  private static String applicationKey;
  private static Activity activity;

  /** Called by the host run: the user earned coins in the wall. */
  public static synchronized void credit(String user, int coins) {
    credited.merge(user, coins, Integer::sum);
  }

  public static void a(OfferwallListener offerwallListener) {
    listener = offerwallListener;
  }

  public static void a(String user) {
    userId = user;
  }

  /** Starts the SDK and tells the listener whether the wall is available. */
  public static void a(Activity startActivity, String key, AD_UNIT... units) {
    activity = startActivity;
    applicationKey = key;
    post(new Runnable() {
      @Override
      public void run() {
        listener.onOfferwallAvailable(b());
      }
    });
  }

  /** The activity pauses. */
  public static void a(Activity paused) {
    if (activity == paused) {
      activity = null;
    }
  }

  /** The activity resumes. */
  public static void b(Activity resumed) {
    activity = resumed;
  }

  /** Whether the wall can be shown. */
  public static boolean b() {
    return applicationKey != null && offerwallReady;
  }

  /** Shows the wall. */
  public static void a() {
    if (!b() || activity == null) {
      listener.onOfferwallShowFailed(new IronSourceError(509, "Offerwall is not available"));
      return;
    }
    activity.startActivity(new Intent(activity, OfferwallActivity.class));
    listener.onOfferwallOpened();
  }

  /** The wall has closed. */
  static void closed() {
    listener.onOfferwallClosed();
  }

  /** Asks the currency server for the credits earned since its last answer. */
  public static void c() {
    post(new Runnable() {
      @Override
      public void run() {
        if (applicationKey == null) {
          listener.onGetOfferwallCreditsFailed(new IronSourceError(508, "The SDK was not started"));
        } else if (creditsError != null) {
          listener.onGetOfferwallCreditsFailed(creditsError);
        } else if (SupersonicConfig.getConfigObj().clientSideCallbacks) {
          int credits = takeCredited();
          listener.onOfferwallAdCredited(credits, totals.merge(userId, credits, Integer::sum), false);
        }
      }
    });
  }

  private static synchronized int takeCredited() {
    Integer credits = credited.remove(userId);
    return credits == null ? 0 : credits;
  }

  private static void post(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

}
