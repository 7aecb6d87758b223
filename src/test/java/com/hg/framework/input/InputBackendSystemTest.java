/*
 * Robolectric tests of the system input backend, fed with key and motion events dispatched to the
 * game's GL view and with device changes pushed into the platform input manager. Two devices are
 * registered before the activity starts, a keyboard with id 3 and a gamepad-joystick with id 7,
 * and the backend is then created, initialised and updated under the id "system". Each test
 * compares, in order, the engine's recorded calls that start with "input", so both what is
 * reported and its sequence are checked.
 */
package com.hg.framework.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManagerGlobal;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.hg.android.cocos2dx.Application;
import com.hg.engine.Engine;
import com.hg.framework.manager.InputManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputBackendSystemTest {

  private static final int PAD = 7;
  private static final int KEYBOARD = 3;

  private InputDevice keyboard;
  private ActivityController<Application> controller;
  private View glView;

  @Before
  public void setUp() {
    Engine.reset();
    // Registered with only the keyboard source; the expected lists hold no connect line for it,
    // unlike the pad.
    keyboard = InputDeviceBuilder.newBuilder().setId(KEYBOARD).setName("Keys").setSources(InputDevice.SOURCE_KEYBOARD).build();
    android.hardware.input.InputManager system = RuntimeEnvironment.getApplication().getSystemService(android.hardware.input.InputManager.class);
    shadowOf(system).addInputDevice(keyboard);
    shadowOf(system).addInputDevice(InputDeviceBuilder.newBuilder().setId(PAD).setName("Pad").setVendorId(0x45e).setProductId(0x28e)
        .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());

    controller = Robolectric.buildActivity(Application.class).setup();
    // The GL view is the first child of the activity's layout, and events dispatched to it reach
    // the backend.
    glView = controller.get().getLayout().getChildAt(0);
    InputManager.configure(5);
    assertTrue(InputManager.create("system", "com.hg.framework.input.InputBackendSystem", new HashMap<String, String>()));
    InputManager.init("system");
    InputManager.update("system");
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A key of a device, which Robolectric's KeyEvent hands back from getDevice() once it is told. */
  private static KeyEvent key(int action, int keyCode, int deviceId, int scanCode) {
    // The scan code given here is what pressed and released lines of a joystick report as their
    // second number.
    KeyEvent event = new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, scanCode);
    shadowOf(event).setDevice(InputDevice.getDevice(deviceId));
    return event;
  }

  /** Tells the system's input manager, as the input service does, which devices are left. */
  private static void devicesLeft(InputDevice device) {
    // The array pairs each remaining device id with its generation; passing only the keyboard
    // leaves the pad out, so the pad counts as removed.
    ReflectionHelpers.callInstanceMethod(InputManagerGlobal.getInstance(), "onInputDevicesChanged",
        ClassParameter.from(int[].class, new int[] { device.getId(), device.getGeneration() }));
    idle();
  }

  @Test
  public void reportsAJoystickItsButtonsAndAxesUntilItIsDisconnected() {
    glView.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, PAD, 304));
    glView.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, PAD, 304));
    glView.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START, PAD, 315));
    MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
    MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
    coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
    // A second pad's stick at the first pad's value still changed for that pad.
    for (int device : new int[] { PAD, 8 }) {
      glView.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { properties },
          new MotionEvent.PointerCoords[] { coords }, 0, 0, 1, 1, device, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }
    // Pause, the pad's removal and disposal follow; the list expects reset and disconnected lines
    // for pad 7 at its end.
    controller.pause();
    devicesLeft(keyboard);
    InputManager.dispose("system");
    idle();

    // Pressed and released lines give the device, the scan code and the Android key code (96 for
    // A, 108 for Start); the pause line sits between the Start press and the axis lines.
    assertEquals(List.of("input connected system 7 Pad 045e 028e", "input pressed system 7 304 96", "input released system 7 304 96",
        "input pressed system 7 315 108", "input pause system 7", "input axis system 7 0 0.5", "input axis system 8 0 0.5",
        "input reset system 7",
        "input disconnected system 7"), Engine.callsStartingWith("input"));
  }

  @Test
  public void keysOfNoJoystickGoOutAsInternalAndADisposedBackendReportsNothing() {
    glView.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE, KEYBOARD, 57));
    // This two-argument KeyEvent has device -1 and scan code 0, which appear unchanged in the
    // released line.
    glView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    InputManager.dispose("system");
    idle();
    // After dispose, neither this pad press nor the keyboard-only device list adds a line, not
    // even a disconnect for the pad.
    glView.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, PAD, 304));
    devicesLeft(keyboard);

    // The keyboard key goes out as <internal> with its key code 62 in both number fields instead
    // of the scan code 57.
    assertEquals(List.of("input connected system 7 Pad 045e 028e", "input pressed system <internal> 62 62", "input released system -1 0 66"),
        Engine.callsStartingWith("input"));
  }

}
