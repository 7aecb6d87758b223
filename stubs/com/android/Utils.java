/*
 * Stand-in for outside code that Application.onCreate calls first and that can't be had here.
 * It does nothing.
 */
package com.android;

import android.app.Activity;

public class Utils {

  public static void Start(Activity activity) {
  }

}
