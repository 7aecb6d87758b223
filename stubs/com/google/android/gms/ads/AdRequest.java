/*
 * Stand-in for AdMob's AdRequest (an ad service, not rebuilt here): the host run sets the error
 * that loads answer with (1 invalid request, 2 network, 3 no fill), or leaves
 * 0, the default, for loads that succeed.
 */
package com.google.android.gms.ads;

public class AdRequest {

  /** Set by the host run: the error code of the loads that follow, 0 for none. */
  public static int hostError = 0;

  /** Tells the listener how a load ended, loaded for error 0, and returns whether it loaded. */
  static boolean answer(AdListener listener, int error) {
    if (error == 0) {
      listener.onAdLoaded();
    } else {
      listener.onAdFailedToLoad(error);
    }
    return error == 0;
  }

  public static class Builder {

    public Builder addTestDevice(String deviceId) {
      return this;
    }

    public AdRequest build() {
      return new AdRequest();
    }

  }

}
