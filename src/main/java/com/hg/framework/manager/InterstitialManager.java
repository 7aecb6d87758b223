/*
 * Registers interstitial ad backends by name id, creates each by reflection from a class name, and
 * relays their events to native code through NativeMessageHandler. Requests, showing, init and
 * dispose are posted to the activity's UI thread, while isInterstitialReady queries the backend
 * synchronously. Each fireOn method sends three values: the callback id set by configure, the
 * ordinal of a CallbackMethods constant and the backend id. Methods that have a value to report
 * also send string arguments.
 */
package com.hg.framework.manager;

import android.app.Activity;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class InterstitialManager {
	/**
	 * Filled by create and cleared per id by dispose; every other method looks up its backend
	 * here.
	 */
	private static HashMap<String, InterstitialBackend> backends = new HashMap<String, InterstitialBackend>();
	/**
	 * Sent with every callback; stays 0 until configure is called.
	 */
	private static int callbackId = 0;

	/**
	 * Native code receives these as ordinals, so their order is part of the contract.
	 * CALLBACK_FAILED_INTERSTITIAL is sent as 3, and reordering or inserting constants changes
	 * what native code sees.
	 */
	public enum CallbackMethods {
		CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED,
		CALLBACK_REWARDED_INTERSTITIAL_RECEIVED,
		CALLBACK_REWARDED_INTERSTITIAL_FINISHED,
		CALLBACK_FAILED_INTERSTITIAL,
		CALLBACK_PRESENT_INTERSTITIAL,
		CALLBACK_DISMISS_INTERSTITIAL,
		CALLBACK_LEAVE_APPLICATION
	}
	
	/**
	 * Also sent as an ordinal, formatted as a decimal string, so INTERSTITIAL_ERROR_NO_FILL
	 * arrives as "1".
	 */
	public enum InterstitialErrors
	{
		INTERSTITIAL_ERROR_NETWORK,
		INTERSTITIAL_ERROR_NO_FILL,
		INTERSTITIAL_ERROR_INVALID_REQUEST,
		INTERSTITIAL_ERROR_UNKNOWN
	}
	
	public enum InterstitialRequestStatus
	{
		INTERSTITIAL_REQUESTED,
		INTERSTITIAL_AVAILABLE,
		INTERSTITIAL_FAILED
	}
	
	/**
	 * Requires a public constructor taking (String, HashMap). Reflective failures, including
	 * exceptions thrown by that constructor, are printed and give null. A class that is not an
	 * InterstitialBackend throws ClassCastException out of this method.
	 */
	private static InterstitialBackend createBackend(String backendNameId, String className, HashMap<String, String> parameters) {
		InterstitialBackend backend = null;
		try {
			Object object = null;

			Class<?> javaClass = Class.forName(className);
			Constructor<?> constructor = null;

			constructor = javaClass.getConstructor(new Class[] { String.class, HashMap.class });
			object = constructor.newInstance(new Object[] { backendNameId, parameters });

			backend = (InterstitialBackend) object;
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
		InterstitialBackend backend = createBackend(backendNameId, javaClassName, parameters);
		if (backend != null) {
			// A repeated id overwrites the old backend without disposing it.
			backends.put(backendNameId, backend);
			success = true;
		}
		return success;
	}

	public static void dispose(String backendNameId) {
		// Removed before the UI-thread dispose runs, so requests or shows for this id made
		// afterwards find nothing.
		final InterstitialBackend backend = backends.remove(backendNameId);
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

	public static void fireOnFailedToReceiveInterstitial(String backendNameId, InterstitialErrors errorCode) {
		int errorId = errorCode.ordinal();
		NativeMessageHandler.fireNativeCallback(callbackId, CallbackMethods.CALLBACK_FAILED_INTERSTITIAL.ordinal(), backendNameId, new String[] { String.valueOf(errorId) });
	}

	public static void fireOnInterstitialDismissed(String backendNameId) {
		NativeMessageHandler.fireNativeCallback(callbackId, CallbackMethods.CALLBACK_DISMISS_INTERSTITIAL.ordinal(), backendNameId);
	}

	public static void fireOnInterstitialReceived(String backendNameId) {
		NativeMessageHandler.fireNativeCallback(callbackId, CallbackMethods.CALLBACK_DEFAULT_INTERSTITIAL_RECEIVED.ordinal(), backendNameId);
	}

	public static void fireOnLeaveApplication(String backendNameId) {
		NativeMessageHandler.fireNativeCallback(callbackId, CallbackMethods.CALLBACK_LEAVE_APPLICATION.ordinal(), backendNameId);
	}

	public static void fireOnPresentInterstitial(String backendNameId) {
		NativeMessageHandler.fireNativeCallback(callbackId, CallbackMethods.CALLBACK_PRESENT_INTERSTITIAL.ordinal(), backendNameId);
	}

	public static void fireOnRewardedInterstitialFinished(String backendNameId, int amountEarned) {
		// Zero or negative rewards are dropped. With amountEarned 0 no callback fires; with 5,
		// native code receives "5".
		if (amountEarned > 0) {
			NativeMessageHandler.fireNativeCallback(callbackId, CallbackMethods.CALLBACK_REWARDED_INTERSTITIAL_FINISHED.ordinal(), backendNameId, new String[] { String.valueOf(amountEarned) });
		}
	}

	public static void fireOnRewardedInterstitialReceived(String backendNameId, int coinsAvailable) {
		NativeMessageHandler.fireNativeCallback(callbackId, CallbackMethods.CALLBACK_REWARDED_INTERSTITIAL_RECEIVED.ordinal(), backendNameId, new String[] { String.valueOf(coinsAvailable) });
	}

	public static void init(String backendNameId) {
		// create must have registered this id before init is called, since the backend is used on
		// the UI thread as found here.
		final InterstitialBackend backend = backends.get(backendNameId);
		Activity activity = FrameworkWrapper.getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				backend.init();
			}
		});
	}

	/**
	 * Answers on the caller's thread; an unknown id reports false.
	 */
	public static boolean isInterstitialReady(String backendNameId) {
		boolean ready = false;
		InterstitialBackend backend = backends.get(backendNameId);
		if (backend != null) {
			ready = backend.isInterstitialReady();
		}
		return ready;
	}

	public static void requestInterstitial(String backendNameId) {
		final InterstitialBackend backend = backends.get(backendNameId);
		if (backend != null) {
			Activity activity = FrameworkWrapper.getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.requestInterstitial();
				}
			});
		}
	}

	public static void showInterstitial(String backendNameId) {
		final InterstitialBackend backend = backends.get(backendNameId);
		if (backend != null) {
			Activity activity = FrameworkWrapper.getActivity();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.showInterstitial();
				}
			});
		}
	}
}
