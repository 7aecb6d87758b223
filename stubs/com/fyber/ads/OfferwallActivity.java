/*
 * Stand-in for the Fyber SDK's offerwall screen (an ad service, not rebuilt here): the activity
 * that the offerwall request's intent opens. It shows nothing; the host run gives its result.
 */
package com.fyber.ads;

import android.app.Activity;

public class OfferwallActivity extends Activity {
}
