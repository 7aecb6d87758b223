/*
 * Stand-in for AdMob's banner AdView (an ad service, not rebuilt here): a plain view of its ad
 * size. loadAd answers the listener on the UI thread: loaded, or with the error the host run set
 * in AdRequest.hostError. A click on a loaded ad opens it and leaves the app; the ad closes when
 * the app resumes it.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {

  private final Handler handler = new Handler(Looper.getMainLooper());
  private AdListener listener;
  private AdSize adSize;
  private boolean loaded;
  private boolean opened;

  public AdView(Context context) {
    super(context);
    setOnClickListener(view -> {
      if (loaded && listener != null) {
        opened = true;
        listener.onAdOpened();
        listener.onAdLeftApplication();
      }
    });
  }

  public void setAdUnitId(String adUnitId) {
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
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

  public void pause() {
    // no refresh to hold: loads happen only when asked
  }

  public void resume() {
    if (opened && listener != null) {
      opened = false;
      listener.onAdClosed();
    }
  }

  public void destroy() {
    handler.removeCallbacksAndMessages(null);
    listener = null;
    loaded = false;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    float density = getResources().getDisplayMetrics().density;
    setMeasuredDimension((int) (adSize.getWidth() * density), (int) (adSize.getHeight() * density));
  }

}
