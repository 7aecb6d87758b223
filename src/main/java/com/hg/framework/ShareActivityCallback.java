/*
 * Registers itself for a request code, starts an activity with it, and on the result deletes the
 * given file, drops the registration and fires the native callback.
 */
package com.hg.framework;

import android.content.Intent;

import java.io.File;

/**
 * Wrapper for Activity to fire a native callback.
 */
public class ShareActivityCallback implements IActivityResultListener {

  private int callbackObject;
  private int callbackMethod;
  private File file;
  /**
   * Runs before the constructor body, so the code exists as soon as the object does.
   */
  private int requestCode = PluginRegistry.registerActivityResultListener(this);

  public ShareActivityCallback(int callbackObject, int callbackMethod, File file) {
    this.callbackObject = callbackObject;
    this.callbackMethod = callbackMethod;
    this.file = file;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (file != null) {
      file.delete();
    }
    PluginRegistry.unregisterActivityResultListener(this.requestCode);
    if (callbackObject != 0) {
      NativeMessageHandler.fireNativeCallback(callbackObject, callbackMethod, "");
    }
  }

  public void startActivity(Intent intent) {
    FrameworkWrapper.getActivity().startActivityForResult(intent, requestCode);
  }

}
