/*
 * Stand-in for the engine's native side of InputManager: records each event. It knows no vendor
 * or product tables, so it answers those questions with null.
 */
package com.hg.engine;

import com.hg.framework.manager.InputManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric uses these methods in place of InputManager's natives; each event method appends one
 * "input ..." line to Engine's call list, with its arguments separated by spaces.
 */
@Implements(InputManager.class)
public class ShadowInputManager {

  @Implementation
  protected static void jniFireOnAxisChanged(String backend, String joystick, int axis, float axisPosition) {
    // Example: backend "pad", joystick "j1", axis 0 at 0.5 records "input axis pad j1 0 0.5".
    Engine.record("input axis " + backend + " " + joystick + " " + axis + " " + axisPosition);
  }

  @Implementation
  protected static void jniFireOnButtonPressed(String backend, String joystick, int scanCode, int keyCode) {
    Engine.record("input pressed " + backend + " " + joystick + " " + scanCode + " " + keyCode);
  }

  @Implementation
  protected static void jniFireOnButtonReleased(String backend, String joystick, int scanCode, int keyCode) {
    Engine.record("input released " + backend + " " + joystick + " " + scanCode + " " + keyCode);
  }

  @Implementation
  protected static void jniFireOnDeviceConnected(String backend, String joystick, String controller, String vendor, String product) {
    // The controller, vendor and product values are concatenated as given, so a null shows as
    // "null".
    Engine.record("input connected " + backend + " " + joystick + " " + controller + " " + vendor + " " + product);
  }

  @Implementation
  protected static void jniFireOnDeviceDisconnected(String backend, String joystick) {
    Engine.record("input disconnected " + backend + " " + joystick);
  }

  @Implementation
  protected static void jniFireOnPauseButtonPressed(String backend, String joystick) {
    Engine.record("input pause " + backend + " " + joystick);
  }

  @Implementation
  protected static void jniFireOnResetKeys(String backend, String joystick) {
    Engine.record("input reset " + backend + " " + joystick);
  }

  /**
   * Returns null for every backend, joystick and placement index, so the Java side never receives
   * a native product id.
   */
  @Implementation
  protected static String jniGetNativeProductId(String backend, String joystick, int placementIndex) {
    return null;
  }

  /**
   * Like the product id, the vendor id is null for every input.
   */
  @Implementation
  protected static String jniGetNativeVendorId(String backend, String joystick, int placementIndex) {
    return null;
  }

}
