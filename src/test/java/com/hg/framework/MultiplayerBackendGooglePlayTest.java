/*
 * Drives MultiplayerBackendGooglePlay through MultiplayerManager, checking the callbacks the game
 * receives for logins, turn-based matches, rematches, avatars and pushed updates. setUp resets the
 * engine and PlayGamesServer, registers the local player and a friend, builds the activity and
 * configures HANDLE. Each test then creates backends with start(). Other players' moves are made
 * directly on the server field, and the select-opponents and inbox screens are answered with
 * receiveResult. events() renders and then clears the callbacks, so each assertion sees only what
 * happened since the previous one. Match ids run M1, M2, M3 in creation order within a test.
 */
package com.hg.framework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.games.PlayGamesServer;
import com.google.android.gms.games.g;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;
import com.google.android.gms.games.multiplayer.turnbased.c;
import com.hg.android.cocos2dx.Application;
import com.hg.engine.Engine;
import com.hg.framework.manager.MultiplayerManager;
import com.hg.framework.manager.MultiplayerTypes.MultiplayerParticipantState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiplayerBackendGooglePlayTest {

  /**
   * The handle given to MultiplayerManager.configure; events() reads only callbacks sent to it.
   */
  private static final int HANDLE = 14;
  private static final String FRIEND_ICON = "content://avatars/friend";
  private final g me = new g("me", "Me", null);
  /**
   * Only the friend has an icon URI, so participant events show an empty icon for the local player
   * and this URI for the friend.
   */
  private final g friend = new g("friend", "Friend", Uri.parse(FRIEND_ICON));
  private final TurnBasedMultiplayer server = com.google.android.gms.games.c.j;
  /**
   * Ids of every backend created, so tearDown disposes each one.
   */
  private final List<String> backends = new ArrayList<>();
  private Application app;

  @Before
  public void setUp() {
    Engine.reset();
    PlayGamesServer.reset();
    // The local player must be set before login, or login fails, as logsInAndOut shows after a
    // reset.
    PlayGamesServer.setLocalPlayer(me);
    PlayGamesServer.addPlayer(friend, true);
    app = Robolectric.buildActivity(Application.class).setup().get();
    // Configures the handle that every later callback is addressed to.
    MultiplayerManager.configure(HANDLE);
  }

  @After
  public void tearDown() {
    for (String id : backends) {
      MultiplayerManager.dispose(id);
    }
    idle();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Creates and initialises a backend as the game does, logging in when asked. */
  private void start(String id, boolean login) {
    HashMap<String, String> properties = new HashMap<>();
    properties.put("googleplay.request.game.api", "true");
    // The backend class is named by a string; create returns true once the backend exists, and its
    // id is recorded for disposal.
    assertTrue(MultiplayerManager.create(id, "com.hg.framework.MultiplayerBackendGooglePlay", properties));
    backends.add(id);
    MultiplayerManager.init(id);
    if (login) {
      MultiplayerManager.login(id);
    }
    // Lets the login and initialisation callbacks run before the test reads events.
    idle();
  }

  /** Starts a match with the players chosen in the select-opponents UI, as the local player. */
  private void startMatch(String... players) {
    MultiplayerManager.startTurnBasedGame("mp", true, 1, 1, 42L, 0);
    Intent ui = shadowOf(app).getNextStartedActivityForResult().intent;
    assertEquals("com.google.android.gms.games.SHOW_SELECT_OPPONENTS", ui.getAction());
    // The chosen player ids go back under the "players" extra, as the select-opponents screen
    // would return them.
    shadowOf(app).receiveResult(ui, Activity.RESULT_OK, new Intent().putStringArrayListExtra("players", new ArrayList<>(Arrays.asList(players))));
    idle();
  }

  /** Another player makes a match with the local player and hands them the turn: an invitation. */
  private String invite(g inviter, String data) {
    // The inviter is listed first and becomes p_1, the local player p_2.
    String id = server.create(Arrays.asList(inviter, me), 0, 0).c();
    // play returns 0 when the move is accepted; here p_1 moves and hands the turn to p_2, the
    // local player.
    assertEquals(0, server.play(id, "p_1", data.getBytes(), "p_2"));
    idle();
    return id;
  }

  private int status(String match, String participant) {
    return MultiplayerManager.getParticipantStatus("mp", match, participant);
  }

  /** The callbacks since the last look, as "[backend: ]NAME args #data" (backend when not mp). */
  private static List<String> events(boolean withParticipants) throws Exception {
    // CallbackType is nested inside MultiplayerManager, so its constants are looked up by name;
    // callback.method indexes into them.
    Object[] types = Class.forName("com.hg.framework.manager.MultiplayerManager$CallbackType").getEnumConstants();
    List<String> events = new ArrayList<>();
    for (Engine.Callback callback : Engine.callbacksFor(HANDLE)) {
      // For example a constant CALLBACK_LOGIN_SUCCESS is shown as LOGIN_SUCCESS.
      String name = types[callback.method].toString().substring("CALLBACK_".length());
      // Participant events precede most other events, so they are dropped unless asked for,
      // keeping the expected lists short.
      if (withParticipants || !name.equals("CREATE_MULTIPLAYER_PARTICIPANT")) {
        events.add((callback.module.equals("mp") ? "" : callback.module + ": ") + name
            + (callback.args == null || callback.args.length == 0 ? "" : " " + String.join(",", callback.args))
            + (callback.data == null ? "" : " #" + new String(callback.data)));
      }
    }
    // Clearing here makes the next call return only newer callbacks.
    Engine.reset();
    return events;
  }

  private static List<String> events() throws Exception {
    return events(false);
  }

  @Test
  public void logsInAndOut() throws Exception {
    start("mp", true);
    // Outside a match the participant event has an empty match id and participant id; the local
    // player has no icon, so the last field is empty too.
    assertEquals(List.of("CREATE_MULTIPLAYER_PARTICIPANT ,me,,Me,", "LOGIN_SUCCESS me"), events(true));
    MultiplayerManager.logout("mp");
    idle();
    assertEquals(List.of("LOGOUT_SUCCESS"), events());
    PlayGamesServer.reset();
    MultiplayerManager.login("mp");
    idle();
    // After the server reset there is no local player, so login fails.
    assertEquals(List.of("LOGIN_FAILURE"), events());
  }

  @Test
  public void aBackendInitialisedWhileSignedInLogsInAndHearsPushes() throws Exception {
    start("mp", true);
    events();
    // A second backend initialised while already signed in logs in without a login call, and then
    // also receives the pushed invitation.
    start("mp2", false);
    invite(friend, "a");
    assertEquals(List.of("mp2: CREATE_MULTIPLAYER_PARTICIPANT ,me,,Me,", "mp2: LOGIN_SUCCESS me",
        "mp2: CREATE_MULTIPLAYER_PARTICIPANT ,friend,p_1,Friend," + FRIEND_ICON, "mp2: INVITATION_RECEIVED friend"), events(true));
  }

  @Test
  public void startsAMatchWithTheSelectedOpponents() throws Exception {
    start("mp", true);
    events();
    MultiplayerManager.startTurnBasedGame("mp", true, 1, 1, 7L, 3);
    // Cancelling the select-opponents screen fails the start with argument 1.
    shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals(List.of("START_TURNBASED_GAME_FAILURE 1"), events());
    startMatch("friend");
    // The friend's participant is created with icon and ids p_1/p_2 in turn order, before the
    // match and success events.
    assertEquals(List.of("CREATE_MULTIPLAYER_PARTICIPANT M1,me,p_1,Me,", "CREATE_MULTIPLAYER_PARTICIPANT M1,friend,p_2,Friend," + FRIEND_ICON,
        "CREATE_TURNBASED_GAME M1,0,0,0,p_1,p_2", "START_TURNBASED_GAME_SUCCESS M1"), events(true));
    // the canceled start's variant is not the new match's
    assertEquals(-1, server.pick("M1").variant);
  }

  @Test
  public void checkGamesResumesTheMatchPickedInTheInbox() throws Exception {
    start("mp", true);
    String id = invite(friend, "hi");
    events();
    MultiplayerManager.checkGames("mp");
    Intent inbox = shadowOf(app).getNextStartedActivityForResult().intent;
    assertEquals("com.google.android.gms.games.SHOW_MULTIPLAYER_INBOX", inbox.getAction());
    // The inbox returns the chosen match under the "turn_based_match" extra.
    shadowOf(app).receiveResult(inbox, Activity.RESULT_OK, new Intent().putExtra("turn_based_match", server.pick(id)));
    assertEquals(List.of("CREATE_TURNBASED_GAME M1,1,0,0,p_1,p_2 #hi", "RESUME_MATCH_SUCCESS M1"), events());
    MultiplayerManager.checkGames("mp");
    shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    // Cancelling the inbox fails the resume with argument 1.
    assertEquals(List.of("RESUME_MATCH_FAILURE 1"), events());
  }

  @Test
  public void loadsResumableMatchesAndThePendingMatch() throws Exception {
    String opened = invite(friend, "a");
    // The match is hinted to PlayGamesServer before login, and after login it is reported as the
    // pending match.
    PlayGamesServer.hint("match", server.pick(opened));
    invite(friend, "b");
    start("mp", true);
    events();
    assertEquals("M1", MultiplayerManager.getPendingMatch("mp"));
    assertEquals(List.of("CREATE_TURNBASED_GAME M1,1,0,0,p_1,p_2 #a"), events());
    // The resumable request lists M1 again and counts two matches, including the invitation to M2.
    MultiplayerManager.requestResumableMatches("mp");
    idle();
    // the opened match, loaded and then pending; the invitation to M2 is counted
    assertEquals(List.of("CREATE_TURNBASED_GAME M1,1,0,0,p_1,p_2 #a", "CREATE_TURNBASED_GAME M1,1,0,0,p_1,p_2 #a",
        "REQUEST_RESUMABLE_MATCHES_SUCCESS 2"), events());
  }

  @Test
  public void sendTurnDataHandsTheTurnToTheNextParticipant() throws Exception {
    start("mp", true);
    startMatch("friend");
    events();
    // An empty participant hands the turn to the next participant, which leaves the friend
    // invited, as the status check shows.
    MultiplayerManager.sendTurnData("mp", "M1", "", "t1".getBytes());
    idle();
    assertEquals(List.of("CREATE_TURNBASED_GAME M1,0,1,0,p_1,p_2 #t1", "SEND_TURNDATA_SUCCESS M1"), events());
    // A participant can also be named with the match id in front, as in M1p_2.
    assertEquals(MultiplayerParticipantState.PARTICIPANT_STATUS_INVITED.ordinal(), status("M1", "M1p_2"));
    // The turn now belongs to the friend, so a second send fails.
    MultiplayerManager.sendTurnData("mp", "M1", "", "t2".getBytes());
    idle();
    assertEquals(List.of("SEND_TURNDATA_FAILURE M1"), events());
    // The friend plays back through the server, which reaches the game as MATCH_RECEIVED with the
    // new data.
    assertEquals(0, server.play("M1", "p_2", "t3".getBytes(), "p_1"));
    idle();
    assertEquals(List.of("CREATE_TURNBASED_GAME M1,0,0,0,p_1,p_2 #t3", "MATCH_RECEIVED M1"), events());
    // Naming the participant explicitly works the same as leaving it empty.
    MultiplayerManager.sendTurnData("mp", "M1", "M1p_2", "t4".getBytes());
    idle();
    assertEquals(List.of("CREATE_TURNBASED_GAME M1,0,1,0,p_1,p_2 #t4", "SEND_TURNDATA_SUCCESS M1"), events());

    // the local player last in turn order: the turn goes round to the first
    String id = invite(friend, "a");
    server.pick(id);
    // Loads the invited match into the backend so turn data can be sent on it.
    MultiplayerManager.requestResumableMatches("mp");
    idle();
    // The local player is p_2, last in turn order; a null participant passes the turn to p_1,
    // which p_1's accepted play then proves.
    MultiplayerManager.sendTurnData("mp", id, null, "b".getBytes());
    idle();
    assertEquals(0, server.play(id, "p_1", "c".getBytes(), "p_2"));
  }

  @Test
  public void aMatchPushedByTheServiceIsPlayedOn() throws Exception {
    start("mp", true);
    // made on another device, where the local player took the first turn; the friend answers
    String id = server.create(Arrays.asList(me, friend), 0, 0).c();
    assertEquals(0, server.play(id, "p_1", "a".getBytes(), "p_2"));
    assertEquals(0, server.play(id, "p_2", "b".getBytes(), "p_1"));
    idle();
    events();
    // The backend only learnt of this match through pushes, yet can still send turn data on it.
    MultiplayerManager.sendTurnData("mp", id, "", "c".getBytes());
    idle();
    assertEquals(List.of("CREATE_TURNBASED_GAME M1,0,1,0,p_1,p_2 #c", "SEND_TURNDATA_SUCCESS M1"), events());
  }

  @Test
  public void finishReportsResultsOnceAnOpponentIsInElseCancels() throws Exception {
    start("mp", true);
    startMatch("friend");
    events();
    // The friend has not yet taken a turn, so per the test's name the match is cancelled rather
    // than scored; it still reports success but allows no rematch.
    MultiplayerManager.finishTurnBasedGame("mp", "M1", "end".getBytes(), new String[] { "p_1", "p_2" }, new int[] { 2, 2 });
    idle();
    assertEquals(List.of("FINISH_MATCH_SUCCESS M1"), events());
    assertEquals(4, server.pick("M1").f());
    assertFalse(MultiplayerManager.canRematch("mp", "M1"));

    startMatch("friend");
    // Sending and the friend's reply mean the opponent has now joined, so finishing reports
    // results.
    MultiplayerManager.sendTurnData("mp", "M2", "", "x".getBytes());
    server.play("M2", "p_2", "y".getBytes(), "p_1");
    idle();
    events();
    // Ids are given in placing order and may carry the match prefix; M2p_2 resolves to p_2.
    MultiplayerManager.finishTurnBasedGame("mp", "M2", "end".getBytes(), new String[] { "M2p_2", "p_1" }, new int[] { 0, 3 });
    idle();
    assertEquals(List.of("CREATE_TURNBASED_GAME M2,0,2,0,p_1,p_2 #end", "FINISH_MATCH_SUCCESS M2"), events());
    c match = server.pick("M2");
    // the first id gets place 1; score 0 is a win, 3 no result
    assertArrayEquals(new int[] { 0, 1, 3, 2 }, new int[] { match.a("p_2").result.result, match.a("p_2").result.placing,
        match.a("p_1").result.result, match.a("p_1").result.placing });
    // After finishing, the local player's status is FINISHED.
    assertEquals(MultiplayerParticipantState.PARTICIPANT_STATUS_FINISHED.ordinal(), status("M2", "p_1"));

    assertTrue(MultiplayerManager.canRematch("mp", "M2"));
    // Only the first rematch request succeeds and creates M3; the second fails and leaves
    // canRematch false.
    MultiplayerManager.requestRematch("mp", "M2");
    MultiplayerManager.requestRematch("mp", "M2");
    idle();
    assertEquals(List.of("CREATE_TURNBASED_GAME M3,0,0,1,p_1,p_2 #end", "REQUEST_REMATCH_SUCCESS M3", "REQUEST_REMATCH_FAILURE M2"), events());
    assertFalse(MultiplayerManager.canRematch("mp", "M2"));
    // picked in the inbox before any turn, the rematch comes as one
    MultiplayerManager.checkGames("mp");
    shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
        new Intent().putExtra("turn_based_match", server.pick("M3")));
    assertEquals(List.of("CREATE_TURNBASED_GAME M3,0,0,1,p_1,p_2 #end", "REQUEST_REMATCH_SUCCESS M3"), events());
  }

  @Test
  public void leavesAndCancels() throws Exception {
    start("mp", true);
    startMatch("friend");
    startMatch("friend");
    events();
    // Leaving M1 and cancelling M2 succeed; cancelling M2 a second time fails.
    MultiplayerManager.leaveTurnBasedGame("mp", "M1");
    MultiplayerManager.cancelTurnBasedGame("mp", "M2");
    idle();
    MultiplayerManager.cancelTurnBasedGame("mp", "M2");
    idle();
    assertEquals(List.of("LEAVE_MATCH_SUCCESS M1", "CANCEL_MATCH_SUCCESS M2", "CANCEL_MATCH_FAILURE M2"), events());
    // Leaving marks only the local participant as LEFT; the friend stays INVITED.
    assertEquals(MultiplayerParticipantState.PARTICIPANT_STATUS_LEFT.ordinal(), status("M1", "p_1"));
    assertEquals(MultiplayerParticipantState.PARTICIPANT_STATUS_INVITED.ordinal(), status("M1", "p_2"));
  }

  @Test
  public void callsOnAnUnknownMatchFail() throws Exception {
    start("mp", true);
    events();
    // Every match call on an id the backend does not know fails, with that id as the argument.
    MultiplayerManager.sendTurnData("mp", "X", "", "x".getBytes());
    MultiplayerManager.finishTurnBasedGame("mp", "X", "end".getBytes(), new String[0], new int[0]);
    MultiplayerManager.leaveTurnBasedGame("mp", "X");
    MultiplayerManager.cancelTurnBasedGame("mp", "X");
    MultiplayerManager.requestRematch("mp", "X");
    idle();
    assertEquals(List.of("SEND_TURNDATA_FAILURE X", "FINISH_MATCH_FAILURE X", "LEAVE_MATCH_FAILURE X", "CANCEL_MATCH_FAILURE X",
        "REQUEST_REMATCH_FAILURE X"), events());
    assertFalse(MultiplayerManager.canRematch("mp", "X"));
    // An unknown match gives the UNKNOWN status rather than an error.
    assertEquals(MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN.ordinal(), status("X", "p_1"));
  }

  @Test
  public void requestAvatarAnswersPngBytesOrNone() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    // Real PNG bytes are served for the friend's icon URI, so the avatar data starts with the PNG
    // signature, bytes 1 to 3 being "PNG".
    Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    shadowOf(app.getContentResolver()).registerInputStream(Uri.parse(FRIEND_ICON), new ByteArrayInputStream(png.toByteArray()));
    start("mp", true);
    events();
    MultiplayerManager.requestAvatar("mp", "friend", FRIEND_ICON, false);
    // An unreadable file URI still answers, with the player id and null data.
    MultiplayerManager.requestAvatar("mp", "nobody", "file:///no/such/avatar.png", true);
    idle();
    List<Engine.Callback> avatars = Engine.callbacksFor(HANDLE);
    assertEquals("friend", avatars.get(0).args[0]);
    assertEquals("PNG", new String(avatars.get(0).data, 1, 3));
    assertEquals("nobody", avatars.get(1).args[0]);
    assertNull(avatars.get(1).data);
  }

  @Test
  public void pushedInvitationsAndMatchesAndAClosedUiReachTheGame() throws Exception {
    start("mp", true);
    events();
    // A player who is not a friend invites the local player; that invitation is then removed on
    // the server.
    PlayGamesServer.addPlayer(new g("stranger", "Stranger", null), false);
    String invitation = invite(PlayGamesServer.player("stranger"), "a");
    server.remove(invitation);
    // M2 receives a turn and is then removed, giving MATCH_RECEIVED and MATCH_REMOVED.
    startMatch("friend");
    MultiplayerManager.sendTurnData("mp", "M2", "", "x".getBytes());
    server.play("M2", "p_2", "y".getBytes(), "p_1");
    server.remove("M2");
    idle();
    // A cancelled result for the GameHelperManager listener id is reported as CLOSE_UI.
    app.onActivityResult(GameHelperManager.getInstance().getResultListenerId(), Activity.RESULT_CANCELED, null);
    List<String> events = events(true);
    // For this player the participant event repeats the participant id p_1 in the player id slot.
    assertEquals(List.of("CREATE_MULTIPLAYER_PARTICIPANT ,p_1,p_1,Stranger,", "INVITATION_RECEIVED p_1", "INVITATION_REMOVED M1"),
        events.subList(0, 3));
    // Only the first three and last three events are pinned; the events in between are not
    // checked.
    assertEquals(List.of("MATCH_RECEIVED M2", "MATCH_REMOVED M2", "CLOSE_UI"), events.subList(events.size() - 3, events.size()));
  }

}
