/*
 * Stand-in for the Fyber SDK's offerwall requester (an ad service, not rebuilt here). a(context)
 * answers on the main thread: an intent for the wall when the host run has left offers available,
 * else no ad, or an error while the SDK is not started.
 */
package com.fyber.requesters;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.fyber.Fyber;
import com.fyber.ads.AdFormat;
import com.fyber.ads.OfferwallActivity;

public class b {

  /** Set by the host run: whether the server has offers for the wall. */
  public static boolean available = true;

  private final c callback;

  private b(c callback) {
    this.callback = callback;
  }

  public static b a(c callback) {
    return new b(callback);
  }

  public void a(final Context context) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (Fyber.started == null) {
          callback.onRequestError(RequestError.SDK_NOT_STARTED);
        } else if (!available) {
          callback.onAdNotAvailable(AdFormat.OFFER_WALL);
        } else {
          callback.onAdAvailable(new Intent(context, OfferwallActivity.class));
        }
      }
    });
  }

}
