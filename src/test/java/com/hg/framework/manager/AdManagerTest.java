/*
 * Robolectric tests of AdManager with the Admob banner backend, driven by the game's static calls
 * under handle 51. create() builds a property map, creates and inits a banner and keeps its id for
 * tearDown to dispose; received() reads back the codes the game got. The tests inspect the views
 * the backend adds, a container holding the ad view, the offline banner R.id.adlayout and a
 * remove-ads button, and check their visibility, size and clicks. AdRequest.hostError selects a
 * load error and is reset before and after each test so no failure leaks into the next.
 */
package com.hg.framework.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.hg.android.cocos2dx.Application;
import com.hg.engine.Engine;
import com.hg.framework.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

  private static final int HANDLE = 51;
  private static final String BACKEND = "com.hg.framework.AdBackendAdmob";

  private ActivityController<Application> controller;
  /**
   * Ids still to dispose in tearDown; a test that disposes one itself removes it here so it is not
   * disposed twice.
   */
  private final List<String> created = new ArrayList<>();

  @Before
  public void setUp() {
    Engine.reset();
    AdRequest.hostError = 0;
    controller = Robolectric.buildActivity(Application.class).setup();
    AdManager.configure(HANDLE);
  }

  @After
  public void tearDown() {
    for (String id : created) {
      AdManager.dispose(id);
    }
    idle();
    AdRequest.hostError = 0;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Creates and inits a banner with the given properties (pairs of name and value). */
  private boolean create(String id, String... properties) {
    HashMap<String, String> config = new HashMap<>();
    for (int i = 0; i < properties.length; i += 2) {
      config.put(properties[i], properties[i + 1]);
    }
    // A refused create is not recorded, so tearDown never disposes an id that was never made.
    if (!AdManager.create(id, BACKEND, config)) {
      return false;
    }
    created.add(id);
    AdManager.init(id);
    idle();
    return true;
  }

  /** The codes and arguments the game received, as "code" or "code:arg". */
  private static List<String> received() {
    return Engine.codesFor(HANDLE);
  }

  /** The border's container: the parent of the offline banner. */
  private ViewGroup container() {
    return (ViewGroup) controller.get().findViewById(R.id.adlayout).getParent();
  }

  private AdView adView() {
    ViewGroup container = container();
    // Scans the container's children for the first AdView and fails the test when there is none.
    for (int i = 0; i < container.getChildCount(); i++) {
      if (container.getChildAt(i) instanceof AdView) {
        return (AdView) container.getChildAt(i);
      }
    }
    throw new AssertionError("no ad view");
  }

  @Test
  public void bannerIsShownSizedLoadedHiddenAndDisposedAsTheGameCallsIt() {
    assertTrue(create("top", "admob.banner.id", "unit-1", "admob.border.enabled", "true"));
    ViewGroup layout = controller.get().getLayout();
    // Before the first request the container stays gone; with the border enabled the reported
    // height is the 50 px banner plus 16.
    assertEquals(View.GONE, container().getVisibility());
    assertEquals(320, AdManager.getAdWidth("top"));
    assertEquals(50 + 16, AdManager.getAdHeight("top"));

    AdManager.requestAd("top");
    idle();
    // After a load the container shows while the offline banner stays invisible, and the load
    // reaches the game as 0.
    assertEquals(View.VISIBLE, container().getVisibility());
    assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.adlayout).getVisibility());
    assertEquals(320, adView().getWidth());
    assertEquals(List.of("0"), received());

    AdManager.setAdVisibility("top", false);
    idle();
    assertEquals(View.GONE, container().getVisibility());
    AdManager.setAdVisibility("top", true);
    idle();
    assertEquals(View.VISIBLE, container().getVisibility());
    // Showing the banner again reports a second 0; hiding it reports nothing.
    assertEquals(List.of("0", "0"), received());

    View border = container();
    AdManager.dispose("top");
    created.remove("top");
    idle();
    // Dispose takes the whole container out of the layout and the width reads 0; init on the
    // disposed id must then not throw.
    assertEquals(-1, layout.indexOfChild(border));
    assertEquals(0, AdManager.getAdWidth("top"));
    AdManager.init("top");
    idle();
  }

  @Test
  @Config(qualifiers = "w800dp-h1280dp-xhdpi")
  public void sizeIsTheLargestThatFitsTheScreenAndHasAnId() {
    // At xhdpi one dp is two pixels on an 800 dp wide screen: the banner is 320 by 50 dp, so 640
    // by 100 px, the tablet size 468 dp gives 936 px, and the leaderboard 728 by 90 dp gives 1456
    // by 180 px, the widest size with an id winning.
    assertTrue(create("a", "admob.banner.id", "b"));
    assertEquals(640, AdManager.getAdWidth("a"));
    assertEquals(100, AdManager.getAdHeight("a"));
    assertTrue(create("b", "admob.banner.id", "b", "admob.tablet.id", "t"));
    assertEquals(936, AdManager.getAdWidth("b"));
    assertTrue(create("c", "admob.banner.id", "b", "admob.tablet.id", "t", "admob.leaderboard.id", "l"));
    assertEquals(1456, AdManager.getAdWidth("c"));
    assertEquals(180, AdManager.getAdHeight("c"));
    // a margin of 400 px leaves 600 dp: too narrow for a leaderboard, so the tablet id is used
    assertTrue(create("d", "admob.tablet.id", "t", "admob.leaderboard.id", "l", "admob.border.x", "400"));
    assertEquals(936, AdManager.getAdWidth("d"));
    // without a banner id nothing fits that margin
    assertFalse(create("e", "admob.leaderboard.id", "l", "admob.border.x", "400"));
  }

  @Test
  public void failedLoadReachesTheGameAsItsAdErrorAndShowsTheOfflineBanner() {
    assertTrue(create("top", "admob.banner.id", "unit-1"));
    // Host errors 1, 2 and 3 arrive as code 1 with the ordinals of invalid request, network and no
    // fill, and after each failure the offline banner shows.
    for (int error = 1; error <= 3; error++) {
      AdRequest.hostError = error;
      AdManager.requestAd("top");
      idle();
      assertEquals(View.VISIBLE, controller.get().findViewById(R.id.adlayout).getVisibility());
    }
    assertEquals(List.of("1:" + AdError.AD_ERROR_INVALID_REQUEST.ordinal(), "1:" + AdError.AD_ERROR_NETWORK.ordinal(),
        "1:" + AdError.AD_ERROR_NO_FILL.ordinal()), received());

    // Clicking the offline banner opens an alert dialog whose WebView loads a fixed page.
    controller.get().findViewById(R.id.adlayout).performClick();
    idle();
    WebView page = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    assertEquals("http://www.studio.example", shadowOf(page).getLastLoadedUrl());
  }

  @Test
  public void visibilityActsOnlyOnAChangeAndGatesTheAdsEvents() {
    // With admob.use.dfp set; hiding a banner that was never shown sends nothing.
    assertTrue(create("top", "admob.banner.id", "unit-1", "admob.use.dfp", "true"));
    AdManager.setAdVisibility("top", false);
    idle();
    assertEquals(List.of(), received());
    AdManager.requestAd("top");
    // The request and the show drain in one looper pass and still report a single 0.
    AdManager.setAdVisibility("top", true);
    idle();
    assertEquals(List.of("0"), received());

    adView().performClick();
    controller.pause().resume();
    // The click, the pause and the resume add 2, 4 and 3 in that order.
    assertEquals(List.of("0", "2", "4", "3"), received());

    AdManager.setAdVisibility("top", false);
    idle();
    adView().performClick();
    controller.pause().resume();
    // Once hidden, the same click, pause and resume add nothing, so these events reach the game
    // only while the banner is visible.
    assertEquals(4, received().size());
  }

  @Test
  public void removeAdsPressReachesTheGameUnlessTheButtonIsBusyOrGone() {
    assertTrue(create("top", "admob.banner.id", "unit-1", "admob.border.enabled", "true"));
    AdManager.requestAd("top");
    idle();
    ViewGroup container = container();
    View button = container.getChildAt(container.getChildCount() - 1); // brought to the front, over the ad
    container.performClick();
    button.performClick();
    // A click on the container and one on the button each report 5.
    assertEquals(List.of("0", "5", "5"), received());

    AdManager.startRemoveAdButtonAnimation("top");
    idle();
    // While the animation runs the button takes no clicks; stopping with true makes it clickable
    // again, stopping with false hides it.
    assertFalse(button.isClickable());
    AdManager.stopRemoveAdButtonAnimation("top", true);
    idle();
    assertTrue(button.isClickable());
    AdManager.startRemoveAdButtonAnimation("top");
    AdManager.stopRemoveAdButtonAnimation("top", false);
    idle();
    assertEquals(View.INVISIBLE, button.getVisibility());
  }

}
