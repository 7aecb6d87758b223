/*
 * Connects the framework's cloud save interface to the games snapshot library. Game requests
 * become GameHelper and GameSnapshotHelper calls, and their outcomes become CloudStorageManager
 * events tagged with backendId. Loading, opening, saving, deleting and conflict resolution run the
 * helper call in an AsyncTask's doInBackground and report from onPostExecute. Four maps keyed by
 * the game's snapshot identifier carry state between calls: metadata for cover images and deletes,
 * opened snapshots awaiting a save, and conflict contents plus ids awaiting a resolve. init must
 * run first to obtain the helper and request code; dispose undoes it, and sign-out empties every
 * map.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.images.ImageManager;
import com.google.games.GameHelper;
import com.hg.framework.manager.CloudStorageBackend;
import com.hg.framework.manager.CloudStorageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives sign-in callbacks through GameHelper.a, the picker's result through
 * IActivityResultListener and the game's calls through CloudStorageBackend; every path ends in a
 * CloudStorageManager call carrying backendId.
 */
public class CloudStorageBackendGooglePlay implements
        GameHelper.a, IActivityResultListener, CloudStorageBackend {

    /**
     * Identifies this backend in every CloudStorageManager event it fires; set once in the
     * constructor.
     */
    private String backendId;
    /**
     * Read from googleplay.debug.logs with false as the default; it gates only the StringBuilder
     * log dumps and never changes which events fire.
     */
    private boolean debugLogging;
    /**
     * Null until init and again after dispose. While null, isConnected is false, login reports
     * failure at once, and the load and delete tasks hand null to GameSnapshotHelper.
     */
    private GameHelper gameHelper = null;
    /**
     * Per identifier, the id read as c().b().d() from a conflicting open or resolve result. It is
     * filled and cleared together with conflictContents, and both must be present for
     * resolveSnapshotConflict to call the helper.
     */
    private HashMap<String, String> snapshotIds = new HashMap<String, String>();
    /**
     * Per identifier, the f() contents of the conflicting result; resolveSnapshotConflict writes
     * the game's chosen bytes into this object before resolving.
     */
    private HashMap<String, com.google.android.gms.games.snapshot.b> conflictContents = new HashMap<String, com.google.android.gms.games.snapshot.b>();
    /**
     * Snapshots opened successfully and not yet saved, keyed by the name the game opened them
     * under. saveSnapshot writes only to an entry found here and removes it after status 0, so
     * each open permits one successful save; deleteSnapshot and sign-out also remove entries.
     */
    private HashMap<String, com.google.android.gms.games.snapshot.a> openSnapshots = new HashMap<String, com.google.android.gms.games.snapshot.a>();
    /**
     * Metadata per identifier from picker selections and snapshot loads. loadSnapshots replaces an
     * entry only when the fetched j() is at least the stored one; requestCoverImage reads entries
     * and deleteSnapshot removes them.
     */
    private HashMap<String, com.google.android.gms.games.snapshot.c> snapshotMetadata = new HashMap<String, com.google.android.gms.games.snapshot.c>();
    /**
     * Code handed out by PluginRegistry in init; showSnapshots starts the picker with it and
     * dispose unregisters with it.
     */
    private int resultRequestCode;

    /**
     * Reads three boolean properties from backendData, passing false as the default. The two
     * request flags can only set the static GameHelperManager flags to true, never back to false,
     * so a backend built with a flag off leaves a value set earlier untouched.
     */
    public CloudStorageBackendGooglePlay(String backendId,
            HashMap<String, String> backendData) {
        Log.d("GameHelper", "CloudStorageBackendGooglePlay");
        Log.d("GameHelper", "backendData.size: " + backendData.size());
        // Logs every backend entry with its value, whatever googleplay.debug.logs says.
        for (String key : backendData.keySet()) {
            Log.d("GameHelper", "key: " + key + " / value: " + backendData.get(key));
        }
        
        this.backendId = backendId;
        this.debugLogging = FrameworkWrapper.getBooleanProperty("googleplay.debug.logs",
                backendData, false);
        
        boolean requestGameApi = FrameworkWrapper.getBooleanProperty("googleplay.request.game.api",
                backendData, false);
        if(requestGameApi) {
            GameHelperManager.hasGamesClient = true;
        }
        
        boolean requestCloudApi = FrameworkWrapper.getBooleanProperty("googleplay.request.cloud.api",
                backendData, false);
        if(requestCloudApi) {
            GameHelperManager.hasCloudClient = true;
        }
    }

    /**
     * The UI-closed event fires first and for every result code. Only RESULT_OK with metadata
     * found in the bundle goes on to create and select a snapshot; any other outcome ends after
     * the close event.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        CloudStorageManager.fireOnSnapshotUIClosed(backendId);
        if (resultCode == Activity.RESULT_OK) {
            com.google.android.gms.games.snapshot.c metadata = GameSnapshotHelper
                    .getSnapshotFromBundle(data);
            if (metadata != null) {
                // The SNAPSHOT_NEW extra, false when missing, is forwarded to the game as the
                // create-new flag of the selection.
                boolean createNewSnapshot = data.getBooleanExtra(
                        "com.google.android.gms.games.SNAPSHOT_NEW", false);
                // Stored before the events fire, so requestCoverImage and deleteSnapshot find the
                // selection under the same g() key the game receives.
                snapshotMetadata.put(metadata.g(), metadata);
                // Data is null because only metadata is known here; bytes reach the game when it
                // opens the snapshot. Playtime k() is divided by 1000, e.g. 125000 becomes 125,
                // matching the factor saveSnapshot multiplies by.
                CloudStorageManager.fireCreateNativeSnapshot(backendId,
                        metadata.g(), metadata.i(),
                        metadata.k() / 1000L,
                        metadata.j(), null);
                CloudStorageManager.fireOnSnapshotSelected(backendId,
                        metadata.g(), createNewSnapshot);
            }
        }
    }

    @Override
    public void onSignInFailed() {
        CloudStorageManager.fireOnLoginFailure(backendId);
    }

    /**
     * Login success fires in every case, after the optional pending part. With a non-null helper
     * whose e() is true, the metadata from g() is sent as a native snapshot and h() is forwarded
     * as the pending snapshot; that metadata is not stored in snapshotMetadata.
     */
    @Override
    public void onSignInSucceeded(GameHelper helper) {
        if (helper != null && helper.e()) {
            com.google.android.gms.games.snapshot.c metadata = helper
                    .g();
            CloudStorageManager.fireCreateNativeSnapshot(backendId,
                    metadata.g(), metadata.i(), metadata.k()
                            / 1000L, metadata.j(), null);
            CloudStorageManager.fireOnPendingSnapshotReceived(backendId,
                    metadata.g(), helper.h());
        }
        CloudStorageManager.fireOnLoginSuccess(backendId);
    }

    /**
     * No state changes when the UI closes or services stop; the maps are emptied in full only by
     * onSignOut.
     */
    @Override
    public void onClosedUI() {
    }

    @Override
    public void onPlayServicesWillStop() {
    }

    /**
     * Empties all four maps, so a resolve or save after signing in again cannot reuse contents
     * from the earlier session; those calls then report failure.
     */
    @Override
    public void onSignOut() {
        snapshotIds.clear();
        conflictContents.clear();
        openSnapshots.clear();
        snapshotMetadata.clear();
    }

    /**
     * Only status 0 from the helper counts as success; a null result or any other status fires the
     * delete failure event for the same identifier.
     */
    @Override
    public void deleteSnapshot(final String snapshotIdentifier) {
        if (debugLogging) {
            StringBuilder builder = new StringBuilder();
            builder.append("CloudStorageBackendGooglePlay(").append(backendId)
                    .append("): deleteSnapshot()\n");
            builder.append("    SnapshotIdentifier: ")
                    .append(snapshotIdentifier).append("\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }
        new AsyncTask<Void, Void, com.google.android.gms.games.snapshot.g.b>() {
            @Override
            protected com.google.android.gms.games.snapshot.g.b doInBackground(
                    Void... args) {
                // Both local entries are removed before the remote delete, so they are gone even
                // when it fails, and a later save of this identifier finds nothing open. metadata
                // is null for an identifier with no stored metadata.
                com.google.android.gms.games.snapshot.c metadata = snapshotMetadata
                        .remove(snapshotIdentifier);
                openSnapshots.remove(snapshotIdentifier);
                return GameSnapshotHelper.deleteSnapshot(gameHelper, metadata);
            }

            @Override
            protected void onPostExecute(
                    com.google.android.gms.games.snapshot.g.b result) {

                if (result == null) {
                    CloudStorageManager.fireOnDeleteSnapshotFailure(backendId,
                            snapshotIdentifier);
                } else {
                    int status = result.b().d();
                    if (debugLogging) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("CloudStorageBackendGooglePlay(")
                                .append(backendId)
                                .append("): deleteSnapshot()\n");
                        builder.append("    onPostExecute Status: ")
                                .append(status).append("\n");
                        builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(builder.toString());
                    }

                    if (status == 0) {
                        CloudStorageManager.fireOnDeleteSnapshotSuccess(
                                backendId, snapshotIdentifier);
                    } else {
                        CloudStorageManager.fireOnDeleteSnapshotFailure(
                                backendId, snapshotIdentifier);
                    }
                }
            }
        }.execute();
    }

    /**
     * Reverses init in the opposite order: it stops activity results, detaches from the shared
     * manager, then drops the helper so isConnected turns false and login fails until init runs
     * again.
     */
    @Override
    public void dispose() {
        PluginRegistry.unregisterActivityResultListener(resultRequestCode);
        GameHelperManager.getInstance().removeListener(this);
        gameHelper = null;
    }

    /**
     * Must run before any other call. It attaches this object to the shared GameHelperManager,
     * which returns the helper every later call uses, and obtains the request code for the picker.
     */
    @Override
    public void init() {
        gameHelper = GameHelperManager.getInstance().registerListener(this);
        resultRequestCode = PluginRegistry.registerActivityResultListener(this);
    }

    /**
     * True only when a helper exists, its b() is non-null and its c() is true; the null check
     * comes first, so the other two are never called on a missing helper.
     */
    private boolean isConnected() {
        return gameHelper != null && gameHelper.b() != null
                && gameHelper.c();
    }

    /**
     * Cloud storage counts as available exactly when connected; the resolve and save tasks check
     * this before touching the helper.
     */
    @Override
    public boolean isCloudStorageAvailable() {
        return isConnected();
    }

    /**
     * Fetches the snapshot list with forceReload passed through, merges newer metadata into
     * snapshotMetadata and returns every name to the game in one success event.
     */
    @Override
    public void loadSnapshots(final boolean forceReload) {
        if (debugLogging) {
            StringBuilder builder = new StringBuilder();
            builder.append("CloudStorageBackendGooglePlay(").append(backendId)
                    .append("): loadSnapshots()\n");
            builder.append("    Force reload: ")
                    .append(forceReload ? "true" : "false").append("\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        new AsyncTask<Void, Void, com.google.android.gms.games.snapshot.g.c>() {
            @Override
            protected com.google.android.gms.games.snapshot.g.c doInBackground(
                    Void... args) {
                return GameSnapshotHelper.loadSnapshots(gameHelper,
                        forceReload);
            }

            @Override
            protected void onPostExecute(
                    com.google.android.gms.games.snapshot.g.c result) {
                if (result == null) {
                    CloudStorageManager.fireOnLoadSnapshotsFailure(backendId);
                } else {
                    int status = result.b().d();
                    if (debugLogging) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("CloudStorageBackendGooglePlay(")
                                .append(backendId)
                                .append("): onSnapshotsLoaded()\n");
                        builder.append("    Status: ").append(status)
                                .append("\n");
                        builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(builder.toString());
                    }

                    // Status 0 and status 3 both carry a list that is read; every other status is
                    // a failure.
                    if (status == 0
                            || status == 3) {
                        com.google.android.gms.games.snapshot.d snapshots = result
                                .c();

                        // Every returned name is listed, including those whose stored metadata is
                        // kept because it is newer.
                        ArrayList<String> snapshotNames = new ArrayList<String>();
                        int count = snapshots.b();
                        for (int i = 0; i < count; i++) {
                            com.google.android.gms.games.snapshot.c metadata = snapshots
                                    .b(i);
                            snapshotNames.add(metadata.g());
                            if (debugLogging) {
                                StringBuilder builder = new StringBuilder();
                                builder.append("CloudStorageBackendGooglePlay(")
                                        .append(backendId)
                                        .append("): onSnapshotsLoaded()\n");
                                builder.append("    ID: ").append(metadata.d())
                                        .append("\n");
                                builder.append("    Name: ")
                                        .append(metadata.g()).append("\n");
                                builder.append("    Title: ")
                                        .append(metadata.h()).append("\n");
                                builder.append("    Description: ")
                                        .append(metadata.i()).append("\n");
                                builder.append("    Playtime: ")
                                        .append(metadata.k()).append("\n");
                                builder.append("    Last Modified: ")
                                        .append(metadata.j()).append("\n");
                                builder.append("    Cover Image URL: ")
                                        .append(metadata.e());
                                FrameworkWrapper.logDebug(builder.toString());
                            }

                            // Only update snapshot information if
                            // the snapshot is not available locally
                            // or the local snapshot is older than
                            // the retrieved snapshot
                            com.google.android.gms.games.snapshot.c local = snapshotMetadata
                                    .get(metadata.g());
                            // Equal j() values also replace the stored entry. A stored 500 is
                            // replaced by a fetched 500 or 600; against a fetched 400 it is kept,
                            // and no native snapshot event fires for that entry.
                            if (local == null
                                    || local.j() <= metadata.j()) {
                                // The value stored is metadata.a(), not the loop entry itself; the
                                // entries are read from snapshots, whose a() runs after the loop.
                                snapshotMetadata.put(metadata.g(),
                                        metadata.a());
                                CloudStorageManager
                                        .fireCreateNativeSnapshot(backendId,
                                                metadata.g(),
                                                metadata.i(),
                                                metadata.k()
                                                        / 1000L,
                                                metadata.j(), null);
                            }
                        }
                        // Called once, after every entry has been read; only the copied name
                        // strings are used past this point.
                        snapshots.a();

                        // Names keep the order of the returned list; with no entries the game
                        // receives an empty array and still a success.
                        CloudStorageManager.fireOnLoadSnapshotsSuccess(
                                backendId, snapshotNames
                                        .toArray(new String[snapshotNames
                                                .size()]));
                    } else {
                        CloudStorageManager.fireOnLoadSnapshotsFailure(backendId);
                    }
                }
            }
        }.execute();
    }

    /**
     * Carries the identifier into the image callback, so the cover bytes are reported for the
     * snapshot that asked for them; one instance is made per requestCoverImage call.
     */
    private class CoverImageListener implements ImageManager.a {
        private String snapshotIdentifier;

        CoverImageListener(String snapshotIdentifier) {
            this.snapshotIdentifier = snapshotIdentifier;
        }

        @Override
        public void a(Uri uri, Drawable image, boolean isRequestedDrawable) {
            try {
                Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                CloudStorageManager.fireCreateNativeCoverImage(backendId,
                        snapshotIdentifier, stream.toByteArray());
            } catch (Exception e) {
                FrameworkWrapper
                        .logError("Failed to load snapshot cover image: "
                                + e.getMessage());
                CloudStorageManager.fireCreateNativeCoverImage(backendId,
                        snapshotIdentifier, null);
            }
        }
    }

    /**
     * Settles a conflict met while opening with createIfNotExists without asking the game: the
     * conflicting contents are emptied and resolved with a change built from an empty string and
     * 0L. Status 0 stores the result in openSnapshots and reports an open success with true as the
     * third argument. Status 4004 repeats this with the new result; null or any other status
     * reports an open failure.
     */
    private void resolveCreateConflict(final com.google.android.gms.games.snapshot.g.d conflictResult, final String fileName) {
        // Every callback of this round and of any repeated round reports under the name the game
        // asked for; the snapshot id is read from the conflicting result.
        final String snapshotId = conflictResult.c().b().d();
        new AsyncTask<Void, Void, com.google.android.gms.games.snapshot.g.d>() {
            @Override
            protected com.google.android.gms.games.snapshot.g.d doInBackground(
                    Void... args) {
                // d() of the conflict result is passed as the conflict id, the same value
                // notifySnapshotConflict sends to the game.
                String conflictId = conflictResult.d();
                com.google.android.gms.games.snapshot.b originalContents = conflictResult.f();
                originalContents.a(new byte[0]); // empty byte array for new snapshot
                com.google.android.gms.games.snapshot.e.a builder = new com.google.android.gms.games.snapshot.e.a();
                builder.a("");
                builder.a(0L);
                com.google.android.gms.games.snapshot.e changeContents = builder.a();

                return GameSnapshotHelper.resolveConflict(gameHelper,
                        conflictId, snapshotId, changeContents, originalContents);
            }

            @Override
            protected void onPostExecute(com.google.android.gms.games.snapshot.g.d result) {
                if (result == null) {
                    CloudStorageManager.fireOnOpenSnapshotFailure(backendId, fileName);
                } else {
                    int status = result.b().d();
                    if (debugLogging) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("CloudStorageBackendGooglePlay(")
                                .append(backendId)
                                .append("): resolveSnapshotCreateConflict()\n");
                        builder.append("    onPostExecute Status: ")
                                .append(status).append("\n");
                        builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(builder.toString());
                    }

                    try {
                        com.google.android.gms.games.snapshot.a snapshot = result.c();
                        if (status == 0) {
                            openSnapshots.put(fileName, snapshot);
                            byte[] snapshotData = snapshot.c().d();
                            CloudStorageManager.fireCreateNativeSnapshot(
                                    backendId,
                                    snapshot.b().g(),
                                    snapshot.b().i(),
                                    snapshot.b().k() / 1000L,
                                    snapshot.b().j(), snapshotData);
                            CloudStorageManager.fireOnOpenSnapshotSuccess(
                                    backendId, fileName, true);
                        }
                        // Another conflict: resolve it the same way
                        else if (status == 4004) {
                            // Each round starts a fresh AsyncTask from onPostExecute, so repeated
                            // 4004 results chain tasks instead of deepening the call stack. The
                            // chain stops at the first other status or null result.
                            resolveCreateConflict(result, fileName);
                        }
                        else {
                            CloudStorageManager.fireOnOpenSnapshotFailure(backendId, fileName);
                        }
                    }
                    catch(IOException e) {
                        CloudStorageManager.fireOnOpenSnapshotFailure(backendId, fileName);
                    }
                }
            }
        }.execute();
    }
    
    /**
     * Hands both sides of a conflict to the game: e() as the local version, c() as the remote one,
     * then the conflict event with conflict id d(). The maps are not touched here; callers store
     * the id and contents first. A failed data read, IOException or NullPointerException, is
     * logged and sent as null, so all three events still fire in this order.
     */
    private void notifySnapshotConflict(final com.google.android.gms.games.snapshot.g.d conflictResult, final String fileName) {
        String conflictId = conflictResult.d();
        com.google.android.gms.games.snapshot.a snapshot = conflictResult
                .e();
        com.google.android.gms.games.snapshot.c metadata = snapshot.b();
        String description = metadata.i();
        long playedTime = metadata.k();
        long modifiedTime = metadata.j();
        byte[] snapshotData;
        try {
            snapshotData = snapshot.c().d();
        } catch (IOException e) {
            FrameworkWrapper
                    .logError("    Failed to load local snapshot data");
            snapshotData = null;
        } 
        catch(NullPointerException e) {
            FrameworkWrapper.logError("    Failed to load local snapshot data:" + e.getMessage());
            snapshotData = null;
        }
        // Playtime is divided by 1000 as in the other events, e.g. 90000 becomes 90, while the
        // modified time from j() is passed unchanged.
        CloudStorageManager.fireCreateNativeConflictDataLocal(
                backendId, conflictId, fileName, description,
                playedTime / 1000L,
                modifiedTime, snapshotData);
        
        // All five values are reassigned for the c() side before the remote event, so nothing from
        // the local half is sent twice.
        snapshot = conflictResult.c();
        metadata = snapshot.b();
        description = metadata.i();
        playedTime = metadata.k();
        modifiedTime = metadata.j();
        try {
            snapshotData = snapshot.c().d();
        } catch (IOException e) {
            FrameworkWrapper
                    .logError("    Failed to load local snapshot data");
            snapshotData = null;
        } 
        catch(NullPointerException e) {
            FrameworkWrapper.logError("exeption: " + e.getMessage());
            snapshotData = null;
        }
        CloudStorageManager.fireCreateNativeConflictDataRemote(
                backendId, conflictId, fileName, description,
                playedTime / 1000L,
                modifiedTime, snapshotData);

        CloudStorageManager.fireOnOpenSnapshotConflict(backendId,
                fileName, conflictResult.d());
    }

    /**
     * With a helper present this only calls o() and fires nothing itself; without one, the login
     * failure event fires at once.
     */
    @Override
    public void login() {
        if (gameHelper != null) {
            gameHelper.o();
        } else {
            CloudStorageManager.fireOnLoginFailure(backendId);
        }
    }

    /**
     * Logout success fires right after l(), without waiting for any callback. When not connected
     * no event fires at all, so a caller waiting for a logout reply gets none.
     */
    @Override
    public void logout() {
        if (isConnected()) {
            gameHelper.l();
            CloudStorageManager.fireOnLogoutSuccess(backendId);
        }
    }

    /**
     * Opens one snapshot by name in the background. Status 0 stores it for a later save and sends
     * its bytes. Status 4004 is either settled here (createIfNotExists) or handed to the game. A
     * null result, an IOException while reading data, or any other status reports an open failure
     * under the same name.
     */
    @Override
    public void openSnapshot(final String fileName,
            final boolean createIfNotExists) {
        if (debugLogging) {
            StringBuilder builder = new StringBuilder();
            builder.append("CloudStorageBackendGooglePlay(").append(backendId)
                    .append("): loadSnapshot()\n");
            builder.append("    FileName: ").append(fileName).append("\n");
            builder.append("    CreateIfNotExists: ")
                    .append(createIfNotExists ? "true" : "false").append("\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        new AsyncTask<Void, Void, com.google.android.gms.games.snapshot.g.d>() {
            @Override
            protected com.google.android.gms.games.snapshot.g.d doInBackground(
                    Void... args) {
                return GameSnapshotHelper.openSnapshot(gameHelper, fileName,
                        createIfNotExists);
            }

            @Override
            protected void onPostExecute(
                    com.google.android.gms.games.snapshot.g.d result) {
                if (result == null) {
                    CloudStorageManager.fireOnOpenSnapshotFailure(backendId, fileName);
                } else {
                    int status = result.b().d();
                    if (debugLogging) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("CloudStorageBackendGooglePlay(")
                                .append(backendId)
                                .append("): loadSnapshot()\n");
                        builder.append("    onPostExecute: ").append(status);
                        FrameworkWrapper.logDebug(builder.toString());
                    }

                    try {
                        if (status == 0) {
                            com.google.android.gms.games.snapshot.a snapshot = result.c();
                            com.google.android.gms.games.snapshot.c metadata = snapshot.b();
                            byte[] snapshotData = snapshot.c().d();
                            if (debugLogging) {
                                StringBuilder builder = new StringBuilder();
                                builder.append("    ID: ")
                                        .append(metadata.d()).append("\n");
                                builder.append("    Name: ")
                                        .append(metadata.g()).append("\n");
                                builder.append("    Title: ")
                                        .append(metadata.h()).append("\n");
                                builder.append("    Description: ")
                                        .append(metadata.i()).append("\n");
                                builder.append("    Playtime: ")
                                        .append(metadata.k()).append("\n");
                                builder.append("    Last Modified: ")
                                        .append(metadata.j()).append("\n");
                                builder.append("    Cover Image URL: ")
                                        .append(metadata.e()).append("\n");
                                builder.append("    Data Size: ")
                                        .append(snapshotData != null ? snapshotData.length
                                                        : "<null>");

                                FrameworkWrapper.logDebug(builder.toString());
                            }

                            openSnapshots.put(fileName, snapshot);
                            CloudStorageManager.fireCreateNativeSnapshot(
                                    backendId,
                                    snapshot.b().g(),
                                    snapshot.b().i(),
                                    snapshot.b().k() / 1000L,
                                    snapshot.b().j(), snapshotData);
                            // The third argument marks a fresh snapshot: true only when creation
                            // was allowed and the data is null or empty. With createIfNotExists
                            // true, 0 bytes give true and 12 bytes give false; createIfNotExists
                            // false always gives false.
                            CloudStorageManager.fireOnOpenSnapshotSuccess(
                                    backendId,
                                    fileName,
                                    createIfNotExists && (snapshotData == null || snapshotData.length == 0));
                        } else if (status == 4004) {
                            // When creating is allowed the conflict is settled without the game,
                            // which only sees the final open result.
                            if (createIfNotExists) {
                                resolveCreateConflict(result, fileName);
                            } else {
                                // Both maps are filled before notifying, so a
                                // resolveSnapshotConflict the game makes in reply to the conflict
                                // event finds the id and contents under this name.
                                snapshotIds.put(fileName, result.c().b().d());
                                conflictContents.put(fileName, result.f());
                                
                                notifySnapshotConflict(result, fileName);
                            }
                        } else {
                            CloudStorageManager.fireOnOpenSnapshotFailure(backendId, fileName);
                        }
                    } catch (IOException e) {
                        CloudStorageManager
                                .fireOnOpenSnapshotFailure(backendId, fileName);
                    }
                }
            }
        }.execute();
    }

    /**
     * Only identifiers with stored metadata whose e() is non-null start an image load. The rest,
     * including any identifier cleared by sign-out or delete, get a null cover-image event right
     * away. A loaded image is reported later through CoverImageListener.
     */
    @Override
    public void requestCoverImage(final String snapshotIdentifier) {
        com.google.android.gms.games.snapshot.c metadata = snapshotMetadata
                .get(snapshotIdentifier);
        if (metadata != null && metadata.e() != null) {
                ImageManager.a(
                        FrameworkWrapper.getActivity()).a(
                        new CoverImageListener(snapshotIdentifier), metadata.e());
        } else {
            CloudStorageManager.fireCreateNativeCoverImage(backendId,
                    snapshotIdentifier, null);
        }
    }

    /**
     * Applies the game's choice to a conflict reported earlier under snapshotIdentifier. Its bytes
     * go into the stored contents, its description and playtime times 1000 form the change, and a
     * cover image is attached when one is on disk. The helper resolves against the stored id and
     * the given conflictIdentifier.
     */
    @Override
    public void resolveSnapshotConflict(final String snapshotIdentifier,
            final String conflictIdentifier, final String description,
            final long playedTime, final byte[] snapshotData) {
        if (debugLogging) {
            StringBuilder builder = new StringBuilder();
            builder.append("CloudStorageBackendGooglePlay(").append(backendId)
                    .append("): resolveSnapshotConflict()\n");
            builder.append("    Snapshot Identifier: ")
                    .append(snapshotIdentifier).append("\n");
            builder.append("    Conflict Identifier: ")
                    .append(conflictIdentifier).append("\n");
            builder.append("    Description: ").append(description).append("\n");
            builder.append("    Duration: ").append(playedTime).append("\n");
            builder.append("    Data Size: ")
                    .append(snapshotData != null ? snapshotData.length
                            : "<null>").append("\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        new AsyncTask<Void, Void, com.google.android.gms.games.snapshot.g.d>() {
            @Override
            protected com.google.android.gms.games.snapshot.g.d doInBackground(
                    Void... args) {
                com.google.android.gms.games.snapshot.g.d result = null;
                if (isCloudStorageAvailable()) {
                    com.google.android.gms.games.snapshot.b originalContents = conflictContents
                            .get(snapshotIdentifier);
                    String originalSnapshotIdentifier = snapshotIds
                            .get(snapshotIdentifier);
                    // Both entries exist only after openSnapshot or a resolution reported a 4004
                    // without createIfNotExists. Sign-out or a finished resolution removes them,
                    // and then result stays null and onPostExecute reports an open failure.
                    if (originalContents != null
                            && originalSnapshotIdentifier != null) {
                        // The game's bytes replace whatever the stored contents held; if this
                        // resolve fails and the entries remain, a retry overwrites them again with
                        // its own bytes.
                        originalContents.a(snapshotData);

                        com.google.android.gms.games.snapshot.e.a builder = new com.google.android.gms.games.snapshot.e.a();
                        builder.a(description);
                        builder.a(playedTime
                                        * 1000L);

                        try {
                            // Every slash and backslash in the name becomes an underscore, so
                            // identifier a/b looks for _snapshot_a_b.png in the app's files
                            // directory.
                            String fileName = "_snapshot_" + snapshotIdentifier
                                    + ".png";
                            File dir = FrameworkWrapper.getActivity().getFilesDir();
                            if (dir != null) {
                                Bitmap bitmap = BitmapFactory.decodeFile(dir.getAbsolutePath()
                                        + "/" + fileName.replace("/", "_").replace("\\", "_"));
        
                                // A missing or undecodable file yields a null bitmap, and the
                                // change then carries no image.
                                if (bitmap != null) {
                                    builder.a(bitmap);
                                }
                            }
                        } catch (Throwable x) {
                            FrameworkWrapper.logDebug("    Failed to update cover image: " + x.getMessage());
                        }

                        com.google.android.gms.games.snapshot.e changeContents = builder.a();

                        result = GameSnapshotHelper.resolveConflict(
                                gameHelper, conflictIdentifier,
                                originalSnapshotIdentifier, changeContents,
                                originalContents);
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(
                    com.google.android.gms.games.snapshot.g.d result) {
                if (result == null) {
                    CloudStorageManager.fireOnOpenSnapshotFailure(backendId,
                            snapshotIdentifier);
                } else {
                    int status = result.b().d();
                    if (debugLogging) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("CloudStorageBackendGooglePlay(")
                                .append(backendId)
                                .append("): resolveSnapshotConflict()\n");
                        builder.append("    onPostExecute Status: ")
                                .append(status).append("\n");
                        builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(builder.toString());
                    }

                    // Success drops both conflict entries and keeps the resolved snapshot open
                    // under the identifier, so the game can save it next; the open success carries
                    // false as the third argument.
                    if (status == 0) {
                        conflictContents.remove(snapshotIdentifier);
                        snapshotIds.remove(snapshotIdentifier);
                        openSnapshots.put(snapshotIdentifier, result.c());

                        CloudStorageManager.fireOnOpenSnapshotSuccess(
                                backendId, snapshotIdentifier, false);
                    } else if (status == 4004) {
                        // The new conflict replaces the stored entries, so a resolve made in
                        // reply to its notification finds them.
                        snapshotIds.put(snapshotIdentifier, result.c().b().d());
                        conflictContents.put(snapshotIdentifier, result.f());

                        notifySnapshotConflict(result, snapshotIdentifier);
                    } else {
                        CloudStorageManager.fireOnOpenSnapshotFailure(backendId,
                                snapshotIdentifier);
                    }
                }
            }
        }.execute();
    }

    /**
     * Commits the game's bytes to the snapshot opened earlier under this identifier. Without a
     * connection, an open entry or its c() contents, nothing is sent and the save failure event
     * fires.
     */
    @Override
    public void saveSnapshot(final String snapshotIdentifier,
            final String description, final long playedTime,
            final byte[] snapshotData) {
        if (debugLogging) {
            StringBuilder builder = new StringBuilder();
            builder.append("CloudStorageBackendGooglePlay(").append(backendId)
                    .append("): loadSnapshot()\n");
            builder.append("    SnapshotIdentifier: ")
                    .append(snapshotIdentifier).append("\n");
            builder.append("    Description: ").append(description).append("\n");
            builder.append("    Duration: ").append(playedTime).append("\n");
            builder.append("    DataSize: ")
                    .append(snapshotData != null ? snapshotData.length
                            : "<null>").append("\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        new AsyncTask<Void, Void, com.google.android.gms.games.snapshot.g.a>() {
            @Override
            protected com.google.android.gms.games.snapshot.g.a doInBackground(
                    Void... args) {
                com.google.android.gms.games.snapshot.g.a result = null;
                com.google.android.gms.games.snapshot.a snapshot = openSnapshots
                        .get(snapshotIdentifier);
                if (isCloudStorageAvailable() && snapshot != null
                        && snapshot.c() != null) {
                    // The data is written into the open snapshot's contents before the change is
                    // built, and that snapshot object is what goes to the helper.
                    snapshot.c().a(snapshotData);
                    com.google.android.gms.games.snapshot.e.a builder = new com.google.android.gms.games.snapshot.e.a();
                    builder.a(description);
                    // Playtime is multiplied by 1000, e.g. 90 becomes 90000, which loads and opens
                    // divide back to 90; a long overflows only past a playtime of about 9.2e15.
                    builder.a(playedTime
                            * 1000L);

                    try {
                        // Attach the stored snapshot cover image, if any
                        String fileName = "_snapshot_" + snapshotIdentifier
                                + ".png";
                        File dir = FrameworkWrapper.getActivity().getFilesDir();
                        if (dir != null) {
                            Bitmap bitmap = BitmapFactory.decodeFile(dir.getAbsolutePath()
                                    + "/" + fileName.replace("/", "_").replace("\\", "_"));

                            if (bitmap != null) {
                                builder.a(bitmap);
                            }
                        }
                    } catch (Throwable x) {
                        FrameworkWrapper.logDebug("    Failed to update cover image: " + x.getMessage());
                    }

                    com.google.android.gms.games.snapshot.e changeContents = builder.a();

                    result = GameSnapshotHelper.saveSnapshot(gameHelper,
                            snapshot, changeContents);
                }
                return result;
            }

            @Override
            protected void onPostExecute(
                    com.google.android.gms.games.snapshot.g.a result) {
                // A null result covers both the skipped commit and a helper that returned nothing.
                if (result != null) {
                    if (debugLogging) {
                        StringBuilder builder = new StringBuilder();
                        builder.append("CloudStorageBackendGooglePlay(")
                                .append(backendId)
                                .append("): saveAndCloseSnapshot()\n");
                        builder.append("    onPostExecute Status: ")
                                .append(result.b().d()).append("\n");
                        builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(builder.toString());
                    }

                    // Only status 0 counts. Any other status leaves the snapshot in openSnapshots,
                    // so a retry can save it without reopening.
                    if (result.b().d() == 0) {
                        com.google.android.gms.games.snapshot.c metadata = result
                                .c();
                        if (debugLogging) {
                            StringBuilder builder = new StringBuilder();
                            builder.append("    ID: ").append(metadata.d())
                                    .append("\n");
                            builder.append("    Name: ").append(metadata.g())
                                    .append("\n");
                            builder.append("    Title: ").append(metadata.h())
                                    .append("\n");
                            builder.append("    Description: ")
                                    .append(metadata.i()).append("\n");
                            builder.append("    Playtime: ")
                                    .append(metadata.k()).append("\n");
                            builder.append("    Last Modified: ")
                                    .append(metadata.j()).append("\n");
                            builder.append("    Cover Image URL: ")
                                    .append(metadata.e()).append("\n");
                            FrameworkWrapper.logDebug(builder.toString());
                        }

                        // Removing the entry closes it on this side: a second save of the
                        // identifier fails until it is opened again.
                        openSnapshots.remove(snapshotIdentifier);
                        CloudStorageManager.fireOnSaveSnapshotSuccess(backendId,
                                snapshotIdentifier);
                    } else {
                        CloudStorageManager.fireOnSaveSnapshotFailure(backendId,
                                snapshotIdentifier);
                    }
                } else {
                    CloudStorageManager
                            .fireOnSaveSnapshotFailure(backendId,
                                    snapshotIdentifier);
                }
            }
        }.execute();
    }

    /**
     * Starts the helper's snapshot picker with the three options and the request code from init.
     * When the helper yields no intent, the UI-closed event fires at once, so the game is not left
     * waiting for a picker that never opened.
     */
    @Override
    public void showSnapshots(String title, boolean allowAddButton,
            boolean allowDelete) {
        Intent intent = GameSnapshotHelper.getSnapshotIntent(gameHelper, title, allowAddButton, allowDelete);
        if (intent != null) {
            Activity activity = FrameworkWrapper.getActivity();
            activity.startActivityForResult(intent, this.resultRequestCode);
        } else {
            CloudStorageManager.fireOnSnapshotUIClosed(backendId);
        }
    }
}
