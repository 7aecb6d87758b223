/*
 * Stand-in for the Fyber SDK's ad formats (an ad service, not rebuilt here): only the offerwall.
 */
package com.fyber.ads;

public enum AdFormat {
  OFFER_WALL
}
