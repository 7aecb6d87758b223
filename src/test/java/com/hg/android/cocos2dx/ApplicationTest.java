/*
 * Runs the launcher Application activity under Robolectric and checks how PluginRegistry forwards
 * lifecycle, key and activity-result events to registered listeners. The first test drives the
 * activity through pause, resume, window focus and dream changes and compares one listener's
 * recorded events; the second checks request codes and result routing. PluginRegistry's
 * registrations are static, so each test unregisters what it registered to keep other tests
 * unaffected.
 */
package com.hg.android.cocos2dx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.IActivityLifecycleListener;
import com.hg.framework.IActivityResultListener;
import com.hg.framework.IInputListener;
import com.hg.framework.PluginRegistry;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

  /** Records what PluginRegistry hands on. */
  static class Listener implements IActivityLifecycleListener, IInputListener, IActivityResultListener {
    final List<String> events = new ArrayList<>();
    public void onCreate() { events.add("create"); }
    public void onStart() { events.add("start"); }
    public void onResume() { events.add("resume"); }
    public void onPause() { events.add("pause"); }
    public void onStop() { events.add("stop"); }
    public void onRestart() { events.add("restart"); }
    public void onDestroy() { events.add("destroy"); }
    public void onKeyDown(int keyCode, KeyEvent event) { events.add("down " + keyCode); }
    public void onKeyUp(int keyCode, KeyEvent event) { events.add("up " + keyCode); }
    public void onGenerericMotionEvent(android.view.MotionEvent event) { events.add("motion"); }
    public void onActivityResult(int requestCode, int resultCode, Intent data) { events.add("result " + resultCode); }
  }

  @Test
  public void startsAndRunsThroughItsLifecycle() {
    Listener listener = new Listener();
    // One that leaves as it hears the destroy lets the listener after it hear it too.
    Listener leaving = new Listener() {
      @Override public void onDestroy() { PluginRegistry.unregisterActivityLifecycleListener(this); }
    };
    PluginRegistry.registerActivityLifecycleListener(leaving);
    PluginRegistry.registerActivityLifecycleListener(listener);
    // Registering the same listener twice still gives one entry per event, as the expected list
    // holds no duplicates.
    PluginRegistry.registerActivityLifecycleListener(listener);
    PluginRegistry.registerInputListener(listener);
    try {
      ActivityController<Application> controller = Robolectric.buildActivity(Application.class).setup();
      Application app = controller.get();
      assertSame(app, Application.getInstance());
      assertSame(app, FrameworkWrapper.getActivity());
      Cocos2dxGLSurfaceView glView = (Cocos2dxGLSurfaceView) app.getLayout().getChildAt(0);
      assertTrue(glView.isRunning());

      // KEYCODE_BUTTON_A is 96 and reaches the listener through the GL view as "down 96"; the back
      // key, 4, goes straight to app.onKeyDown, which reports it handled.
      glView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
      assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

      controller.pause();
      assertFalse(glView.isRunning());
      controller.stop().restart().resume();
      assertTrue(glView.isRunning());
      // Losing focus, starting a dream and regaining focus leave the view stopped, since the dream
      // keeps it paused until onDreamStopped resumes it.
      app.onWindowFocusChanged(false);
      app.onDreamStarted();
      app.onWindowFocusChanged(true);
      assertFalse(glView.isRunning());
      app.onDreamStopped();
      assertTrue(glView.isRunning());
      controller.pause().stop().destroy();

      // Trace: setup gives create, start, resume; the two keys give "down 96" and "down 4"; then
      // pause, stop, restart, start, resume; the dream adds one "pause"; the final controller
      // calls give pause, stop, destroy. The focus changes and onDreamStopped add nothing.
      assertEquals(List.of("create", "start", "resume", "down 96", "down 4", "pause", "stop", "restart", "start",
          "resume", "pause", "pause", "stop", "destroy"), listener.events);
    } finally {
      // Runs even when an assertion fails; leaving has already removed itself at destroy.
      PluginRegistry.unregisterActivityLifecycleListener(leaving);
      PluginRegistry.unregisterActivityLifecycleListener(listener);
      PluginRegistry.unregisterInputListener(listener);
    }
  }

  @Test
  public void activityResultsReachOnlyTheirRegisteredListener() {
    Listener first = new Listener();
    Listener second = new Listener();
    int firstCode = PluginRegistry.registerActivityResultListener(first);
    int secondCode = PluginRegistry.registerActivityResultListener(second);
    // Codes are handed out consecutively, one per registration.
    assertEquals(firstCode + 1, secondCode);
    // Registering null returns 0.
    assertEquals(0, PluginRegistry.registerActivityResultListener(null));

    Application app = Robolectric.buildActivity(Application.class).setup().get();
    app.onActivityResult(secondCode, 7, null);
    PluginRegistry.unregisterActivityResultListener(secondCode);
    // After unregistering, result 8 reaches no listener, and first receives nothing because a code
    // routes only to its own listener.
    app.onActivityResult(secondCode, 8, null);

    assertEquals(List.of(), first.events);
    assertEquals(List.of("result 7"), second.events);
    PluginRegistry.unregisterActivityResultListener(firstCode);
  }

}
