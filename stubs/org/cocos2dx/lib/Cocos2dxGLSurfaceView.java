/*
 * Stand-in for cocos2d-x's GL view (the engine's renderer, not rebuilt here): a plain focusable
 * view that passes its key and motion events to the activity's hooks and keeps whether it runs.
 */
package org.cocos2dx.lib;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {

  private final Cocos2dxActivity activity;
  private boolean running;

  public Cocos2dxGLSurfaceView(Cocos2dxActivity activity) {
    super(activity);
    this.activity = activity;
    setFocusable(true);
    setFocusableInTouchMode(true);
  }

  public void onResume() {
    running = true;
  }

  public void onPause() {
    running = false;
  }

  public boolean isRunning() {
    return running;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    activity.onGLViewKeyDown(keyCode, event);
    return true;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    activity.onGLViewKeyUp(keyCode, event);
    return true;
  }

  @Override
  public boolean onGenericMotionEvent(MotionEvent event) {
    activity.onGLViewGenericMotionEvent(event);
    return true;
  }

}
