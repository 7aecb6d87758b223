/*
 * Stand-in for Helpers of Google's APK expansion downloader library, which no registry serves:
 * names the expansion files and checks them in the app's OBB folder on external storage.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {

  public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
    return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
  }

  public static String getSaveFilePath(Context c) {
    return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
  }

  /** True when the file is there at fileSize bytes; one of another size is deleted if asked. */
  public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
    File file = new File(getSaveFilePath(c), fileName);
    if (file.exists()) {
      if (file.length() == fileSize) {
        return true;
      }
      if (deleteFileOnMismatch) {
        file.delete();
      }
    }
    return false;
  }

}
