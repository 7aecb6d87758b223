/*
 * Stand-in for AdMob's AdRequest (an ad service, not rebuilt here): a request names its test
 * devices. The host run sets the error that loads answer with (1 invalid request, 2 network,
 * 3 no fill), or leaves 0, the default, for loads that succeed.
 */
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {

  /** Set by the host run: the error code of the loads that follow, 0 for none. */
  public static int hostError = 0;

  final Set<String> testDevices;

  protected AdRequest(Set<String> testDevices) {
    this.testDevices = testDevices;
  }

  public static class Builder {

    protected final Set<String> testDevices = new HashSet<String>();

    public Builder addTestDevice(String deviceId) {
      testDevices.add(deviceId);
      return this;
    }

    public AdRequest build() {
      return new AdRequest(testDevices);
    }

  }

}
