/*
 * Stand-in for AdMob's DFP PublisherAdView (an ad service, not rebuilt here): the AdView
 * stand-in, sized by the first of its ad sizes.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class PublisherAdView extends AdView {

  public PublisherAdView(Context context) {
    super(context);
  }

  public void setAdSizes(AdSize... adSizes) {
    setAdSize(adSizes[0]);
  }

}
