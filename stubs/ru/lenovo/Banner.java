/*
 * Stand-in for outside code that Application.onCreate calls first and that can't be had here.
 * It does nothing.
 */
package ru.lenovo;

import android.app.Activity;

public class Banner {

  public static void lenovo(Activity activity) {
  }

}
