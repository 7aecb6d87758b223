/*
 * Stand-in for IStub of Google's APK expansion downloader library, which no registry serves: the
 * client's side of its connection to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {

  Messenger getMessenger();

  void connect(Context c);

  void disconnect(Context c);

}
