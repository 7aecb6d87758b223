package com.hg.framework;

import android.content.Intent;

import com.google.games.GameHelper;

/**
 * Handles all Snapshot related Google Play API calls.
 */
class GameSnapshotHelper {
	
	/**
	 * Creates an {@link Intent} which displays a SnapshotList.
	 * @param googlePlayHelper
	 * 			the GameHelper instance used to communicate with the server.
	 * @param headerText
	 * 			the text to display inside the header of the SnapshotList.
	 * @param allowAddBox
	 * 			if <code>true</code>, shows a item which allows to create a new Snapshot.
	 * @param allowDelete
	 * 			if <code>true</code>, shows a item which allows to select a Snapshot for deletion.
	 * @return
	 * 		the {@link Intent} to display the SnapshotList or <code>null</code>.
	 */
	static Intent getSnapshotIntent(GameHelper googlePlayHelper, String headerText, boolean allowAddBox, boolean allowDelete) {
		Intent intent = null;
		
		try {
			// With no connected helper no intent is built and null is returned, so callers must
			// handle null.
			if (isHelperConnected(googlePlayHelper)) {
				intent = com.google.android.gms.games.c.p.a(
						googlePlayHelper.b(), 
						headerText, 
						allowAddBox, 
						allowDelete, 
						-1);
			}
		} catch (Exception e) {
			// Any exception is logged and swallowed, so the method returns null instead of
			// throwing.
			FrameworkWrapper.logError("Error getting snapshot intent: " + e.getMessage());
		}
		
		return intent;
	}
	
	/**
	 * Extracts a Snapshot from an Intent's Extras Bundle.
	 * @param intent
	 * 			the Intent containing the Extras.
	 * @return
	 * 		the Snapshot extracted or <code>null</code>.
	 */
	static com.google.android.gms.games.snapshot.c getSnapshotFromBundle(Intent intent) {
		com.google.android.gms.games.snapshot.c snapshot = null;
		
		try {
			// A null intent throws NullPointerException here, which is caught, so the result is
			// null.
			snapshot = com.google.android.gms.games.c.p.a(intent.getExtras());
		} catch (Exception e) {
			FrameworkWrapper.logError("Error getting snapshot from bundle: " + e.getMessage());
		}
		
		return snapshot;
	}
	
	/**
	 * Saves a Snapshot to the server.
	 * @param googlePlayHelper
	 * 			the GameHelper instance used to communicate with the server.
	 * @param snapshot
	 * 			the opened Snapshot which should be saved.
	 * @param metadataChange
	 * 			the SnapshotMetadata Change to save the Snapshot with.
	 * @return
	 * 		the result of the operation or <code>null</code>.
	 */
	static com.google.android.gms.games.snapshot.g.a saveSnapshot(GameHelper googlePlayHelper, com.google.android.gms.games.snapshot.a snapshot, com.google.android.gms.games.snapshot.e metadataChange) {
		// As in every method here, a disconnected helper and a failure both return null, so the
		// return value alone does not tell them apart.
		com.google.android.gms.games.snapshot.g.a saveSnapshotResult = null;
		
		try {
			if (isHelperConnected(googlePlayHelper)) {
				// Any exception ends in null.
				saveSnapshotResult = com.google.android.gms.games.c.p.a(googlePlayHelper.b(), snapshot, metadataChange).a();
			}
		} catch (Exception e) {
			FrameworkWrapper.logError("Error getting saving snapshot: " + e.getMessage());
		}
		
		return saveSnapshotResult;
	}
	
	/**
	 * Deletes a Snapshot from the server.
	 * @param googlePlayHelper
	 * 			the GameHelper instance used to communicate with the server.
	 * @param metadata
	 * 			the SnapshotMetadata of the Snapshot which should be deleted.
	 * @return
	 * 		the result of the operation or <code>null</code>.
	 */
	static com.google.android.gms.games.snapshot.g.b deleteSnapshot(GameHelper googlePlayHelper, com.google.android.gms.games.snapshot.c metadata) {
		com.google.android.gms.games.snapshot.g.b deleteSnapshotResult = null;
		
		try {
			if (isHelperConnected(googlePlayHelper)) {
				// Any exception ends in null.
				deleteSnapshotResult = com.google.android.gms.games.c.p.a(googlePlayHelper.b(), metadata).a();
			}
		} catch (Exception e) {
			FrameworkWrapper.logError("Error getting deleting snapshot: " + e.getMessage());
		}
		
		return deleteSnapshotResult;
	}
	
	/**
	 * Loads all Snapshots of the current Player.
	 * @param googlePlayHelper
	 * 			the GameHelper instance used to communicate with the server.
	 * @param forceReload
	 * 			if <code>true</code>, this method will force a reload first, before loading the List.
	 * @return
	 * 		the result of the operation or <code>null</code>.
	 */
	static com.google.android.gms.games.snapshot.g.c loadSnapshots(GameHelper googlePlayHelper, boolean forceReload) {
		com.google.android.gms.games.snapshot.g.c loadSnapshotsResult = null;
		
		try {
			if (isHelperConnected(googlePlayHelper)) {
				// forceReload is passed through unchanged; when the helper is not connected,
				// nothing is requested and null is returned.
				loadSnapshotsResult = com.google.android.gms.games.c.p.a(googlePlayHelper.b(), forceReload).a();
			}
		} catch (Exception e) {
			FrameworkWrapper.logError("Error loading snapshots for current player: " + e.getMessage());
		}
		
		return loadSnapshotsResult;
	}
	
	/**
	 * Resolves a Snapshot conflict.
	 * @param googlePlayHelper
	 * 			the GameHelper instance used to communicate with the server.
	 * @param conflictId
	 * 			the ID of the conflict.
	 * @param snapshotId
	 * 			the ID of the Snapshot.
	 * @param metadataChange
	 * 			the SnapshotMetadata Change to resolve the conflict with.
	 * @param contents
	 * 			the Contents to resolve the conflict with.
	 * @return
	 * 		the result of the operation or <code>null</code>.
	 */
	static com.google.android.gms.games.snapshot.g.d resolveConflict(GameHelper googlePlayHelper, String conflictId, String snapshotId, com.google.android.gms.games.snapshot.e metadataChange, com.google.android.gms.games.snapshot.b contents) {
		com.google.android.gms.games.snapshot.g.d resolveConflictResult = null;
		
		try {
			if (isHelperConnected(googlePlayHelper)) {
				resolveConflictResult = com.google.android.gms.games.c.p.a(googlePlayHelper.b(), conflictId, snapshotId, metadataChange, contents).a();
			}
		} catch (Exception e) {
			FrameworkWrapper.logError("Error resolving conflict: " + e.getMessage());
		}
		
		return resolveConflictResult;
	}
	
	/**
	 * Attempts to open a Snapshot and returns all relevant Data.
	 * @param googlePlayHelper
	 * 			the GameHelper instance used to communicate with the server.
	 * @param snapshotId
	 * 			the ID of the Snapshot.
	 * @param createIfMissing
	 * 			if <code>true</code>, a new Snapshot will be created if there's no Snapshot with the given ID.
	 * @return
	 * 		the result of the operation or <code>null</code>.
	 */
	static com.google.android.gms.games.snapshot.g.d openSnapshot(GameHelper googlePlayHelper, String snapshotId, boolean createIfMissing) {
		com.google.android.gms.games.snapshot.g.d openSnapshotResult = null;
		
		try {
			if (isHelperConnected(googlePlayHelper)) {
				com.google.android.gms.games.c.p.a(googlePlayHelper.b(), snapshotId, createIfMissing);
				
				openSnapshotResult = com.google.android.gms.games.c.p.a(googlePlayHelper.b(), snapshotId, createIfMissing).a();
			}
		} catch (Exception e) {
			FrameworkWrapper.logError("Error opening snapshot: " + e.getMessage());
		}
		
		return openSnapshotResult;
	}
	
	/**
	 * Returns <code>true</code> if the GameHelper class is not <code>null</code>
	 * and the googlePlayHelper.b() instance is not <code>null</code>
	 * and the googlePlayHelper.c() returns <code>true</code>
	 * @param googlePlayHelper
	 * 				the GameHelper instance to check
	 * @return
	 * 			<code>true</code> if the GameHelper is valid. Otherwise <code>false</code> is returned.
	 */
	private static boolean isHelperConnected(GameHelper googlePlayHelper) {
		// The order matters: b() is called only on a non-null helper, and c() only after b()
		// returned non-null.
		return (googlePlayHelper != null
				&& googlePlayHelper.b() != null
				&& googlePlayHelper.c());
	}
}
