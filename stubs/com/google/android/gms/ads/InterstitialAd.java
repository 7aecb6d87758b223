/*
 * Stand-in for AdMob's InterstitialAd (an ad service, not rebuilt here). loadAd answers the
 * listener on the UI thread: loaded, or with the error the host run set in AdRequest.hostError.
 * show() opens a loaded ad; it stays open until the host run closes it with closeShown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

  private static InterstitialAd shown;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private AdListener listener;
  private boolean loaded;

  public InterstitialAd(Context context) {
  }

  /** The host run closes the interstitial on screen, after a click on it that left the app or not. */
  public static void closeShown(boolean clicked) {
    InterstitialAd ad = shown;
    shown = null;
    if (ad != null && ad.listener != null) {
      if (clicked) {
        ad.listener.onAdLeftApplication();
      }
      ad.listener.onAdClosed();
    }
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  public void loadAd(AdRequest request) {
    final int error = AdRequest.hostError;
    handler.post(() -> {
      if (listener != null) {
        loaded = AdRequest.answer(listener, error);
      }
    });
  }

  public boolean isLoaded() {
    return loaded;
  }

  public void show() {
    if (loaded && shown == null) {
      loaded = false;
      shown = this;
      if (listener != null) {
        listener.onAdOpened();
      }
    }
  }

}
