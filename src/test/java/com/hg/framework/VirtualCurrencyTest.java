/*
 * Drives VirtualCurrencyManager with two offer-wall backends, Fyber and ironSource, whose SDK
 * classes expose static switches for availability, errors and credited coins. Callbacks under
 * HANDLE are code 0 when a wall closes or can't show and code 1 with the amount when coins arrive.
 * The main looper's clock is advanced with idleFor to reach each scheduled currency poll, so the
 * tests pin the exact second each backend reports. SponsorPayInitializer's reference counting is
 * checked on its own.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.fyber.Fyber;
import com.hg.android.cocos2dx.Application;
import com.hg.engine.Engine;
import com.hg.framework.manager.VirtualCurrencyManager;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VirtualCurrencyTest {

  private static final int HANDLE = 70;
  private static final String FYBER = "com.hg.framework.VirtualCurrencyBackendSponsorpay";
  private static final String IRONSOURCE = "com.hg.framework.VirtualCurrencyBackendSupersonic";

  private ActivityController<Application> controller;
  private Application app;

  @Before
  public void setUp() {
    Engine.reset();
    // These statics persist between tests, so each is put back to its default.
    Fyber.started = null;
    com.fyber.requesters.b.available = true;
    com.fyber.requesters.f.error = null;
    IronSource.offerwallReady = true;
    IronSource.creditsError = null;
    // The controller is kept so the ironSource test can pause the activity.
    controller = Robolectric.buildActivity(Application.class).setup();
    app = controller.get();
    VirtualCurrencyManager.configure(HANDLE);
  }

  private static HashMap<String, String> properties(String... pairs) {
    HashMap<String, String> properties = new HashMap<>();
    // Reads key, value pairs; an odd count throws once pairs[i + 1] runs past the end.
    for (int i = 0; i < pairs.length; i += 2) {
      properties.put(pairs[i], pairs[i + 1]);
    }
    return properties;
  }

  /** The callbacks the game received: the code, then the amount for code 1. */
  private static List<String> callbacks() {
    List<String> found = new ArrayList<>();
    for (Engine.Callback callback : Engine.callbacksFor(HANDLE)) {
      // Formats the method code, then the arguments, as in "1 5".
      found.add(callback.method + (callback.args == null ? "" : " " + String.join(" ", callback.args)));
    }
    return found;
  }

  private static void idleFor(int seconds) {
    // Advances the looper's clock, running every task due by then; 0 runs only what is already
    // due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  @Test
  public void fyberWallClosesWithCodeZeroThenTheCreditedCoinsArrive() {
    // Without a security token create fails.
    assertFalse(VirtualCurrencyManager.create("none", FYBER, properties("sponsorpay.application.identifier", "app")));
    VirtualCurrencyManager.init("none");
    assertTrue(VirtualCurrencyManager.create("fyber", FYBER,
        properties("sponsorpay.application.identifier", "app", "sponsorpay.security.token", "token")));
    VirtualCurrencyManager.init("fyber");
    VirtualCurrencyManager.requestOffers("fyber");
    idleFor(0);
    // idleFor(0) lets the posted start run before the wall is looked up.
    ShadowActivity.IntentForResult wall = shadowOf(app).getNextStartedActivityForResult();
    assertEquals(com.fyber.ads.OfferwallActivity.class.getName(), wall.intent.getComponent().getClassName());

    com.fyber.requesters.f.credit(FrameworkWrapper.getUniqueInstallationID(), 5);
    shadowOf(app).receiveResult(wall.intent, Activity.RESULT_OK, null);
    // Code 0 comes as soon as the wall returns; the credited 5 arrives a second later.
    assertEquals(List.of("0"), callbacks());
    idleFor(1);
    assertEquals(List.of("0", "1 5"), callbacks());

    com.fyber.requesters.b.available = false;
    VirtualCurrencyManager.requestOffers("fyber");
    idleFor(0);
    // With offers unavailable no wall starts, but the game still gets code 0.
    assertNull(shadowOf(app).getNextStartedActivityForResult());
    assertEquals(List.of("0", "1 5", "0"), callbacks());

    VirtualCurrencyManager.dispose("fyber");
    shadowOf(app).receiveResult(wall.intent, Activity.RESULT_OK, null);
    // A wall result after dispose reports nothing.
    assertEquals(3, callbacks().size());
  }

  @Test
  public void fyberPollsStepOnlyOnSuccessAndAZeroDeltaGivesNoCode() {
    VirtualCurrencyManager.create("fyber", FYBER,
        properties("sponsorpay.application.identifier", "app", "sponsorpay.security.token", "token"));
    VirtualCurrencyManager.init("fyber");
    String user = FrameworkWrapper.getUniqueInstallationID();
    VirtualCurrencyManager.requestCurrencyUpdate("fyber");
    // Poll times: 1 s (nothing credited, no code), 11 s, then 41 s with the signature error, which
    // keeps the 30 s gap, so the next is 71 s; from there the gap grows to 60 s.
    idleFor(1);
    com.fyber.requesters.f.credit(user, 2.1);
    idleFor(9);
    assertEquals(List.of(), callbacks());
    idleFor(1);
    // The credited 2.1 arrives as 3.
    assertEquals(List.of("1 3"), callbacks());

    com.fyber.requesters.f.error = "ERROR_INVALID_RESPONSE_SIGNATURE";
    idleFor(30);
    com.fyber.requesters.f.error = null;
    com.fyber.requesters.f.credit(user, 4);
    idleFor(29);
    assertEquals(List.of("1 3"), callbacks());
    idleFor(1);
    assertEquals(List.of("1 3", "1 4"), callbacks());

    // another update request restarts the one polling chain; the poll due at 131 s is dropped
    VirtualCurrencyManager.requestCurrencyUpdate("fyber");
    // Restarted at 71 s, polls run at 72, 82 and 112 s, the last just before the credit of 6,
    // which then waits until 172 s.
    idleFor(41);
    com.fyber.requesters.f.credit(user, 6);
    idleFor(59);
    assertEquals(List.of("1 3", "1 4"), callbacks());
    idleFor(1);
    assertEquals(List.of("1 3", "1 4", "1 6"), callbacks());

    VirtualCurrencyManager.dispose("fyber");
    com.fyber.requesters.f.credit(user, 2);
    // After dispose no poll reports, even after five minutes.
    idleFor(300);
    assertEquals(3, callbacks().size());
  }

  @Test
  public void sponsorPayStartsOnceCountsReferencesAndRefusesAnotherApplication() {
    SponsorPayInitializer.initialize("app", "first", "token");
    SponsorPayInitializer.initialize("app", "second", "token");
    // A second initialize keeps the first user and only adds a reference.
    assertEquals("first", Fyber.started.userId);
    SponsorPayInitializer.release();
    // One of two references is still held, so another application id is refused.
    assertThrows(IllegalArgumentException.class, () -> SponsorPayInitializer.initialize("other", "user", "token"));

    SponsorPayInitializer.release();
    // A third release, at zero references, doesn't throw, and afterwards another application may
    // start.
    SponsorPayInitializer.release();
    SponsorPayInitializer.initialize("other", "user", "token");
    assertEquals("other", Fyber.started.applicationId);
    SponsorPayInitializer.release();
  }

  @Test
  public void ironSourceWallShowsWhenAvailableAndItsCloseBringsCodeZeroAndCoins() {
    // Without an application identifier create fails.
    assertFalse(VirtualCurrencyManager.create("iron", IRONSOURCE, properties("supersonic.application.name", "Game")));
    assertTrue(VirtualCurrencyManager.create("iron", IRONSOURCE, properties("supersonic.application.identifier", "key",
        "supersonic.application.name", "Game", "supersonic.debug.testmode", "true")));
    VirtualCurrencyManager.init("iron");
    IronSource.offerwallReady = false;
    VirtualCurrencyManager.requestOffers("iron");
    // A wall that isn't ready starts nothing and reports code 0.
    idleFor(0);
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals(List.of("0"), callbacks());

    IronSource.offerwallReady = true;
    VirtualCurrencyManager.requestOffers("iron");
    // A ready wall starts at once, without running the looper.
    Intent wall = shadowOf(app).getNextStartedActivity();
    assertEquals(com.ironsource.mediationsdk.OfferwallActivity.class.getName(), wall.getComponent().getClassName());
    // With test mode on, coins credited to "DemoStudio" rather than to the installation ID reach
    // the game.
    IronSource.credit("DemoStudio", 7);
    // Taking the wall through to destroy reports code 0 at once; its coins follow 5 s later.
    Robolectric.buildActivity(com.ironsource.mediationsdk.OfferwallActivity.class, wall).setup().pause().stop().destroy();
    assertEquals(List.of("0", "0"), callbacks());
    idleFor(5);
    assertEquals(List.of("0", "0", "1 7"), callbacks());

    // a wall that can't show while the app is paused closes at once
    controller.pause();
    // While paused, code 0 comes during the call itself, without idling.
    VirtualCurrencyManager.requestOffers("iron");
    assertEquals(List.of("0", "0", "1 7", "0"), callbacks());
    VirtualCurrencyManager.dispose("iron");
  }

  @Test
  public void ironSourcePollsStepOnEachAnswerAndAZeroDeltaGivesNoCode() {
    VirtualCurrencyManager.create("iron", IRONSOURCE, properties("supersonic.application.identifier", "key"));
    VirtualCurrencyManager.init("iron");
    String user = FrameworkWrapper.getUniqueInstallationID();
    VirtualCurrencyManager.requestCurrencyUpdate("iron");
    // Poll times: 5 s (nothing yet), 35 s, 95 s with the error, then 395 s; the gap steps through
    // 30, 60 and 300 s on every answer, the error included, and stays at 300.
    idleFor(5);
    IronSource.credit(user, 3);
    idleFor(29);
    assertEquals(List.of(), callbacks());
    idleFor(1);
    assertEquals(List.of("1 3"), callbacks());

    IronSource.creditsError = new IronSourceError(1, "server down");
    idleFor(60);
    IronSource.creditsError = null;
    IronSource.credit(user, 2);
    idleFor(299);
    assertEquals(List.of("1 3"), callbacks());
    idleFor(1);
    assertEquals(List.of("1 3", "1 2"), callbacks());

    // another update request restarts the one retry chain; the retry due at 695 s is dropped
    VirtualCurrencyManager.requestCurrencyUpdate("iron");
    // Restarted at 395 s, polls run at 400, 430 and 490 s, the last just before the credit of 4,
    // which then waits until 790 s.
    idleFor(95);
    IronSource.credit(user, 4);
    idleFor(299);
    assertEquals(List.of("1 3", "1 2"), callbacks());
    idleFor(1);
    assertEquals(List.of("1 3", "1 2", "1 4"), callbacks());

    VirtualCurrencyManager.dispose("iron");
    IronSource.credit(user, 5);
    idleFor(300);
    // Dispose stops the polling.
    assertEquals(3, callbacks().size());
  }

}
