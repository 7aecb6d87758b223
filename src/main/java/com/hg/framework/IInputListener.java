package com.hg.framework;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Receives the key and motion events that PluginRegistry forwards.
 */
public interface IInputListener {

  void onKeyDown(int keyCode, KeyEvent event);

  void onKeyUp(int keyCode, KeyEvent event);

  void onGenerericMotionEvent(MotionEvent event);

}
