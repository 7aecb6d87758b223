/*
 * Adapts Google Play turn-based multiplayer to the framework's MultiplayerBackend contract. Each
 * request becomes a call on the Google Play Games classes, and its callback reports the outcome
 * through a MultiplayerManager fire event tagged with backendId. init must run first: it obtains
 * the game helper and the two activity request codes that startTurnBasedGame, checkGames and
 * onActivityResult share. Matches the service returns are cached in matchesById and mirrored to
 * native objects by createNativeMatch, which also registers every participant; sendTurnData,
 * finishTurnBasedGame, leaveTurnBasedGame and getParticipantStatus read that cache. Starting a
 * match spans two calls: startTurnBasedGame queues a seed and a variant, and onActivityResult
 * consumes them when the selection screen returns.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.multiplayer.ParticipantResult;
import com.google.games.GameHelper;
import com.hg.framework.manager.MultiplayerBackend;
import com.hg.framework.manager.MultiplayerManager;
import com.hg.framework.manager.MultiplayerParticipantResult;
import com.hg.framework.manager.MultiplayerTypes;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Multiplayer backend for turn based games on Google Play. Matches can be started using automatch
 * or custom player selection.<br>
 * <br>
 * This class includes the following boolean properties:
 * <p>
 * <b><code>googleplay.debug.logs</code></b><br>
 * Enables debug logging for the Google Play backend
 * </p>
 * <p>
 * <b><code>googleplay.request.game.api</code></b><br>
 * Enables the Google Play game API
 * </p>
 * <p>
 * <b><code>googleplay.request.cloud.api</code></b><br>
 * Enables the cloud API
 * </p>
 */
public class MultiplayerBackendGooglePlay
    implements
        GameHelper.a,
        IActivityResultListener,
        MultiplayerBackend
{

    public static String MATCH_VARIANT_KEY = "internal_match_variant";

    /**
     * The game helper.
     */
    private GameHelper gameHelper = null;

    /**
     * Request code for the player selection UI started by <b>startTurnBasedGame</b>. The outcome is
     * reported through IActivityResultListener.
     */
    private int startMatchRequestCode = 0;

    /**
     * Request code for triggering a list of resumable matches.
     */
    private int resumeMatchRequestCode = 0;

    /**
     * Queue holding the random seeds of all currently started matches. The order of elements is
     * FIFO.
     */
    private Vector<Long> pendingRandomSeeds = new Vector<Long>();

    /**
     * Queue holding the variant requests for all currently started matches. The order of elements
     * is FIFO.
     */
    private Vector<Integer> pendingVariants = new Vector<Integer>();
    /**
     * Created once in onSignInSucceeded behind listenersRegistered and kept in fields, so a later
     * sign-in does not build or hand over a second pair.
     */
    private com.google.android.gms.games.multiplayer.turnbased.b matchListener;
    private com.google.android.gms.games.multiplayer.e invitationListener;
    private boolean listenersRegistered = false;

    /**
     * Maps match identifiers to matches.
     */
    private HashMap<String, com.google.android.gms.games.multiplayer.turnbased.c> matchesById = new HashMap<String, com.google.android.gms.games.multiplayer.turnbased.c>();
    /**
     * Read from googleplay.debug.logs in the constructor; when false, none of the debug text in
     * this class is built at all.
     */
    private final boolean debugLogs;
    /**
     * Holds each AvatarRequest from requestAvatar until that request's own image callback removes
     * it.
     */
    private ArrayList<Object> pendingAvatarRequests = new ArrayList<Object>();
    /**
     * Passed with every MultiplayerManager call, so each event and each registered player or match
     * is attributed to this backend.
     */
    private final String backendId;

    /**
     * Creates a new Google Play backend.
     */
    public MultiplayerBackendGooglePlay(String backendId, HashMap<String, String> initProperties)
    {
        this.backendId = backendId;

        // Each property defaults to false when it is absent from initProperties.
        debugLogs = FrameworkWrapper.getBooleanProperty("googleplay.debug.logs", initProperties, false);

        // The two GameHelperManager flags are static, and this constructor only ever sets them to
        // true, never clears them, so once any backend requests an API it stays requested for all.
        if (FrameworkWrapper.getBooleanProperty("googleplay.request.game.api", initProperties, false))
        {
            GameHelperManager.hasGamesClient = true;
        }

        if (FrameworkWrapper.getBooleanProperty("googleplay.request.cloud.api", initProperties, false))
        {
            GameHelperManager.hasCloudClient = true;
        }
    }

    /**
     * Produces the integer passed as the second ParticipantResult argument in finishTurnBasedGame:
     * a win gives 0, a loss 1, a tie 2, and any other enum value 3.
     */
    private int toNativeMatchResult(MultiplayerTypes.MultiplayerMatchResult result)
    {
        int nativeResult;
        switch (result)
        {
            case MATCH_RESULT_LOSS:
                nativeResult = 1;
                break;
            case MATCH_RESULT_TIE:
                nativeResult = 2;
                break;
            case MATCH_RESULT_WIN:
                nativeResult = 0;
                break;
            default:
                nativeResult = 3;
                break;
        }
        return nativeResult;
    }

    private Activity getActivity()
    {
        return FrameworkWrapper.getActivity();
    }

    /**
     * Maps the match status and the turn status codes of a turn based match.
     */
    private MultiplayerTypes.MultiplayerMatchStatus toMatchStatus(int matchStatus, int turnStatus)
    {
        // Match status code 1 gives my turn for turn status 1 and their turn for turn status 2;
        // any other turn status leaves this branch and ends at MATCH_STATUS_UNKNOWN, e.g. (1, 3)
        // gives unknown.
        if (matchStatus == 1)
        {
            if (turnStatus == 1)
            {
                return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_MY_TURN;
            }
            else if (turnStatus == 2)
            {
                return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_THEIR_TURN;
            }
        }

        else if (matchStatus == 4)
        {
            return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_CANCELED;
        }
        else if (matchStatus == 2)
        {
            // For match status 2 only turn status 1 yields my turn; every other turn status,
            // including 2, reports the match as complete.
            if (turnStatus == 1)
            {
                return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_MY_TURN;
            }
            else
            {
                return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_COMPLETE;
            }

        }
        else if (matchStatus == 3)
        {
            return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_EXPIRED;
        }
        else if (matchStatus == 0)
        {
            // Match status 0 reports their turn whatever the turn status is.
            return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_THEIR_TURN;
        }

        // Reached for any match code outside 0 to 4 and for code 1 with an unlisted turn status;
        // onActivityResult reports a resumed match with this status as a failure.
        return MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_UNKNOWN;
    }

    /**
     * Codes 0 through 6 map in order onto the framework states, and any other value gives
     * PARTICIPANT_STATUS_UNKNOWN. finishTurnBasedGame counts participants by comparing against
     * code 0, which this method calls not invited yet.
     */
    private MultiplayerTypes.MultiplayerParticipantState toParticipantState(int externalState)
    {
        MultiplayerTypes.MultiplayerParticipantState result = MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN;
        switch (externalState)
        {
            case 0:
                result = MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_NOT_INVITED_YET;
                break;
            case 1:
                result = MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_INVITED;
                break;
            case 2:
                result = MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_JOINED;
                break;
            case 3:
                result = MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_DECLINED;
                break;
            case 4:
                result = MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_LEFT;
                break;
            case 5:
                result = MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_FINISHED;
                break;
            case 6:
                result = MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_UNRESPONSIVE;
                break;

            default:
                result = MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN;
                break;
        }

        return result;
    }

    /**
     * Registers a player with MultiplayerManager under player.b(), named by player.c(), with
     * player.g() as the avatar URL string or an empty string when that is null. A null player
     * registers nothing and returns null, which createNativePlayerFromParticipant takes as its cue
     * to build a fallback id.
     */
    private String createNativePlayer(com.google.android.gms.games.g player, String participantId, String matchId)
    {
        String playerId = null;

        if (player != null)
        {
            playerId = player.b();
            String playerDisplayName = player.c();
            String playerAvatarUrl = "";

            if (player.g() != null)
            {
                playerAvatarUrl = player.g().toString();
            }

            if (debugLogs)
            {
                StringBuilder builder = new StringBuilder();
                builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): createNativePlayer()\n");
                builder.append("    Player Identifier: ").append(playerId).append("\n");
                builder.append("    Participant Identifier: ").append(participantId).append("\n");
                builder.append("    Player Name: ").append(playerDisplayName).append("\n");
                builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                FrameworkWrapper.logDebug(builder.toString());
            }

            MultiplayerManager.createMultiplayerParticipant(backendId, matchId, playerId, participantId, playerDisplayName, playerAvatarUrl);
        }

        return playerId;
    }

    /**
     * Registers a native participant and returns its player id. When the participant carries
     * player data, createNativePlayer registers it under that player's id. Otherwise it is
     * registered a second way under a fallback id built from the match id and the participant id.
     * A null participant registers nothing and returns null.
     */
    private String createNativePlayerFromParticipant(com.google.android.gms.games.multiplayer.f participant, com.google.android.gms.games.multiplayer.turnbased.c match)
    {
        String playerId = null;
        if (participant != null)
        {
            // Without a match, as when the invitation listener passes null, the match id stays
            // empty, so the fallback id built below is the bare participant id.
            String matchId = "";
            if (match != null)
            {
                matchId = match.c();
            }
            else
            {
                matchId = "";
            }

            playerId = createNativePlayer(participant.j(), participant.i(), matchId);

            if (debugLogs)
            {
                StringBuilder builder = new StringBuilder();
                builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): createNativePlayer()\n");
                builder.append("    Player Identifier: ").append(playerId).append("\n");
                builder.append("    Participant Identifier: ").append(participant.i()).append("\n");
                builder.append("    Match Identifier: ").append(matchId).append("\n");
                builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                FrameworkWrapper.logDebug(builder.toString());
            }

            if (playerId == null)
            {
                // This player has an incomplete snapshot so we have to
                // use the match id and the participant id.
                playerId = matchId + participant.i();
                // Worked example: match id "M7" and participant id "p_2" give the fallback player
                // id "M7p_2". finishTurnBasedGame, getParticipantStatus and sendTurnData remove
                // the match id again with replace before handing such an id to the service.
                String displayName = participant.f();
                String displayAvatarUrl = "";
                if (participant.g() != null)
                {
                    displayAvatarUrl = participant.g().toString();
                }

                if (debugLogs)
                {
                    StringBuilder builder = new StringBuilder();
                    builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): createNativePlayer()\n");
                    builder.append("    Resolved Player Identifier: ").append(playerId).append("\n");
                    builder.append("    Resolved Player Name: ").append(displayName).append("\n");
                    builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                    FrameworkWrapper.logDebug(builder.toString());
                }

                MultiplayerManager.createMultiplayerParticipant(backendId, matchId, playerId, participant.i(), displayName, displayAvatarUrl);
            }

        }

        return playerId;
    }

    /**
     * Retrieves the next participant id for a match.
     */
    private String getNextParticipantId(String matchId)
    {
        String myParticipantId = null;
        // Only matches cached in matchesById can be resolved; an id that was never cached returns
        // null.
        com.google.android.gms.games.multiplayer.turnbased.c turn = matchesById.get(matchId);
        String nextParticipantId = null;

        if (turn != null)
        {
            ArrayList<String> participantIds = turn.w();

            // Finds the signed-in user's participant by comparing each participant's player id
            // with the id from com.google.android.gms.games.c.l.a; participants without player
            // data are skipped, and if none matches, myParticipantId stays null.
            for (com.google.android.gms.games.multiplayer.f participant : turn.i())
            {
                if (participant.j() != null && participant.j().b().equals(com.google.android.gms.games.c.l.a(gameHelper.b())))
                {
                    myParticipantId = participant.i();
                    break;
                }
            }

            // myIndex is set to the position after the user's own, so it already points at the
            // next participant. With ids [a, b, c], user b gives myIndex 2 and next c; user c
            // gives 3, equal to the size, and goes to the check below. An unlisted user leaves -1,
            // which the else branch copies, so null is returned.
            int myIndex = -1;
            int nextIndex = 0;

            for (int i = 0; i < participantIds.size(); i++)
            {
                String participantId = participantIds.get(i);
                if (participantId.equals(myParticipantId))
                {
                    myIndex = i + 1;
                }

            }

            if (myIndex >= participantIds.size())
            {
                // When the user is last in the list, turn.u() decides: 0 wraps to the first
                // participant, any other value leaves no next participant and the method returns
                // null.
                if (turn.u() == 0)
                {
                    nextIndex = 0;
                }
                else
                {
                    nextIndex = -1;
                }
            }
            else
            {
                nextIndex = myIndex;
            }

            if (nextIndex != -1)
            {
                nextParticipantId = participantIds.get(nextIndex);
            }
        }

        return nextParticipantId;
    }

    /**
     * Converts a given turn based match to a native object.
     */
    private void createNativeMatch(com.google.android.gms.games.multiplayer.turnbased.c turn, boolean rematch)
    {
        if (debugLogs)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): createNativeMatch()\n");
            builder.append("    Match: ").append(turn).append("\n");
            builder.append("    Use Previous Data: ").append(rematch).append("\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        ArrayList<com.google.android.gms.games.multiplayer.f> participants = turn.i();

        String myParticipantId = turn.m();

        // currentPlayerIndex is the position of the participant whose id equals turn.m() and stays
        // 0 when none matches; with ids [x, y, z] and turn.m() equal to y it becomes 1. Every
        // participant is registered before the match itself is created.
        int currentPlayerIndex = 0;
        String participantIds[] = new String[participants.size()];
        for (int i = 0, count = participants.size(); i < count; i++)
        {
            com.google.android.gms.games.multiplayer.f participant = participants.get(i);
            createNativePlayerFromParticipant(participant, turn);
            participantIds[i] = participant.i();

            if (participant.i().equals(myParticipantId))
            {
                currentPlayerIndex = i;
            }
        }

        MultiplayerTypes.MultiplayerMatchStatus matchStatus = toMatchStatus(turn.f(), turn.g());

        // The rematch flag selects turn.r() instead of turn.n() as the value handed over and is
        // also passed on unchanged; getPendingMatch sets it when turn.r() is non-null, while the
        // resume and rematch paths choose it explicitly.
        MultiplayerManager.createTurnbasedMatch(backendId, turn.c(), participantIds, currentPlayerIndex, matchStatus, rematch ? turn.r() : turn.n(), rematch);
    }

    /**
     * Returns true if the gameHelper is valid and the user is signed in.
     */
    private boolean isSignedIn()
    {
        // Callers that guard with this fire their failure event when it is false, except
        // checkGames, which then does nothing; before init gameHelper is null, so it is false.
        return gameHelper != null && gameHelper.b() != null && gameHelper.c();
    }

    @Override
    public boolean canRematch(String matchId)
    {
        if (debugLogs)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): canRematch()\n");
            builder.append("    Match Identifier: ").append(matchId).append("\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        // Answers only from the cached match object: an id never cached gives false with no
        // service call, and a cached match answers with its match.p() as of when it was stored.
        com.google.android.gms.games.multiplayer.turnbased.c match = matchesById.get(matchId);

        return match != null && match.p();
    }

    @Override
    public void cancelTurnBasedGame(final String matchId)
    {
        if (debugLogs)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): cancelTurnBasedGame()\n");
            builder.append("    Match Identifier: ").append(matchId).append("\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        // A signed-out state or a null or empty id fails at once, synchronously, without any
        // service call. Otherwise the callback decides, where only status code 0 is success; both
        // events carry the caller's matchId, not the id in the result.
        if (isSignedIn() && matchId != null && matchId.length() > 0)
        {
            com.google.android.gms.games.c.j.c(gameHelper.b(), matchId).a(new com.google.android.gms.common.api.j<com.google.android.gms.games.multiplayer.turnbased.f.a>()
            {

                @Override
                public void a(com.google.android.gms.games.multiplayer.turnbased.f.a result)
                {
                    int statusCode = result.b().d();
                    String match = result.a();
                    if (debugLogs)
                    {
                        StringBuilder builder = new StringBuilder();
                        builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): onTurnBasedMatchCanceled()\n");
                        builder.append("    Status Code: ").append(statusCode).append("\n");
                        builder.append("    Match: ").append(match).append("\n");
                        builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(builder.toString());
                    }
                    if (statusCode == 0)
                    {
                        MultiplayerManager.fireOnCancelMatchSuccess(backendId, matchId);
                    }
                    else
                    {
                        MultiplayerManager.fireOnCancelMatchFailure(backendId, matchId);
                    }
                }

            });
        }
        else
        {
            MultiplayerManager.fireOnCancelMatchFailure(backendId, matchId);
        }
    }

    @Override
    public void checkGames()
    {
        if (debugLogs)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): checkGames()\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        // Launches the intent from com.google.android.gms.games.c.j.a under
        // resumeMatchRequestCode, so its outcome arrives in onActivityResult's resume branch. When
        // signed out nothing is launched and no event fires.
        if (isSignedIn())
        {
            Intent i = com.google.android.gms.games.c.j.a(gameHelper.b());
            FrameworkWrapper.getActivity().startActivityForResult(i, resumeMatchRequestCode);
        }
    }

    @Override
    public void dispose()
    {
        if (debugLogs)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): dispose()\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        // When signed in, makes calls on com.google.android.gms.games.c.i and c.j, the same
        // classes onSignInSucceeded used to hand over the invitation and match listeners.
        if (isSignedIn())
        {
            com.google.android.gms.games.c.i.a(gameHelper.b());
            com.google.android.gms.games.c.j.b(gameHelper.b());
        }

        // Detaches this backend from GameHelperManager and gives back both request codes obtained
        // in init; listenersRegistered keeps its value.
        GameHelperManager.getInstance().removeListener(this);
        PluginRegistry.unregisterActivityResultListener(startMatchRequestCode);
        PluginRegistry.unregisterActivityResultListener(resumeMatchRequestCode);
    }

    @Override
    public void finishTurnBasedGame(final String matchId, byte[] matchData, ArrayList<MultiplayerParticipantResult> results)
    {
        if (debugLogs)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): finishTurnBasedGame()\n");
            builder.append("    Match Id: ").append(matchId).append("\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        // Fails at once when signed out, for a null or empty id, or, in the else branch further
        // down, when the match is not cached.
        if (isSignedIn() && matchId != null && matchId.length() > 0)
        {
            com.google.android.gms.games.multiplayer.turnbased.c turn = matchesById.get(matchId);

            if (turn != null)
            {
                ParticipantResult[] resultArray = null;

                // Results and data are only sent for match status code 1, the code toMatchStatus
                // maps to my or their turn; any other status nulls matchData and leaves the result
                // array null. A null results list also leaves the array null.
                if (turn.f() == 1)
                {

                    if (results != null)
                    {
                        resultArray = new ParticipantResult[results.size()];
                        for (int i = 0; i < results.size(); i++)
                        {
                            MultiplayerParticipantResult p = results.get(i);

                            // replace removes the match id from fallback ids built by
                            // createNativePlayerFromParticipant, so "M7p_2" in match "M7" becomes
                            // "p_2"; ids that do not contain the match id pass unchanged.
                            ParticipantResult result = new ParticipantResult(p.getParticipantId().replace(matchId, ""), toNativeMatchResult(p.getResult()), p.getRank());
                            resultArray[i] = result;
                        }
                    }
                }
                else
                {
                    matchData = null;
                }

                // Counts participants whose code is not 0, the code toParticipantState calls not
                // invited yet. With more than one such participant the data and results go out
                // with the call below; with one or none, the call cancelTurnBasedGame also makes
                // is used instead, still reported as a finish success or failure.
                int connectedPlayers = 0;
                for (com.google.android.gms.games.multiplayer.f player : turn.i())
                {
                    if (player.b() != 0)
                    {
                        connectedPlayers++;
                    }
                }

                if (connectedPlayers > 1)
                {
                    com.google.android.gms.games.c.j.a(gameHelper.b(), matchId, matchData, resultArray).a(new com.google.android.gms.common.api.j<com.google.android.gms.games.multiplayer.turnbased.f.e>()
                    {

                        @Override
                        public void a(com.google.android.gms.games.multiplayer.turnbased.f.e result)
                        {
                            int statusCode = result.b().d();
                            com.google.android.gms.games.multiplayer.turnbased.c match = result.c();
                            if (debugLogs)
                            {
                                StringBuilder builder = new StringBuilder();
                                builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): onTurnBasedMatchUpdated()\n");
                                builder.append("    Status Code: ").append(statusCode).append("\n");
                                builder.append("    Match: ").append(match).append("\n");
                                builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                                FrameworkWrapper.logDebug(builder.toString());
                            }
                            // On status 0 a returned match refreshes the native match before the
                            // success event fires; any other status fires the failure event with
                            // the caller's matchId.
                            if (statusCode == 0)
                            {
                                if (match != null)
                                {
                                    createNativeMatch(match, false);
                                }
                                MultiplayerManager.fireOnFinishMatchSuccess(backendId, matchId);
                            }
                            else
                            {
                                MultiplayerManager.fireOnFinishMatchFailure(backendId, matchId);
                            }
                        }
                    });
                }
                else
                {
                    com.google.android.gms.games.c.j.c(gameHelper.b(), matchId).a(new com.google.android.gms.common.api.j<com.google.android.gms.games.multiplayer.turnbased.f.a>()
                    {

                        @Override
                        public void a(com.google.android.gms.games.multiplayer.turnbased.f.a result)
                        {
                            int statusCode = result.b().d();
                            String match = result.a();
                            if (debugLogs)
                            {
                                StringBuilder builder = new StringBuilder();
                                builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): onTurnBasedMatchUpdated()\n");
                                builder.append("    Status Code: ").append(statusCode).append("\n");
                                builder.append("    Match Identifier: ").append(match).append("\n");
                                builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                                FrameworkWrapper.logDebug(builder.toString());
                            }
                            if (statusCode == 0)
                            {
                                MultiplayerManager.fireOnFinishMatchSuccess(backendId, matchId);
                            }
                            else
                            {
                                MultiplayerManager.fireOnFinishMatchFailure(backendId, matchId);
                            }
                        }

                    });

                }

            }
            else
            {
                MultiplayerManager.fireOnFinishMatchFailure(backendId, matchId);
            }
        }
        else
        {
            MultiplayerManager.fireOnFinishMatchFailure(backendId, matchId);
        }

    }

    @Override
    public MultiplayerTypes.MultiplayerParticipantState getParticipantStatus(String matchId, String participantId)
    {
        // participantId may be a fallback id prefixed with the match id, so the match id is
        // removed before the lookup through turn.a. An uncached match or a participant not found
        // gives PARTICIPANT_STATUS_UNKNOWN.
        com.google.android.gms.games.multiplayer.turnbased.c turn = matchesById.get(matchId);
        if (turn != null)
        {
            com.google.android.gms.games.multiplayer.f p = turn.a(participantId.replace(matchId, ""));

            if (p != null)
            {
                return toParticipantState(p.b());
            }
        }

        return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN;
    }

    @Override
    public String getPendingMatch()
    {
        // Takes the match held by gameHelper.j(), caches it and mirrors it as a rematch when
        // match.r() is non-null, then returns its id. Signed out or with no held match it returns
        // null; requestResumableMatches calls it before firing its success event.
        if (isSignedIn())
        {
            com.google.android.gms.games.multiplayer.turnbased.c match = gameHelper.j();
            if (match != null)
            {
                matchesById.put(match.c(), match);
                createNativeMatch(match, match.r() != null);
                return match.c();
            }

        }
        return null;
    }

    @Override
    public void init()
    {
        if (debugLogs)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): init()\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        // onActivityResult tells start from resume only by these two codes, and both are 0 until
        // init runs. gameHelper also stays null until here, so before init isSignedIn is false and
        // login fires failure.
        startMatchRequestCode = PluginRegistry.registerActivityResultListener(this);
        resumeMatchRequestCode = PluginRegistry.registerActivityResultListener(this);
        gameHelper = GameHelperManager.getInstance().registerListener(this);
    }

    @Override
    public void leaveTurnBasedGame(final String matchId)
    {
        if (debugLogs)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): leaveTurnBasedGame()\n");
            builder.append("    Match Identifier: ").append(matchId).append("\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        // Fails at once when signed out or for a null or empty id. An uncached match always takes
        // the second call; for the first, getNextParticipantId may return null, for example when
        // the user is last and turn.u() is non-zero, and that null is passed on.
        if (isSignedIn() && matchId != null && matchId.length() > 0)
        {
            com.google.android.gms.games.multiplayer.turnbased.c turn = matchesById.get(matchId);

            // Leaving during the own turn hands the turn to the next participant
            (turn != null && turn.g() == 1
                    ? com.google.android.gms.games.c.j.a(gameHelper.b(), matchId, getNextParticipantId(matchId))
                    : com.google.android.gms.games.c.j.b(gameHelper.b(), matchId))
                    .a(new com.google.android.gms.common.api.j<com.google.android.gms.games.multiplayer.turnbased.f.c>()
            {

                @Override
                public void a(com.google.android.gms.games.multiplayer.turnbased.f.c result)
                {
                    int statusCode = result.b().d();
                    com.google.android.gms.games.multiplayer.turnbased.c match = result.c();
                    if (debugLogs)
                    {
                        StringBuilder builder = new StringBuilder();
                        builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): onTurnBasedMatchLeft()\n");
                        builder.append("    Match: ").append(match).append("\n");
                        builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(builder.toString());
                    }
                    // Only status code 0 is a successful leave; both events carry the caller's
                    // matchId.
                    if (statusCode == 0)
                    {
                        MultiplayerManager.fireOnLeaveMatchSuccess(backendId, matchId);
                    }
                    else
                    {
                        MultiplayerManager.fireOnLeaveMatchFailure(backendId, matchId);
                    }

                }
            });

        }
        else
        {
            MultiplayerManager.fireOnLeaveMatchFailure(backendId, matchId);
        }
    }

    @Override
    public void login()
    {
        if (debugLogs)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): login()\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        // With a game helper no event fires here; login success or failure is fired later from
        // onSignInSucceeded or onSignInFailed. Before init there is no helper, so failure fires at
        // once.
        if (gameHelper != null)
        {
            gameHelper.o();
        }
        else
        {
            MultiplayerManager.fireOnLoginFailure(backendId);
        }
    }

    @Override
    public void logout()
    {
        if (debugLogs)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): logout()\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        // Logout success fires right away whether or not a helper exists; onSignOut fires the same
        // event.
        if (gameHelper != null)
        {
            gameHelper.l();
        }
        MultiplayerManager.fireOnLogoutSuccess(backendId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (debugLogs)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): checkGames()\n");
            builder.append("    Request Code: ").append(requestCode).append("\n");
            builder.append("    Result Code: ").append(resultCode).append("\n");
            builder.append("    Data: ").append(data).append("\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        // Result code 10001 is checked before the request code, so it goes to gameHelper.b for any
        // request, and a start request ending this way leaves its queued seed and variant in the
        // queues.
        if (resultCode == 10001)
        {
            gameHelper.b(resultCode);
        }
        else if (requestCode == startMatchRequestCode) // Handle match creation
        {
            // The seed and the variant are taken from the front of the queues filled by
            // startTurnBasedGame, one pair per start, whatever the result, so a canceled start
            // leaves none behind for the next. If a queue is empty the seed falls back to 0 and
            // the variant to -1.
            long randomSeed = (pendingRandomSeeds.size() == 0 ? 0 : pendingRandomSeeds.remove(0));
            int variant = (pendingVariants.size() == 0 ? -1 : pendingVariants.remove(0));
            // A result other than RESULT_OK counts as a user cancel, and a missing intent counts
            // as a failure that is not a cancel.
            if (resultCode != Activity.RESULT_OK)
            {
                // User canceled
                MultiplayerManager.fireOnStartTurnbasedGameFailure(backendId, true);
            }
            else if (data == null)
            {
                MultiplayerManager.fireOnStartTurnbasedGameFailure(backendId, false);
            }
            else
            {
                // The selection screen returns invited player ids under "players" and automatch
                // bounds under "min_automatch_players" and "max_automatch_players", each bound
                // defaulting to 0 when missing.
                ArrayList<String> invitedPlayers = data.getStringArrayListExtra("players");
                int minAutoMatchPlayers = data.getIntExtra("min_automatch_players", 0);
                int maxAutoMatchPlayers = data.getIntExtra("max_automatch_players", 0);

                // The queued seed only reaches the service inside the automatch bundle, which
                // exists only when the minimum is above 0; otherwise the bundle is null. The
                // variant goes into the builder either way, -1 being the value startTurnBasedGame
                // stores for variant 0.
                Bundle autoMatch = (minAutoMatchPlayers > 0 ? com.google.android.gms.games.multiplayer.realtime.c.a(minAutoMatchPlayers, maxAutoMatchPlayers, randomSeed) : null);

                com.google.android.gms.games.multiplayer.turnbased.e tbmc = com.google.android.gms.games.multiplayer.turnbased.e.e().a(invitedPlayers).a(autoMatch).a(variant).a();

                com.google.android.gms.games.c.j.a(gameHelper.b(),
                        tbmc).a(new com.google.android.gms.common.api.j<com.google.android.gms.games.multiplayer.turnbased.f.b>()
                {

                    @Override
                    public void a(com.google.android.gms.games.multiplayer.turnbased.f.b result)
                    {
                        int statusCode = result.b().d();
                        com.google.android.gms.games.multiplayer.turnbased.c match = result.c();
                        if (debugLogs)
                        {
                            StringBuilder builder = new StringBuilder();
                            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): onTurnBasedMatchInitiated()\n");
                            builder.append("    Status Code: ").append(statusCode).append("\n");
                            builder.append("    Match: ").append(match).append("\n");
                            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                            FrameworkWrapper.logDebug(builder.toString());
                        }
                        // A created match is cached and mirrored before the success event, so
                        // handlers of that event can already look it up by id.
                        if (match != null && statusCode == 0)
                        {
                            matchesById.put(match.c(), match);
                            createNativeMatch(match, false);
                            MultiplayerManager.fireOnStartTurnbasedGameSuccess(backendId, match.c());
                        }
                        else
                        {
                            MultiplayerManager.fireOnStartTurnbasedGameFailure(backendId, false);
                        }

                    }
                });

            }
        }
        else if (requestCode == resumeMatchRequestCode) // Handle resume match
        {
            // Same split as the start case: a result other than RESULT_OK is a user cancel, a
            // missing intent is a failure that is not a cancel.
            if (resultCode != Activity.RESULT_OK)
            {
                // User canceled
                MultiplayerManager.fireOnResumeMatchFailure(backendId, true);
            }
            else if (data == null)
            {
                MultiplayerManager.fireOnResumeMatchFailure(backendId, false);
            }
            else
            {
                // The chosen match arrives as a parcelable extra under "turn_based_match" and is
                // cached before its status is checked.
                com.google.android.gms.games.multiplayer.turnbased.c match = data.getParcelableExtra("turn_based_match");

                if (match != null)
                {
                    matchesById.put(match.c(), match);
                    MultiplayerTypes.MultiplayerMatchStatus status = toMatchStatus(match.f(), match.g());

                    // A match whose status maps to UNKNOWN stays cached and is reported as a
                    // failure that is not a cancel.
                    if (status != MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_UNKNOWN)
                    {
                        // An expired match is always reported as an ordinary resume, without the
                        // rematch check below.
                        if (status == MultiplayerTypes.MultiplayerMatchStatus.MATCH_STATUS_EXPIRED)
                        {
                            createNativeMatch(match, false);
                            MultiplayerManager.fireOnResumeMatchSuccess(backendId, match.c());
                        }
                        else
                        {
                            // A match whose turn.n() is null while turn.r() is not is treated as a
                            // rematch: the native match is built from turn.r() and rematch success
                            // fires instead of resume success.
                            if (match.n() == null && match.r() != null)
                            {
                                createNativeMatch(match, true);
                                MultiplayerManager.fireOnRequestRematchSuccess(backendId, match.c());
                            }
                            else
                            {
                                createNativeMatch(match, false);
                                MultiplayerManager.fireOnResumeMatchSuccess(backendId, match.c());
                            }
                        }

                    }
                    else
                    {
                        MultiplayerManager.fireOnResumeMatchFailure(backendId, false);
                    }

                }
                else
                {
                    MultiplayerManager.fireOnResumeMatchFailure(backendId, false);
                }
            }
        }
    }

    @Override
    public void onClosedUI()
    {
        MultiplayerManager.fireOnCloseUI(backendId);
    }

    @Override
    public void onPlayServicesWillStop()
    {
    }

    @Override
    public void onSignInFailed()
    {
        if (debugLogs)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): onSignInFailed()\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        MultiplayerManager.fireOnLoginFailure(backendId);
    }

    @Override
    public void onSignInSucceeded(GameHelper helper)
    {
        if (debugLogs)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): onSignInSucceeded()\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        // The helper passed in replaces the one obtained in init before isSignedIn is checked, so
        // the check runs against it.
        gameHelper = helper;
        if (isSignedIn())
        {
            // The flag is set once and never reset, so listeners are created and handed over only
            // on the first successful sign-in of this backend, not on later ones.
            if (!listenersRegistered)
            {
                matchListener = new com.google.android.gms.games.multiplayer.turnbased.b()
                {
                    @Override
                    public void a(com.google.android.gms.games.multiplayer.turnbased.c match)
                    {

                        if (debugLogs)
                        {
                            StringBuilder builder = new StringBuilder();
                            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): onTurnBasedMatchReceived()\n");
                            builder.append("    Match: ").append(match).append("\n");
                            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                            FrameworkWrapper.logDebug(builder.toString());
                        }
                        if (match != null)
                        {
                            // A pushed match joins the cache and is mirrored before
                            // fireOnMatchReceived, like every other path here that obtains a
                            // match.
                            matchesById.put(match.c(), match);
                            createNativeMatch(match, false);
                            MultiplayerManager.fireOnMatchReceived(backendId, match.c());
                        }
                    }

                    @Override
                    public void a(String matchId)
                    {
                        if (debugLogs)
                        {
                            StringBuilder builder = new StringBuilder();
                            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): onTurnBasedMatchRemoved()\n");
                            builder.append("    Match Identifier: ").append(matchId).append("\n");
                            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                            FrameworkWrapper.logDebug(builder.toString());
                        }
                        // Only the event fires; the entry for this id in matchesById stays in
                        // place.
                        MultiplayerManager.fireOnMatchRemoved(backendId, matchId);
                    }
                };

                com.google.android.gms.games.c.j.a(helper.b(), matchListener);

                invitationListener = new com.google.android.gms.games.multiplayer.e()
                {
                    @Override
                    public void a(com.google.android.gms.games.multiplayer.a invitation)
                    {
                        if (debugLogs)
                        {
                            StringBuilder builder = new StringBuilder();
                            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): onInvitationReceived()\n");
                            builder.append("    Invitation: ").append(invitation).append("\n");
                            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                            FrameworkWrapper.logDebug(builder.toString());
                        }
                        // The inviting participant is registered without a match, so a fallback id
                        // is just its participant id; the event carries that player id, not the
                        // invitation id, and fires only when an id was produced.
                        if (invitation.d() != null)
                        {
                            String playerId = createNativePlayerFromParticipant(invitation.d(), null);

                            if (playerId != null)
                            {
                                MultiplayerManager.fireOnInvitationReceived(backendId, playerId);
                            }
                        }
                    }

                    @Override
                    public void a(String invitationId)
                    {
                        if (debugLogs)
                        {
                            StringBuilder builder = new StringBuilder();
                            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): onInvitationRemoved()\n");
                            builder.append("    Invitation Identifier: ").append(invitationId).append("\n");
                            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                            FrameworkWrapper.logDebug(builder.toString());
                        }

                        MultiplayerManager.fireOnInvitationRemoved(backendId, invitationId);
                    }
                };

                com.google.android.gms.games.c.i.a(helper.b(), invitationListener);
                listenersRegistered = true;
            }

            // The signed-in user is registered with empty participant and match ids, and its
            // player id is the login success payload. A null player, or a failed isSignedIn check,
            // falls through to the login failure below.
            com.google.android.gms.games.g player = com.google.android.gms.games.c.l.b(helper.b());
            if (player != null)
            {
                createNativePlayer(player, "", "");
                MultiplayerManager.fireOnLoginSuccess(backendId, player.b());
                return;

            }
        }

        MultiplayerManager.fireOnLoginFailure(backendId);

    }

    @Override
    public void onSignOut()
    {
        MultiplayerManager.fireOnLogoutSuccess(backendId);

    }

    @Override
    public void requestAvatar(final String playerId, final String imageUrl, final boolean alwaysCreate)
    {
        if (debugLogs)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): requestAvatar()\n");
            builder.append("    Player Identifier: ").append(playerId).append("\n");
            builder.append("    Image URL: ").append(imageUrl).append("\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        // The request is built, stored and handed to ImageManager on the UI thread, so this method
        // returns before any image loads; Uri.parse turns imageUrl into the address ImageManager
        // loads.
        final Activity activity = FrameworkWrapper.getActivity();
        activity.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                AvatarRequest avatarRequest = new AvatarRequest(backendId, playerId, alwaysCreate);
                pendingAvatarRequests.add(avatarRequest);
                ImageManager.a(activity).a(avatarRequest, Uri.parse(imageUrl));
            }

        });

    }

    @Override
    public void requestRematch(final String matchId)
    {
        if (debugLogs)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): requestRematch()\n");
            builder.append("    Match Identifier: ").append(matchId).append("\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        // matchId is not checked here; a signed-out state fails at once with the original id. In
        // the callback, success carries the new match's id and failure the original one.
        if (isSignedIn())
        {
            com.google.android.gms.games.c.j.a(gameHelper.b(), matchId).a(new com.google.android.gms.common.api.j<com.google.android.gms.games.multiplayer.turnbased.f.b>()
            {

                @Override
                public void a(com.google.android.gms.games.multiplayer.turnbased.f.b result)
                {
                    int statusCode = result.b().d();
                    com.google.android.gms.games.multiplayer.turnbased.c match = result.c();
                    if (debugLogs)
                    {
                        StringBuilder builder = new StringBuilder();
                        builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): onTurnBasedMatchInitiated()\n");
                        builder.append("    Status Code: ").append(statusCode).append("\n");
                        builder.append("    Match: ").append(match).append("\n");
                        builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(builder.toString());
                    }
                    if (match != null && statusCode == 0)
                    {
                        matchesById.put(match.c(), match);
                        // The new match is cached and mirrored with the rematch flag set before
                        // the success event fires.
                        createNativeMatch(match, true);
                        MultiplayerManager.fireOnRequestRematchSuccess(backendId, match.c());
                    }
                    else
                    {
                        MultiplayerManager.fireOnRequestRematchFailure(backendId, matchId);
                    }

                }
            });
        }
        else
        {
            MultiplayerManager.fireOnRequestRematchFailure(backendId, matchId);
        }
    }

    @Override
    public void requestResumableMatches()
    {
        if (debugLogs)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): requestTurnbasedMatches()\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }
        // Requests matches with the codes 1 and 0; when signed out the failure event fires at once
        // and no request is made.
        if (isSignedIn())
        {
            com.google.android.gms.games.c.j.a(gameHelper.b(), new int[] { 1, 0 }).a(new com.google.android.gms.common.api.j<com.google.android.gms.games.multiplayer.turnbased.f.d>()
            {

                @Override
                public void a(com.google.android.gms.games.multiplayer.turnbased.f.d result)
                {
                    int statusCode = result.b().d();
                    com.google.android.gms.games.multiplayer.turnbased.a response = result.c();
                    if (debugLogs)
                    {
                        StringBuilder builder = new StringBuilder();
                        builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): onTurnBasedMatchesLoaded()\n");
                        builder.append("    Status Code: ").append(statusCode).append("\n");
                        builder.append("    Response: ").append(response).append("\n");
                        builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                        FrameworkWrapper.logDebug(builder.toString());
                    }
                    if (statusCode != 0)
                    {
                        MultiplayerManager.fireOnRequestResumableMatchesFailure(backendId);

                        pendingAvatarRequests.remove(this);
                    }
                    else
                    {
                        // invitations.a() is called as soon as the count is read, while
                        // matches.a() waits until the loop has read every match. The total counts
                        // invitations and matches alike, though only matches become native
                        // matches: 2 invitations and 3 matches report 5.
                        com.google.android.gms.games.multiplayer.b invitations = response.a();
                        int invitationCount = invitations.b();
                        invitations.a();

                        com.google.android.gms.games.multiplayer.turnbased.d matches = response.b();
                        int totalCount = invitationCount + matches.b();
                        int matchCount = matches.b();

                        for (int i = 0; i < matchCount; i++)
                        {
                            com.google.android.gms.games.multiplayer.turnbased.c match = matches.a(i);

                            if (match != null)
                            {
                                if (debugLogs)
                                {
                                    StringBuilder builder = new StringBuilder();

                                    builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): Received Match(#").append(i).append("\n");
                                    builder.append("    Match Identifier: ").append(match.c());

                                    for (com.google.android.gms.games.multiplayer.f player : match.i())
                                    {
                                        builder.append("\n   Participant Identifier: ").append(player.i());
                                        builder.append("\n   Participant Status: ").append(player.b());
                                    }

                                    FrameworkWrapper.logDebug(builder.toString());

                                }

                                matchesById.put(match.c(), match);
                                createNativeMatch(match, false);
                            }

                        }
                        matches.a();

                        // Runs before the success event so a match held by the helper is also
                        // cached and mirrored; it does not change totalCount.
                        getPendingMatch();

                        MultiplayerManager.fireOnRequestResumableMatchesSuccess(backendId, totalCount);
                    }
                }
            });
        }
        else
        {
            MultiplayerManager.fireOnRequestResumableMatchesFailure(backendId);
        }

    }

    @Override
    public void sendTurnData(final String matchId, String participantId, byte[] bytes)
    {
        if (debugLogs)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): sendTurnData()\n");
            builder.append("    Match Identifier: ").append(matchId).append("\n");
            builder.append("    Participant Identifier: ").append(participantId).append("\n");
            builder.append("    Data Size: ").append(bytes.length).append("\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        // Fails at once with the send failure event when signed out or when the match is not
        // cached.
        if (isSignedIn())
        {
            com.google.android.gms.games.multiplayer.turnbased.c turn = matchesById.get(matchId);

            if (turn != null)
            {
                // Only match status code 1 sends a turn; a cached match with any other status is
                // routed to finishTurnBasedGame with no data or results, so its finish events
                // report the outcome instead of the send events.
                if (turn.f() == 1)
                {
                    String nextParticipantId = null;
                    // An explicit participant id, possibly a fallback id carrying the match id,
                    // has the match id removed; an empty or null one is replaced by the computed
                    // next participant, which may itself be null.
                    if (participantId != null && participantId.length() != 0)
                    {
                        nextParticipantId = participantId.replace(matchId, "");
                    }
                    else
                    {
                        nextParticipantId = getNextParticipantId(matchId);
                    }

                    try
                    {

                        // An exception thrown while issuing the request is reported as a send
                        // failure; once issued, the outcome comes only from the callback.
                        com.google.android.gms.games.c.j.a(gameHelper.b(), matchId, bytes, nextParticipantId).a(new com.google.android.gms.common.api.j<com.google.android.gms.games.multiplayer.turnbased.f.e>()
                        {

                            @Override
                            public void a(com.google.android.gms.games.multiplayer.turnbased.f.e result)
                            {
                                int statusCode = result.b().d();
                                com.google.android.gms.games.multiplayer.turnbased.c match = result.c();
                                if (debugLogs)
                                {
                                    StringBuilder builder = new StringBuilder();
                                    builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): onTurnBasedMatchUpdated()\n");
                                    builder.append("    Status Code: ").append(statusCode).append("\n");
                                    builder.append("    Match: ").append(match).append("\n");
                                    builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                                    FrameworkWrapper.logDebug(builder.toString());
                                }
                                // Status codes 0 and 5 both count as success; a returned match,
                                // when present, refreshes the native match before the success
                                // event.
                                if (statusCode == 0 || statusCode == 5)
                                {
                                    if (match != null)
                                    {
                                        createNativeMatch(match, false);
                                    }
                                    MultiplayerManager.fireOnSendTurndataSuccess(backendId, matchId);
                                }
                                else
                                {
                                    MultiplayerManager.fireOnSendTurndataFailure(backendId, matchId);
                                }

                            }
                        });

                        return;
                    }
                    catch (Exception e)
                    {
                        MultiplayerManager.fireOnSendTurndataFailure(backendId, matchId);
                        return;
                    }
                }

                finishTurnBasedGame(matchId, null, null);
                return;
            }
        }

        MultiplayerManager.fireOnSendTurndataFailure(backendId, matchId);

    }

    @Override
    public void startTurnBasedGame(boolean showAutoMatch, int minPlayers, int maxPlayers, long randomSeed, int variant)
    {
        if (debugLogs)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("MultiplayerBackendGooglePlay(").append(backendId).append("): startTurnBasedGame()\n");
            builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(builder.toString());
        }

        // One seed and one variant are queued for each launched selection screen, and
        // onActivityResult removes one pair per start result, so several starts in flight are
        // paired in order. When signed out nothing is queued and failure fires at once.
        if (isSignedIn())
        {
            pendingRandomSeeds.add(randomSeed);

            // A variant of 0 is queued as -1, the same value onActivityResult uses when the
            // variant queue is empty.
            if (variant == 0)
            {
                pendingVariants.add(-1);
            }
            else
            {
                pendingVariants.add(variant);
            }

            // minPlayers, maxPlayers and showAutoMatch only configure the selection screen; the
            // automatch bounds used to create the match are the ones the screen returns.
            Intent intent = com.google.android.gms.games.c.j.a(gameHelper.b(), minPlayers, maxPlayers, showAutoMatch);
            getActivity().startActivityForResult(intent, startMatchRequestCode);
        }
        else
        {
            MultiplayerManager.fireOnStartTurnbasedGameFailure(backendId, false);
        }
    }

    /**
     * Carries one request's player id and alwaysCreate flag into the image callback; its backendId
     * shadows the outer field and receives the same value from requestAvatar.
     */
    private class AvatarRequest implements ImageManager.a
    {
        private String backendId;
        private String playerId;
        private boolean alwaysCreate;

        AvatarRequest(String backendId, String playerId, boolean alwaysCreate)
        {
            this.backendId = backendId;
            this.playerId = playerId;
            this.alwaysCreate = alwaysCreate;
        }

        @Override
        public void a(Uri uri, Drawable drawable, boolean isRequestedDrawable)
        {
            if (debugLogs)
            {
                StringBuilder builder = new StringBuilder();
                builder.append("MultiplayerBackendGooglePlay(").append(MultiplayerBackendGooglePlay.this.backendId).append("): onImageLoaded()\n");
                builder.append("    Url: ").append(uri).append("\n");
                builder.append("    Drawable: ").append(drawable).append("\n");
                builder.append("    Is Requested Drawable: ").append(isRequestedDrawable).append("\n");
                builder.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
                FrameworkWrapper.logDebug(builder.toString());
            }
            // PNG bytes are sent only when a BitmapDrawable arrived, it is the requested image or
            // alwaysCreate is set, and compression succeeded; PNG is lossless, so the quality 100
            // has no effect. Otherwise createAvatar gets null, so every callback ends in one
            // createAvatar call.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;

            boolean sendLocal = false;

            if (bitmapDrawable != null && ((isRequestedDrawable || alwaysCreate)))
            {
                if (bitmapDrawable.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos))
                {
                    sendLocal = true;
                }
            }
            if (sendLocal)
            {
                MultiplayerManager.createAvatar(backendId, playerId, baos.toByteArray());
            }
            else
            {
                MultiplayerManager.createAvatar(backendId, playerId, null);
            }

            // Ends the hold that pendingAvatarRequests has kept on this request since
            // requestAvatar added it.
            pendingAvatarRequests.remove(this);
        }

    }
}
