/*
 * Stand-in for the IronSource SDK's Supersonic offerwall settings (an ad service, not rebuilt
 * here): with client-side callbacks on, the SDK hands credits to the app.
 */
package com.ironsource.adapters.supersonicads;

import java.util.Map;

public class SupersonicConfig {

  private static final SupersonicConfig config = new SupersonicConfig();

  public boolean clientSideCallbacks;

  public static SupersonicConfig getConfigObj() {
    return config;
  }

  public void setClientSideCallbacks(boolean on) {
    clientSideCallbacks = on;
  }

  public void setOfferwallCustomParams(Map<String, String> params) {
  }

}
