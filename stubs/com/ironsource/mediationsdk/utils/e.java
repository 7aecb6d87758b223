/*
 * Stand-in for the IronSource SDK's version holder (an ad service, not rebuilt here).
 */
package com.ironsource.mediationsdk.utils;

public class e {

  /** The SDK version. */
  public static String d() {
    return "stand-in";
  }

}
