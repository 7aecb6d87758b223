/*
 * Stand-in for AdMob's DFP PublisherAdRequest (an ad service, not rebuilt here): a request made
 * as the AdRequest stand-in makes one.
 */
package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.AdRequest;

import java.util.Set;

public class PublisherAdRequest extends AdRequest {

  PublisherAdRequest(Set<String> testDevices) {
    super(testDevices);
  }

  public static class Builder extends AdRequest.Builder {

    @Override
    public PublisherAdRequest build() {
      return new PublisherAdRequest(testDevices);
    }

  }

}
