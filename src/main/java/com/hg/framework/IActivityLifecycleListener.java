package com.hg.framework;

/**
 * Receives the Activity lifecycle events that PluginRegistry forwards.
 */
public interface IActivityLifecycleListener {

  void onCreate();

  void onStart();

  void onResume();

  void onPause();

  void onStop();

  void onRestart();

  void onDestroy();

}
