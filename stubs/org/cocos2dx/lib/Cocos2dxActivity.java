/*
 * Stand-in for cocos2d-x's Cocos2dxActivity (the engine, a host that is not rebuilt here): an
 * Activity that holds a plain view in place of the GL view, inside the layout the game's views
 * join, and hands the view's key and motion events to the hooks. It renders nothing.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class Cocos2dxActivity extends Activity {

  private static Cocos2dxActivity instance;

  /** The GL view. */
  protected Cocos2dxGLSurfaceView d;
  /** The layout that holds the GL view. */
  protected RelativeLayout e;

  public static Cocos2dxActivity getInstance() {
    return instance;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    instance = this;
    e = new RelativeLayout(this);
    d = new Cocos2dxGLSurfaceView(this);
    e.addView(d, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    setContentView(e);
  }

  public void setFixedEnabled(boolean enabled) {
  }

  public void onGLViewKeyDown(int keyCode, KeyEvent event) {
  }

  public void onGLViewKeyUp(int keyCode, KeyEvent event) {
  }

  public void onGLViewGenericMotionEvent(MotionEvent event) {
  }

}
