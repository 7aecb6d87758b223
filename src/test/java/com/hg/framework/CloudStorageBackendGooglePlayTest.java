/*
 * Tests the Play Games cloud storage backend through CloudStorageManager, with PlayGamesServer
 * holding the server side. setUp resets that server, gives it a local player, makes async tasks
 * run inline, and creates and inits the module with the cloud API requested. Most tests log in,
 * place snapshots with c.p.put, call the manager, idle the main looper, and compare the HANDLE
 * callbacks as readable strings. callbacks() names each callback through CALLBACKS, drops the time
 * fields, and clears Engine, so each call returns only what happened since the last one.
 */
package com.hg.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.android.gms.games.PlayGamesServer;
import com.google.android.gms.games.c;
import com.google.android.gms.games.g;
import com.google.android.gms.games.snapshot.f;
import com.hg.android.cocos2dx.Application;
import com.hg.engine.Engine;
import com.hg.framework.manager.CloudStorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudStorageBackendGooglePlayTest {

  private static final int HANDLE = 15;
  private static final String ID = "cloud";
  /** CloudStorageManager's callbacks, by ordinal. */
  private static final String[] CALLBACKS = {"LOGIN_SUCCESS", "LOGIN_FAILURE", "LOGOUT_SUCCESS", "UI_CLOSED",
      "LOAD_SUCCESS", "LOAD_FAILURE", "OPEN_SUCCESS", "OPEN_FAILURE", "OPEN_CONFLICT", "SAVE_SUCCESS", "SAVE_FAILURE",
      "DELETE_SUCCESS", "DELETE_FAILURE", "SELECTED", "PENDING", "SNAPSHOT", "COVER", "CONFLICT_LOCAL", "CONFLICT_REMOTE"};

  private Application app;

  @Before
  public void setUp() {
    Engine.reset();
    PlayGamesServer.reset();
    // Login needs this value; loginFailsWithoutAPlayer resets the server to take it away.
    PlayGamesServer.setLocalPlayer(new g("p1", "Me", null));
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    app = Robolectric.buildActivity(Application.class).setup().get();
    CloudStorageManager.configure(HANDLE);
    HashMap<String, String> properties = new HashMap<>();
    properties.put("googleplay.request.cloud.api", "true");
    assertTrue(CloudStorageManager.create(ID, "com.hg.framework.CloudStorageBackendGooglePlay", properties));
    CloudStorageManager.init(ID);
    idle();
  }

  @After
  public void tearDown() {
    CloudStorageManager.dispose(ID);
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void login() {
    CloudStorageManager.login(ID);
    idle();
    // The login's own callbacks are dropped so tests compare only what they cause.
    Engine.reset();
  }

  /** The callbacks so far, as "NAME arg, arg" (a snapshot's last-modified time left out), then cleared. */
  private static List<String> callbacks() {
    List<String> seen = new ArrayList<>();
    for (Engine.Callback callback : Engine.callbacksFor(HANDLE)) {
      String name = CALLBACKS[callback.method];
      List<String> args = new ArrayList<>();
      for (int i = 0; callback.args != null && i < callback.args.length; i++) {
        // These positions hold the last-modified time: argument 3 of SNAPSHOT, and argument 4 of a
        // CONFLICT_ callback, whose first argument is the conflict id.
        if (!(name.equals("SNAPSHOT") && i == 3 || name.startsWith("CONFLICT_") && i == 4)) {
          args.add(callback.args[i]);
        }
      }
      seen.add((name + " " + String.join(", ", args)).trim()
          + (callback.data != null && !name.equals("COVER") ? " <" + new String(callback.data) + ">" : ""));
    }
    Engine.reset();
    return seen;
  }

  private static Engine.Callback last() {
    List<Engine.Callback> all = Engine.callbacksFor(HANDLE);
    // The conflict tests take the conflict id from args[1] of this last callback, which is
    // OPEN_CONFLICT.
    return all.get(all.size() - 1);
  }

  @Test
  public void loginReportsThePendingSnapshotThenSuccessAndLogoutAnswers() {
    // Storage is not available before login.
    assertFalse(CloudStorageManager.isCloudStorageAvailable(ID));
    PlayGamesServer.hint("snapshot", c.p.put("slot1", "Level 2", 90000, "abc".getBytes()));
    // With these hints, login reports slot1 as pending with flag 0 before LOGIN_SUCCESS.
    PlayGamesServer.hint("snapshotNew", false);

    CloudStorageManager.login(ID);
    idle();
    assertEquals(List.of("SNAPSHOT slot1, Level 2, 90", "PENDING slot1, 0", "LOGIN_SUCCESS"), callbacks());
    assertTrue(CloudStorageManager.isCloudStorageAvailable(ID));

    CloudStorageManager.logout(ID);
    idle();
    assertEquals(List.of("LOGOUT_SUCCESS"), callbacks());
    assertFalse(CloudStorageManager.isCloudStorageAvailable(ID));
  }

  @Test
  public void loginFailsWithoutAPlayer() {
    PlayGamesServer.reset();
    CloudStorageManager.login(ID);
    idle();
    assertEquals(List.of("LOGIN_FAILURE"), callbacks());
  }

  @Test
  public void loadSnapshotsReportsEachSnapshotInSecondsThenTheNames() {
    login();
    c.p.put("slot1", "Level 2", 90000, "abc".getBytes());
    c.p.put("slot2", "Level 5", 1999, "de".getBytes());

    // 90000 is reported as 90 and 1999 as 1: the reported figure is the stored value divided by
    // 1000, rounded down.
    CloudStorageManager.loadSnapshots(ID, true);
    idle();
    assertEquals(List.of("SNAPSHOT slot1, Level 2, 90", "SNAPSHOT slot2, Level 5, 1", "LOAD_SUCCESS slot1, slot2"),
        callbacks());
  }

  @Test
  public void showSnapshotsReportsTheClosedUiThenTheChosenSnapshot() {
    login();
    c.p.put("slot1", "Level 2", 90000, "abc".getBytes());

    CloudStorageManager.showSnapshots(ID, "Saves", true, false);
    idle();
    ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
    assertEquals("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT", started.intent.getAction());
    // The selection intent lists the names of the existing snapshots.
    assertEquals(List.of("slot1"), started.intent.getStringArrayListExtra("snapshots"));

    // The chosen slot2 is marked new, so it is reported with an empty description and 0, then
    // SELECTED with 1.
    shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK,
        new Intent().putExtra(f.EXTRA_SNAPSHOT_METADATA, "slot2").putExtra(f.EXTRA_SNAPSHOT_NEW, true));
    idle();
    assertEquals(List.of("UI_CLOSED", "SNAPSHOT slot2, , 0", "SELECTED slot2, 1"), callbacks());
  }

  @Test
  public void openSnapshotGivesItsDataAndCreatesOnlyWhenAsked() {
    login();
    c.p.put("slot1", "Level 2", 90000, "abc".getBytes());

    CloudStorageManager.openSnapshot(ID, "slot1", false);
    CloudStorageManager.openSnapshot(ID, "slot2", false);
    // slot1 exists and opens with its data and flag 0. slot2 is missing and not created, so it
    // fails. slot3 is created empty with flag 1.
    CloudStorageManager.openSnapshot(ID, "slot3", true);
    idle();
    assertEquals(List.of("SNAPSHOT slot1, Level 2, 90 <abc>", "OPEN_SUCCESS slot1, 0", "OPEN_FAILURE slot2",
        "SNAPSHOT slot3, , 0 <>", "OPEN_SUCCESS slot3, 1"), callbacks());
  }

  @Test
  public void aConflictReportsBothVersionsAndIsResolved() {
    login();
    c.p.put("slot1", "Level 2", 90000, "abc".getBytes());
    // Two puts under one name make a conflict. The later put is reported as CONFLICT_LOCAL and the
    // earlier as CONFLICT_REMOTE.
    c.p.put("slot1", "Level 3", 120000, "xyz".getBytes());

    CloudStorageManager.openSnapshot(ID, "slot1", false);
    idle();
    String conflictId = last().args[1];
    assertEquals(List.of("CONFLICT_LOCAL " + conflictId + ", slot1, Level 3, 120 <xyz>",
        "CONFLICT_REMOTE " + conflictId + ", slot1, Level 2, 90 <abc>", "OPEN_CONFLICT slot1, " + conflictId), callbacks());

    CloudStorageManager.resolveSnapshotConflict(ID, "slot1", conflictId, "Level 3", 120, "xyz".getBytes());
    // Resolving the same conflict id a second time fails with OPEN_FAILURE.
    CloudStorageManager.resolveSnapshotConflict(ID, "slot1", conflictId, "Level 3", 120, "xyz".getBytes());
    idle();
    assertEquals(List.of("OPEN_SUCCESS slot1, 0", "OPEN_FAILURE slot1"), callbacks());

    // The resolve left slot1 open, so the save succeeds, and reopening shows the saved values.
    CloudStorageManager.saveSnapshot(ID, "slot1", "Level 4", 150, "uvw".getBytes());
    CloudStorageManager.openSnapshot(ID, "slot1", false);
    idle();
    assertEquals(List.of("SAVE_SUCCESS slot1", "SNAPSHOT slot1, Level 4, 150 <uvw>", "OPEN_SUCCESS slot1, 0"), callbacks());
  }

  @Test
  public void aConflictMetByAResolutionIsReportedAndResolvedInTurn() {
    login();
    c.p.put("slot1", "Level 2", 90000, "abc".getBytes());
    c.p.put("slot1", "Level 3", 120000, "xyz".getBytes());
    // With three versions, the first resolve runs into a further conflict.
    c.p.put("slot1", "Level 4", 150000, "uvw".getBytes());

    CloudStorageManager.openSnapshot(ID, "slot1", false);
    idle();
    CloudStorageManager.resolveSnapshotConflict(ID, "slot1", last().args[1], "Level 3", 120, "xyz".getBytes());
    idle();
    String conflictId = last().args[1];
    // Index 5 is the second OPEN_CONFLICT: the open and the resolve each give CONFLICT_LOCAL,
    // CONFLICT_REMOTE and OPEN_CONFLICT.
    assertEquals("OPEN_CONFLICT slot1, " + conflictId, callbacks().get(5));

    CloudStorageManager.resolveSnapshotConflict(ID, "slot1", conflictId, "Level 4", 150, "uvw".getBytes());
    idle();
    assertEquals(List.of("OPEN_SUCCESS slot1, 0"), callbacks());
  }

  @Test
  public void openingWithCreateResolvesAConflictAtOnceUnderTheAskedName() {
    login();
    c.p.put("slot1", "Level 2", 90000, "abc".getBytes());
    c.p.put("slot1", "Level 3", 120000, "xyz".getBytes());

    // With create set, no conflict is reported: an empty slot1 opens with flag 1 and can be saved.
    CloudStorageManager.openSnapshot(ID, "slot1", true);
    idle();
    CloudStorageManager.saveSnapshot(ID, "slot1", "Level 4", 150, "uvw".getBytes());
    idle();
    assertEquals(List.of("SNAPSHOT slot1, , 0 <>", "OPEN_SUCCESS slot1, 1", "SAVE_SUCCESS slot1"), callbacks());
  }

  @Test
  public void saveNeedsAnOpenSnapshotThenDeleteAndCoverImage() throws Exception {
    login();
    // A 4x4 PNG is written under slot1's name before saving, so the later cover request has image
    // data to return.
    try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "_snapshot_slot1.png"))) {
      Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    CloudStorageManager.saveSnapshot(ID, "slot1", "Level 3", 125, "abc".getBytes());
    CloudStorageManager.openSnapshot(ID, "slot1", true);
    idle();
    CloudStorageManager.saveSnapshot(ID, "slot1", "Level 3", 125, "abc".getBytes());
    idle();
    // The save before any open fails. The save after the open succeeds. This third save fails
    // again, so each save needs its own open.
    CloudStorageManager.saveSnapshot(ID, "slot1", "Level 3", 125, "abc".getBytes());
    // The 125 passed to save comes back unchanged.
    CloudStorageManager.loadSnapshots(ID, false);
    idle();
    assertEquals(List.of("SAVE_FAILURE slot1", "SNAPSHOT slot1, , 0 <>", "OPEN_SUCCESS slot1, 1", "SAVE_SUCCESS slot1",
        "SAVE_FAILURE slot1", "SNAPSHOT slot1, Level 3, 125", "LOAD_SUCCESS slot1"), callbacks());

    CloudStorageManager.requestCoverImage(ID, "slot1");
    idle();
    Engine.Callback cover = last();
    assertEquals("COVER", CALLBACKS[cover.method]);
    assertArrayEquals(new String[] {"slot1"}, cover.args);
    assertNotNull(cover.data);

    CloudStorageManager.deleteSnapshot(ID, "slot1");
    // The second delete fails, and the load that follows lists no names.
    CloudStorageManager.deleteSnapshot(ID, "slot1");
    CloudStorageManager.loadSnapshots(ID, false);
    idle();
    assertEquals(List.of("COVER slot1", "DELETE_SUCCESS slot1", "DELETE_FAILURE slot1", "LOAD_SUCCESS"), callbacks());
  }

}
