/*
 * Keeps a registry of input backends keyed by a name id, builds each backend by reflection from a
 * class name, and forwards controller events to native code. create loads and registers a backend.
 * init and dispose hand the backend's own init and dispose to the activity's UI thread, while
 * update calls the backend directly on the caller's thread. The fireOn and getNative methods pass
 * their arguments unchanged to the matching native functions, tagging every event with the backend
 * id and joystick name.
 */
package com.hg.framework.manager;

import android.app.Activity;

import com.hg.framework.FrameworkWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class InputManager
{
	/**
	 * Implemented in native code and reached through the public wrappers below, which forward
	 * their arguments unchanged.
	 */
	public static native void jniFireOnAxisChanged(String backend, String joystick, int axis, float axisPosition);

	public static native void jniFireOnButtonPressed(String backend, String joystick, int scanCode, int keyCode);

	public static native void jniFireOnButtonReleased(String backend, String joystick, int scanCode, int keyCode);

	public static native void jniFireOnDeviceConnected(String backend, String joystick, String controller, String vendor, String product);

	public static native void jniFireOnDeviceDisconnected(String backend, String joystick);

	public static native void jniFireOnPauseButtonPressed(String backend, String joystick);

	public static native void jniFireOnResetKeys(String backend, String joystick);

	private static native String jniGetNativeProductId(String backend, String joystick, int placementIndex);

	private static native String jniGetNativeVendorId(String backend, String joystick, int placementIndex);

	/**
	 * Backends keyed by the id given to create; every later call finds its backend here, so
	 * callers must pass exactly the same id string.
	 */
	private static HashMap<String, InputBackend> backends        = new HashMap<String, InputBackend>();
	private static int                           callbackId      = 0;
	
	/**
	 * Loads className and calls its public constructor taking (String, HashMap) with the id and
	 * parameters. Any reflective failure is printed and yields null, including an exception thrown
	 * inside that constructor, which arrives wrapped as InvocationTargetException. A class that
	 * does not implement InputBackend instead throws ClassCastException to the caller, because
	 * that exception is not caught.
	 */
	private static InputBackend createBackend(String backendNameId, String className, HashMap<String, String> parameters)
	{
		InputBackend backend = null;
		try
		{
			Constructor<?> constructor = null;
			Object instance = null;
	
			Class<?> javaClass = Class.forName(className);
			constructor = javaClass.getConstructor(new Class[] { String.class, HashMap.class });
			instance = constructor.newInstance(new Object[] { backendNameId, parameters });
	
			backend = (InputBackend) instance;
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		return backend;
	}

	public static void configure(int callbackIndex)
	{
		callbackId = callbackIndex;
	}
	
	public static boolean create(String backendNameId, String javaClassName, HashMap<String, String> parameters)
	{
		boolean success = false;
		InputBackend backend = createBackend(backendNameId, javaClassName, parameters);
		if (backend != null)
		{
			// A second create with the same id replaces the earlier entry without disposing it.
			backends.put(backendNameId, backend);
			success = true;
		}
		return success;
	}

	public static void dispose(String backendNameId)
	{
		// Removing first means later lookups of this id miss at once, even before dispose runs on
		// the UI thread; an unknown id does nothing.
		final InputBackend backend = backends.remove(backendNameId);
		if (backend != null)
		{
			Activity activity = FrameworkWrapper.getActivity();
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					backend.dispose();
				}
			});
		}
	}

	public static void fireOnAxisChanged(String backendNameId, String joystickName, int axis, float axisPosition)
	{
		jniFireOnAxisChanged(backendNameId,joystickName, axis, axisPosition);
	}

	public static void fireOnButtonPressed(String backendNameId, String joystickName, int scanCode, int keyCode)
	{
		jniFireOnButtonPressed(backendNameId,joystickName, scanCode, keyCode);
	}

	public static void fireOnButtonReleased(String backendNameId, String joystickName, int scanCode, int keyCode)
	{
		jniFireOnButtonReleased(backendNameId,joystickName, scanCode, keyCode);
	}

	public static void fireOnDeviceConnected(String backendNameId, String joystickName, String controllerName, String vendorId, String productId)
	{
		jniFireOnDeviceConnected(backendNameId,joystickName, controllerName, vendorId, productId);
	}

	public static void fireOnDeviceDisconnected(String backendNameId, String joystickName)
	{
		jniFireOnDeviceDisconnected(backendNameId, joystickName);
	}

	public static void fireOnPauseButtonPressed(String backendNameId, String joystickName)
	{
		jniFireOnPauseButtonPressed(backendNameId, joystickName);
	}

	public static void fireOnResetKeys(String backendNameId, String joystickName)
	{
		jniFireOnResetKeys(backendNameId, joystickName);
	}

	public static String getNativeProductId(String backendNameId, String joystickName, int placementIndex)
	{
		return jniGetNativeProductId(backendNameId, joystickName, placementIndex);
	}

	public static String getNativeVendorId(String backendNameId, String joystickName, int placementIndex)
	{
		return jniGetNativeVendorId(backendNameId, joystickName, placementIndex);
	}

	public static void init(String backendNameId)
	{
		// The backend is looked up now on the calling thread, but its init runs later on the UI
		// thread, so create must have registered this id beforehand.
		final InputBackend backend = backends.get(backendNameId);
		Activity activity = FrameworkWrapper.getActivity();
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				backend.init();
			}
		});
	}

	public static void update(String backendNameId)
	{
		// Runs on the caller's thread, unlike init and dispose; an unknown id is ignored.
		InputBackend backend = backends.get(backendNameId);
		if (backend != null)
		{
			backend.update();
		}
	}
}
