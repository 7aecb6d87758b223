package com.hg.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Load native libraries and unpack if needed.
 */
public class LibraryLoader {

  /** Save load status to only call loadLibrary methods once. */
  private static boolean loaded = false;

  /**
   * Get the file in the local storage for a library.
   *
   * @param context Application context.
   * @param name Library name.
   *
   * @return Local library file.
   */
  private static File getLibraryFile(Context context, String name) {
    // System.mapLibraryName adds the platform prefix and suffix, so "main" becomes "libmain.so" on
    // Android.
    String mappedName = System.mapLibraryName(name);
    // getDir creates the directory if it is missing, which lets extraction run right after the
    // directory was deleted.
    File libDir = context.getDir("lib", 0);
    return new File(libDir, mappedName);
  }

  /**
   * Extract a library from the APK.
   *
   * @param context Application's context.
   * @param zipFile APK file.
   * @param libraryName Name of the library to load.
   * @param optional Whether the library may be missing or fail to extract without an error.
   *
   * @throws IOException if an IO exception occurs and the library could not be extracted.
   */
  private static void extractLibrary(Context context, String libraryName, ZipFile zipFile,
      boolean optional) throws IOException {

    // Only the entry for the device's primary ABI is looked up, e.g. "lib/armeabi-v7a/libmain.so".
    ZipEntry zipEntry = zipFile.getEntry("lib/" + Build.CPU_ABI + "/" +
        System.mapLibraryName(libraryName));
    // A missing optional library is skipped silently. A missing required one closes the zip here
    // so the caller does not have to close it.
    if (zipEntry == null) {
      if (!optional) {
        zipFile.close();
        throw new IOException(libraryName + " not found in APK");
      } else {
        return;
      }
    }

    File libFile = getLibraryFile(context, libraryName);

    Log.i("cocos2d-x", "Extract library file: " + libFile.getAbsolutePath());

    try {
      // createNewFile returns false when the file already exists, so old copies must be deleted
      // before extraction.
      if (!libFile.createNewFile()) {
        throw new IOException();
      }
    } catch (IOException e) {
      if (!optional) {
        zipFile.close();
        throw new IOException(libraryName + " not found in APK");
      } else {
        return;
      }
    }

    InputStream inputStream = null;
    FileOutputStream outputStream = null;
    try {
      try {
        inputStream = zipFile.getInputStream(zipEntry);
        outputStream = new FileOutputStream(libFile);

        int length;
        byte[] buffer = new byte[16384];
        while ((length = inputStream.read(buffer)) > 0) {
          outputStream.write(buffer, 0, length);
        }
      } finally {
        if (inputStream != null) {
          try {
            inputStream.close();
          } finally {
            if (outputStream != null) {
              outputStream.close();
            }
          }
        } else if (outputStream != null) {
          outputStream.close();
        }
      }

      // The file must be readable and executable by everyone so the loader can map it.
      libFile.setReadable(true, false);
      libFile.setExecutable(true, false);
      libFile.setWritable(true);
    } catch (IOException e) {
      if (!optional) {
        zipFile.close();
        throw new IOException(libraryName + " not found in APK");
      }
    }
  }

  /**
   * Extract native libraries from the APK to the local storage.
   *
   * @param context Application's context.
   *
   * @return Whether all libraries were extracted successfully.
   */
  private static boolean extractLibraries(Context context) {

    // Erase current library contents.
    File dir = context.getDir("lib", 0);
    // Old libraries are cleared first so that every createNewFile below starts from an empty
    // directory. A failure here is only logged.
    try {
      File[] files = dir.listFiles();
      if (files != null) {
        for (File file : files) {
          file.delete();
        }
      }
      dir.delete();
    } catch (Exception ex) {
      Log.e("cocos2d-x", "Failed to remove old libraries, ", ex);
    }

    // Unpack current contents.
    ZipFile zipFile;
    try {
      ApplicationInfo info = context.getApplicationInfo();
      zipFile = new ZipFile(new File(info.sourceDir), ZipFile.OPEN_READ);

      // Required libraries abort the whole extraction on error. The optional one may be absent.
      extractLibrary(context, "gnustl_shared", zipFile, false);
      extractLibrary(context, "ImmEmulatorJ", zipFile, true);
      extractLibrary(context, "main", zipFile, false);

      zipFile.close();
    } catch (IOException ex) {
      Log.e("cocos2d-x", "Failed to extract native libraries", ex);
      return false;
    }

    return true;
  }

  /**
   * Load native libraries and extract those libraries to the file system if needed.
   *
   * @param context Application context.
   * @param name Name of main library.
   *
   * @return Whether the library was loaded.
   */
  public static boolean loadLibraries(Context context, String name) {
    // The flag is set before the attempt, so a failed load is never retried. Every later call
    // returns false, even after a successful first load.
    if (!loaded) {
      loaded = true;

      boolean success = false;
      File libFile = getLibraryFile(context, name);

      if (!extractLibraries(context)) {
        Log.e("cocos2d-x", "Failed to extract native libraries");
      } else {
        try {
          System.load(libFile.getAbsolutePath());
          success = true;
        } catch (UnsatisfiedLinkError ex) {
          Log.e("cocos2d-x", "Could not load library", ex);
        }
      }

      return success;
    }
    return false;
  }
}
