/*
 * Manages named cloud storage backends for game snapshots: create builds one by reflection and
 * stores it under an identifier, request methods forward work to it on the Android UI thread, and
 * fire methods send results back to native code as callbacks carrying the configured handle, the
 * event's enum ordinal and the identifier. Login, logout, loading, opening, saving, deleting,
 * selecting and conflict resolution each have a request method, and most have success or failure
 * events. The CALLBACK_CREATE_NATIVE_* events push snapshot metadata as strings together with a
 * byte payload. isCloudStorageAvailable is the one query answered synchronously on the caller's
 * thread.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

public class CloudStorageManager {
    /**
     * Registered backends keyed by the identifier given to create; create adds or replaces an
     * entry and dispose removes it.
     */
    private static HashMap<String, CloudStorageBackend> backends = new HashMap<String, CloudStorageBackend>();
    /**
     * First argument of every native callback fired below; it stays 0 until configure sets it.
     */
    private static int callbackHandle = 0;
    
    /**
     * The ordinals are the method numbers sent to native code: CALLBACK_ON_LOGIN_SUCCESS is 0,
     * CALLBACK_ON_SNAPSHOT_SELECTED is 13 and CALLBACK_CREATE_NATIVE_CONFLICT_DATA_REMOTE is 18,
     * so adding or moving a constant renumbers every later event.
     */
    private enum CloudStorageCallbackMethods {
        CALLBACK_ON_LOGIN_SUCCESS,
        CALLBACK_ON_LOGIN_FAILURE,
        CALLBACK_ON_LOGOUT_SUCCESS,
        CALLBACK_ON_SNAPSHOT_UI_CLOSED,
        CALLBACK_ON_LOAD_SNAPSHOTS_SUCCESS,
        CALLBACK_ON_LOAD_SNAPSHOTS_FAILURE,
        CALLBACK_ON_OPEN_SNAPSHOT_SUCCESS,
        CALLBACK_ON_OPEN_SNAPSHOT_FAILURE,
        CALLBACK_ON_OPEN_SNAPSHOT_CONFLICT,
        CALLBACK_ON_SAVE_SNAPSHOT_SUCCESS,
        CALLBACK_ON_SAVE_SNAPSHOT_FAILURE,
        CALLBACK_ON_DELETE_SNAPSHOT_SUCCESS,
        CALLBACK_ON_DELETE_SNAPSHOT_FAILURE,
        CALLBACK_ON_SNAPSHOT_SELECTED,
        CALLBACK_ON_PENDING_SNAPSHOT_RECEIVED,
        CALLBACK_CREATE_NATIVE_SNAPSHOT,
        CALLBACK_CREATE_NATIVE_COVER_IMAGE,
        CALLBACK_CREATE_NATIVE_CONFLICT_DATA_LOCAL,
        CALLBACK_CREATE_NATIVE_CONFLICT_DATA_REMOTE,
    }
    
    /**
     * Calls the public (String, HashMap) constructor of className with identifier and parameters;
     * each caught reflection failure, including a throw from inside the constructor, is printed
     * and yields null.
     */
    private static CloudStorageBackend createBackend(String identifier, String className, HashMap<String, String> parameters) {
        CloudStorageBackend backend = null;

        try {
            backend = (CloudStorageBackend)Class.forName(className).getConstructor(new Class[]{String.class, HashMap.class}).newInstance(identifier, parameters);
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
        CloudStorageManager.callbackHandle = callbackHandle;
    }
    
    /**
     * Returns true only when a backend was built; an existing entry with the same identifier is
     * replaced in the map.
     */
    public static boolean create(final String identifier, final String className, final HashMap<String, String> parameters) {
        boolean success = false;
        
        CloudStorageBackend backend = createBackend(identifier, className, parameters);
                
        if (backend != null) {
            backends.put(identifier, backend);
            success = true;
        }
        return success;
    }
    
    /**
     * Forwards the snapshot identifier to the backend's deleteSnapshot on the UI thread; an
     * unknown identifier is ignored.
     */
    public static void deleteSnapshot(final String identifier, final String snapshotIdentifier) {
        final CloudStorageBackend backend = backends.get(identifier);
        if(backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    backend.deleteSnapshot(snapshotIdentifier);
                }
            });
        }
    }
    
    public static void dispose(final String identifier) {
        // Removing before posting means requests made after dispose no longer reach this backend,
        // while its dispose runs later on the UI thread.
        final CloudStorageBackend backend = backends.remove(identifier);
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
     * The local and remote conflict callbacks share one layout: conflictId, snapshotName,
     * description, playedTime and modifiedTime, then the snapshot data. The longs are sent as
     * decimal strings, so a playedTime of 1500 becomes "1500".
     */
    public static void fireCreateNativeConflictDataLocal(String identifier, String conflictId, String snapshotName,
    		String description, long playedTime, long modifiedTime, byte[] snapshotData) {
        // snapshotData goes as its own argument beside the string array, not encoded among the
        // strings.
        NativeMessageHandler.fireNativeCallback(callbackHandle, CloudStorageCallbackMethods.CALLBACK_CREATE_NATIVE_CONFLICT_DATA_LOCAL.ordinal(), identifier, new String[]{conflictId, snapshotName, description, String.valueOf(playedTime), String.valueOf(modifiedTime)}, snapshotData);
    }
    
    public static void fireCreateNativeConflictDataRemote(String identifier, String conflictId, String snapshotName,
    		String description, long playedTime, long modifiedTime, byte[] snapshotData) {
        // Same layout as the local variant; only the method number differs, 18 here against 17.
        NativeMessageHandler.fireNativeCallback(callbackHandle, CloudStorageCallbackMethods.CALLBACK_CREATE_NATIVE_CONFLICT_DATA_REMOTE.ordinal(), identifier, new String[]{conflictId, snapshotName, description, String.valueOf(playedTime), String.valueOf(modifiedTime)}, snapshotData);
    }
    
    public static void fireCreateNativeCoverImage(String identifier, String snapshotName, byte[] cloudStorageCoverImageAsByteArray) {
        // The cover image bytes follow a single string, the snapshot name.
        NativeMessageHandler.fireNativeCallback(callbackHandle, CloudStorageCallbackMethods.CALLBACK_CREATE_NATIVE_COVER_IMAGE.ordinal(), identifier, new String[]{snapshotName}, cloudStorageCoverImageAsByteArray);
    }
    
    /**
     * The strings follow the conflict callbacks without their conflictId: snapshotName,
     * description, playedTime and modifiedTime.
     */
    public static void fireCreateNativeSnapshot(String identifier, String snapshotName, String description, long playedTime, long modifiedTime, byte[] snapshotData) {
        // Method number 15; the bytes again travel beside the four strings.
        NativeMessageHandler.fireNativeCallback(callbackHandle, CloudStorageCallbackMethods.CALLBACK_CREATE_NATIVE_SNAPSHOT.ordinal(), identifier, new String[]{snapshotName, description, String.valueOf(playedTime), String.valueOf(modifiedTime)}, snapshotData);
    }
    
    /**
     * The delete, open and save failure events and the delete and save success events all carry
     * only the snapshot name as one string.
     */
    public static void fireOnDeleteSnapshotFailure(String identifier, String snapshotName) {
        NativeMessageHandler.fireNativeCallback(callbackHandle, CloudStorageCallbackMethods.CALLBACK_ON_DELETE_SNAPSHOT_FAILURE.ordinal(), identifier, new String[]{snapshotName});
    }
    
    public static void fireOnDeleteSnapshotSuccess(String identifier, String snapshotName) {
        NativeMessageHandler.fireNativeCallback(callbackHandle, CloudStorageCallbackMethods.CALLBACK_ON_DELETE_SNAPSHOT_SUCCESS.ordinal(), identifier, new String[]{snapshotName});
    }
    
    public static void fireOnLoadSnapshotsFailure(String identifier) {
        // A null string array stands where other events pass strings, so this event carries only
        // the identifier.
        NativeMessageHandler.fireNativeCallback(callbackHandle, CloudStorageCallbackMethods.CALLBACK_ON_LOAD_SNAPSHOTS_FAILURE.ordinal(), identifier, null);
    }
    
    public static void fireOnLoadSnapshotsSuccess(String identifier, String[] snapshots) {
        // The snapshots array becomes the string arguments directly, so its length sets how many
        // strings native code receives.
        NativeMessageHandler.fireNativeCallback(callbackHandle, CloudStorageCallbackMethods.CALLBACK_ON_LOAD_SNAPSHOTS_SUCCESS.ordinal(), identifier, snapshots);
    }
    
    public static void fireOnLoginFailure(String identifier) {
        // Login and logout events use the overload with no string array at all.
        NativeMessageHandler.fireNativeCallback(callbackHandle, CloudStorageCallbackMethods.CALLBACK_ON_LOGIN_FAILURE.ordinal(), identifier);
    }
    
    public static void fireOnLoginSuccess(String identifier) {
        NativeMessageHandler.fireNativeCallback(callbackHandle, CloudStorageCallbackMethods.CALLBACK_ON_LOGIN_SUCCESS.ordinal(), identifier);
    }
    
    public static void fireOnLogoutSuccess(String identifier) {
        NativeMessageHandler.fireNativeCallback(callbackHandle, CloudStorageCallbackMethods.CALLBACK_ON_LOGOUT_SUCCESS.ordinal(), identifier);
    }
    
    public static void fireOnOpenSnapshotConflict(String identifier, String snapshotName, String conflictId) {
        // The snapshot name comes first and the conflict id second, the reverse of the conflict
        // data events, where conflictId leads.
        NativeMessageHandler.fireNativeCallback(callbackHandle, CloudStorageCallbackMethods.CALLBACK_ON_OPEN_SNAPSHOT_CONFLICT.ordinal(), identifier, new String[]{snapshotName, conflictId});
    }
    
    public static void fireOnOpenSnapshotFailure(String identifier, String snapshotName) {
        NativeMessageHandler.fireNativeCallback(callbackHandle, CloudStorageCallbackMethods.CALLBACK_ON_OPEN_SNAPSHOT_FAILURE.ordinal(), identifier, new String[]{snapshotName});
    }
    
    public static void fireOnOpenSnapshotSuccess(String identifier, String snapshotName, boolean nonexistent) {
    	// nonexistent goes as "1" or "0" after snapshotName.
    	NativeMessageHandler.fireNativeCallback(callbackHandle, CloudStorageCallbackMethods.CALLBACK_ON_OPEN_SNAPSHOT_SUCCESS.ordinal(), identifier, new String[]{snapshotName, (nonexistent) ?"1":"0" });
    }
    
    public static void fireOnPendingSnapshotReceived(String identifier, String snapshotName, boolean success) {
    	// success goes as "1" or "0" after snapshotName.
    	NativeMessageHandler.fireNativeCallback(callbackHandle, CloudStorageCallbackMethods.CALLBACK_ON_PENDING_SNAPSHOT_RECEIVED.ordinal(), identifier, new String[]{snapshotName, (success) ?"1":"0" });
    }
    
    public static void fireOnSaveSnapshotFailure(String identifier, String snapshotName) {
        NativeMessageHandler.fireNativeCallback(callbackHandle, CloudStorageCallbackMethods.CALLBACK_ON_SAVE_SNAPSHOT_FAILURE.ordinal(), identifier, new String[]{snapshotName});
    }
    
    public static void fireOnSaveSnapshotSuccess(String identifier, String snapshotName) {
        NativeMessageHandler.fireNativeCallback(callbackHandle, CloudStorageCallbackMethods.CALLBACK_ON_SAVE_SNAPSHOT_SUCCESS.ordinal(), identifier, new String[]{snapshotName});
    }
    
    public static void fireOnSnapshotSelected(String identifier, String snapshotID, boolean nonexistent) {
        // snapshotID and then the nonexistent flag as "1" or "0" are sent, in that order.
        NativeMessageHandler.fireNativeCallback(callbackHandle, CloudStorageCallbackMethods.CALLBACK_ON_SNAPSHOT_SELECTED.ordinal(), identifier, new String[]{snapshotID, (nonexistent) ?"1":"0" });
    }
    
    public static void fireOnSnapshotUIClosed(String identifier) {
        // Like fireOnLoadSnapshotsFailure, this passes a null string array.
        NativeMessageHandler.fireNativeCallback(callbackHandle, CloudStorageCallbackMethods.CALLBACK_ON_SNAPSHOT_UI_CLOSED.ordinal(), identifier, null);
    }
    
    /**
     * Starts the backend on the UI thread; call it after create has registered a backend under the
     * same identifier.
     */
    public static void init(String identifier) {
        final CloudStorageBackend backend = backends.get(identifier);
        FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                backend.init();
            }
        });
    }
    
    /**
     * Runs the backend's check directly on the calling thread and returns its answer, or false
     * when no backend is registered for identifier.
     */
    public static boolean isCloudStorageAvailable(String identifier) {
        boolean available = false;
        CloudStorageBackend backend = backends.get(identifier);
        if(backend != null) {
            available = backend.isCloudStorageAvailable();
        }
        return available;
    }
    
    /**
     * forceReload is captured and handed to the backend's loadSnapshots on the UI thread; an
     * unknown identifier is ignored.
     */
    public static void loadSnapshots(String identifier, final boolean forceReload) {
        final CloudStorageBackend backend = backends.get(identifier);
        if(backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    backend.loadSnapshots(forceReload);
                }
            });
        }
    }
    
    /**
     * Starts the backend's login on the UI thread; nothing happens for an unknown identifier.
     */
    public static void login(String identifier) {
        final CloudStorageBackend backend = backends.get(identifier);
        if(backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    backend.login();
                }
            });
        }
    }
    
    /**
     * Starts the backend's logout on the UI thread; nothing happens for an unknown identifier.
     */
    public static void logout(String identifier) {
        final CloudStorageBackend backend = backends.get(identifier);
        if(backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    backend.logout();
                }
            });
        }
    }
    
    /**
     * Forwards the snapshot name and the create flag to the backend's openSnapshot on the UI
     * thread; an unknown identifier is ignored.
     */
    public static void openSnapshot(String identifier, final String snapshot, final boolean create) {
        final CloudStorageBackend backend = backends.get(identifier);
        if(backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    backend.openSnapshot(snapshot, create);
                }
            });
        }
    }
    
    /**
     * Asks the backend for a snapshot's cover image on the UI thread.
     */
    public static void requestCoverImage(String identifier, final String snapshotIdentifier) {
        final CloudStorageBackend backend = backends.get(identifier);
        if(backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    backend.requestCoverImage(snapshotIdentifier);
                }
            });
        }
    }
    
    /**
     * The values are captured as final locals so the Runnable can carry them to the UI thread;
     * snapshotData is the same array object, so changing its contents before the post runs changes
     * what the backend receives.
     */
    public static void resolveSnapshotConflict(String identifier, final String snapshotName, final String conflictIdentifier, final String description, final long playedTime,
    		final byte[] snapshotData) {
        final CloudStorageBackend backend = backends.get(identifier);
        if(backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    backend.resolveSnapshotConflict(snapshotName, conflictIdentifier, description, playedTime, snapshotData);
                }
            });
        }
    }
    
    /**
     * Saving takes playedTime but no modifiedTime, unlike the snapshot events that report both;
     * the byte array is shared with the Runnable in the same way as in resolveSnapshotConflict.
     */
    public static void saveSnapshot(String identifier, final String snapshotName, final String description, final long playedTime, final byte[] snapshotData) {
        final CloudStorageBackend backend = backends.get(identifier);
        if(backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    backend.saveSnapshot(snapshotName, description, playedTime, snapshotData);
                }
            });
        }
    }
    
    /**
     * Passes the title and the two permission flags to the backend's snapshot list UI on the UI
     * thread.
     */
    public static void showSnapshots(String identifier, final String title, final boolean allowedNewSnapshot, final boolean allowedDeletion) {
        final CloudStorageBackend backend = backends.get(identifier);
        if(backend != null) {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
                
                @Override
                public void run() {
                    backend.showSnapshots(title, allowedNewSnapshot, allowedDeletion);
                }
            });
        }
    }
}
