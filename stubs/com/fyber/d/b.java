/*
 * Stand-in for the Fyber SDK's currency answer (an ad service, not rebuilt here): the coins
 * earned since the last answer.
 */
package com.fyber.d;

public class b {

  private final double coins;

  public b(double coins) {
    this.coins = coins;
  }

  public double a() {
    return coins;
  }

}
