/*
 * Static registry of AnalyticsBackend instances keyed by placement id, built from a class name
 * through reflection. Each logging method looks the backend up on the calling thread and posts the
 * matching backend call to the UI thread. Calls for an id with no backend are dropped silently.
 * configure accepts a callback handle but stores nothing.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class AnalyticsManager {
	
	/**
	 * A later create with the same id disposes the old backend and replaces the entry.
	 */
	private static HashMap<String, AnalyticsBackend> backends = new HashMap<String, AnalyticsBackend>();
	
	/**
	 * Same reflection scheme as AdManager: a public (String, HashMap) constructor is required, and
	 * each caught failure is printed and returns null.
	 */
	private static AnalyticsBackend createBackend(String placementId, String backendId, HashMap<String, String> config) {
		AnalyticsBackend backend;

		final Class<?> backendClass;
		try {
			backendClass = Class.forName(backendId);
			final Constructor<?> backendConstructor;
			try {
				backendConstructor = backendClass.getConstructor(String.class, HashMap.class);
				try {
					backend = (AnalyticsBackend) backendConstructor.newInstance(placementId, config);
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
	
	/**
	 * Takes a callback handle like the other managers but ignores it, since no callbacks are fired
	 * from here.
	 */
	public static void configure(int callbackHandle) {
	}


	public static boolean create(String placementId, String backendId, HashMap<String, String> config) {
		// A null result leaves any existing backend registered and returns false.
		AnalyticsBackend backend = createBackend(placementId, backendId, config);
		if (backend != null) {
			// An existing backend under the same placement id is disposed and replaced.
			dispose(placementId);
			backends.put(placementId, backend);
			return true;
		} else
			return false;
	}
	
	
	public static void dispose(String placementId) {
		final AnalyticsBackend backend;
		// The entry leaves the map before the posted dispose runs, so later calls for this id are
		// already ignored.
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


	//--------------------------------------------------------------------------
	//Functionality
	//--------------------------------------------------------------------------
	
	public static void endTimedEvent(String placementId, final String eventName) {
		// The backend is resolved now and captured, so a dispose issued after this call does not
		// stop the posted call.
		final AnalyticsBackend backend;
		backend = backends.get(placementId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.endTimedEvent(eventName);
				}
			});
		}
	}
	
	
	public static void enterView(String placementId, final String viewName) {
		final AnalyticsBackend backend;
		backend = backends.get(placementId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.enterView(viewName);
				}
			});
		}
	}
	
	
	/**
	 * Posted like the logging calls; a backend receives init only if create succeeded for this id.
	 */
	public static void init(String placementId) {
		final AnalyticsBackend backend;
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
	
	
	/**
	 * Nothing reports back whether the backend exists or whether the event was logged.
	 */
	public static void logEvent(String placementId, final String eventName) {
		final AnalyticsBackend backend;
		backend = backends.get(placementId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.logEvent(eventName);
				}
			});
		}
	}
	
	
	public static void logEventWithParameters(String placementId, final String eventName, final String key, final String value) {
		final AnalyticsBackend backend;
		backend = backends.get(placementId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.logEventWithParameters(eventName, key, value);
				}
			});
		}
	}
	
	
	/**
	 * count travels as an int alongside the single key and value pair.
	 */
	public static void logEventWithParametersAndValue(String placementId, final String eventName, final String key, final String value, final int count) {
		final AnalyticsBackend backend;
		backend = backends.get(placementId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.logEventWithParametersAndValue(eventName, key, value, count);
				}
			});
		}
	}
	
	
	public static void logEventWithValue(String placementId, final String eventName, final int value) {
		final AnalyticsBackend backend;
		backend = backends.get(placementId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.logEventWithValue(eventName, value);
				}
			});
		}
	}
	
	
	public static void logTimedEvent(String placementId, final String eventName) {
		final AnalyticsBackend backend;
		backend = backends.get(placementId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.logTimedEvent(eventName);
				}
			});
		}
	}
	
	
	public static void logTimedEventWithParameters(String placementId, final String eventName, final String key, final String value) {
		final AnalyticsBackend backend;
		backend = backends.get(placementId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.logTimedEventWithParameters(eventName, key, value);
				}
			});
		}
	}
	
	
	/**
	 * Revenue stays a double and quantity an int; all arguments are captured as finals for the
	 * UI-thread call.
	 */
	public static void trackEcommercEvent(String placementId, final String transactionId, final String itemName, final double revenue, final String currency, final String productId, final String category, final int quantity) {
		final AnalyticsBackend backend;
		backend = backends.get(placementId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					backend.trackEcommerceEvent(transactionId, itemName, revenue, category, productId, currency, quantity);
				}
			});
		}
	}

}
