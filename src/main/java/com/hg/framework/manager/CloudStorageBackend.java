/*
 * Names the snapshot operations a cloud storage backend must accept: login state, listing,
 * opening, saving, deleting and cover images, each snapshot addressed by its identifier. A
 * conflict is settled by passing both the snapshot and conflict identifiers along with the
 * description, played time and data to keep.
 */
package com.hg.framework.manager;

/**
 * A cloud storage backend that CloudStorageManager creates by class name.
 */
public interface CloudStorageBackend {

  void init();

  void dispose();

  void login();

  void logout();

  boolean isCloudStorageAvailable();

  void loadSnapshots(boolean forceReload);

  void showSnapshots(String title, boolean allowAddButton, boolean allowDelete);

  void openSnapshot(String fileName, boolean createIfNotExists);

  void resolveSnapshotConflict(String snapshotIdentifier, String conflictIdentifier, String description,
      long playedTime, byte[] snapshotData);

  void saveSnapshot(String snapshotIdentifier, String description, long playedTime, byte[] snapshotData);

  void deleteSnapshot(String snapshotIdentifier);

  void requestCoverImage(String snapshotIdentifier);

}
