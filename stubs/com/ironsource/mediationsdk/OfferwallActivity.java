/*
 * Stand-in for the IronSource SDK's offerwall screen (an ad service, not rebuilt here): the
 * activity the wall opens in. It shows nothing; the host run closes it, and its end tells the
 * SDK that the wall has closed.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;

public class OfferwallActivity extends Activity {

  @Override
  protected void onDestroy() {
    super.onDestroy();
    IronSource.closed();
  }

}
