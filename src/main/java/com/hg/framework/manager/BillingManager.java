/*
 * Keeps named billing backends built by reflection from a class name, forwards requests from the
 * caller to the matching backend on the Android UI thread, and relays backend events back to
 * native code as callbacks. create registers a backend under a string identifier, and that
 * identifier selects it in each later request. Each fire method passes the handle stored by
 * configure, the enum ordinal of its event and the identifier it is given, so configure must run
 * before events are fired. dispose takes the entry out of the map, so later requests with that
 * identifier find nothing.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;
import com.hg.framework.manager.billing.BillingBackend;
import com.hg.framework.manager.billing.BillingError;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class BillingManager {
    /**
     * Registered backends keyed by the identifier given to create; create adds or replaces an
     * entry and dispose removes it.
     */
    private static HashMap<String, BillingBackend> backends = new HashMap<String, BillingBackend>();
    /**
     * First argument of every native callback fired below; it stays 0 until configure sets it.
     */
    private static int callbackHandle = 0;
    
    /**
     * Each constant's ordinal is the method number sent to native code, so the order is part of
     * the contract: CALLBACK_ON_REQUEST_PURCHASE_SUCCESS is 0 and
     * CALLBACK_CREATE_NATIVE_ITEM_INFORMATION is 5, and inserting or moving a constant renumbers
     * every later one.
     */
    public enum CallbackMethods {
        CALLBACK_ON_REQUEST_PURCHASE_SUCCESS,
        CALLBACK_ON_REQUEST_PURCHASE_FAILURE,
        CALLBACK_ON_TRANSACTION_RESTORED,
        CALLBACK_ON_INAPP_PURCHASE_SUPPORTED,
        CALLBACK_ON_RECEIVED_ITEM_INFORMATION,
        CALLBACK_CREATE_NATIVE_ITEM_INFORMATION,
    }
    
    /**
     * Instantiates className through its public constructor taking (String, HashMap), passing
     * identifier and parameters. Each caught reflection failure, including an exception thrown
     * inside that constructor (wrapped in InvocationTargetException), is printed and becomes a
     * null result, which create reports as false.
     */
    private static BillingBackend createBackend(String identifier, String className, HashMap<String, String> parameters) {
        BillingBackend backend = null;

        try {
            backend = (BillingBackend)Class.forName(className).getConstructor(new Class[]{String.class, HashMap.class}).newInstance(identifier, parameters);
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
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            backend = null;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            backend = null;
        }

        return backend;
    }
    
    public static void configure(int callbackHandle) {
        BillingManager.callbackHandle = callbackHandle;
    }
    
    /**
     * The backend is looked up on the calling thread and captured by the Runnable, so a dispose
     * issued after this call does not cancel the queued consume; an unknown identifier does
     * nothing.
     */
    public static void consumePurchase(final String identifier, final String itemIdentifier) {
        final BillingBackend backend = backends.get(identifier);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.consumePurchase(itemIdentifier);
                }
            });
        }
    }
    
    /**
     * Returns true only when reflection produced a backend; a second create with the same
     * identifier replaces the earlier map entry.
     */
    public static boolean create(final String identifier, final String className, final HashMap<String, String> parameters) {
        boolean success = false;
        
        final BillingBackend backend = createBackend(identifier, className, parameters);
                
        if (backend != null) {
            backends.put(identifier, backend);
            success = true;
        }
        return success;
    }
    
    public static void dispose(final String identifier) {
        // Removing first means requests made after dispose no longer reach this backend, while the
        // backend's own dispose still runs on the UI thread.
        final BillingBackend backend = backends.remove(identifier);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.dispose();
                }
            });
        }
    }
    
    /**
     * Sends the item identifier, localized title and localized price as the string arguments, in
     * that order.
     */
    public static void fireCreateNativeItemInformation(String identifier, String itemIdentifier, String localizedTitle, String localizedPrice) {
        NativeMessageHandler.fireNativeCallback(callbackHandle, CallbackMethods.CALLBACK_CREATE_NATIVE_ITEM_INFORMATION.ordinal(), identifier, new String[]{itemIdentifier, localizedTitle, localizedPrice});
    }
    
    /**
     * The flag travels as "1" for true and "0" for false.
     */
    public static void fireOnInAppPurchaseSupported(String identifier, boolean supported) {
        NativeMessageHandler.fireNativeCallback(callbackHandle, CallbackMethods.CALLBACK_ON_INAPP_PURCHASE_SUPPORTED.ordinal(), identifier, new String[]{(supported) ? "1" : "0"});
    }
    
    public static void fireOnReceivedItemInformation(String identifier) {
        NativeMessageHandler.fireNativeCallback(callbackHandle, CallbackMethods.CALLBACK_ON_RECEIVED_ITEM_INFORMATION.ordinal(), identifier);
    }
    
    /**
     * The error goes as its ordinal in decimal after itemIdentifier, so an error whose ordinal is
     * 2 arrives as "2".
     */
    public static void fireOnRequestPurchaseFailure(String identifier, String itemIdentifier, BillingError error) {
        NativeMessageHandler.fireNativeCallback(callbackHandle, CallbackMethods.CALLBACK_ON_REQUEST_PURCHASE_FAILURE.ordinal(), identifier, new String[]{itemIdentifier, String.valueOf(error.ordinal())});
    }
    
    /**
     * result here, and restoreState in fireOnTransactionRestored, go as decimal strings after
     * itemIdentifier, so a value of 1 arrives as "1".
     */
    public static void fireOnRequestPurchaseSuccess(String identifier, String itemIdentifier, int result) {
        NativeMessageHandler.fireNativeCallback(callbackHandle, CallbackMethods.CALLBACK_ON_REQUEST_PURCHASE_SUCCESS.ordinal(), identifier, new String[]{itemIdentifier, String.valueOf(result)});
    }
    
    public static void fireOnTransactionRestored(String identifier, String itemIdentifier, int restoreState) {
        NativeMessageHandler.fireNativeCallback(callbackHandle, CallbackMethods.CALLBACK_ON_TRANSACTION_RESTORED.ordinal(), identifier, new String[]{itemIdentifier, String.valueOf(restoreState)});
    }
    
    /**
     * Starts the backend on the UI thread; call it after create has registered a backend under the
     * same identifier.
     */
    public static void init(String identifier) {
        final BillingBackend backend = backends.get(identifier);
        FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                backend.init();
            }
        });
    }
    
    /**
     * With a backend, the support check runs on the UI thread; with none registered, the answer
     * false is fired at once on the calling thread instead of the request being dropped.
     */
    public static void requestInAppPurchaseSupported(String identifier) {
        final BillingBackend backend = backends.get(identifier);
        if(backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    backend.isBillingSupported();
                }
            });
        } else {
            fireOnInAppPurchaseSupported(identifier, false);
        }
    }
    
    /**
     * Asks the backend for item information on the UI thread; an unknown identifier is ignored.
     */
    public static void requestItemInformation(String identifier) {
        final BillingBackend backend = backends.get(identifier);
        if(backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    backend.requestItemInformation();
                }
            });
        }
    }
    
    /**
     * purchaseId is handed to the backend's requestPurchase on the UI thread; nothing happens for
     * an unknown identifier.
     */
    public static void requestPurchase(String identifier, final String purchaseId) {
        final BillingBackend backend = backends.get(identifier);
        if(backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    backend.requestPurchase(purchaseId);
                }
            });
        }
    }
    
    /**
     * Asks the backend to restore earlier transactions on the UI thread; an unknown identifier is
     * ignored.
     */
    public static void requestRestorePurchases(String identifier) {
        final BillingBackend backend = backends.get(identifier);
        if(backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    backend.requestRestoreTransactions();
                }
            });
        }
    }
}
