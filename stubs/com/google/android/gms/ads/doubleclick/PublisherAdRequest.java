/*
 * Stand-in for AdMob's DFP PublisherAdRequest (an ad service, not rebuilt here): a request made
 * as the AdRequest stand-in makes one.
 */
package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.AdRequest;

public class PublisherAdRequest extends AdRequest {

  public static class Builder extends AdRequest.Builder {

    @Override
    public PublisherAdRequest build() {
      return new PublisherAdRequest();
    }

  }

}
