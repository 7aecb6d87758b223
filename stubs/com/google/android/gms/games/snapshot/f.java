/*
 * Stand-in for Play Games' Snapshots API (the type of com.google.android.gms.games.c.p): the saved
 * games the Play Games stand-in holds for the local player, by the unique name the game gives
 * them. The host run puts snapshots in; putting a name that is already held adds a conflicting
 * version (written elsewhere against an older one), which every open reports with its conflict
 * id until a resolution writes the snapshot. Opening creates a missing snapshot when asked; a
 * commit writes an opened snapshot's contents and metadata change and closes it. The list UI is a
 * Games activity whose result the host run gives: the chosen snapshot's name under
 * EXTRA_SNAPSHOT_METADATA (a name the service does not hold is a new snapshot, with
 * EXTRA_SNAPSHOT_NEW set).
 */
package com.google.android.gms.games.snapshot;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.e;
import com.google.android.gms.games.PlayGamesServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class f implements PlayGamesServer.Part {

  public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
  public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";
  public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
  public static final int STATUS_SNAPSHOT_CONFLICT = 4004;
  public static final int STATUS_SNAPSHOT_CONFLICT_MISSING = 4006;

  /** The stored version of each snapshot, by name. */
  private final Map<String, a> snapshots = new LinkedHashMap<String, a>();
  /** The conflicting versions, by conflict id. */
  private final Map<String, a> conflicts = new LinkedHashMap<String, a>();
  private int count;

  public f() {
    PlayGamesServer.register(this);
  }

  public void reset() {
    snapshots.clear();
    conflicts.clear();
  }

  /** A version of a snapshot reaches the service: the first of a name is stored, a later one conflicts. */
  public c put(String name, String description, long playedTime, byte[] data) {
    a stored = snapshots.get(name);
    a version = new a(new c(stored != null ? stored.b().d() : "snapshot-" + ++count, name, description, playedTime,
        System.currentTimeMillis(), null), new b(data));
    if (stored == null) {
      snapshots.put(name, version);
    } else {
      conflicts.put("conflict-" + ++count, version);
    }
    return version.b();
  }

  /** Opens a snapshot, creating an empty one when it is missing and create is asked. */
  public e<g.d> a(GoogleApiClient client, String name, boolean create) {
    PlayGamesServer.check(client);
    if (!snapshots.containsKey(name)) {
      if (!create) {
        return new e<g.d>(new g.d(STATUS_SNAPSHOT_NOT_FOUND, null, null, null));
      }
      snapshots.put(name, new a(new c("snapshot-" + ++count, name, "", 0, System.currentTimeMillis(), null), new b(new byte[0])));
    }
    return new e<g.d>(open(name));
  }

  /** Writes the resolution of a conflict to the snapshot and opens it again. */
  public e<g.d> a(GoogleApiClient client, String conflictId, String snapshotId, com.google.android.gms.games.snapshot.e change, b contents) {
    PlayGamesServer.check(client);
    a conflicting = conflicts.get(conflictId);
    if (conflicting == null || !conflicting.b().d().equals(snapshotId)) {
      return new e<g.d>(new g.d(STATUS_SNAPSHOT_CONFLICT_MISSING, null, null, null));
    }
    conflicts.remove(conflictId);
    String name = conflicting.b().g();
    snapshots.put(name, new a(changed(snapshots.get(name).b(), change), new b(contents.data)));
    return new e<g.d>(open(name));
  }

  /** Writes an opened snapshot's contents and metadata change, and closes it. */
  public e<g.a> a(GoogleApiClient client, a snapshot, com.google.android.gms.games.snapshot.e change) {
    PlayGamesServer.check(client);
    c metadata = changed(snapshot.b(), change);
    snapshots.put(metadata.g(), new a(metadata, new b(snapshot.c().data)));
    snapshot.contents = null;
    return new e<g.a>(new g.a(0, metadata));
  }

  public e<g.b> a(GoogleApiClient client, c metadata) {
    PlayGamesServer.check(client);
    a stored = snapshots.get(metadata.g());
    boolean found = stored != null && stored.b().d().equals(metadata.d());
    if (found) {
      snapshots.remove(metadata.g());
      conflicts.values().removeIf(version -> version.b().g().equals(metadata.g()));
    }
    return new e<g.b>(new g.b(found ? 0 : STATUS_SNAPSHOT_NOT_FOUND, metadata.d()));
  }

  /** Loads the metadata of every snapshot. */
  public e<g.c> a(GoogleApiClient client, boolean forceReload) {
    PlayGamesServer.check(client);
    d buffer = new d();
    for (a snapshot : snapshots.values()) {
      buffer.add(snapshot.b());
    }
    return new e<g.c>(new g.c(0, buffer));
  }

  /** The list UI, listing the snapshots' names. */
  public Intent a(GoogleApiClient client, String title, boolean allowAdd, boolean allowDelete, int maxSnapshots) {
    PlayGamesServer.check(client);
    return new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT").putExtra("title", title)
        .putExtra("allowAdd", allowAdd).putExtra("allowDelete", allowDelete).putExtra("maxSnapshots", maxSnapshots)
        .putStringArrayListExtra("snapshots", new ArrayList<String>(snapshots.keySet()));
  }

  /** The snapshot chosen in the list UI: one the service holds, else a new one under that name. */
  public c a(Bundle result) {
    String name = result.getString(EXTRA_SNAPSHOT_METADATA);
    if (name == null) {
      return null;
    }
    return snapshots.containsKey(name) ? snapshots.get(name).b() : new c(null, name, "", 0, 0, null);
  }

  /** The stored version opened, or the first conflict of the snapshot. */
  private g.d open(String name) {
    a stored = snapshots.get(name);
    a copy = new a(stored.b(), new b(stored.c().data));
    for (Map.Entry<String, a> conflict : conflicts.entrySet()) {
      a version = conflict.getValue();
      if (version.b().g().equals(name)) {
        return new g.d(STATUS_SNAPSHOT_CONFLICT, copy, conflict.getKey(), new a(version.b(), new b(version.c().data)));
      }
    }
    return new g.d(0, copy, null, null);
  }

  private static c changed(c metadata, com.google.android.gms.games.snapshot.e change) {
    return new c(metadata.d(), metadata.g(), change.description != null ? change.description : metadata.i(),
        change.playedTime != null ? change.playedTime : metadata.k(), System.currentTimeMillis(),
        change.coverImage != null ? cover(change.coverImage) : metadata.e());
  }

  /** The service keeps a cover image as a PNG file. */
  private static Uri cover(Bitmap image) {
    try {
      File file = File.createTempFile("cover", ".png");
      file.deleteOnExit();
      try (FileOutputStream out = new FileOutputStream(file)) {
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      return Uri.fromFile(file);
    } catch (IOException x) {
      return null;
    }
  }

}
