/*
 * Stand-in for Play Games' SnapshotMetadata (com.google.android.gms.games.snapshot.c): what the
 * Play Games stand-in knows of one version of a snapshot; the played time is in milliseconds.
 */
package com.google.android.gms.games.snapshot;

import android.net.Uri;

public class c {

  private final String id;
  private final String name;
  private final String description;
  private final long playedTime;
  private final long lastModified;
  private final Uri coverImage;

  public c(String id, String name, String description, long playedTime, long lastModified, Uri coverImage) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.playedTime = playedTime;
    this.lastModified = lastModified;
    this.coverImage = coverImage;
  }

  /** A copy that outlives its buffer; it never changes, so it is itself. */
  public c a() {
    return this;
  }

  /** The snapshot's id. */
  public String d() {
    return id;
  }

  /** The cover image's Uri, or null. */
  public Uri e() {
    return coverImage;
  }

  /** The unique name the game gave it. */
  public String g() {
    return name;
  }

  /** The title. */
  public String h() {
    return name;
  }

  public String i() {
    return description;
  }

  /** When it was last modified, in milliseconds. */
  public long j() {
    return lastModified;
  }

  /** The played time, in milliseconds. */
  public long k() {
    return playedTime;
  }

}
