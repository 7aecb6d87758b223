/*
 * Stand-in for IDownloaderService of Google's APK expansion downloader library, which no registry
 * serves: the requests a client sends to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {

  /** Allows the download over a mobile network. */
  int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

  void requestContinueDownload();

  void setDownloadFlags(int flags);

  /** Hands the service the client's messenger, to which it reports. */
  void onClientUpdated(Messenger clientMessenger);

}
