/*
 * Keeps a static registry of multiplayer backends keyed by a string id, each built by reflection
 * from a class name, and forwards requests from the native side to the matching backend. Most
 * forwarding methods post the backend call to the activity's UI thread and return at once;
 * canRematch, getParticipantStatus and getPendingMatch answer synchronously. The reverse path runs
 * through the fire and create methods, which pass results to native code through
 * NativeMessageHandler, tagged with the id set by configure and a CallbackType ordinal, with
 * arguments flattened to strings. A backend must be registered by create before any forwarding
 * method can reach it.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

public class MultiplayerManager
{
    /**
     * Sent as the first argument of every native callback, shared by all backends; it stays 0
     * until configure replaces it.
     */
    private static int callbackId;
    /**
     * Plain HashMap with no locking; every lookup happens on the calling thread, before any work
     * is posted to the UI thread.
     */
    private static HashMap<String, MultiplayerBackend> backends;

    /**
     * Native code receives only the ordinal of each entry, so the order here is part of the
     * contract: CALLBACK_LOGIN_SUCCESS is 0 and CALLBACK_CREATE_AVATAR is 26, and inserting or
     * moving an entry renumbers every entry after it.
     */
    private enum CallbackType
    {
        CALLBACK_LOGIN_SUCCESS,
        CALLBACK_LOGIN_FAILURE,
        CALLBACK_LOGOUT_SUCCESS,
        CALLBACK_CLOSE_UI,
        CALLBACK_START_TURNBASED_GAME_SUCCESS,
        CALLBACK_START_TURNBASED_GAME_FAILURE,
        CALLBACK_REQUEST_RESUMABLE_MATCHES_SUCCESS,
        CALLBACK_REQUEST_RESUMABLE_MATCHES_FAILURE,
        CALLBACK_SEND_TURNDATA_SUCCESS,
        CALLBACK_SEND_TURNDATA_FAILURE,
        CALLBACK_RESUME_MATCH_SUCCESS,
        CALLBACK_RESUME_MATCH_FAILURE,
        CALLBACK_REQUEST_REMATCH_SUCCESS,
        CALLBACK_REQUEST_REMATCH_FAILURE,
        CALLBACK_FINISH_MATCH_SUCCESS,
        CALLBACK_FINISH_MATCH_FAILURE,
        CALLBACK_LEAVE_MATCH_SUCCESS,
        CALLBACK_LEAVE_MATCH_FAILURE,
        CALLBACK_CANCEL_MATCH_SUCCESS,
        CALLBACK_CANCEL_MATCH_FAILURE,
        CALLBACK_MATCH_RECEIVED,
        CALLBACK_MATCH_REMOVED,
        CALLBACK_INVITATION_RECEIVED,
        CALLBACK_INVITATION_REMOVED,
        CALLBACK_CREATE_TURNBASED_GAME,
        CALLBACK_CREATE_MULTIPLAYER_PARTICIPANT,
        CALLBACK_CREATE_AVATAR,
    }

    static
    {
        callbackId = 0;
        backends = new HashMap<String, MultiplayerBackend>();
    }

    /**
     * Loads the named class and calls its public constructor taking (String, HashMap) with the id
     * and options. Each of the six caught reflection failures, including an exception thrown
     * inside the constructor and wrapped in InvocationTargetException, is only printed, so the
     * caller sees any of them as a null result.
     */
    private static MultiplayerBackend createBackend(String backendId, String nativeClassName, HashMap<String, String> options)
    {
        MultiplayerBackend backend = null;

        Class<?> backendClass;
        try
        {
            backendClass = Class.forName(nativeClassName);
            Constructor<?> constructor = backendClass.getConstructor(String.class, HashMap.class);

            backend = (MultiplayerBackend) constructor.newInstance(backendId, options);
        } catch (InstantiationException e)
        {
            e.printStackTrace();
        } catch (IllegalAccessException e)
        {
            e.printStackTrace();
        } catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        } catch (InvocationTargetException e)
        {
            e.printStackTrace();
        } catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        } catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }

        return backend;
    }

    /**
     * Runs on the caller's thread and returns the backend's answer directly; an unknown id gives
     * false.
     */
    public static boolean canRematch(final String backendId, final String matchId)
    {
        MultiplayerBackend backend = backends.get(backendId);
        if (backend != null)
        {
            return backend.canRematch(matchId);
        } else
        {
            return false;
        }
    }

    /**
     * Returns before the backend runs, so no outcome comes back from this call; cancel results
     * reach native code only through fireOnCancelMatchSuccess or fireOnCancelMatchFailure.
     */
    public static void cancelTurnBasedGame(final String backendId, final String matchId)
    {
        // Looked up now and captured as final, so a dispose of this id that lands before the
        // runnable runs does not stop the call on the already captured backend.
        final MultiplayerBackend backend = backends.get(backendId);
        if (backend != null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    backend.cancelTurnBasedGame(matchId);
                }
            });
        }
    }

    public static void checkGames(final String backendId)
    {
        final MultiplayerBackend backend = backends.get(backendId);
        if (backend != null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    backend.checkGames();
                }
            });
        }
    }

    public static void configure(int callbackId)
    {
        MultiplayerManager.callbackId = callbackId;
    }

    /**
     * Returns true only when reflection produced an instance. A second create with the same id
     * replaces the map entry without calling dispose on the earlier backend, and the new backend
     * is not initialised here; init must be called separately.
     */
    public static boolean create(String backendId, String nativeClassName, HashMap<String, String> options)
    {
        boolean result = false;
        MultiplayerBackend backend = createBackend(backendId, nativeClassName, options);
        if (backend != null)
        {
            backends.put(backendId, backend);
            result = true;
        }
        return result;
    }

    /**
     * The identifier is the single string argument and the image bytes travel as the binary
     * payload.
     */
    public static void createAvatar(String backendId, String identifier, byte[] imageData)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_CREATE_AVATAR.ordinal(), backendId, new String[] { identifier }, imageData);
    }

    public static void createMultiplayerParticipant(String backendId, String matchId, String playerId, String participantId, String displayName, String avatarUrl)
    {
        // Native code reads these five strings by position, so the order matchId, playerId,
        // participantId, displayName, avatarUrl must not change.
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_CREATE_MULTIPLAYER_PARTICIPANT.ordinal(), backendId, new String[] { matchId, playerId, participantId, displayName,
                avatarUrl });
    }

    /**
     * Layout sent to native code: [matchId, currentPlayerIndex, matchState ordinal, automatch "1"/"0",
     * participants...]. With 2 participants the array has 6 entries and the participants sit at
     * indexes 4 and 5.
     */
    public static void createTurnbasedMatch(String backendId, String matchId, String[] participants, int currentPlayerIndex,
            MultiplayerTypes.MultiplayerMatchStatus matchState, byte[] turnData, boolean automatch)
    {
        // Four fixed header slots come before the participants; an empty participants array gives
        // a four-entry array, while a null one throws here before anything is sent.
        String[] data = new String[4 + participants.length];
        data[0] = matchId;
        data[1] = String.valueOf(currentPlayerIndex);
        // Only the ordinal crosses to native code, so the order of MultiplayerMatchStatus entries
        // is part of this layout.
        data[2] = String.valueOf(matchState.ordinal());
        data[3] = automatch ? "1" : "0";
        for (int i = 0; i < participants.length; i++)
        {
            data[i + 4] = participants[i];
        }
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_CREATE_TURNBASED_GAME.ordinal(), backendId, data, turnData);
    }

    /**
     * The entry is removed on the caller's thread, so every later call for this id finds nothing
     * and does nothing at once, while the backend's own dispose runs later on the UI thread.
     */
    public static void dispose(String backendId)
    {
        final MultiplayerBackend backend = backends.remove(backendId);
        if (backend != null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    backend.dispose();
                }
            });
        }
    }

    public static void finishTurnBasedGame(String backendId, String matchId, final byte[] data,
            String[] participantIds, int[] scores)
    {
        MultiplayerBackend backend = backends.get(backendId);
        // Results are built on the caller's thread even when no backend is registered. Participant
        // i gets scores[i] and i + 1, a 1-based position taken from array order rather than from
        // the scores: ids {"a","b"} with scores {10,4} give ("a",10,1) and ("b",4,2). scores must
        // be at least as long as participantIds, or the loop throws
        // ArrayIndexOutOfBoundsException.
        final ArrayList<MultiplayerParticipantResult> results = new ArrayList<MultiplayerParticipantResult>(
                participantIds.length);
        for (int i = 0, mx = participantIds.length; i < mx; i++)
        {
            MultiplayerParticipantResult result = new MultiplayerParticipantResult(participantIds[i], scores[i], i + 1);
            results.add(result);
        }

        if (backend != null)
        {
            // Final copies let the anonymous Runnable capture the local backend and the non-final
            // matchId parameter.
            final MultiplayerBackend fBackend = backend;
            final String fMatchId = matchId;
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    fBackend.finishTurnBasedGame(fMatchId, data, results);
                }
            });
        }
    }

    /**
     * Each fire method sends the ordinal of its own CallbackType with the backend id and, where
     * present, its arguments as strings; the success and failure pairs differ only in that
     * ordinal.
     */
    public static void fireOnCancelMatchFailure(String backendId, String matchId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_CANCEL_MATCH_FAILURE.ordinal(), backendId, new String[] { matchId });
    }

    public static void fireOnCancelMatchSuccess(String backendId, String matchId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_CANCEL_MATCH_SUCCESS.ordinal(), backendId, new String[] { matchId });
    }

    /**
     * Sends no string array at all, only the callback id, type and backend id.
     */
    public static void fireOnCloseUI(String backendId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_CLOSE_UI.ordinal(), backendId);
    }

    public static void fireOnFinishMatchFailure(String backendId, String matchId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_FINISH_MATCH_FAILURE.ordinal(), backendId, new String[] { matchId });
    }

    public static void fireOnFinishMatchSuccess(String backendId, String matchId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_FINISH_MATCH_SUCCESS.ordinal(), backendId, new String[] { matchId });
    }

    /**
     * The single string sent is the playerId argument.
     */
    public static void fireOnInvitationReceived(String backendId, String playerId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_INVITATION_RECEIVED.ordinal(), backendId, new String[] { playerId });
    }

    public static void fireOnInvitationRemoved(String backendId, String invitationId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_INVITATION_REMOVED.ordinal(), backendId, new String[] { invitationId });
    }

    public static void fireOnLeaveMatchFailure(String backendId, String matchId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_LEAVE_MATCH_FAILURE.ordinal(), backendId, new String[] { matchId });
    }

    public static void fireOnLeaveMatchSuccess(String backendId, String matchId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_LEAVE_MATCH_SUCCESS.ordinal(), backendId, new String[] { matchId });
    }

    public static void fireOnLoginFailure(String backendId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_LOGIN_FAILURE.ordinal(), backendId);
    }

    /**
     * The player id is the only string sent with a successful login.
     */
    public static void fireOnLoginSuccess(String backendId, String playerId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_LOGIN_SUCCESS.ordinal(), backendId, new String[] { playerId });
    }

    public static void fireOnLogoutSuccess(String backendId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_LOGOUT_SUCCESS.ordinal(), backendId);
    }

    public static void fireOnMatchRemoved(String backendId, String matchId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_MATCH_REMOVED.ordinal(), backendId, new String[] { matchId });
    }

    public static void fireOnMatchReceived(String backendId, String matchId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_MATCH_RECEIVED.ordinal(), backendId, new String[] { matchId });
    }

    public static void fireOnRequestRematchFailure(String backendId, String matchId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_REQUEST_REMATCH_FAILURE.ordinal(), backendId, new String[] { matchId });
    }

    public static void fireOnRequestRematchSuccess(String backendId, String matchId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_REQUEST_REMATCH_SUCCESS.ordinal(), backendId, new String[] { matchId });
    }

    public static void fireOnRequestResumableMatchesFailure(String backendId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_REQUEST_RESUMABLE_MATCHES_FAILURE.ordinal(), backendId);
    }

    /**
     * The count is sent as a decimal string, for example 3 becomes "3".
     */
    public static void fireOnRequestResumableMatchesSuccess(String backendId, int numberOfMatches)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_REQUEST_RESUMABLE_MATCHES_SUCCESS.ordinal(), backendId, new String[] { String.valueOf(numberOfMatches) });
    }

    /**
     * The flag is encoded as "1" for true and "0" for false, the same encoding used for automatch
     * and for the start-game failure flag.
     */
    public static void fireOnResumeMatchFailure(String backendId, boolean hasData)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_RESUME_MATCH_FAILURE.ordinal(), backendId, new String[] { hasData ? "1" : "0" });
    }

    public static void fireOnResumeMatchSuccess(String backendId, String matchId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_RESUME_MATCH_SUCCESS.ordinal(), backendId, new String[] { matchId });
    }

    public static void fireOnSendTurndataFailure(String backendId, String matchId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_SEND_TURNDATA_FAILURE.ordinal(), backendId, new String[] { matchId });
    }

    public static void fireOnSendTurndataSuccess(String backendId, String matchId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_SEND_TURNDATA_SUCCESS.ordinal(), backendId, new String[] { matchId });
    }

    /**
     * The boolean becomes "1" or "0" as the single string argument.
     */
    public static void fireOnStartTurnbasedGameFailure(String backendId, boolean hasProposedOutMatch)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_START_TURNBASED_GAME_FAILURE.ordinal(), backendId, new String[] { hasProposedOutMatch ? "1" : "0" });
    }

    public static void fireOnStartTurnbasedGameSuccess(String backendId, String matchId)
    {
        NativeMessageHandler.fireNativeCallback(callbackId, CallbackType.CALLBACK_START_TURNBASED_GAME_SUCCESS.ordinal(), backendId, new String[] { matchId });
    }

    /**
     * Synchronous; returns the ordinal of the backend's state, or the ordinal of
     * PARTICIPANT_STATUS_UNKNOWN when no backend is registered, so native code sees the same kind
     * of number in both cases.
     */
    public static int getParticipantStatus(final String backendId, final String matchId,
            final String participantId)
    {
        MultiplayerBackend backend = backends.get(backendId);
        if (backend != null)
        {
            return backend.getParticipantStatus(matchId, participantId).ordinal();
        } else
        {
            return MultiplayerTypes.MultiplayerParticipantState.PARTICIPANT_STATUS_UNKNOWN.ordinal();
        }
    }

    /**
     * Synchronous; null means either that no backend is registered or that the backend itself
     * returned null.
     */
    public static String getPendingMatch(String backendId)
    {
        MultiplayerBackend backend = backends.get(backendId);
        if (backend != null)
        {
            return backend.getPendingMatch();
        } else
        {
            return null;
        }
    }

    /**
     * Must follow a successful create for the same id; otherwise nothing is posted and nothing is
     * reported.
     */
    public static void init(String backendId)
    {
        final MultiplayerBackend backend = backends.get(backendId);
        if (backend != null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    backend.init();
                }
            });
        }
    }

    /**
     * Posted to the UI thread; leave results come back only through fireOnLeaveMatchSuccess or
     * fireOnLeaveMatchFailure.
     */
    public static void leaveTurnBasedGame(final String backendId, final String matchId)
    {
        final MultiplayerBackend backend = backends.get(backendId);
        if (backend != null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    backend.leaveTurnBasedGame(matchId);
                }
            });
        }
    }

    /**
     * Posted to the UI thread; the login outcome arrives separately through fireOnLoginSuccess or
     * fireOnLoginFailure.
     */
    public static void login(final String backendId)
    {
        final MultiplayerBackend backend = backends.get(backendId);
        if (backend != null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    backend.login();
                }
            });
        }
    }

    public static void logout(final String backendId)
    {
        final MultiplayerBackend backend = backends.get(backendId);
        if (backend != null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    backend.logout();
                }
            });
        }
    }

    /**
     * All three values go to the backend unchanged on the UI thread; image bytes return to native
     * code separately through createAvatar.
     */
    public static void requestAvatar(final String backendId, final String nativeId, final String url,
            final boolean silhouette)
    {
        final MultiplayerBackend backend = backends.get(backendId);
        if (backend != null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    backend.requestAvatar(nativeId, url, silhouette);
                }
            });
        }
    }

    /**
     * Posted to the UI thread; canRematch is the synchronous check for the same match.
     */
    public static void requestRematch(final String backendId, final String matchId)
    {
        final MultiplayerBackend backend = backends.get(backendId);
        if (backend != null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    backend.requestRematch(matchId);
                }
            });
        }
    }

    /**
     * The number of matches found comes back later as a string through
     * fireOnRequestResumableMatchesSuccess.
     */
    public static void requestResumableMatches(final String backendId)
    {
        final MultiplayerBackend backend = backends.get(backendId);
        if (backend != null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    backend.requestResumableMatches();
                }
            });
        }
    }

    /**
     * The data array is captured by reference, so changes the caller makes to it before the UI
     * thread runs are seen by the backend.
     */
    public static void sendTurnData(final String backendId, final String matchId,
            final String participantId, final byte[] data)
    {
        final MultiplayerBackend backend = backends.get(backendId);
        if (backend != null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    backend.sendTurnData(matchId, participantId, data);
                }
            });
        }
    }

    /**
     * The opponent bounds, seed and variant are passed on unchanged; no range check happens here,
     * so any constraint between minOpponents and maxOpponents is left to the backend.
     */
    public static void startTurnBasedGame(final String backendId, final boolean showAutoMatch,
            final int minOpponents, final int maxOpponents, final long randomSeed, final int variant)
    {
        final MultiplayerBackend backend = backends.get(backendId);
        if (backend != null)
        {
            FrameworkWrapper.getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    backend.startTurnBasedGame(showAutoMatch, minOpponents, maxOpponents, randomSeed, variant);
                }
            });
        }
    }
}
