/*
 * Stand-in for Play Games' SnapshotContents (com.google.android.gms.games.snapshot.b): the data
 * of an opened snapshot of the Play Games stand-in, read and written whole.
 */
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class b {

  byte[] data;

  public b(byte[] data) {
    this.data = data.clone();
  }

  /** Writes the data. */
  public boolean a(byte[] data) {
    this.data = data.clone();
    return true;
  }

  /** Reads the data. */
  public byte[] d() throws IOException {
    return data.clone();
  }

}
