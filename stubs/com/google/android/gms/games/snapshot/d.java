/*
 * Stand-in for Play Games' SnapshotMetadataBuffer (com.google.android.gms.games.snapshot.d): the
 * snapshots' metadata that a load of the Play Games stand-in answers.
 */
package com.google.android.gms.games.snapshot;

import java.util.ArrayList;

public class d extends ArrayList<c> {

  /** Releases the buffer. */
  public void a() {
    clear();
  }

  public int b() {
    return size();
  }

  public c b(int index) {
    return get(index);
  }

}
