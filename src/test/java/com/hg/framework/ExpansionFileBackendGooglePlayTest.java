/*
 * Tests the Play expansion-file backend through ExpansionFileManager. check() configures HANDLE,
 * creates "main" for obb version 3 and size 16, inits it and runs the check. The expected file is
 * main.3.<package>.obb under external storage: write() creates it with a given number of zero
 * bytes, and tearDown deletes it. When the file is missing or has the wrong size, the backend
 * shows an overlay. The helpers read its status text and its children 2 to 4, and hostService()
 * and runStartedService() bind and run ApkDownloaderService by hand. The callback with method 0
 * and the file path reaches HANDLE only once the file is accepted.
 */
package com.hg.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hg.android.cocos2dx.Application;
import com.hg.engine.Engine;
import com.hg.framework.googleexpansions.R;
import com.hg.framework.manager.ExpansionFileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFileBackendGooglePlayTest {

  private static final int HANDLE = 12;
  private static final String READ = "android.permission.READ_EXTERNAL_STORAGE";
  private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

  private Application app;
  private ShadowApplication host;
  private File obb;

  @Before
  public void setUp() {
    Engine.reset();
    app = Robolectric.buildActivity(Application.class).setup().get();
    host = shadowOf(app.getApplication());
    // The name holds version 3 and the package name, to match googleplay.obb.version.
    obb = new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + app.getPackageName(),
        "main.3." + app.getPackageName() + ".obb");
  }

  @After
  public void tearDown() {
    ExpansionFileManager.dispose("main");
    idle();
    // The file is deleted so the next test starts without it.
    obb.delete();
  }

  @Test
  public void aFileOfTheConfiguredSizeIsReportedAndDisposeEndsTheBackend() throws Exception {
    host.grantPermissions(READ, WRITE);
    // 16 bytes matches googleplay.obb.filesize, so the check succeeds at once and shows no
    // overlay.
    write(16);
    check();

    List<Engine.Callback> callbacks = Engine.callbacksFor(HANDLE);
    assertEquals(1, callbacks.size());
    assertEquals(0, callbacks.get(0).method);
    assertEquals("main", callbacks.get(0).module);
    assertArrayEquals(new String[] { obb.getPath() }, callbacks.get(0).args);
    assertNull(status());
    // With googleplay.debug.logs set, Engine.calls is expected to hold a line with both the
    // version and the size.
    assertTrue(Engine.calls.stream().anyMatch(c -> c.contains("OBB Version: 3") && c.contains("OBB Size: 16")));
    // The configured key reaches the service's static field.
    assertEquals("KEY", ApkDownloaderService.publicKey);

    ExpansionFileManager.dispose("main");
    ExpansionFileManager.checkForExpansionFiles("main");
    idle();
    // After dispose, checking "main" again adds nothing, so the count stays at 1.
    assertEquals(1, Engine.callbacksFor(HANDLE).size());
  }

  @Test
  public void aMissingFileIsAskedOfTheServiceWhoseLicenceCheckRefuses() throws Exception {
    host.grantPermissions(READ, WRITE);
    // The service is bound before check so that the backend's bind connects to it.
    ApkDownloaderService service = hostService();
    check();
    assertEquals(text(R.string.state_connecting), status().getText().toString());
    assertEquals(View.VISIBLE, overlay(2).getVisibility());

    // Robolectric's network is a mobile one: the service waits for leave to use it
    runStartedService(service);
    assertShown(R.string.state_require_cellular_permission, 3);
    overlay(3).performClick();
    ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertShown(R.string.state_failed_unlicensed, 3);

    // a file that has come meanwhile: Resume has the service report it complete
    write(16);
    overlay(3).performClick();
    idle();
    assertEquals(text(R.string.state_completed), status().getText().toString());
    // The completed text appears at once, but the callback only follows after the one-second wait
    // below, together with removal of the overlay.
    assertTrue(Engine.callbacksFor(HANDLE).isEmpty());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertNull(status());
    assertArrayEquals(new String[] { obb.getPath() }, Engine.callbacksFor(HANDLE).get(0).args);
  }

  @Test
  public void aFileOfTheWrongSizeFailsValidationAndRetryDeletesItAndChecksAgain() throws Exception {
    host.grantPermissions(READ, WRITE);
    ApkDownloaderService service = hostService();
    // 10 bytes against the configured 16 fails validation, and only Retry is shown.
    write(10);
    check();
    assertShown(R.string.text_validation_failed, 4);

    overlay(4).performClick();
    idle();
    // Retry deletes the bad file and starts the check again, which starts the service again.
    assertFalse(obb.exists());
    runStartedService(service);
    assertShown(R.string.state_require_cellular_permission, 3);
    assertTrue(Engine.callbacksFor(HANDLE).isEmpty());
  }

  @Test
  public void aDeniedStoragePermissionShowsTheDownloadFailedText() {
    // No permissions are granted here, so check asks for READ first.
    check();
    ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
    assertEquals(READ, request.requestedPermissions[0]);
    app.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        new int[] { PackageManager.PERMISSION_DENIED });
    idle();
    assertShown(R.string.T_ANDROIDM_PERMISSION_DOWNLOAD_FAILED, 4);
  }

  @Test
  public void theRetryAlarmStartsTheServiceAgainOnlyWhileTheFileIsMissing() throws Exception {
    host.grantPermissions(READ, WRITE);
    ApkDownloaderService service = hostService();
    check();
    runStartedService(service);
    ShadowAlarmManager.ScheduledAlarm alarm =
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    // The service's retry alarm is delivered by hand to ApkAlarmReceiver through the alarm's saved
    // intent.
    Intent intent = shadowOf(alarm.operation).getSavedIntent();

    new ApkAlarmReceiver().onReceive(app, intent);
    assertEquals(ApkDownloaderService.class.getName(), host.getNextStartedService().getComponent().getClassName());
    write(16);
    new ApkAlarmReceiver().onReceive(app, intent);
    // Once the file exists, the alarm starts no service.
    assertNull(host.getNextStartedService());
  }

  private void check() {
    HashMap<String, String> properties = new HashMap<>();
    properties.put("googleplay.obb.version", "3");
    properties.put("googleplay.obb.filesize", "16");
    properties.put("googleplay.public.key", "KEY");
    properties.put("googleplay.debug.logs", "true");
    ExpansionFileManager.configure(HANDLE);
    assertTrue(ExpansionFileManager.create("main", "com.hg.framework.ExpansionFileBackendGooglePlay", properties));
    ExpansionFileManager.init("main");
    ExpansionFileManager.checkForExpansionFiles("main");
    idle();
  }

  /** Android's part: the service that the backend binds to and starts. */
  private ApkDownloaderService hostService() {
    ApkDownloaderService service = Robolectric.buildService(ApkDownloaderService.class).create().get();
    // Binding to this component now returns the service's own binder.
    host.setComponentNameAndServiceForBindService(new ComponentName(app, ApkDownloaderService.class), service.onBind(null));
    return service;
  }

  /** Runs the service with the intent that started it (the one recorded last: binding records too). */
  private void runStartedService(ApkDownloaderService service) {
    List<Intent> started = host.getAllStartedServices();
    // Binding records an intent too, so the last intent recorded is the one that started the
    // service; 1 is the start id.
    service.onStartCommand(started.get(started.size() - 1), 0, 1);
    // Clearing here means getNextStartedService in the alarm test sees only the receiver's start.
    host.clearStartedServices();
    idle();
  }

  private void write(int size) throws Exception {
    obb.getParentFile().mkdirs();
    // Only the size is compared, so zero bytes are enough.
    Files.write(obb.toPath(), new byte[size]);
  }

  private TextView status() {
    return app.findViewById(R.id.apkexpansion_status_text);
  }

  /** The overlay's view: 2 spinner, 3 Resume, 4 Retry. */
  private View overlay(int index) {
    // Child indexes follow the list in the comment above.
    return ((ViewGroup) status().getParent()).getChildAt(index);
  }

  /** The text shown, with only the given button and no spinner. */
  private void assertShown(int text, int button) {
    assertEquals(text(text), status().getText().toString());
    // Every index from 2 to 4 is checked, so a stray spinner or button also fails.
    for (int index = 2; index <= 4; index++) {
      assertEquals(index == button ? View.VISIBLE : View.GONE, overlay(index).getVisibility());
    }
  }

  private String text(int id) {
    return app.getString(id);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

}
