/*
 * Stand-in for AdMob's AdListener (an ad service, not rebuilt here): the events an ad reports to
 * its listener. Each does nothing unless overridden.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

  public void onAdClosed() {
  }

  public void onAdFailedToLoad(int errorCode) {
  }

  public void onAdLeftApplication() {
  }

  public void onAdLoaded() {
  }

  public void onAdOpened() {
  }

}
