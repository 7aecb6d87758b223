/*
 * Holds named dialog backends built by reflection, forwards dialog requests to them, and reports
 * button presses back to native code through one callback. checkShowDialog and requestDialog run
 * on the caller's thread and return the backend's boolean, turning an int into a DialogRequestType
 * by its position in values(). Button presses sent to the backend, and its init and dispose, are
 * posted to the Android UI thread.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class DialogManager {
    /**
     * Registered backends keyed by the identifier given to create.
     */
    private static HashMap<String, DialogBackend> backends = new HashMap<String, DialogBackend>();
    /**
     * First argument of the native callback fired below; it stays 0 until configure sets it.
     */
    private static int callbackHandle = 0;
    
    /**
     * The single constant's ordinal, 0, is the method number sent with each button press event.
     */
    public enum CallbackMethods {
        CALLBACK_ON_DIALOG_BUTTON_PRESSED,
    }
    
    /**
     * Calls the public (String, HashMap) constructor of className with identifier and parameters;
     * each caught reflection failure is printed and yields null.
     */
    private static DialogBackend createBackend(String identifier, String className, HashMap<String, String> parameters) {
        DialogBackend backend = null;

        try {
            backend = (DialogBackend)Class.forName(className).getConstructor(new Class[]{String.class, HashMap.class}).newInstance(identifier, parameters);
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
    
    /**
     * dlgInt indexes DialogRequestType.values(), so 0 selects the first constant; when a backend
     * exists, a value outside that range throws ArrayIndexOutOfBoundsException. With no backend
     * the result is false.
     */
    public static boolean checkShowDialog(String identifier, int dlgInt) {
        boolean show = false;
        final DialogBackend backend = backends.get(identifier);
        if(backend != null) {
            show = backend.checkShowDialog(DialogRequestType.values()[dlgInt]);
        }
        return show;
    }
    
    public static void configure(int callbackHandle) {
        DialogManager.callbackHandle = callbackHandle;
    }
    
    /**
     * Returns true only when a backend was built; an existing entry with the same identifier is
     * replaced.
     */
    public static boolean create(final String identifier, final String className, final HashMap<String, String> parameters) {
        boolean success = false;
        
        DialogBackend backend = createBackend(identifier, className, parameters);
                
        if (backend != null) {
            backends.put(identifier, backend);
            success = true;
        }
        return success;
    }
    
    public static void dispose(final String identifier) {
        // Removing before posting means later requests no longer reach this backend, while its
        // dispose runs on the UI thread.
        final DialogBackend backend = backends.remove(identifier);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.dispose();
                }
            });
        }
    }
    
    public static void fireOnDialogButtonPressed(String identifier, int dialogType) {
        // dialogType is sent as one decimal string, so 3 arrives as "3".
        NativeMessageHandler.fireNativeCallback(callbackHandle, CallbackMethods.CALLBACK_ON_DIALOG_BUTTON_PRESSED.ordinal(), identifier, new String[]{String.valueOf(dialogType)});
    }
    
    public static void init(String identifier) {
        final DialogBackend backend = backends.get(identifier);
        FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                backend.init();
            }
        });
    }
    
    /**
     * Converts dlgInt the same way as checkShowDialog and returns the backend's answer on the
     * calling thread, or false with no backend.
     */
    public static boolean requestDialog(String identifier, int dlgInt) {
        boolean success = false;
        final DialogBackend backend = backends.get(identifier);
        if(backend != null) {
            success = backend.requestDialog(DialogRequestType.values()[dlgInt]);
        }
        return success;
    }
    
    /**
     * The button value is captured and handed to the backend on the UI thread; an unknown
     * identifier is ignored.
     */
    public static void sendDialogButtonPressed(String identifier, final int button) {
        final DialogBackend backend = backends.get(identifier);
        if(backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    backend.sendDialogButtonPressed(button);
                }
            });
        }
    }
}
