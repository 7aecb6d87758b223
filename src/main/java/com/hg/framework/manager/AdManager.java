/*
 * Static registry that maps placement ids to AdBackend instances and forwards calls to them.
 * create loads the backend class by name through reflection and replaces any backend under the
 * same id. The action methods look the backend up and run it on the UI thread, doing nothing for
 * an unknown id. Backends report events back through the fire methods, which pass the callback's
 * ordinal and the placement id to NativeMessageHandler with the handle stored by configure.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class AdManager 
{
	/**
	 * Ordinals are sent as callback ids, so reordering these constants changes the numbers the
	 * receiver sees.
	 */
	private enum AdCallback 
	{
		CALLBACK_ON_REQUEST_AD_SUCCESS,
		CALLBACK_ON_REQUEST_AD_FAILURE,
		CALLBACK_ON_PRESENT_AD,
		CALLBACK_ON_DISMISS_AD,
		CALLBACK_ON_LEAVE_APPLICATION,
		CALLBACK_ON_PRESS_REMOVE_AD_BUTTON,
	}
	
	/**
	 * Keyed by placement id; read and written on the calling thread, while backend methods run on
	 * the UI thread.
	 */
	private static HashMap<String, AdBackend> backends = new HashMap<String, AdBackend>();
	/**
	 * Callback target set by configure; 0 until then.
	 */
	private static int callbackHandle = 0;

	/**
	 * Requires a public constructor taking (String, HashMap). Each caught reflection failure,
	 * including an exception thrown by that constructor, is printed and yields null.
	 */
	private static AdBackend createBackend(String placementId, String backendId, HashMap<String, String> config) {
		AdBackend backend;

		final Class<?> backendClass;
		try {
			backendClass = Class.forName(backendId);
			final Constructor<?> backendConstructor;
			try {
				backendConstructor = backendClass.getConstructor(String.class, HashMap.class);
				try {
					backend = (AdBackend) backendConstructor.newInstance(placementId, config);
				} catch (InstantiationException e) {
					e.printStackTrace();
					backend = null;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					backend = null;
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					backend = null;
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					backend = null;
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
				backend = null;
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			backend = null;
		}

		return backend;
	}
	
	//--------------------------------------------------------------------------
	//Subsystem Core
	//--------------------------------------------------------------------------

	public static void configure(int callbackHandle) {
		AdManager.callbackHandle = callbackHandle;
	}

	public static boolean create(String placementId, String backendId, HashMap<String, String> config) {
		// Construction happens before the old backend is removed, so a failed create leaves the
		// existing one in place.
		AdBackend backend = createBackend(placementId, backendId, config);
		if (backend != null) {
			// An existing backend under the same placement id is disposed and replaced.
			dispose(placementId);
			backends.put(placementId, backend);
			return true;
		} else
			return false;
	}


	public static void dispose(String placementId) {
		final AdBackend backend;
		// Removed from the map at once, while dispose itself runs later on the UI thread.
		backend = backends.remove(placementId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.dispose();
				}
			});
		}
	}


	public static void init(String placementId) {
		final AdBackend backend;
		backend = backends.get(placementId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.init();
				}
			});
		}
	}

	
	//--------------------------------------------------------------------------
	//Functionality
	//--------------------------------------------------------------------------

	public static void requestAd(String placementId) {
		final AdBackend backend;
		backend = backends.get(placementId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.requestAd();
				}
			});
		}
	}
	
	public static void setAdVisibility(String placementId, boolean visible) {
		final AdBackend backend;
		// Copied into a final local so the Runnable can capture it.
		final boolean fVisible = visible;
		backend = backends.get(placementId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.setAdVisibility(fVisible);
				}
			});
		}
	}
	
	/**
	 * Queried directly on the calling thread, unlike the posted actions; it returns 0 for an
	 * unknown id.
	 */
	public static int getAdHeight(String placementId) {
		AdBackend backend = backends.get(placementId);
		if (backend != null)
			return backend.getAdHeight();
		else
			return 0;
	}
	
	public static int getAdWidth(String placementId) {
		AdBackend backend = backends.get(placementId);
		if (backend != null)
			return backend.getAdWidth();
		else
			return 0;
	}
	
	public static void startRemoveAdButtonAnimation(String placementId) {
		final AdBackend backend;
		backend = backends.get(placementId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.startRemoveAdButtonAnimation();
				}
			});
		}
	}
	
	public static void stopRemoveAdButtonAnimation(String placementId, boolean setClickable) {
		final AdBackend backend;
		final boolean fSetClickable = setClickable;
		backend = backends.get(placementId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.stopRemoveAdButtonAnimation(fSetClickable);
				}
			});
		}
	}
	
	
	//--------------------------------------------------------------------------
	//Ad Callbacks
	//--------------------------------------------------------------------------
	
	public static void fireOnRequestAdSuccess(String placementId) {
		NativeMessageHandler.fireNativeCallback(callbackHandle, AdCallback.CALLBACK_ON_REQUEST_AD_SUCCESS.ordinal(), placementId);
	}
	
	public static void fireOnRequestAdFailure(String placementId, AdError error) {
		// The error is sent as its ordinal in decimal text; e.g. the third AdError constant
		// becomes "2".
		NativeMessageHandler.fireNativeCallback(callbackHandle, AdCallback.CALLBACK_ON_REQUEST_AD_FAILURE.ordinal(), placementId, new String[] { String.valueOf(error.ordinal()) });
	}
	
	public static void fireOnPresentAd(String placementId) {
		NativeMessageHandler.fireNativeCallback(callbackHandle, AdCallback.CALLBACK_ON_PRESENT_AD.ordinal(), placementId);
	}
	
	public static void fireOnDismissAd(String placementId) {
		NativeMessageHandler.fireNativeCallback(callbackHandle, AdCallback.CALLBACK_ON_DISMISS_AD.ordinal(), placementId);
	}
	
	public static void fireOnLeaveApplication(String placementId) {
		NativeMessageHandler.fireNativeCallback(callbackHandle, AdCallback.CALLBACK_ON_LEAVE_APPLICATION.ordinal(), placementId);
	}

	/**
	 * Fired by AdBorder's remove button and by clicks on its full-width container.
	 */
	public static void fireOnPressRemoveAdButton(String placementId) {
		NativeMessageHandler.fireNativeCallback(callbackHandle, AdCallback.CALLBACK_ON_PRESS_REMOVE_AD_BUTTON.ordinal(), placementId);
	}
}
