/*
 * Registers more-games backends by name id, builds each by reflection from a class name, and
 * reports play-button clicks back to native code. init, displayMoreGames and dispose run the
 * backend's own methods on the activity's UI thread. fireOnPlayButtonClicked sends three values:
 * the callback id from configure, the single CallbackMethods ordinal 0, and the backend id.
 */
package com.hg.framework.manager;

import android.app.Activity;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class MoreGamesManager {
	private static HashMap<String, MoreGamesBackend> backends = new HashMap<String, MoreGamesBackend>();
	private static int callbackId = 0;

	/**
	 * Needs a public (String, HashMap) constructor. Reflective failures are printed and give null,
	 * which makes create return false, while a class that is not a MoreGamesBackend throws
	 * ClassCastException.
	 */
	private static MoreGamesBackend createBackend(String backendNameId, String className, HashMap<String, String> parameters) {
		MoreGamesBackend backend = null;
		try {
			Object object = null;

			Class<?> javaClass = Class.forName(className);
			Constructor<?> constructor = null;

			constructor = javaClass.getConstructor(new Class[] { String.class, HashMap.class });
			object = constructor.newInstance(new Object[] { backendNameId, parameters });

			backend = (MoreGamesBackend) object;
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return backend;
	}

	public static void configure(int callbackIndex) {
		callbackId = callbackIndex;
	}

	public static boolean create(String backendNameId, String javaClassName, HashMap<String, String> parameters) {
		boolean success = false;
		MoreGamesBackend backend = createBackend(backendNameId, javaClassName, parameters);
		if (backend != null) {
			// Overwrites any backend already stored under this id without disposing it.
			backends.put(backendNameId, backend);
			success = true;
		}
		return success;
	}

	public static void displayMoreGames(String backendNameId) {
		// An unknown id is ignored; the display itself happens later on the UI thread.
		final MoreGamesBackend backend = backends.get(backendNameId);
		if (backend != null) {
			Activity activity = FrameworkWrapper.getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.displayMoreGames();
				}
			});
		}
	}

	public static void dispose(String backendNameId) {
		// Removed at once on the calling thread, before the UI-thread dispose runs.
		final MoreGamesBackend backend = backends.remove(backendNameId);
		if (backend != null) {
			Activity activity = FrameworkWrapper.getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}

	/**
	 * Its ordinal is what native code receives, so adding constants before this one would change
	 * the value sent.
	 */
	public enum CallbackMethods {
		CALLBACK_ON_PLAY_BUTTON_CLICKED
	}

	public static void fireOnPlayButtonClicked(String backendNameId) {
		NativeMessageHandler.fireNativeCallback(callbackId, CallbackMethods.CALLBACK_ON_PLAY_BUTTON_CLICKED.ordinal(), backendNameId);
	}

	public static void init(String backendNameId) {
		final MoreGamesBackend backend = backends.get(backendNameId);
		Activity activity = FrameworkWrapper.getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				backend.init();
			}
		});
	}
}
