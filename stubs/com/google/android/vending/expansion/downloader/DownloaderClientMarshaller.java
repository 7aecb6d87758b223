/*
 * Stand-in for DownloaderClientMarshaller of Google's APK expansion downloader library, which no
 * registry serves: the client's stub, bound to the download service, that hands the states the
 * service reports to the client; and the start of the service when no expansion file is there.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {

  public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

  public static final int NO_DOWNLOAD_REQUIRED = 0;
  public static final int LVL_CHECK_REQUIRED = 1;

  public static IStub CreateStub(final IDownloaderClient client, final Class<?> downloaderService) {
    return new IStub() {
      private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
          if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
            client.onDownloadStateChanged(msg.arg1);
          }
        }
      });

      private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
          client.onServiceConnected(new Messenger(service));
        }

        public void onServiceDisconnected(ComponentName name) {
        }
      };

      private boolean bound;

      public Messenger getMessenger() {
        return messenger;
      }

      public void connect(Context c) {
        if (!bound) {
          bound = c.bindService(new Intent(c, downloaderService), connection, Context.BIND_AUTO_CREATE);
        }
      }

      public void disconnect(Context c) {
        if (bound) {
          c.unbindService(connection);
          bound = false;
        }
      }
    };
  }

  /**
   * Starts the service, which asks the licence server for the files, unless an expansion file is
   * already there.
   */
  public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
      Class<?> serviceClass) throws NameNotFoundException {
    if (DownloaderService.hasExpansionFiles(context)) {
      return NO_DOWNLOAD_REQUIRED;
    }
    context.startService(new Intent(context, serviceClass)
        .putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient));
    return LVL_CHECK_REQUIRED;
  }

  /** The same for the service's retry alarm, whose intent holds the notification's PendingIntent. */
  public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
      Class<?> serviceClass) throws NameNotFoundException {
    PendingIntent pendingIntent = notificationClient.getParcelableExtra(DownloaderService.EXTRA_PENDING_INTENT);
    return startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
  }

}
