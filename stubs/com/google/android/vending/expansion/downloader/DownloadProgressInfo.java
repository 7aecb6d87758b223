/*
 * Stand-in for DownloadProgressInfo of Google's APK expansion downloader library, which no
 * registry serves: the bytes of a download, done and in all.
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {

  public long mOverallTotal;
  public long mOverallProgress;

}
