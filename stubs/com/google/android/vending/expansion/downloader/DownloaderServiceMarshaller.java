/*
 * Stand-in for DownloaderServiceMarshaller of Google's APK expansion downloader library, which no
 * registry serves: the client's proxy of the download service, which sends each request to the
 * service's Messenger.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {

  public static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 1;
  public static final int MSG_SET_DOWNLOAD_FLAGS = 2;
  public static final int MSG_REQUEST_CLIENT_UPDATE = 3;

  public static IDownloaderService CreateProxy(final Messenger service) {
    return new IDownloaderService() {
      public void requestContinueDownload() {
        send(Message.obtain(null, MSG_REQUEST_CONTINUE_DOWNLOAD));
      }

      public void setDownloadFlags(int flags) {
        send(Message.obtain(null, MSG_SET_DOWNLOAD_FLAGS, flags, 0));
      }

      public void onClientUpdated(Messenger clientMessenger) {
        Message message = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
        message.replyTo = clientMessenger;
        send(message);
      }

      private void send(Message message) {
        try {
          service.send(message);
        } catch (RemoteException e) {
          e.printStackTrace();
        }
      }
    };
  }

}
