/*
 * Stand-in for the Fyber SDK's request errors (an ad service, not rebuilt here).
 */
package com.fyber.requesters;

public enum RequestError {
  SDK_NOT_STARTED("The SDK was not started");

  private final String description;

  RequestError(String description) {
    this.description = description;
  }

  public String a() {
    return description;
  }
}
