/*
 * Stand-in for Play Games' Snapshots results (com.google.android.gms.games.snapshot.g): what the
 * snapshot calls of the Play Games stand-in (snapshot.f) answer.
 */
package com.google.android.gms.games.snapshot;

import com.google.android.gms.games.PlayGamesServer;

public final class g {

  /** The answer of a commit: the committed snapshot's metadata. */
  public static final class a extends PlayGamesServer.Answer<com.google.android.gms.games.snapshot.c> {
    a(int status, com.google.android.gms.games.snapshot.c metadata) {
      super(status, metadata);
    }
  }

  /** The answer of a delete: the deleted snapshot's id. */
  public static final class b extends PlayGamesServer.Answer<String> {
    b(int status, String snapshotId) {
      super(status, snapshotId);
    }
  }

  /** The answer of a load: the snapshots' metadata. */
  public static final class c extends PlayGamesServer.Answer<com.google.android.gms.games.snapshot.d> {
    c(int status, com.google.android.gms.games.snapshot.d snapshots) {
      super(status, snapshots);
    }
  }

  /**
   * The answer of an open or a resolution: the opened snapshot, or on a conflict the stored
   * version (c), the conflict's id (d), the conflicting version (e) and contents to resolve into (f).
   */
  public static final class d extends PlayGamesServer.Answer<com.google.android.gms.games.snapshot.a> {
    private final String conflictId;
    private final com.google.android.gms.games.snapshot.a conflicting;
    private final com.google.android.gms.games.snapshot.b resolution = new com.google.android.gms.games.snapshot.b(new byte[0]);

    d(int status, com.google.android.gms.games.snapshot.a snapshot, String conflictId, com.google.android.gms.games.snapshot.a conflicting) {
      super(status, snapshot);
      this.conflictId = conflictId;
      this.conflicting = conflicting;
    }

    public String d() {
      return conflictId;
    }

    public com.google.android.gms.games.snapshot.a e() {
      return conflicting;
    }

    public com.google.android.gms.games.snapshot.b f() {
      return resolution;
    }
  }

  private g() {
  }

}
