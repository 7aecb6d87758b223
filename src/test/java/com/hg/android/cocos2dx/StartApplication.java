/*
 * Walks the activity through create, framework startup, start, resume and visible, a button A
 * press and release on the GL view, and teardown. Each host step is printed with a [host] prefix,
 * so the output interleaves with the [engine] lines that Engine records from the native calls.
 * FrameworkWrapper.startup is called after create and before start.
 */
package com.hg.android.cocos2dx;

import android.view.KeyEvent;

import com.hg.engine.Engine;
import com.hg.framework.FrameworkWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Robolectric, as the host, runs the launcher activity through its lifecycle while
 * the engine stand-in prints what the game receives. Run with: mvn -q test -Dtest=StartApplication
 */
@RunWith(RobolectricTestRunner.class)
public class StartApplication {

  @Test
  public void run() {
    ActivityController<Application> controller = Robolectric.buildActivity(Application.class);
    controller.create();
    System.out.println("[host] created " + controller.get().getComponentName().flattenToShortString());
    FrameworkWrapper.startup();
    FrameworkWrapper.logInfo("startup done, package " + FrameworkWrapper.getPackageName() + ", version " + FrameworkWrapper.getVersionNumber());
    controller.start().resume().visible();
    System.out.println("[host] resumed");
    controller.get().getLayout().getChildAt(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
    controller.get().getLayout().getChildAt(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
    System.out.println("[host] key pressed");
    controller.pause().stop().destroy();
    // Engine.calls is static and not reset here, so the count includes every call recorded earlier
    // in the same JVM.
    System.out.println("[host] destroyed; the engine received " + Engine.calls.size() + " calls");
  }

}
