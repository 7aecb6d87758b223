/*
 * Exercises the static FrameworkWrapper calls inside a Robolectric-built Application activity.
 * Each test checks both the Android side effects (dialogs, toasts, alarms, notifications, started
 * intents, preferences) and the callbacks the engine records. Every test starts from
 * Engine.reset() and a freshly set-up activity. Most wrapper work is posted to the main looper, so
 * tests call idle() before asserting. answers() reads back, in order, what reached HANDLE.
 * Permission, share and notification flows are finished by feeding results or intents back into
 * the activity, as the system UI would.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.hg.android.cocos2dx.Application;
import com.hg.engine.Engine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrameworkWrapperTest {

  /**
   * Game-side handle passed to the wrapper; answers() only collects callbacks addressed to it, so
   * a call made with handle 0 adds nothing there.
   */
  static final int HANDLE = 301;
  /**
   * The permission used by the permission tests; it starts ungranted in each test, so
   * checkPermission begins false.
   */
  private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

  private ActivityController<Application> controller;
  private Application app;

  @Before
  public void start() {
    // Clears callbacks recorded by earlier tests, otherwise answers() and Engine.callbacks would
    // carry results across tests.
    Engine.reset();
    controller = Robolectric.buildActivity(Application.class).setup();
    app = controller.get();
  }

  static void idle() {
    // Runs everything queued on the main looper, so dialogs, toasts and callbacks posted by the
    // wrapper exist before the assertions look for them.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The args of each callback the game's handle received, joined with commas. */
  static List<String> answers() {
    List<String> found = new ArrayList<>();
    for (Engine.Callback callback : Engine.callbacksFor(HANDLE)) {
      // A callback with null args becomes "", which is how share's argument-less answer appears in
      // the list.
      found.add(callback.args == null ? "" : String.join(",", callback.args));
    }
    return found;
  }

  private static AlertDialog latestDialog() {
    // Returns null when no dialog has been shown in the test, which the permission test relies on
    // to prove no explanation appeared.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void systemDialogAndToastShow() {
    // Dialog id 1 is what comes back as the callback argument, so a positive click yields ["1"].
    FrameworkWrapper.displaySystemDialog(HANDLE, 1, "Quit", "Leave the game?", "Yes", "No");
    idle();
    assertEquals("Leave the game?", shadowOf(latestDialog()).getMessage());
    latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(List.of("1"), answers());

    FrameworkWrapper.displayToast("Saved", 3500);
    idle();
    assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    // 3500 ms maps to LENGTH_LONG and 1500 ms to LENGTH_SHORT; only these two points are pinned,
    // not where the boundary lies.
    assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    FrameworkWrapper.displayToast("Saved", 1500);
    idle();
    assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
  }

  @Test
  public void cancelAcceptsWithOneButtonRefusesWithTwoAndHandleZeroHearsNothing() {
    // With only a positive button, cancelling counts as accepting and answers "1".
    FrameworkWrapper.displaySystemDialog(HANDLE, 1, "Info", "Done", "Ok", null);
    idle();
    latestDialog().cancel();
    // With two buttons, cancelling counts as refusing and answers "0".
    FrameworkWrapper.displaySystemDialog(HANDLE, 1, "Quit", "Leave?", "Yes", "No");
    idle();
    latestDialog().cancel();
    // Handle 0 means nobody listens: neither the negative click nor the cancel below produces a
    // callback.
    FrameworkWrapper.displaySystemDialog(0, 1, "Quit", "Leave?", "Yes", "No");
    idle();
    latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    latestDialog().cancel();
    idle();
    assertEquals(List.of("1", "0"), answers());
    // Engine.callbacks holds callbacks for every handle, so a size of 2 shows the handle-0 dialog
    // sent nothing to any other handle either.
    assertEquals(2, Engine.callbacks.size());
  }

  /** Answers the system's permission request as its dialog would. */
  private void answerPermission(int result) {
    // requestPermission starts the system permission activity for a result; its intent is reused
    // so the answer echoes the requested names.
    Intent request = shadowOf(app).getNextStartedActivityForResult().intent;
    Intent answer = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
    // Delivers the result to the activity as if the system dialog had closed with it.
    shadowOf(app).receiveResult(request, Activity.RESULT_OK, answer);
    idle();
  }

  @Test
  public void grantedPermissionAnswersOne() {
    assertFalse(FrameworkWrapper.checkPermission(STORAGE));
    FrameworkWrapper.requestPermission(HANDLE, 2, STORAGE, "To save photos");
    // checkPermission reads the shadow application's granted set, so the grant is made here in
    // addition to answering the request.
    shadowOf(app.getApplication()).grantPermissions(STORAGE);
    answerPermission(PackageManager.PERMISSION_GRANTED);
    assertTrue(FrameworkWrapper.checkPermission(STORAGE));
    // The callback carries the permission name and 1 for granted.
    assertEquals(List.of(STORAGE + ",1"), answers());
  }

  @Test
  public void deniedPermissionAsksAgainOnlyWithRationaleAndExplanation() {
    FrameworkWrapper.requestPermission(HANDLE, 2, STORAGE, "To save photos");
    // Without the rationale flag, a denial is reported straight away as 0.
    answerPermission(PackageManager.PERMISSION_DENIED);
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
    // Rationale is now wanted but the explanation is empty, so the denial is still reported at
    // once and no dialog appears.
    FrameworkWrapper.requestPermission(HANDLE, 2, STORAGE, "");
    answerPermission(PackageManager.PERMISSION_DENIED);
    assertEquals(List.of(STORAGE + ",0", STORAGE + ",0"), answers());
    assertNull(latestDialog());

    // Rationale wanted and explanation given: the denial shows an explanation dialog instead of
    // answering.
    FrameworkWrapper.requestPermission(HANDLE, 2, STORAGE, "To save photos");
    answerPermission(PackageManager.PERMISSION_DENIED);
    AlertDialog explanation = latestDialog();
    assertEquals("Permission needed", shadowOf(explanation).getTitle());
    assertEquals("To save photos", shadowOf(explanation).getMessage());
    // Accepting the explanation asks again; that denial still adds no callback, and only the
    // negative button of the latest dialog finally reports STORAGE,0.
    explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    answerPermission(PackageManager.PERMISSION_DENIED);
    assertEquals(2, answers().size());
    latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertEquals(3, answers().size());
    assertEquals(STORAGE + ",0", answers().get(2));

    // An interrupted request comes back with no names and no results: a denial.
    FrameworkWrapper.requestPermission(HANDLE, 2, STORAGE, "To save photos");
    // A cancelled result with no data carries no names, so the first argument is joined as the
    // text "null".
    shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    idle();
    assertEquals("null,0", answers().get(3));
  }

  private ShadowAlarmManager alarms() {
    // Gives the shadow of the activity's AlarmManager, used to inspect and fire the scheduled
    // notification alarms.
    return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
  }

  @Test
  public void scheduledNotificationsArePostedAndLaunchTheGameWithTheirOwnPayload() {
    // Two notifications with different payloads, so the one tapped later can be told apart from
    // the other.
    FrameworkWrapper.scheduleNotification("Garden", "Your crops are ready", null, null, false, 60, "harvest");
    FrameworkWrapper.scheduleNotification("Garden", "Bonus coins", null, null, false, 120, "bonus");
    idle();
    // Alarms use ELAPSED_REALTIME_WAKEUP.
    assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarms().peekNextScheduledAlarm().type);
    // The scheduled list is copied so that firing alarms cannot disturb the iteration.
    for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms().getScheduledAlarms())) {
      alarms().fireAlarm(alarm);
    }
    idle();
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    assertEquals(2, shadowOf(manager).getAllNotifications().size());
    Notification notification = null;
    for (Notification posted : shadowOf(manager).getAllNotifications()) {
      // Found by its text because the order of posted notifications is not asserted.
      if (posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString().equals("Your crops are ready")) {
        notification = posted;
      }
    }
    // The small icon is the core library's drawable icon.
    assertEquals(com.hg.framework.core.R.drawable.icon, notification.getSmallIcon().getResId());
    // Posting alone does not mark a pending notification; only relaunching through one does.
    assertFalse(FrameworkWrapper.hasPendingNotification());

    // Handing the contentIntent's saved intent to the running activity mimics a tap; getting
    // "harvest" rather than "bonus" shows each intent keeps its own payload.
    controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
    assertTrue(FrameworkWrapper.hasPendingNotification());
    assertEquals("harvest", FrameworkWrapper.getNotificationData());
  }

  @Test
  public void removeAllNotificationsCancelsTheTrackedAlarms() {
    FrameworkWrapper.scheduleNotification("Garden", "Water the plants", null, null, false, 60, null);
    FrameworkWrapper.scheduleNotification("Garden", "Your crops are ready", null, null, false, 120, null);
    idle();
    assertEquals(2, alarms().getScheduledAlarms().size());
    // The "alarm" preference stores one entry per scheduled alarm joined with ';', so two alarms
    // split into two parts.
    assertEquals(2, app.getPreferences(Context.MODE_PRIVATE).getString("alarm", "").split(";").length);

    FrameworkWrapper.removeAllNotifications();
    idle();
    assertEquals(0, alarms().getScheduledAlarms().size());
    // After removal the key holds "" rather than being deleted; a missing key would read as the
    // null default.
    assertEquals("", app.getPreferences(Context.MODE_PRIVATE).getString("alarm", null));
  }

  @Test
  public void shareCopiesAnInternalImageAndAnswersWhenTheChooserReturns() throws Exception {
    File image = new File(app.getFilesDir(), "score.png");
    // Three bytes, so a copy of length 3 proves the whole file was copied.
    Files.write(image.toPath(), new byte[] { 1, 2, 3 });
    FrameworkWrapper.share(HANDLE, 5, "My score", "I scored 100", image.getPath());

    ShadowActivity.IntentForResult chooser = shadowOf(app).getNextStartedActivityForResult();
    // share starts a chooser for a result, and the actual send intent rides inside it as
    // EXTRA_INTENT.
    Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("I scored 100", send.getStringExtra(Intent.EXTRA_TEXT));
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    // The image is offered through the core file provider's authority, from a copy under the cache
    // dir's hgutil_shared folder.
    assertEquals("com.hg.framework.core.fileprovider", stream.getAuthority());
    File copy = new File(app.getCacheDir(), "hgutil_shared/score.png");
    assertEquals(3, copy.length());

    // Returning from the chooser deletes the copy and answers with no arguments, seen as "".
    shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_OK, null);
    assertFalse(copy.exists());
    assertEquals(List.of(""), answers());
  }

  @Test
  public void linksOpenTheBrowserOrElseTheWebViewDialog() {
    String page = "http://127.0.0.1/help";
    FrameworkWrapper.openURL(page);
    idle();
    // With no activity resolving an http VIEW, openURL falls back to a dialog whose view is a
    // WebView loading the page.
    WebView shown = (WebView) shadowOf(latestDialog()).getView();
    assertEquals(page, shadowOf(shown).getLastLoadedUrl());

    ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("http");
    // Registering an activity with a VIEW/http filter makes the intent resolvable, so the next
    // openURL starts that activity instead.
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    FrameworkWrapper.openURL(page);
    idle();
    assertEquals(page, shadowOf(app).getNextStartedActivity().getDataString());

    // A null argument builds a market details URL from the app's package name.
    FrameworkWrapper.openRateMe(null);
    assertEquals("market://details?id=com.hg.framework.core", shadowOf(app).getNextStartedActivity().getDataString());
  }

  @Test
  public void deviceCallsReachTheSystem() {
    shadowOf(app.getApplication()).grantPermissions(Manifest.permission.VIBRATE);
    // 0.25 becomes 250 ms, a factor of 1000.
    FrameworkWrapper.vibrate(0.25f);
    assertEquals(250, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

    // Applied on the main looper, hence the idle before checking the layout.
    FrameworkWrapper.setKeepScreenOn(true);
    idle();
    assertTrue(app.getLayout().getKeepScreenOn());
    View banner = new View(app);
    // addView and removeView act at once; no idle is needed before checking the parent.
    FrameworkWrapper.addView(banner);
    assertSame(app.getLayout(), banner.getParent());
    FrameworkWrapper.removeView(banner);
    assertNull(banner.getParent());

    FrameworkWrapper.updateDeviceGallery("/sdcard/Pictures/score.png");
    List<Intent> broadcasts = shadowOf(app.getApplication()).getBroadcastIntents();
    // Only the latest broadcast is checked, since other broadcasts may precede it.
    assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(broadcasts.size() - 1).getAction());

    String id = FrameworkWrapper.getUniqueInstallationID();
    // The ID is created once and then reused, as the second call returns the same value.
    assertEquals(id, FrameworkWrapper.getUniqueInstallationID());
    // It persists in the "options" preferences under "UniqueIdent".
    assertEquals(id, app.getSharedPreferences("options", Context.MODE_PRIVATE).getString("UniqueIdent", null));
    assertEquals("1.0", FrameworkWrapper.getVersionNumber());
    assertEquals("en_US", FrameworkWrapper.getCurrentLocale());
    // A missing asset yields null rather than throwing.
    assertNull(FrameworkWrapper.openAssetFileDescriptor("missing.bin"));
  }

}
