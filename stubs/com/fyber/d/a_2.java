/*
 * Stand-in for the Fyber SDK's error response from the currency server (an ad service, not
 * rebuilt here).
 */
package com.fyber.d;

public class a_2 {

  private final String error;

  public a_2(String error) {
    this.error = error;
  }

  public String a() {
    return error;
  }

}
