/*
 * Keeps named expansion file backends built by reflection, asks them on the Android UI thread to
 * check for expansion files, and sends a location string back to native code through one callback.
 * create registers a backend under an identifier that later calls reuse, configure sets the handle
 * every callback carries, and dispose removes the backend and then disposes it on the UI thread.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class ExpansionFileManager {
    private static HashMap<String, ExpansionFileBackend> backends = new HashMap<String, ExpansionFileBackend>();
    /**
     * First argument of the native callback; it stays 0 until configure sets it.
     */
    private static int callbackHandle = 0;
    
    /**
     * The single constant's ordinal, 0, is the method number sent with the callback.
     */
    private enum ExpansionFileCallbackMethods {
    	CALLBACK_ON_EXPANSIONFILE_AVAILABLE,
    }
    
    /**
     * Calls the public (String, HashMap) constructor of className with identifier and parameters;
     * each caught reflection failure is printed and yields null.
     */
    private static ExpansionFileBackend createBackend(String identifier, String className, HashMap<String, String> parameters) {
    	ExpansionFileBackend backend = null;

        try {
            backend = (ExpansionFileBackend)Class.forName(className).getConstructor(new Class[]{String.class, HashMap.class}).newInstance(identifier, parameters);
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
     * Runs the backend's check on the UI thread; an unknown identifier is ignored.
     */
    public static void checkForExpansionFiles(String identifier) {
    	final ExpansionFileBackend backend = backends.get(identifier);
    	if(backend != null) {
    		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
    			
    			@Override
    			public void run() {
    				backend.checkForExpansionFiles();
    			}
    		});
    	}
    }
    
    public static void configure(int callbackHandle) {
    	ExpansionFileManager.callbackHandle = callbackHandle;
    }
    
    /**
     * Returns true only when a backend was built; an existing entry with the same identifier is
     * replaced.
     */
    public static boolean create(final String identifier, final String className, final HashMap<String, String> parameters) {
    	boolean success = false;
        
    	ExpansionFileBackend backend = createBackend(identifier, className, parameters);
                
        if (backend != null) {
            backends.put(identifier, backend);
            success = true;
        }
        return success;
    }
    
    public static void dispose(final String identifier) {
    	// Removing first stops later calls from reaching this backend, while its dispose runs on
    	// the UI thread.
    	final ExpansionFileBackend backend = backends.remove(identifier);
        if (backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    backend.dispose();
                }
            });
        }
    }
    
    public static void fireOnExpansionFileAvailable(String identifier, String cacheDest) {
    	// cacheDest travels as the only string argument.
    	NativeMessageHandler.fireNativeCallback(callbackHandle, ExpansionFileCallbackMethods.CALLBACK_ON_EXPANSIONFILE_AVAILABLE.ordinal(), identifier, new String[]{ cacheDest });
    }
    
    /**
     * Starts the backend on the UI thread; call it after create has registered a backend under the
     * same identifier.
     */
    public static void init(String identifier) {
        final ExpansionFileBackend backend = backends.get(identifier);
        FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                backend.init();
            }
        });
    }
    
}
