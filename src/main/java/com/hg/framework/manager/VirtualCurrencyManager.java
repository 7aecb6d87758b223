/*
 * Keeps a static registry of virtual-currency backends keyed by module name, built by reflection
 * in create and then driven by name through init, requestOffers, requestCurrencyUpdate and
 * dispose, each of which posts the backend call to the activity's UI thread. Results travel the
 * other way through the fire methods, which tag native callbacks with the id set by configure and
 * the ordinal of a CallbackMethods constant. configure should run before any event is fired, since
 * until then the id is 0.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class VirtualCurrencyManager {
	
	/**
	 * Static and shared by every caller; create with an existing module name replaces the stored
	 * backend.
	 */
	private static HashMap<String, VirtualCurrencyBackend> backends = new HashMap<String, VirtualCurrencyBackend>();
	
	private static int callbackId = 0;
	
	/**
	 * The native side receives ordinal(), so OFFERWALL_CLOSED is sent as 0 and CURRENCY_UPDATE as
	 * 1; reordering the constants changes those codes.
	 */
	public enum CallbackMethods {
		CALLBACK_OFFERWALL_CLOSED,
		CALLBACK_CURRENCY_UPDATE
	}
	
	/**
	 * Needs a public (String, HashMap) constructor on the named class; reflective failures are
	 * printed and yield null, which makes create return false.
	 */
	private static VirtualCurrencyBackend createBackend(String moduleName,
	        String clazz, HashMap<String, String> properties) {

		VirtualCurrencyBackend backend = null;
		try {
			backend = (VirtualCurrencyBackend) Class.forName(clazz)
			        .getConstructor(String.class, HashMap.class)
			        .newInstance(moduleName, properties);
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
	
	public static void configure(int newCallbackId) {
		callbackId = newCallbackId;
	}
	
	public static boolean create(String moduleName, String clazz,
	        HashMap<String, String> properties) {

		VirtualCurrencyBackend backend = createBackend(moduleName, clazz, properties);
		if (backend != null) {
			backends.put(moduleName, backend);
			return true;
		}
		return false;
	}
	
	/**
	 * dispose leaves the map entry in place; unknown names are ignored here and in init and the
	 * request methods.
	 */
	public static void dispose(String moduleName) {
		final VirtualCurrencyBackend backend = backends.get(moduleName);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					backend.dispose();
				}
				
			});
		}
	}
	
	public static void fireOnCurrencyUpdate(String moduleName, int currencyAmount) {
		NativeMessageHandler.fireNativeCallback(callbackId, CallbackMethods.CALLBACK_CURRENCY_UPDATE.ordinal(), moduleName, new String[] {String.valueOf(currencyAmount)});
	}
	
	public static void fireOnOfferwallClosed(String moduleName) {
		NativeMessageHandler.fireNativeCallback(callbackId, CallbackMethods.CALLBACK_OFFERWALL_CLOSED.ordinal(), moduleName);
	}
	
	public static void init(String moduleName) {
		final VirtualCurrencyBackend backend = backends.get(moduleName);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					backend.init();
				}
				
			});
		}
	}
	
	public static void requestCurrencyUpdate(String moduleName) {
		final VirtualCurrencyBackend backend = backends.get(moduleName);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					backend.requestCurrencyUpdate();
				}
				
			});
		}
	}
	
	public static void requestOffers(String moduleName) {
		final VirtualCurrencyBackend backend = backends.get(moduleName);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					backend.requestOffers();
				}
				
			});
		}
	}
	
}
