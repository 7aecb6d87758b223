/*
 * Tracks joystick-class input devices and forwards their key, motion and connection events to the
 * framework's input manager under this backend's id. On API 16 and newer, a device listener
 * registered on the UI thread reports additions and removals; below that, update() polls the
 * device list when the API level is at least 9. Both paths stage ids in pendingAddedIds and
 * pendingRemovedIds and then call applyDeviceChanges, which folds them into connectedDeviceIds.
 * Key events from non-joystick devices are reported under the id "<internal>". Axis motion is
 * reported only when a value changes.
 */
package com.hg.framework.input;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.hg.android.cocos2dx.Application;
import com.hg.framework.FrameworkWrapper;
import com.hg.framework.IActivityLifecycleListener;
import com.hg.framework.IInputListener;
import com.hg.framework.PluginRegistry;
import com.hg.framework.manager.InputBackend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class InputBackendSystem implements InputBackend, IInputListener, IActivityLifecycleListener {

	/**
	 * Passed with every fired event so the manager can tell which backend sent it.
	 */
	private final String		backendId;
	private final boolean		debugLogs;
	/**
	 * Last reported value of each of 25 axes per device id; arrays are created on a device's first
	 * move event and are never removed here.
	 */
	private HashMap<Integer, float[]>	axisValues;
	/**
	 * Joystick ids already reported connected; changed only by applyDeviceChanges, and used by
	 * registerDevice to skip duplicates.
	 */
	private ArrayList<Integer>	connectedDeviceIds;
	private ArrayList<Integer>	pendingAddedIds;
	private ArrayList<Integer>	pendingRemovedIds;
	/**
	 * Stays true below API 16, where update() polls; the constructor clears it when the listener
	 * takes over.
	 */
	private boolean					pollDevices	= true;
	/**
	 * Stays null below API 16, so dispose skips unregistering there.
	 */
	private InputManager.InputDeviceListener	deviceListener;

	@SuppressLint("NewApi")
	public InputBackendSystem(final String backendId, HashMap<String, String> customProperties) {
		this.backendId = backendId;

		debugLogs = FrameworkWrapper.getBooleanProperty("system.debug.logs", customProperties, false);

		if (debugLogs) {
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("InputBackendSystem(").append(this.backendId).append("): init()\n");
			logMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(logMessage.toString());
		}

		axisValues = new HashMap<Integer, float[]>();
		connectedDeviceIds = new ArrayList<Integer>();
		pendingAddedIds = new ArrayList<Integer>();
		pendingRemovedIds = new ArrayList<Integer>();

		// setup input listeners
		if (Build.VERSION.SDK_INT >= 16) {
			// Cleared before the Runnable is posted, so update() never polls while listener
			// registration is still pending.
			pollDevices = false;
			Application.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// register for changed input devices
					InputManager inputManager = (InputManager) Application.getInstance().getSystemService(Context.INPUT_SERVICE);
					// With a null handler, the callbacks run on the looper of the registering
					// thread, here the UI thread.
					inputManager.registerInputDeviceListener(deviceListener = new InputManager.InputDeviceListener() {

						@Override
						public void onInputDeviceRemoved(int deviceId) {
							// The id is staged even for non-joysticks; removing an absent id later
							// is a no-op.
							pendingRemovedIds.add(deviceId);
							// Only a joystick that was reported connected is reported disconnected.
							if (connectedDeviceIds.contains(deviceId)) {
								com.hg.framework.manager.InputManager.fireOnDeviceDisconnected(backendId, String.valueOf(deviceId));
							}
							// Applied at once so the next callback sees the updated list.
							applyDeviceChanges();
						}

						@Override
						public void onInputDeviceChanged(int deviceId) {

						}

						@Override
						public void onInputDeviceAdded(int deviceId) {
							// getDevice may return null for a device already gone; registerDevice
							// then does nothing.
							registerDevice(InputDevice.getDevice(deviceId));
							applyDeviceChanges();
						}
					}, null);

					// register already connected devices
					int[] deviceIds = InputDevice.getDeviceIds();
					for (int i = 0; i < deviceIds.length; ++i) {
						registerDevice(InputDevice.getDevice(deviceIds[i]));
					}

					applyDeviceChanges();
				}
			});
		}

		// Registered on every API level; key and motion callbacks arrive through these listeners.
		PluginRegistry.registerInputListener(this);
		PluginRegistry.registerActivityLifecycleListener(this);
	}

	/**
	 * Removals run before additions, so an id both removed and re-added in one batch ends
	 * connected: pending removed [5] and added [5] leave 5 in the list.
	 */
	private void applyDeviceChanges() {
		// remove devices that have been removed
		int n = pendingRemovedIds.size();
		for (int i = 0; i < n; ++i) {
			// get returns an Integer, so this is remove(Object) and drops the matching id, not the
			// element at that index.
			connectedDeviceIds.remove(pendingRemovedIds.get(i));
		}
		pendingRemovedIds.clear();

		// add devices that have been added
		connectedDeviceIds.addAll(pendingAddedIds);
		pendingAddedIds.clear();
	}

	/**
	 * Returns true only for a new joystick-class device, which it stages and reports connected;
	 * null, already connected or non-joystick devices return false with no side effects.
	 */
	@SuppressLint("NewApi")
	private boolean registerDevice(InputDevice device) {
		if (device == null) {
			return false;
		}

		int deviceId = device.getId();
		if (connectedDeviceIds.contains(deviceId)) {
			return false;
		}

		if ((device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
			String deviceIdStr = String.valueOf(deviceId);
			String deviceVendorId = "";
			String deviceProductId = "";
			// Vendor and product ids exist from API 19 and become lowercase hex left-padded to
			// four digits, e.g. vendor 0x45e gives "045e".
			if (Build.VERSION.SDK_INT >= 19) {
				deviceVendorId = Integer.toHexString(device.getVendorId());
				while (deviceVendorId.length() < 4) {
					deviceVendorId = "0" + deviceVendorId;
				}
				deviceProductId = Integer.toHexString(device.getProductId());
				while (deviceProductId.length() < 4) {
					deviceProductId = "0" + deviceProductId;
				}
			}

			// toHexString never returns an empty string, so this fallback runs only below API 19.
			if (deviceVendorId.length() == 0 || deviceProductId.length() == 0) {
				// as the information was unavailable, try it using the native side.
				deviceVendorId = resolveVendorId(device);
				deviceProductId = resolveProductId(device);
			}

			// Staged, not added, so connectedDeviceIds is not changed while update() or the UI
			// thread may be walking it.
			pendingAddedIds.add(deviceId);
			com.hg.framework.manager.InputManager.fireOnDeviceConnected(this.backendId, deviceIdStr, device.getName(), deviceVendorId, deviceProductId);
			return true;
		}
		// otherwise the device is not a joystick
		return false;
	}

	/**
	 * Nothing to do; setup happens in the constructor.
	 */
	@Override
	public void init() {

	}

	@Override
	public void dispose() {
		if (debugLogs) {
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("InputBackendSystem(").append(backendId).append("): dispose()\n");
			logMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(logMessage.toString());
		}

		PluginRegistry.unregisterInputListener(this);
		PluginRegistry.unregisterActivityLifecycleListener(this);
		// Only set when the listener path ran, i.e. on API 16 and newer.
		if (deviceListener != null) {
			((InputManager) Application.getInstance().getSystemService(Context.INPUT_SERVICE)).unregisterInputDeviceListener(deviceListener);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void update() {
		if (pollDevices == false) {
			return;
		}
		// InputDevice.getDeviceIds needs API 9, so older systems never detect controllers.
		if (Build.VERSION.SDK_INT >= 9) {
			int[] deviceIds;
			deviceIds = InputDevice.getDeviceIds();

			for (int deviceId : deviceIds) {
				InputDevice device = InputDevice.getDevice(deviceId);
				if (device != null) {
					registerDevice(device);
				}
			}

			// remove disconnected devices
			int numKnownDevices = connectedDeviceIds.size();
			int deviceCount = deviceIds.length;
			for (int i = 0; i < numKnownDevices; ++i) {
				int knownDeviceId = connectedDeviceIds.get(i);
				boolean isStillConnected = false;
				for (int j = 0; j < deviceCount; ++j) {
					if (deviceIds[j] == knownDeviceId) {
						isStillConnected = true;
						break;
					}
				}

				if (!isStillConnected) {
					// Reported once per disconnection, since applyDeviceChanges removes the id
					// before the next update().
					pendingRemovedIds.add(knownDeviceId);
					com.hg.framework.manager.InputManager.fireOnDeviceDisconnected(backendId, String.valueOf(knownDeviceId));
				}
			}

			applyDeviceChanges();
		}
	}

	@Override
	public void onKeyDown(int keyCode, KeyEvent event) {
		if (debugLogs) {
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("InputBackendSystem(").append(backendId).append("): onKeyDown()\n");
			logMessage.append("    KeyCode: ").append(keyCode).append("\n");
			logMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logVerbose(logMessage.toString());
		}

		InputDevice device = event.getDevice();

		// A null device falls to the else branch and is treated as a controller keyed by
		// event.getDeviceId().
		if (device != null && (device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) {
			// fire the button press for the main device
			String deviceId = "<internal>";
			// Internal devices report the key code twice; controllers report scan code, then key
			// code.
			com.hg.framework.manager.InputManager.fireOnButtonPressed(backendId, deviceId, event.getKeyCode(), event.getKeyCode());
		} else {
			String deviceId = String.valueOf(event.getDeviceId());
			com.hg.framework.manager.InputManager.fireOnButtonPressed(backendId, deviceId, event.getScanCode(), event.getKeyCode());
			// A controller's start button is its pause button.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_START) {
				com.hg.framework.manager.InputManager.fireOnPauseButtonPressed(backendId, deviceId);
			}
		}
	}

	@Override
	public void onKeyUp(int keyCode, KeyEvent event) {
		if (debugLogs) {
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("InputBackendSystem(").append(backendId).append("): onKeyUp()\n");
			logMessage.append("    KeyCode: ").append(keyCode).append("\n");
			logMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logVerbose(logMessage.toString());
		}

		InputDevice device = event.getDevice();

		// Same routing as onKeyDown, but a release never fires a pause event.
		if (device != null && (device.getSources() & InputDevice.SOURCE_CLASS_JOYSTICK) == 0) {
			// fire the button release for the main device
			String deviceId = "<internal>";
			com.hg.framework.manager.InputManager.fireOnButtonReleased(backendId, deviceId, event.getKeyCode(), event.getKeyCode());
		} else {
			String deviceId = String.valueOf(event.getDeviceId());
			com.hg.framework.manager.InputManager.fireOnButtonReleased(backendId, deviceId, event.getScanCode(), event.getKeyCode());
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onGenerericMotionEvent(MotionEvent event) {
		if (debugLogs) {
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("InputBackendSystem(").append(backendId).append("): onGenerericMotionEvent()\n");
			logMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logVerbose(logMessage.toString());
		}

		// getAxisValue and getActionMasked need API 12. Only ACTION_MOVE from joystick sources is
		// reported, and only for axes whose value changed against the same device's last values.
		// Axis indices 0 to 24 match the size of each device's axisValues.
		if (Build.VERSION.SDK_INT >= 12 && (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
			if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				int deviceId = event.getDeviceId();
				float[] deviceAxisValues = axisValues.get(deviceId);
				if (deviceAxisValues == null) {
					// New arrays start at 0, so the first move reports every axis whose value is
					// not 0.
					axisValues.put(deviceId, deviceAxisValues = new float[25]);
				}
				for (int i = 0; i < 25; ++i) {
					float previousValue = deviceAxisValues[i];
					float newValue = event.getAxisValue(i);
					if (newValue != previousValue) {
						deviceAxisValues[i] = newValue;
						if (debugLogs) {
							StringBuilder builder = new StringBuilder();
							builder.append("fireOnAxisChanged: (").append(i).append(")").append(newValue);
							FrameworkWrapper.logVerbose(builder.toString());
						}
						com.hg.framework.manager.InputManager.fireOnAxisChanged(backendId, String.valueOf(deviceId), i, newValue);
					}
				}
			}
		}
	}

	@Override
	public void onCreate() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onPause() {
		// Fires a key reset for each applied connected id; ids still pending are skipped.
		Iterator<Integer> deviceIdIt = this.connectedDeviceIds.iterator();
		while (deviceIdIt.hasNext()) {
			int nextId = deviceIdIt.next();
			com.hg.framework.manager.InputManager.fireOnResetKeys(this.backendId, String.valueOf(nextId));
		}
	}

	/**
	 * Counts devices with the same name and a lower id to get this device's position among
	 * same-name devices, then asks the native side by name and position. Example: two pads with
	 * one name and ids 7 and 9 give index 0 for 7 and 1 for 9.
	 */
	@SuppressLint("NewApi")
	private String resolveVendorId(InputDevice device) {
		int[] deviceIds = InputDevice.getDeviceIds();
		String deviceName = device.getName();
		int placementIndex = 0;
		for (int i = 0; i < deviceIds.length; ++i) {
			InputDevice currentDevice = InputDevice.getDevice(deviceIds[i]);
			if (currentDevice != null && device.getId() > currentDevice.getId()) {
				String currentDeviceName = currentDevice.getName();
				if (deviceName.equals(currentDeviceName)) {
					++placementIndex;
				}
			}
		}

		return com.hg.framework.manager.InputManager.getNativeVendorId(backendId, deviceName, placementIndex);
	}

	/**
	 * Same placement rule as resolveVendorId, used to look up the product id.
	 */
	@SuppressLint("NewApi")
	private String resolveProductId(InputDevice device) {
		int[] deviceIds = InputDevice.getDeviceIds();
		String deviceName = device.getName();
		int placementIndex = 0;
		for (int i = 0; i < deviceIds.length; ++i) {
			InputDevice currentDevice = InputDevice.getDevice(deviceIds[i]);
			if (currentDevice != null && device.getId() > currentDevice.getId()) {
				String currentDeviceName = currentDevice.getName();
				if (deviceName.equals(currentDeviceName)) {
					++placementIndex;
				}
			}
		}

		return com.hg.framework.manager.InputManager.getNativeProductId(backendId, deviceName, placementIndex);
	}

	@Override
	public void onStop() {

	}

	@Override
	public void onStart() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onRestart() {

	}
}
