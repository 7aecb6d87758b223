/*
 * Stand-in for the Fyber SDK's offerwall request callback (an ad service, not rebuilt here).
 */
package com.fyber.requesters;

import android.content.Intent;

import com.fyber.ads.AdFormat;

public interface c {

  void onAdAvailable(Intent intent);

  void onAdNotAvailable(AdFormat format);

  void onRequestError(RequestError error);

}
