/*
 * Stand-in for the IronSource SDK's error (an ad service, not rebuilt here): a code and a message.
 */
package com.ironsource.mediationsdk.logger;

public class IronSourceError {

  private final int code;
  private final String message;

  public IronSourceError(int code, String message) {
    this.code = code;
    this.message = message;
  }

  public int a() {
    return code;
  }

  public String b() {
    return message;
  }

}
