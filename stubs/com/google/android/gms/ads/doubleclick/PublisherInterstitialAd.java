/*
 * Stand-in for AdMob's DFP PublisherInterstitialAd (an ad service, not rebuilt here): the
 * InterstitialAd stand-in, loaded with a PublisherAdRequest.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;

public class PublisherInterstitialAd extends InterstitialAd {

  public PublisherInterstitialAd(Context context) {
    super(context);
  }

}
