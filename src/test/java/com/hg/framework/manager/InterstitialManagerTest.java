/*
 * Robolectric tests of InterstitialManager under handle 61, run against the Admob interstitial
 * backend and against ScriptedBackend, whose readiness, request and show always succeed. create()
 * builds a property map, creates and inits an interstitial by class name and records its id for
 * tearDown; received() reads back the codes the game got. The scripted backend lets a test fire
 * onInterstitialAvailable itself, so timing rules such as the single pending request and the 20
 * second timeout can be checked against the looper's clock.
 */
package com.hg.framework.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.hg.android.cocos2dx.Application;
import com.hg.engine.Engine;
import com.hg.framework.manager.InterstitialManager.InterstitialRequestStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialManagerTest {

  private static final int HANDLE = 61;
  private static final String ADMOB = "com.hg.framework.InterstitialBackendAdmob";

  /** A backend whose results the test gives; its reward is the property "reward". */
  public static class ScriptedBackend extends AbstractInterstitialBackend {
    /**
     * The manager builds the backend by class name, so the last constructed instance is kept here
     * for the test to reach; each create overwrites it.
     */
    static ScriptedBackend last;
    int requests;
    private final int reward;

    public ScriptedBackend(String placementId, HashMap<String, String> configuration) {
      super(placementId, configuration);
      // A missing "reward" reads as 0; a value that is not a number makes the constructor throw
      // NumberFormatException.
      reward = Integer.parseInt(configuration.getOrDefault("reward", "0"));
      last = this;
    }

    @Override
    protected boolean hasInterstitialReady() {
      return true;
    }

    @Override
    protected InterstitialRequestStatus doRequestInterstitial() {
      // Counts the requests that reached the backend, which shows whether the manager let a second
      // one through.
      requests++;
      return InterstitialRequestStatus.INTERSTITIAL_REQUESTED;
    }

    @Override
    protected boolean doShowInterstitial() {
      return true;
    }

    @Override
    protected int getRewardAmount() {
      return reward;
    }
  }

  private final List<String> created = new ArrayList<>();

  @Before
  public void setUp() {
    Engine.reset();
    AdRequest.hostError = 0;
    Robolectric.buildActivity(Application.class).setup();
    InterstitialManager.configure(HANDLE);
  }

  @After
  public void tearDown() {
    for (String id : created) {
      InterstitialManager.dispose(id);
    }
    idle();
    AdRequest.hostError = 0;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private boolean create(String id, String className, String... properties) {
    HashMap<String, String> config = new HashMap<>();
    for (int i = 0; i < properties.length; i += 2) {
      config.put(properties[i], properties[i + 1]);
    }
    if (!InterstitialManager.create(id, className, config)) {
      return false;
    }
    created.add(id);
    InterstitialManager.init(id);
    idle();
    return true;
  }

  /** The codes and arguments the game received, as "code" or "code:arg". */
  private static List<String> received() {
    return Engine.codesFor(HANDLE);
  }

  @Test
  public void interstitialIsRequestedShownAndDismissedAsTheGameCallsIt() {
    // Without admob.interstitial.id the Admob backend is refused.
    assertFalse(create("none", ADMOB));
    assertTrue(create("start", ADMOB, "admob.interstitial.id", "unit-1"));
    assertFalse(InterstitialManager.isInterstitialReady("start"));

    InterstitialManager.requestInterstitial("start");
    idle();
    assertTrue(InterstitialManager.isInterstitialReady("start"));
    // A request while one is already ready still reports a second 0.
    InterstitialManager.requestInterstitial("start");
    idle();
    assertEquals(List.of("0", "0"), received());

    InterstitialManager.showInterstitial("start");
    idle();
    assertFalse(InterstitialManager.isInterstitialReady("start"));
    // InterstitialAd.closeShown(true) acts on the shown ad between the two shows, the second of
    // which comes while none is ready; together they add 4, 6, 5 and 5.
    InterstitialAd.closeShown(true);
    InterstitialManager.showInterstitial("start");
    idle();
    assertEquals(List.of("0", "0", "4", "6", "5", "5"), received());
  }

  @Test
  public void failedLoadReachesTheGameWithItsError() {
    assertTrue(create("start", ADMOB, "admob.interstitial.id", "unit-1", "admob.use.dfp", "true"));
    for (int error = 1; error <= 3; error++) {
      AdRequest.hostError = error;
      InterstitialManager.requestInterstitial("start");
      idle();
    }
    // Host errors 1, 2 and 3 reach the game as code 3 with arguments 2, 0 and 1, and none leaves
    // an interstitial ready.
    assertEquals(List.of("3:2", "3:0", "3:1"), received());
    assertFalse(InterstitialManager.isInterstitialReady("start"));
  }

  @Test
  public void oneRequestAtATimeUntilItsResultOrTimeout() {
    assertTrue(create("slow", ScriptedBackend.class.getName()));
    ScriptedBackend backend = ScriptedBackend.last;
    InterstitialManager.requestInterstitial("slow");
    // This second request comes while the first is pending and does not reach the backend.
    InterstitialManager.requestInterstitial("slow");
    idle();
    assertEquals(1, backend.requests);
    // Twenty seconds without a result end the pending request with 3:0.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    assertEquals(List.of("3:0"), received());
    // a result after the timeout is dropped
    backend.onInterstitialAvailable();
    assertFalse(InterstitialManager.isInterstitialReady("slow"));

    // A new request is allowed after the timeout; its result within the time reports 0, and the
    // later twenty seconds add no timeout.
    InterstitialManager.requestInterstitial("slow");
    idle();
    backend.onInterstitialAvailable();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
    assertEquals(2, backend.requests);
    assertEquals(List.of("3:0", "0"), received());
  }

  @Test
  public void rewardIsSentAsGivenOrAsZeroWhenUnknown() {
    // A reward of 0 reports plain availability as 0, while 7 is sent as 1:7 and -1 as 1:0.
    String[] rewards = {"0", "-1", "7"};
    for (String reward : rewards) {
      assertTrue(create("r" + reward, ScriptedBackend.class.getName(), "reward", reward));
      InterstitialManager.requestInterstitial("r" + reward);
      idle();
      ScriptedBackend.last.onInterstitialAvailable();
    }
    assertEquals(List.of("0", "1:0", "1:7"), received());
  }

}
