/*
 * Stand-in for DownloaderService of Google's APK expansion downloader library, which no registry
 * serves. It reports its state to the bound client and pauses, with a retry alarm, without a
 * network it may use. The file's location would come from Google Play's licence server; its
 * stand-in here always refuses, so a download that is needed ends in STATE_FAILED_UNLICENSED. An
 * expansion file already in the OBB folder needs no licence check and is reported completed.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;

import java.io.File;

public abstract class DownloaderService extends Service {

  public static final String EXTRA_PENDING_INTENT = "EPI";

  private static final long RETRY_DELAY_MILLIS = 60000;

  private int downloadFlags;
  private int state;
  private Messenger client;
  private PendingIntent notificationClient;

  private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
        download();
        break;
      case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
        downloadFlags = msg.arg1;
        break;
      case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
        client = msg.replyTo;
        if (state != 0) {
          report(state);
        }
        break;
      }
    }
  });

  public abstract String getPublicKey();

  public abstract byte[] getSALT();

  public abstract String getAlarmReceiverClassName();

  /** True when a main or patch expansion file of this package is in its OBB folder. */
  public static boolean hasExpansionFiles(Context c) {
    File[] files = new File(Helpers.getSaveFilePath(c)).listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.getName().endsWith("." + c.getPackageName() + ".obb")) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return messenger.getBinder();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    notificationClient = intent.getParcelableExtra(EXTRA_PENDING_INTENT);
    download();
    return START_NOT_STICKY;
  }

  private void download() {
    if (hasExpansionFiles(this)) {
      report(IDownloaderClient.STATE_COMPLETED);
      return;
    }
    NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    if (network == null || !network.isConnected()) {
      pause(IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE);
    } else if (network.getType() == ConnectivityManager.TYPE_MOBILE
        && (downloadFlags & IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR) == 0) {
      pause(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
    } else {
      // the licence server's stand-in refuses every request
      report(IDownloaderClient.STATE_FAILED_UNLICENSED);
    }
  }

  /** Reports the state and sets the alarm that starts the service again. */
  private void pause(int newState) {
    report(newState);
    Intent alarm = new Intent().setClassName(this, getAlarmReceiverClassName())
        .putExtra(EXTRA_PENDING_INTENT, notificationClient);
    ((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
        System.currentTimeMillis() + RETRY_DELAY_MILLIS,
        PendingIntent.getBroadcast(this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT));
  }

  private void report(int newState) {
    state = newState;
    if (client != null) {
      try {
        client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, newState, 0));
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
  }

}
