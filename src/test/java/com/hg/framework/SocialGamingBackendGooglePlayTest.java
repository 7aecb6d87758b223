/*
 * Runs SocialGamingBackendGooglePlay through SocialGamingManager under HANDLE against
 * PlayGamesServer and the c registries, seeded in setUp with a local player ME, two other players,
 * two achievements, a leaderboard and an open quest. Answers are checked after idle() runs the
 * main looper; take() turns the recorded callbacks into "NAME args" strings and clears them, so
 * each assertion sees only what happened since the previous take. Games UI screens are started for
 * result on the Application activity and closed by feeding onActivityResult through closeUi. The
 * shared GameHelper comes from GameHelperManager, where Probe stands in for another backend.
 */
package com.hg.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;

import com.google.android.gms.games.PlayGamesServer;
import com.google.android.gms.games.c;
import com.google.android.gms.games.g;
import com.google.android.gms.games.achievement.a;
import com.google.android.gms.games.quest.QuestEntity;
import com.google.android.gms.games.request.GameRequest;
import com.google.games.GameHelper;
import com.hg.android.cocos2dx.Application;
import com.hg.engine.Engine;
import com.hg.framework.manager.SocialGamingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SocialGamingBackendGooglePlayTest {

  /**
   * Engine callbacks are read back by this handle, the one passed to configure in setUp.
   */
  private static final int HANDLE = 13;
  private static final String ID = "gp";
  /** SocialGamingManager's callbacks, by ordinal. */
  private static final String[] NAMES = {"LOGIN", "LOGIN_FAILED", "LOGOUT", "PLAYER", "IMAGE", "UI_CLOSED",
      "SCORE_SUBMITTED", "SCORE_FAILED", "SCORES", "SCORES_FAILED", "ACHIEVEMENTS", "ACHIEVEMENTS_FAILED",
      "UNLOCKED", "SUBMITTED", "SUBMIT_FAILED", "REQUEST", "RECIPIENT", "SENT", "SEND_FAILED", "ACCEPTED",
      "ACCEPT_FAILED", "DISMISSED", "DISMISS_FAILED", "REQUESTS", "REQUESTS_FAILED", "RECEIVED", "REMOVED",
      "SELECTED", "QUEST_ACCEPTED", "QUEST_ACCEPT_FAILED", "QUEST_CLAIMED", "QUEST_CLAIM_FAILED", "QUEST",
      "QUESTS_LOADED", "QUESTS_FAILED", "QUEST_COMPLETED"};

  private static final g ME = new g("me", "Me", Uri.parse("content://games/me.png"));
  private static final g ANN = new g("ann", "Ann", null);
  private static final g BOB = new g("bob", "Bob", null);

  private Application app;
  private a kills;

  @Before
  public void setUp() {
    Engine.reset();
    PlayGamesServer.reset();
    app = Robolectric.buildActivity(Application.class).setup().get();
    PlayGamesServer.setLocalPlayer(ME);
    PlayGamesServer.addPlayer(ANN, true);
    PlayGamesServer.addPlayer(BOB, false);
    c.f.define(new a("CgkWin", "Win", a.TYPE_STANDARD, 1));
    kills = new a("CgkKills", "Kills", a.TYPE_INCREMENTAL, 50);
    c.f.define(kills);
    c.h.define("CgkBest");
    c.n.define(new QuestEntity("q1", "Slay", "Slay three", new com.google.android.gms.games.quest.a("m1", "ev.kill", 3, new byte[] {7}),
        "icon", "banner", 1000, 2000, QuestEntity.STATE_OPEN));

    HashMap<String, String> properties = new HashMap<String, String>();
    properties.put("googleplay.request.game.api", "true");
    // The gravity properties are checked in the login test as Gravity.START | Gravity.BOTTOM on
    // the shared helper.
    properties.put("googleplay.popup.gravity.horizontal", "left");
    properties.put("googleplay.popup.gravity.vertical", "bottom");
    properties.put("googleplay.achievement.0.gameId", "ach.win");
    properties.put("googleplay.achievement.0.storeId", "CgkWin");
    properties.put("googleplay.achievement.0.type", "default");
    // ach.kills is incremental with 10 steps on the game's scale, while kills was defined with 50;
    // the queued-steps test checks the conversion between the two.
    properties.put("googleplay.achievement.1.gameId", "ach.kills");
    properties.put("googleplay.achievement.1.storeId", "CgkKills");
    properties.put("googleplay.achievement.1.type", "incremental");
    properties.put("googleplay.achievement.1.steps", "10");
    properties.put("googleplay.leaderboard.0.gameId", "best");
    properties.put("googleplay.leaderboard.0.storeId", "CgkBest");
    SocialGamingManager.configure(HANDLE);
    assertEquals(true, SocialGamingManager.create(ID, "com.hg.framework.SocialGamingBackendGooglePlay", properties));
    SocialGamingManager.init(ID);
    // Lets the work posted by init finish so each test starts from a settled backend.
    idle();
  }

  @After
  public void tearDown() {
    // Disposing here keeps the backend from reporting into the next test's Engine state; idle()
    // drains what dispose posted.
    SocialGamingManager.dispose(ID);
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The callbacks received since the last call, as "NAME arg,arg"; a quest shows its id and state. */
  private static List<String> take() {
    List<String> taken = new ArrayList<String>();
    for (Engine.Callback callback : Engine.callbacksFor(HANDLE)) {
      String[] args = callback.args;
      // QUEST carries more fields than these tests read, so only the id at 0 and the state at 10
      // are kept, as in "QUEST q1,2".
      if (NAMES[callback.method].equals("QUEST")) {
        args = new String[] {args[0], args[10]};
      }
      // trim() drops the trailing space of callbacks without arguments, so they read as just their
      // name, like "LOGOUT".
      taken.add((NAMES[callback.method] + " " + (args == null ? "" : String.join(",", args))).trim());
    }
    // Resetting makes the next take() return only later callbacks.
    Engine.reset();
    return taken;
  }

  private List<String> login() {
    SocialGamingManager.login(ID);
    idle();
    return take();
  }

  /** The Games UI the game started last: its action and extras. */
  private Intent shownUi() {
    // peek leaves the start queued, so the test can look more than once and closeUi still finds
    // it.
    return shadowOf(app).peekNextStartedActivityForResult().intent;
  }

  /** The host run closes the Games UI the game started last with a result. */
  private void closeUi(int resultCode, Intent data) {
    // getNext consumes the start and hands back the same requestCode the backend used when
    // starting the screen.
    app.onActivityResult(shadowOf(app).getNextStartedActivityForResult().requestCode, resultCode, data);
    idle();
  }

  /** The shared GameHelper, as another backend gets it. */
  private static GameHelper helper(GameHelper.a listener) {
    return GameHelperManager.getInstance().registerListener(listener);
  }

  private static byte[] png(int width, int height) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A blank bitmap of the given size, PNG-encoded, so image callbacks can be checked by the
    // width and height they report.
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  @Test
  public void logsInWithThePlayerAndOutUntilDisposed() {
    // ME's three constructor values reach the game as PLAYER before LOGIN.
    assertEquals(List.of("PLAYER me,Me,content://games/me.png", "LOGIN me"), login());
    Probe probe = new Probe();
    // "left" and "bottom" arrive on the shared helper as Gravity.START | Gravity.BOTTOM; probe is
    // removed again so it doesn't stay registered.
    assertEquals(Gravity.START | Gravity.BOTTOM, helper(probe).b().popupGravity);
    GameHelperManager.getInstance().removeListener(probe);
    SocialGamingManager.logout(ID);
    idle();
    assertEquals(List.of("LOGOUT"), take());

    // After the server is reset, sign-in fails.
    PlayGamesServer.reset();
    assertEquals(List.of("LOGIN_FAILED"), login());
    SocialGamingManager.dispose(ID);
    // Once disposed, a login call reaches no backend and nothing is reported.
    assertEquals(List.of(), login());
  }

  /** A listener of the shared GameHelper, as another backend would be. */
  private static class Probe implements GameHelper.a {
    public void onSignInFailed() { }
    public void onSignInSucceeded(GameHelper helper) { }
    public void onSignOut() { }
    public void onPlayServicesWillStop() { }
    public void onClosedUI() { }
  }

  @Test
  public void callsWhileSignedOutFail() {
    SocialGamingManager.requestAchievements(ID);
    SocialGamingManager.unlockAchievement(ID, "ach.win", true);
    SocialGamingManager.sendScore(ID, "best", 5);
    SocialGamingManager.requestScores(ID, "best", 0, 2, false);
    SocialGamingManager.loadQuests(ID);
    SocialGamingManager.getRequests(ID, true);
    idle();
    // loadQuests and getRequests report nothing while signed out, so six calls give four failures,
    // in call order.
    assertEquals(List.of("ACHIEVEMENTS_FAILED", "SUBMIT_FAILED ach.win", "SCORE_FAILED best,5", "SCORES_FAILED best"), take());
  }

  @Test
  public void unlocksAndAdvancesAchievementsAndShowsThem() {
    login();
    SocialGamingManager.requestAchievements(ID);
    idle();
    // Four values per achievement; the third is the configured step count (1 for a default one, 10
    // for ach.kills) and the last turns to 1 once unlocked.
    assertEquals(List.of("ACHIEVEMENTS ach.win,0,1,0,ach.kills,0,10,0"), take());
    SocialGamingManager.unlockAchievement(ID, "ach.win", true);
    SocialGamingManager.setAchievementProgress(ID, "ach.kills", 4, false);
    SocialGamingManager.showAchievements(ID);
    idle();
    // Progress 4 of 10 is submitted but not unlocked; showAchievements reports nothing itself.
    assertEquals(List.of("SUBMITTED ach.win", "UNLOCKED ach.win", "SUBMITTED ach.kills"), take());
    assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shownUi().getAction());
    // A cancelled screen still reports UI_CLOSED.
    closeUi(Activity.RESULT_CANCELED, null);
    assertEquals(List.of("UI_CLOSED"), take());
  }

  @Test
  public void achievementStepsAreQueuedUntilLoadedAndRescaled() {
    login();
    SocialGamingManager.setAchievementProgress(ID, "ach.kills", 1, false);
    SocialGamingManager.unlockAchievement(ID, "ach.nothing", true);
    // Before idle() nothing is reported: both calls are held until the achievements loaded after
    // sign-in arrive.
    assertEquals(List.of(), take());
    idle();
    assertEquals(List.of("SUBMITTED ach.kills", "SUBMIT_FAILED ach.nothing"), take());
    // 1 × 50 / 10: progress 1 on the game's 10 steps, rescaled to the 50 kills was defined with.
    assertEquals(5, kills.l());
    SocialGamingManager.setAchievementProgress(ID, "ach.kills", 10, false);
    idle();
    // Progress 10 is the full step count, so the achievement is unlocked as well.
    assertEquals(List.of("SUBMITTED ach.kills", "UNLOCKED ach.kills"), take());

    // a new sign-in loads again, and the server's steps come back on the game's scale
    SocialGamingManager.logout(ID);
    login();
    SocialGamingManager.requestAchievements(ID);
    idle();
    // The server's 50 comes back as 10 on the game's scale, with the unlocked flag set.
    assertEquals(List.of("ACHIEVEMENTS ach.win,0,1,0,ach.kills,10,10,1"), take());
  }

  @Test
  public void aFailedAchievementLoadIsTriedAgainAndKeepsTheQueuedSteps() {
    login();
    // A non-zero load status makes the achievement load fail; the unlock stays queued and reports
    // nothing.
    c.f.loadStatus = 7;
    SocialGamingManager.unlockAchievement(ID, "ach.win", true);
    idle();
    assertEquals(List.of(), take());
    c.f.loadStatus = 0;
    SocialGamingManager.requestAchievements(ID);
    idle();
    // The retried load first sends the queued unlock, then lists ach.win as unlocked.
    assertEquals(List.of("SUBMITTED ach.win", "UNLOCKED ach.win", "ACHIEVEMENTS ach.win,0,1,1,ach.kills,0,10,0"), take());
  }

  @Test
  public void submitsAndLoadsScoresAndShowsTheLeaderboard() {
    long now = System.currentTimeMillis();
    c.h.submit("CgkBest", ANN, 300, now);
    c.h.submit("CgkBest", BOB, 500, now);
    // BOB's 900 is dated eight days back and doesn't appear in the first list, where 500 ranks
    // above 300.
    c.h.submit("CgkBest", BOB, 900, now - 8L * 24 * 60 * 60 * 1000);
    login();
    SocialGamingManager.sendScore(ID, "best", 400);
    SocialGamingManager.requestScores(ID, "best", 0, 1, false);
    idle();
    // Each listed player is announced with PLAYER before the SCORES callback, in list order.
    assertEquals(List.of("SCORE_SUBMITTED best,400", "PLAYER bob,Bob,", "PLAYER ann,Ann,", "SCORES best,bob,500,ann,300"), take());
    SocialGamingManager.requestScores(ID, "best", 1, 2, true);
    idle();
    assertEquals(List.of("PLAYER me,Me,content://games/me.png", "PLAYER ann,Ann,", "SCORES best,me,400,ann,300"), take());

    SocialGamingManager.showLeaderboard(ID, "best", 0, 2);
    idle();
    // The game's leaderboard id reaches the Games UI as its store id.
    assertEquals("CgkBest", shownUi().getStringExtra("leaderboard"));
    closeUi(Activity.RESULT_OK, null);
    assertEquals(List.of("UI_CLOSED"), take());
  }

  @Test
  public void theLocalPlayerIsAddedToScoresWhenAsked() {
    c.h.submit("CgkBest", BOB, 500, System.currentTimeMillis());
    login();
    SocialGamingManager.requestScores(ID, "best", 0, 2, true);
    SocialGamingManager.requestScores(ID, "unknown", 0, 2, true);
    idle();
    // ME has no score here but is still appended with 0, without a PLAYER callback of its own; an
    // unconfigured leaderboard id fails.
    assertEquals(List.of("PLAYER bob,Bob,", "SCORES best,bob,500,me,0", "SCORES_FAILED unknown"), take());
  }

  @Test
  public void loadsPlayerImagesFromTheServiceAndOverHttp() throws Exception {
    byte[] avatar = png(2, 3);
    // The content resolver serves the encoded 2×3 image for ME's image Uri, the same string the
    // request passes.
    shadowOf(app.getContentResolver()).registerInputStream(ME.g(), new ByteArrayInputStream(avatar));
    SocialGamingManager.requestImage(ID, "me", 0, ME.g().toString());
    idle();
    // Kept before take() resets the Engine, so its data can still be checked at the end.
    Engine.Callback image = Engine.callbacksFor(HANDLE).get(0);
    // IMAGE reports the id, the 0 passed in, then width 2 and height 3.
    assertEquals("IMAGE me,0,2,3", take().get(0));

    // Only /ann.png is served; /bob.png gets a 404 and so reports -1,-1 as its size.
    LocalServer server = new LocalServer(uri -> uri.getPath().equals("/ann.png") ? new LocalServer.Reply(200, png(4, 1)) : null);
    try {
      String base = server.base;
      SocialGamingManager.requestImage(ID, "ann", 0, base + "/ann.png");
      SocialGamingManager.requestImage(ID, "bob", 0, base + "/bob.png");
      // The HTTP loads finish off the test thread, so the loop sleeps and runs the main looper
      // until both callbacks arrive or about four seconds pass.
      for (int i = 0; i < 200 && Engine.callbacksFor(HANDLE).size() < 2; i++) {
        Thread.sleep(20);
        idle();
      }
    } finally {
      server.stop();
    }
    List<String> images = take();
    // Sorted because the two downloads may finish in either order.
    images.sort(null);
    assertEquals(List.of("IMAGE ann,0,4,1", "IMAGE bob,0,-1,-1"), images);
    assertEquals(true, image.data.length > 0);
  }

  @Test
  public void sendsReceivesAndAnswersRequests() {
    List<g> toMe = List.of(ME);
    // Three requests wait before sign-in: r1, a wish from BOB, and the gifts r2 and r3.
    c.o.receive(new GameRequest("r1", BOB, toMe, GameRequest.TYPE_WISH, new byte[] {1}));
    c.o.receive(new GameRequest("r2", ANN, toMe, GameRequest.TYPE_GIFT, new byte[] {2}));
    c.o.receive(new GameRequest("r3", BOB, toMe, GameRequest.TYPE_GIFT, new byte[] {3}));
    login();

    SocialGamingManager.sendRequest(ID, 0, new byte[] {9}, null, "A gift");
    idle();
    // The game's request type 0 reaches the Games UI as type 1.
    assertEquals(1, shownUi().getIntExtra("type", 0));
    assertNotNull(shownUi().getParcelableExtra("icon"));
    closeUi(Activity.RESULT_OK, null);
    SocialGamingManager.sendRequest(ID, 1, new byte[] {9}, null, "A wish");
    idle();
    closeUi(Activity.RESULT_CANCELED, null);
    // A payload one byte over the limit fails without a screen; each screen that closes gives
    // UI_CLOSED before its outcome.
    SocialGamingManager.sendRequest(ID, 1, new byte[c.o.maxPayloadSize + 1], null, "Too big");
    idle();
    assertEquals(List.of("UI_CLOSED", "SENT", "UI_CLOSED", "SEND_FAILED 1", "SEND_FAILED 0"), take());

    // gifts come before wishes
    SocialGamingManager.getRequests(ID, true);
    idle();
    // All PLAYER callbacks come first, sender then recipient for each request, followed by each
    // request and its recipient; gifts r2 and r3 precede the wish r1, whose type reads 1.
    assertEquals(List.of("PLAYER ann,Ann,", "PLAYER me,Me,content://games/me.png", "PLAYER bob,Bob,",
        "PLAYER me,Me,content://games/me.png", "PLAYER bob,Bob,", "PLAYER me,Me,content://games/me.png",
        "REQUEST r2,ann,0", "RECIPIENT r2,me,0,0", "REQUEST r3,bob,0", "RECIPIENT r3,me,0,0",
        "REQUEST r1,bob,1", "RECIPIENT r1,me,0,0", "REQUESTS 1,r2,r3,r1"), take());

    SocialGamingManager.showRequests(ID);
    idle();
    // The inbox screen lists requests in arrival order, not in the sorted order above.
    assertEquals(List.of("r1", "r2", "r3"), shownUi().getStringArrayListExtra("requests"));
    // Choosing r3 in the result reports its details and then SELECTED.
    closeUi(Activity.RESULT_OK, new Intent().putStringArrayListExtra("requests", new ArrayList<String>(List.of("r3"))));
    assertEquals(List.of("UI_CLOSED", "PLAYER bob,Bob,", "PLAYER me,Me,content://games/me.png", "REQUEST r3,bob,0",
        "RECIPIENT r3,me,0,0", "SELECTED 0,r3"), take());

    // an accepted or dismissed request leaves the inbox
    SocialGamingManager.acceptRequest(ID, "r3");
    SocialGamingManager.acceptRequest(ID, "r3");
    SocialGamingManager.dismissRequest(ID, "r1");
    // The blank id fails before the others are answered; accepting r3 a second time fails because
    // it has left the inbox.
    SocialGamingManager.dismissRequest(ID, " ");
    idle();
    assertEquals(List.of("DISMISS_FAILED", "ACCEPTED r3", "ACCEPT_FAILED r3", "DISMISSED r1"), take());

    // a request pushed while signed in
    c.o.receive(new GameRequest("r4", ANN, toMe, GameRequest.TYPE_GIFT, null));
    idle();
    SocialGamingManager.getRequests(ID, true);
    idle();
    List<String> events = take();
    // The push alone yields r4's players, its details and RECEIVED; getRequests then lists only r2
    // and r4.
    assertEquals(List.of("REQUEST r4,ann,0", "RECIPIENT r4,me,0,0", "RECEIVED r4"), events.subList(2, 5));
    assertEquals("REQUESTS 1,r2,r4", events.get(events.size() - 1));
  }

  @Test
  public void requestsAndAQuestThatCameWithTheSignInReachTheGame() {
    PlayGamesServer.hint("requests", new ArrayList<GameRequest>(List.of(new GameRequest("r5", ANN, List.of(ME), GameRequest.TYPE_GIFT, null))));
    PlayGamesServer.hint("quest", c.n.quest("q1"));
    // A request and a quest handed over with the sign-in arrive around LOGIN: the request's
    // details and SELECTED 1 before it, the quest after.
    assertEquals(List.of("PLAYER me,Me,content://games/me.png", "PLAYER ann,Ann,", "PLAYER me,Me,content://games/me.png",
        "REQUEST r5,ann,0", "RECIPIENT r5,me,0,0", "SELECTED 1,r5", "LOGIN me", "QUEST q1,2"), login());
  }

  @Test
  public void acceptsCompletesAndClaimsQuests() {
    c.n.define(new QuestEntity("q2", "Later", "Soon", new com.google.android.gms.games.quest.a("m2", "ev.win", 1, null),
        "", "", 3000, 4000, QuestEntity.STATE_UPCOMING));
    login();
    SocialGamingManager.loadQuests(ID);
    idle();
    SocialGamingManager.acceptQuest(ID, "q2");
    SocialGamingManager.acceptQuest(ID, "q1");
    idle();
    // Loading reports each quest with its state and then QUESTS_LOADED; the upcoming q2 can't be
    // accepted, while q1 moves from 2 to 3.
    assertEquals(List.of("QUEST q1,2", "QUEST q2,1", "QUESTS_LOADED", "QUEST_ACCEPT_FAILED q2", "QUEST q1,3", "QUEST_ACCEPTED q1"), take());

    SocialGamingManager.showQuests(ID, "q1");
    idle();
    assertEquals("q1", shownUi().getStringExtra("quest"));
    // A quest returned in the screen's result is reported as accepted.
    closeUi(Activity.RESULT_OK, new Intent().putExtra("quest", c.n.quest("q1")));
    assertEquals(List.of("UI_CLOSED", "QUEST q1,3", "QUEST_ACCEPTED q1"), take());

    // claimed only when claimable: the events complete the milestone, which the game hears of
    SocialGamingManager.claimQuest(ID, "q1", "m1");
    SocialGamingManager.sendQuestEvent(ID, "ev.kill", 2);
    idle();
    SocialGamingManager.sendQuestEvent(ID, "ev.kill", 1);
    idle();
    SocialGamingManager.claimQuest(ID, "q1", "m1");
    SocialGamingManager.claimQuest(ID, "q1", "m1");
    idle();
    // The first claim fails before any events; events 2 and 1 make 3, which completes m1 (state
    // 4), the next claim moves q1 to 5 and a repeated claim fails.
    assertEquals(List.of("QUEST_CLAIM_FAILED q1,m1", "QUEST q1,4", "QUEST_COMPLETED q1,m1", "QUEST q1,5", "QUEST_CLAIMED q1",
        "QUEST_CLAIM_FAILED q1,m1"), take());
  }

  @Test
  public void aBackendInitialisedWhileSignedInHearsPushedRequestsAndQuests() throws Exception {
    SocialGamingManager.dispose(ID);
    idle();
    for (String name : new String[] {"requestListener", "questListener"}) {
      // Both fields are static, so they are cleared by reflection for the new backend's init to
      // start with neither set.
      java.lang.reflect.Field field = SocialGamingBackendGooglePlay.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, null);
    }
    Probe probe = new Probe();
    try {
      // o() is called on the shared helper through probe's registration before the backend exists;
      // init alone then reports PLAYER and LOGIN, with no login call.
      helper(probe).o();
      idle();
      SocialGamingManager.create(ID, "com.hg.framework.SocialGamingBackendGooglePlay", new HashMap<String, String>());
      SocialGamingManager.init(ID);
      SocialGamingManager.acceptQuest(ID, "q1");
      idle();
      assertEquals(List.of("PLAYER me,Me,content://games/me.png", "LOGIN me", "QUEST q1,3", "QUEST_ACCEPTED q1"), take());
      c.o.receive(new GameRequest("r6", ANN, List.of(ME), GameRequest.TYPE_GIFT, null));
      SocialGamingManager.sendQuestEvent(ID, "ev.kill", 3);
      idle();
      List<String> events = take();
      // Only RECEIVED and QUEST_COMPLETED are checked, at their positions among the other
      // callbacks.
      assertEquals(List.of("RECEIVED r6", "QUEST_COMPLETED q1,m1"), List.of(events.get(4), events.get(6)));
    } finally {
      // probe must leave the shared helper even if an assertion fails.
      GameHelperManager.getInstance().removeListener(probe);
    }
  }

}
