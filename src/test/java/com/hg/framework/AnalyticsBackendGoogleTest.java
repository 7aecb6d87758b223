/*
 * Tests the analytics backend through AnalyticsManager under Robolectric, always using the module
 * id "stats". setUp brings an Application activity up, then creates and inits the module with a
 * tracking id, and tearDown disposes it, so create must come before init and before every other
 * call. Each test drives the manager's static calls and reads back the hits held on the first
 * tracker of the object that a_2.a returns for the activity. hits() turns each hit into a "type
 * field=value" line, so one list comparison checks the order, kind and fields of everything sent.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.analytics.a_2;
import com.hg.android.cocos2dx.Application;
import com.hg.framework.manager.AnalyticsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsBackendGoogleTest {

  private ActivityController<Application> controller;

  @Before
  public void setUp() {
    // setup() takes the activity through create, start and resume, so the backend already counts
    // one started activity when a test begins.
    controller = Robolectric.buildActivity(Application.class).setup();
    HashMap<String, String> properties = new HashMap<String, String>();
    // This value comes back as trackingId on every screen and event hit.
    properties.put("google.application.identifier", "UA-1-1");
    assertTrue(AnalyticsManager.create("stats", "com.hg.framework.AnalyticsBackendGoogle", properties));
    AnalyticsManager.init("stats");
  }

  @After
  public void tearDown() {
    // The last test has already disposed and re-inited the module, so it is disposed a second time
    // here.
    AnalyticsManager.dispose("stats");
  }

  private a_2 analytics() {
    // It is looked up again on every call, so each assertion reads the current counters and hits.
    return a_2.a((android.content.Context) controller.get());
  }

  /** The hits the backend's tracker was sent, each as type and the given fields. */
  private List<String> hits(String... fields) {
    List<String> found = new ArrayList<String>();
    // Only the first tracker is read; the first test asserts that there is exactly one.
    for (Map<String, String> hit : analytics().trackers.get(0).hits) {
      StringBuilder line = new StringBuilder(hit.get("type"));
      for (String field : fields) {
        // A field the hit lacks is left out instead of printed as null. For example, a screenview
        // has no category, so it reads "screenview trackingId=UA-1-1 screen=menu".
        if (hit.containsKey(field)) {
          // Fields come out in the order the caller gives, not the map's order, so the expected
          // strings are fixed.
          line.append(' ').append(field).append('=').append(hit.get(field));
        }
      }
      found.add(line.toString());
    }
    return found;
  }

  @Test
  public void screensAndEventsReachTheTracker() {
    AnalyticsManager.enterView("stats", "menu");
    // With no parameters, the event name is used as both category and action.
    AnalyticsManager.logEvent("stats", "start");
    AnalyticsManager.logEventWithValue("stats", "coins", 5);
    // With parameters, the name becomes the category, the first parameter the action and the
    // second the label.
    AnalyticsManager.logEventWithParameters("stats", "level", "won", "forest");
    AnalyticsManager.logEventWithParametersAndValue("stats", "level", "lost", "cave", 3);
    // This runs any work the calls queued on the main looper before the hits are read.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(1, analytics().trackers.size());
    assertEquals(List.of("screenview trackingId=UA-1-1 screen=menu", "event trackingId=UA-1-1 category=start action=start",
        "event trackingId=UA-1-1 category=coins action=coins value=5", "event trackingId=UA-1-1 category=level action=won label=forest",
        "event trackingId=UA-1-1 category=level action=lost label=cave value=3"),
        hits("trackingId", "screen", "category", "action", "label", "value"));
  }

  @Test
  public void aTimedEventSendsItsMillisecondsAndKeepsItsActionAndLabel() throws InterruptedException {
    AnalyticsManager.logTimedEvent("stats", "loading");
    AnalyticsManager.logTimedEventWithParameters("stats", "boss", "fight", "dragon");
    // The sleep means each timing hit's "time" must be at least 20 ms, which the loop below
    // checks.
    Thread.sleep(20);
    AnalyticsManager.endTimedEvent("stats", "loading");
    AnalyticsManager.endTimedEvent("stats", "boss");
    // "never" was never started, and the second "loading" has already ended. Exactly two timings
    // are expected, so neither of these calls may send a hit.
    AnalyticsManager.endTimedEvent("stats", "never");
    AnalyticsManager.endTimedEvent("stats", "loading");

    // For timed events the first parameter goes to variable, not to action.
    assertEquals(List.of("timing category=loading variable=loading", "timing category=boss variable=fight label=dragon"),
        hits("category", "variable", "label"));
    for (Map<String, String> hit : analytics().trackers.get(0).hits) {
      assertTrue(Long.parseLong(hit.get("time")) >= 20);
    }
  }

  @Test
  public void aPurchaseSendsATransactionAndAnItem() {
    // Revenue is price times quantity: 2.0 × 3 gives 6.0 on the transaction, while the item keeps
    // the unit price 2.0.
    AnalyticsManager.trackEcommercEvent("stats", "order-1", "gems", 2.0, "EUR", "gem.pack", "currency", 3);

    assertEquals(List.of("transaction transactionId=order-1 affiliation=gems revenue=6.0 currency=EUR",
        "item transactionId=order-1 name=gem.pack category=currency price=2.0 currency=EUR quantity=3"),
        hits("transactionId", "affiliation", "name", "category", "revenue", "price", "currency", "quantity"));
  }

  @Test
  public void activityStartAndStopAreReportedUntilDisposed() {
    assertEquals(1, analytics().startedActivities);
    // Pause and then stop report the stop, which brings the count from 1 to 0.
    controller.pause().stop();
    assertEquals(0, analytics().startedActivities);
    // restart runs onRestart and onStart, so the start is counted again.
    controller.restart();
    assertEquals(1, analytics().startedActivities);

    AnalyticsManager.dispose("stats");
    AnalyticsManager.init("stats");
    controller.stop();
    // After dispose and a fresh init, the stop is not passed on, so the count stays at 1.
    assertEquals(1, analytics().startedActivities);
  }

}
