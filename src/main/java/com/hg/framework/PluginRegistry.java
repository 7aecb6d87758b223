/*
 * Keeps static lists of plugin listeners and forwards the host activity's lifecycle, input and
 * activity-result calls to them. Lifecycle and input listeners are called in registration order,
 * once each, because registering an equal listener twice is ignored. Result listeners each get a
 * fresh request code, and a result reaches only the listener stored under its code.
 */
package com.hg.framework;

import android.content.Intent;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;

/**
 * Registry for plugins with an Android component and to forward Activity
 * lifecycle events to plugins.
 */
public class PluginRegistry {

  private static ArrayList<IActivityLifecycleListener> lifecycleListeners = new ArrayList<IActivityLifecycleListener>();
  private static ArrayList<IInputListener> inputListeners = new ArrayList<IInputListener>();
  private static SparseArray<IActivityResultListener> activityResultListeners = new SparseArray<IActivityResultListener>();

  /**
   * Request codes start at 1000 and only grow, so a removed code is not handed out again; the
   * first two registrations get 1000 and 1001.
   */
  private static int nextRequestCode = 1000;

  // Forward calls

  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Codes with no listener, such as ones already unregistered, are ignored.
    IActivityResultListener listener = activityResultListeners.get(requestCode);
    if (listener != null) {
      listener.onActivityResult(requestCode, resultCode, data);
    }
  }

  public static void onCreate() {
    // The size is read once, so a listener added during the pass is not called until the next
    // event.
    for (int i = 0, size = lifecycleListeners.size(); i < size; i++) {
      lifecycleListeners.get(i).onCreate();
    }
  }

  public static void onDestroy() {
    // A copy is walked, so a listener that unregisters itself here makes no other one skipped.
    for (IActivityLifecycleListener listener : lifecycleListeners.toArray(new IActivityLifecycleListener[0])) {
      listener.onDestroy();
    }
  }

  public static void onGenericMotionEvent(MotionEvent event) {
    for (int i = 0, size = inputListeners.size(); i < size; i++) {
      // Listeners return nothing here, so none can consume an event and each one sees every event.
      inputListeners.get(i).onGenerericMotionEvent(event);
    }
  }

  public static void onKeyDown(int keyCode, KeyEvent event) {
    for (int i = 0, size = inputListeners.size(); i < size; i++) {
      inputListeners.get(i).onKeyDown(keyCode, event);
    }
  }

  public static void onKeyUp(int keyCode, KeyEvent event) {
    for (int i = 0, size = inputListeners.size(); i < size; i++) {
      inputListeners.get(i).onKeyUp(keyCode, event);
    }
  }

  public static void onPause() {
    for (int i = 0, size = lifecycleListeners.size(); i < size; i++) {
      lifecycleListeners.get(i).onPause();
    }
  }

  public static void onRestart() {
    for (int i = 0, size = lifecycleListeners.size(); i < size; i++) {
      lifecycleListeners.get(i).onRestart();
    }
  }

  public static void onResume() {
    for (int i = 0, size = lifecycleListeners.size(); i < size; i++) {
      lifecycleListeners.get(i).onResume();
    }
  }

  public static void onStart() {
    for (int i = 0, size = lifecycleListeners.size(); i < size; i++) {
      lifecycleListeners.get(i).onStart();
    }
  }

  public static void onStop() {
    for (int i = 0, size = lifecycleListeners.size(); i < size; i++) {
      lifecycleListeners.get(i).onStop();
    }
  }

  // (Un)register listeners

  public static void registerActivityLifecycleListener(IActivityLifecycleListener listener) {
    // contains compares with equals, so registering the same listener again does nothing.
    if (!lifecycleListeners.contains(listener)) {
      lifecycleListeners.add(listener);
    }
  }

  public static int registerActivityResultListener(IActivityResultListener listener) {
    // A null listener gets 0 and nothing is stored, so 0 means nothing was registered.
    int result = 0;
    if (listener != null) {
      result = nextRequestCode;
      activityResultListeners.put(result, listener);
      nextRequestCode += 1;
    }
    return result;
  }

  public static void registerInputListener(IInputListener listener) {
    if (!inputListeners.contains(listener)) {
      inputListeners.add(listener);
    }
  }

  public static void unregisterActivityLifecycleListener(IActivityLifecycleListener listener) {
    lifecycleListeners.remove(listener);
  }

  public static void unregisterActivityResultListener(int requestCode) {
    activityResultListeners.remove(requestCode);
  }

  public static void unregisterInputListener(IInputListener listener) {
    inputListeners.remove(listener);
  }

}
