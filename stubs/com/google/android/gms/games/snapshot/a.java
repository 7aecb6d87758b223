/*
 * Stand-in for Play Games' Snapshot (com.google.android.gms.games.snapshot.a): one version of a
 * saved game of the Play Games stand-in, its metadata and its contents; an opened snapshot's
 * contents are closed (null) once it is committed.
 */
package com.google.android.gms.games.snapshot;

public class a {

  private final c metadata;
  b contents;

  public a(c metadata, b contents) {
    this.metadata = metadata;
    this.contents = contents;
  }

  public c b() {
    return metadata;
  }

  public b c() {
    return contents;
  }

}
