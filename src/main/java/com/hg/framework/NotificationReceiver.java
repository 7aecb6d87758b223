/*
 * Takes the prepared Notification and its identifier from the broadcast intent's extras and posts
 * it through NotificationManager; an intent without the notification is ignored.
 */
package com.hg.framework;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the notification that FrameworkWrapper.scheduleNotification's alarm delivers.
 */
public class NotificationReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    Notification notification = intent.getParcelableExtra("com.hg.framework.NOTIFICATION_DATA");
    if (notification == null) {
      return;
    }
    // Without the identifier extra the id is 0, so such notifications replace each other.
    int identifier = intent.getIntExtra("com.hg.framework.NOTIFICATION_IDENTIFIER", 0);
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.notify(identifier, notification);
  }

}
