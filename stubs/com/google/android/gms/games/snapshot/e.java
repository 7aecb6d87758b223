/*
 * Stand-in for Play Games' SnapshotMetadataChange (com.google.android.gms.games.snapshot.e) and
 * its builder (e.a): what a commit or a resolution of the Play Games stand-in changes in a
 * snapshot's metadata; what is not set stays.
 */
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public class e {

  public static class a {
    private final e change = new e();

    public a a(String description) {
      change.description = description;
      return this;
    }

    /** The played time, in milliseconds. */
    public a a(long playedTime) {
      change.playedTime = playedTime;
      return this;
    }

    public a a(Bitmap coverImage) {
      change.coverImage = coverImage;
      return this;
    }

    public e a() {
      return change;
    }
  }

  String description;
  Long playedTime;
  Bitmap coverImage;

}
