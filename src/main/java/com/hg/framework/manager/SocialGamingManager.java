/*
 * Connects the native side to named social gaming backends and carries their events back. create()
 * builds each backend by reflection and stores it in a static map under its name. Each command
 * method looks the name up on the caller's thread. If no backend is found it returns silently;
 * otherwise it posts the backend call to the activity's UI thread. The fire* methods flatten event
 * data into string arrays and hand them to NativeMessageHandler, together with the id set by
 * configure() (0 until then) and the ordinal of a NativeCallback constant. SocialGamingRequest
 * calls back into fireOnCreateNativeRequest and fireOnAddNativeRequestRecipient when a request is
 * replayed to native code.
 */
package com.hg.framework.manager;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.NativeMessageHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helper class for Java-side SocialGaming API.
 * <p/>
 * Calls are forwarded to the registered backends on the UI thread. Events are
 * passed to the native side with the callback ID set via configure(int callbackID).
 */
public class SocialGamingManager {
	/**
	 * The ordinal of each constant is the event code the native side receives. Inserting, removing
	 * or reordering a constant shifts the code of every constant after it, so this order must
	 * match the native side's table.
	 */
	private enum NativeCallback {
		CALLBACK_FIRE_ON_LOGIN,
		CALLBACK_FIRE_ON_LOGIN_FAILED,
		CALLBACK_FIRE_ON_LOGOUT,
		CALLBACK_FIRE_ON_CREATE_PLAYER,
		CALLBACK_FIRE_ON_IMAGE_LOADED,
		CALLBACK_FIRE_ON_SOCIAL_GAMING_UI_CLOSED,
		CALLBACK_FIRE_ON_SCORE_SUBMITTED,
		CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_SCORE,
		CALLBACK_FIRE_ON_SCORES_RECEIVED,
		CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_SCORES,
		CALLBACK_FIRE_ON_ACHIEVEMENTS_RECEIVED,
		CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_ACHIEVEMENTS,
		CALLBACK_FIRE_ON_ACHIEVEMENT_UNLOCKED,
		CALLBACK_FIRE_ON_ACHIEVEMENT_SUBMITTED,
		CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_ACHIEVEMENT,
		CALLBACK_FIRE_ON_CREATE_NATIVE_REQUEST,
		CALLBACK_FIRE_ON_ADD_NATIVE_REQUEST_RECIPIENT,
		CALLBACK_FIRE_ON_REQUEST_SENT,
		CALLBACK_FIRE_ON_FAILED_TO_SEND_REQUEST,
		CALLBACK_FIRE_ON_REQUEST_ACCEPTED,
		CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_REQUEST,
		CALLBACK_FIRE_ON_REQUEST_DISMISSED,
		CALLBACK_FIRE_ON_FAILED_TO_DISMISS_REQUEST,
		CALLBACK_FIRE_ON_RECEIVED_REQUESTS,
		CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_REQUESTS,
		CALLBACK_FIRE_ON_REQUEST_RECEIVED,
		CALLBACK_FIRE_ON_REQUEST_REMOVED,
		CALLBACK_FIRE_ON_REQUESTS_SELECTED,
		CALLBACK_FIRE_ON_QUEST_ACCEPTED,
		CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_QUEST,
		CALLBACK_FIRE_ON_QUEST_CLAIMED,
		CALLBACK_FIRE_ON_FAILED_TO_CLAIM_QUEST,
		CALLBACK_FIRE_ON_QUEST_RECEIVED,
		CALLBACK_FIRE_ON_QUESTS_LOADED,
		CALLBACK_FIRE_ON_FAILED_TO_LOAD_QUESTS,
		CALLBACK_FIRE_ON_QUEST_COMPLETED
	}

	/**
	 * Backends keyed by the name given to create(). A second create() with the same name replaces
	 * the map entry, and dispose() removes it. Every command method resolves its id argument
	 * against this map.
	 */
	private static HashMap<String, SocialGamingBackend> backends;
	/**
	 * Passed as the first argument of every native callback. It stays 0 until configure() runs,
	 * and a new value affects only events fired after the change.
	 */
	private static int callbackId;

	static {
		SocialGamingManager.backends = new HashMap<String, SocialGamingBackend>();
		SocialGamingManager.callbackId = 0;
	}

	/**
	 * The class must be assignable to SocialGamingBackend and expose a public (String, HashMap)
	 * constructor. Any failure, such as an unknown class, a missing constructor, an exception
	 * thrown by the constructor or a failed cast, is caught, printed and turned into a null
	 * return.
	 */
	private static SocialGamingBackend createBackend(final String name,
													 final String className, final HashMap<String, String> arguments) {

		SocialGamingBackend backend;
		try {
			backend = (SocialGamingBackend) Class
					.forName(className)
					.getConstructor(String.class, HashMap.class)
					.newInstance(new Object[]{name, arguments});
		} catch (final Exception e) {
			e.printStackTrace();
			backend = null;
		}
		return backend;
	}

	/**
	 * The backend is resolved now, on the calling thread, and captured in the runnable. An unknown
	 * serviceId is a no-op that sends no failure event to native code, and this pattern is
	 * repeated by every command method below.
	 */
	public static void acceptQuest(final String serviceId, final String questId) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(serviceId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.acceptQuest(questId);
				}
			});
		}
	}

	public static void acceptRequest(final String serviceId, final String requestIdentifier) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(serviceId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.acceptRequest(requestIdentifier);
				}
			});
		}
	}

	public static void claimQuest(final String serviceId, final String questId, final String milestoneId) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(serviceId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.claimQuest(questId, milestoneId);
				}
			});
		}
	}

	/**
	 * Call this before any event is fired, otherwise events carry the default id 0.
	 */
	public static void configure(final int callbackId) {
		SocialGamingManager.callbackId = callbackId;
	}

	/**
	 * When reflection fails the map is left untouched, so an earlier backend registered under the
	 * same name stays active and false is returned.
	 */
	public static boolean create(final String name, final String className, final HashMap<String, String> arguments) {
		boolean success;
		final SocialGamingBackend backend = SocialGamingManager.createBackend(name, className, arguments);
		if (backend != null) {
			SocialGamingManager.backends.put(name, backend);
			success = true;
		} else {
			success = false;
		}
		return success;
	}

	public static void dismissRequest(final String serviceId, final String requestIdentifier) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(serviceId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.dismissRequest(requestIdentifier);
				}
			});
		}
	}

	/**
	 * The entry is removed immediately, so later commands for this name become no-ops even before
	 * backend.dispose() runs. Calls already posted to the UI thread keep their captured backend
	 * reference and still run.
	 */
	public static void dispose(final String name) {
		final SocialGamingBackend backend = SocialGamingManager.backends.remove(name);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.dispose();
				}
			});
		}
	}

	/**
	 * In the fire methods the id argument is the backend name, sent as the event's source. The
	 * remaining values travel as a string array whose layout the native side must decode in the
	 * same order.
	 */
	public static void fireOnAchievementSubmitted(final String id, final String achievementId) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_ACHIEVEMENT_SUBMITTED.ordinal(), id, new String[] { achievementId });
	}

	public static void fireOnAchievementUnlocked(final String id, final String achievementId) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_ACHIEVEMENT_UNLOCKED.ordinal(), id, new String[] { achievementId });
	}

	/**
	 * Each achievement occupies four consecutive slots: id, pending steps, total steps, and "1" or
	 * "0" for unlocked. With two achievements the array has 8 entries, and the second one starts
	 * at index 4. An empty list sends a zero-length array rather than null.
	 */
	public static void fireOnAchievementsReceived(final String id, final ArrayList<SocialGamingAchievement> achievements) {
		final String[] data = new String[achievements.size() * 4];
		SocialGamingAchievement achievement;
		for (int i = 0, l = achievements.size(); i < l; i++) {
			achievement = achievements.get(i);
			data[(i * 4) + 0] = achievement.achievementId;
			data[(i * 4) + 1] = String.valueOf(achievement.pendingSteps);
			data[(i * 4) + 2] = String.valueOf(achievement.totalSteps);
			data[(i * 4) + 3] = (achievement.unlocked ? "1" : "0");
		}
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_ACHIEVEMENTS_RECEIVED.ordinal(), id, data);
	}

	/**
	 * The status is encoded by its ordinal (PENDING 0, ACCEPTED 1) and hasAccepted as "1" or "0".
	 * The native side matches this recipient to its request through requestIdentifier.
	 */
	public static void fireOnAddNativeRequestRecipient(final String backendId, final String requestIdentifier, final String recipientId, final SocialGamingRequest.RecipientStatus status, final boolean hasAccepted) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_ADD_NATIVE_REQUEST_RECIPIENT
				.ordinal(), backendId, new String[] { requestIdentifier, recipientId, String.valueOf(status.ordinal()), (hasAccepted ? "1" : "0") });
	}

	/**
	 * The request type is sent as its ordinal (GIFT 0, WISH 1). The raw byte payload goes in the
	 * separate binary argument rather than the string array.
	 */
	public static void fireOnCreateNativeRequest(final String backendId, final String requestIdentifier, final String message, final SocialGamingRequest.RequestType requestType, final byte[] data) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_CREATE_NATIVE_REQUEST
				.ordinal(), backendId, new String[] { requestIdentifier, message, String.valueOf(requestType.ordinal()) }, data);
	}

	/**
	 * The data array is always three strings in the order player id, player name, thumbnail URL.
	 */
	public static void fireOnCreatePlayer(final String id, final String playerId, final String playerName, final String thumbnailUrl) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_CREATE_PLAYER.ordinal(), id, new String[] { playerId, playerName,
				thumbnailUrl });
	}

	public static void fireOnFailedToAcceptQuest(final String backendId, final String questId) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_QUEST
				.ordinal(), backendId, new String[] { questId });
	}

	public static void fireOnFailedToAcceptRequest(final String backendId, final String requestIdentifier) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_FAILED_TO_ACCEPT_REQUEST
				.ordinal(), backendId, new String[] { requestIdentifier });
	}

	public static void fireOnFailedToClaimQuest(final String backendId, final String questId, final String milestoneId) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_FAILED_TO_CLAIM_QUEST
				.ordinal(), backendId, new String[] { questId, milestoneId });
	}

	public static void fireOnFailedToDismissRequest(final String backendId, final String requestIdentifier) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_FAILED_TO_DISMISS_REQUEST
				.ordinal(), backendId, new String[] { requestIdentifier });
	}

	/**
	 * Events with no payload pass a null array instead of an empty one.
	 */
	public static void fireOnFailedToLoadQuests(final String backendId) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_FAILED_TO_LOAD_QUESTS
				.ordinal(), backendId, null);
	}

	public static void fireOnFailedToReceiveAchievements(final String backendId) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_ACHIEVEMENTS
				.ordinal(), backendId, null);
	}

	/**
	 * hasMore is encoded as "1" or "0" in the only slot of the array.
	 */
	public static void fireOnFailedToReceiveRequests(final String backendId, final boolean hasMore) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_REQUESTS
				.ordinal(), backendId, new String[] { String.valueOf(hasMore ? 1 : 0) });
	}

	public static void fireOnFailedToReceiveScores(final String backendId, final String leaderboardId) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_FAILED_TO_RECEIVE_SCORES
				.ordinal(), backendId, new String[] { leaderboardId });
	}

	/**
	 * allowRetry is sent as "1" or "0".
	 */
	public static void fireOnFailedToSendRequest(final String backendId, final boolean allowRetry) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_FAILED_TO_SEND_REQUEST
				.ordinal(), backendId, new String[] { String.valueOf((allowRetry ? 1 : 0)) });
	}

	public static void fireOnFailedToSubmitAchievement(final String id, final String achievementId) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_ACHIEVEMENT
				.ordinal(), id, new String[] { achievementId });
	}

	/**
	 * The score value travels as its decimal string, for example 1500 becomes "1500".
	 */
	public static void fireOnFailedToSubmitScore(final String id, final String leaderboardId, final long value) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_FAILED_TO_SUBMIT_SCORE
				.ordinal(), id, new String[] { leaderboardId, String.valueOf(value) });
	}

	/**
	 * Four strings (image id, type ordinal, width, height) go in the array, with the pixel bytes
	 * passed separately. A player avatar 64 pixels square would send "0", "64", "64" after the
	 * image id.
	 */
	public static void fireOnImageLoaded(final String id, final String imageId, final ImageRequestType type, final int width, final int height, final byte[] pixels) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_IMAGE_LOADED
				.ordinal(), id, new String[] { imageId, String.valueOf(type.ordinal()), String.valueOf(width), String.valueOf(height) }, pixels);
	}

	public static void fireOnLogin(final String id, final String playerId) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_LOGIN.ordinal(), id, new String[] { playerId });
	}

	public static void fireOnLoginFailed(final String id) {
		// Login failure and logout use the overload that takes no data argument at all, unlike the
		// events that pass null.
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_LOGIN_FAILED.ordinal(), id);
	}

	public static void fireOnLogout(final String id) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_LOGOUT.ordinal(), id);
	}

	public static void fireOnQuestAccepted(final String backendId, final String questId) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_QUEST_ACCEPTED
				.ordinal(), backendId, new String[] { questId });
	}

	public static void fireOnQuestClaimed(final String backendId, final String questId) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_QUEST_CLAIMED
				.ordinal(), backendId, new String[] { questId });
	}

	public static void fireOnQuestCompleted(final String backendId, final String questId, final String milestoneId) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_QUEST_COMPLETED
				.ordinal(), backendId, new String[] { questId, milestoneId });
	}

	/**
	 * Eleven strings in fixed order: id, name, description, impression, start date, end date, icon
	 * URL, banner URL, progress, version, state. The long and int values are sent as decimal
	 * strings, and the pixel bytes are passed separately.
	 */
	public static void fireOnQuestReceived(final String backendId, final String questId, final String name, final String description, final String impression, final long startDate, final long endDate, final String imageUrlIcon, final String imageUrlBanner, final long progress, final long version, final int state, final byte[] pixels) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_QUEST_RECEIVED
				.ordinal(), backendId, new String[] { questId, name, description, impression, String.valueOf(startDate), String.valueOf(endDate), imageUrlIcon, imageUrlBanner, String.valueOf(progress), String
				.valueOf(version), String.valueOf(state) }, pixels);
	}

	public static void fireOnQuestsLoaded(final String backendId) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_QUESTS_LOADED.ordinal(), backendId, null);
	}

	/**
	 * Slot 0 holds the hasMore flag, followed by one request identifier per request. For example,
	 * three requests give an array of length 4 with identifiers at indices 1 to 3.
	 */
	public static void fireOnReceivedRequests(final String backendId, final boolean hasMore, final ArrayList<SocialGamingRequest> requests) {
		final String[] data = new String[requests.size() + 1];
		data[0] = String.valueOf(hasMore ? 1 : 0);
		SocialGamingRequest request;
		for (int i = 0, l = requests.size(); i < l; i++) {
			request = requests.get(i);
			// Replaying the request first fires its create event and its recipient events, so the
			// native side already holds each identifier listed in this event when it arrives.
			request.createNativeRequest();
			data[i + 1] = request.getRequestIdentifier();
		}
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_RECEIVED_REQUESTS
				.ordinal(), backendId, data);
	}

	public static void fireOnRequestAccepted(final String backendId, final String requestIdentifier) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_REQUEST_ACCEPTED
				.ordinal(), backendId, new String[] { requestIdentifier });
	}

	public static void fireOnRequestDismissed(final String backendId, final String requestIdentifier) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_REQUEST_DISMISSED
				.ordinal(), backendId, new String[] { requestIdentifier });
	}

	public static void fireOnRequestReceived(final String backendId, final SocialGamingRequest request) {
		request.createNativeRequest();
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_REQUEST_RECEIVED
				.ordinal(), backendId, new String[] { request.getRequestIdentifier() });
	}

	public static void fireOnRequestRemoved(final String backendId, final String requestIdentifier) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_REQUEST_REMOVED
				.ordinal(), backendId, new String[] { requestIdentifier });
	}

	public static void fireOnRequestSent(final String backendId) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_REQUEST_SENT.ordinal(), backendId, null);
	}

	/**
	 * The layout matches fireOnReceivedRequests, except that slot 0 carries the retryAllowed flag.
	 */
	public static void fireOnRequestsSelected(final String backendId, final ArrayList<SocialGamingRequest> requests, final boolean retryAllowed) {
		final String[] data = new String[requests.size() + 1];
		data[0] = String.valueOf(retryAllowed ? 1 : 0);
		SocialGamingRequest request;
		for (int i = 0, l = requests.size(); i < l; i++) {
			request = requests.get(i);
			request.createNativeRequest();
			data[i + 1] = request.getRequestIdentifier();
		}
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_REQUESTS_SELECTED
				.ordinal(), backendId, data);
	}

	public static void fireOnScoreSubmitted(final String id, final String leaderboardId, final long value) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_SCORE_SUBMITTED
				.ordinal(), id, new String[] { leaderboardId, String.valueOf(value) });
	}

	/**
	 * The leaderboard id sits at index 0, and score i occupies indices 2i+1 (player id) and 2i+2
	 * (value). Two scores give an array of length 5, with the second player at index 3 and its
	 * value at index 4.
	 */
	public static void fireOnScoresReceived(final String id, final String leaderboardId, final ArrayList<SocialGamingScore> scores) {
		final String[] data = new String[1 + (scores.size() * 2)];
		data[0] = leaderboardId;
		SocialGamingScore score;
		for (int i = 0, l = scores.size(); i < l; i++) {
			score = scores.get(i);
			data[i * 2 + 1 + 0] = score.playerId;
			data[i * 2 + 1 + 1] = String.valueOf(score.value);
		}
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_SCORES_RECEIVED
				.ordinal(), id, data);
	}

	public static void fireOnSocialGamingUIClosed(final String id) {
		NativeMessageHandler.fireNativeCallback(SocialGamingManager.callbackId, NativeCallback.CALLBACK_FIRE_ON_SOCIAL_GAMING_UI_CLOSED.ordinal(), id, null);
	}

	public static void getRequests(final String backendId, final boolean retryAllowed) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(backendId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.getRequests(retryAllowed);
				}
			});
		}
	}

	public static void init(final String serviceId) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(serviceId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.init();
				}
			});
		}
	}

	public static void loadQuests(final String backendId) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(backendId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.loadQuests();
				}
			});
		}
	}

	public static void login(final String name) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(name);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.login();
				}
			});
		}
	}

	public static void logout(final String name) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(name);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.logout();
				}
			});
		}
	}

	public static void requestAchievements(final String id) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(id);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.requestAchievements();
				}
			});
		}
	}

	/**
	 * typeIndex is mapped through ImageRequestType.values() inside the runnable. An out-of-range
	 * index therefore throws on the UI thread rather than in this caller.
	 */
	public static void requestImage(final String id, final String imageId, final int typeIndex, final String imageUrl) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(id);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.requestImage(imageId, ImageRequestType.values()[typeIndex], imageUrl);
				}
			});
		}
	}

	/**
	 * The context and timescope indices are ordinals of the SocialGamingScore enums. They are
	 * converted on the UI thread, just as in requestImage.
	 */
	public static void requestScores(final String id, final String leaderboardId, final int contextIndex, final int timescopeIndex, final boolean includePlayerData) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(id);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.requestScores(leaderboardId, SocialGamingScore.Context.values()[contextIndex], SocialGamingScore.Timescope.values()[timescopeIndex], includePlayerData);
				}
			});
		}
	}

	public static void sendQuestEvent(final String backendId, final String eventName, final float delta) {
	}

	/**
	 * The int delta is captured unchanged and forwarded to backend.sendQuestEvent.
	 */
	public static void sendQuestEvent(final String backendId, final String eventName, final int delta) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(backendId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.sendQuestEvent(eventName, delta);
				}
			});
		}
	}

	/**
	 * requestTypeIndex follows RequestType order (GIFT 0, WISH 1), the same ordinal that
	 * fireOnCreateNativeRequest sends back.
	 */
	public static void sendRequest(final String backendId, final int requestTypeIndex, final byte[] requestData, final byte[] iconData, final String description) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(backendId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.sendRequest(SocialGamingRequest.RequestType.values()[requestTypeIndex], requestData, iconData, description);
				}
			});
		}
	}

	public static void sendScore(final String id, final String leaderboardId, final long scoreValue) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(id);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.sendScore(leaderboardId, scoreValue);
				}
			});
		}
	}

	/**
	 * step and relative are passed through unchanged; their interpretation belongs to the backend.
	 */
	public static void setAchievementProgress(final String serviceId, final String achievementId, final int step, final boolean relative) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(serviceId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.setAchievementProgress(achievementId, step, relative);
				}
			});
		}
	}

	public static void showAchievements(final String id) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(id);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.showAchievements();
				}
			});
		}
	}

	public static void showLeaderboard(final String id, final String leaderboardId, final int contextIndex, final int timescopeIndex) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(id);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.showLeaderboard(leaderboardId, SocialGamingScore.Context.values()[contextIndex], SocialGamingScore.Timescope.values()[timescopeIndex]);
				}
			});
		}
	}

	public static void showQuests(final String id, final String questId) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(id);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.showQuests(questId);
				}
			});
		}
	}

	public static void showRequests(final String backendId) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(backendId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.showRequests();
				}
			});
		}
	}

	public static void unlockAchievement(final String serviceId, final String achievementId, final boolean propagateToServer) {
		final SocialGamingBackend backend = SocialGamingManager.backends.get(serviceId);
		if (backend != null) {
			FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
				public void run() {
					backend.unlockAchievement(achievementId, propagateToServer);
				}
			});
		}
	}

	/**
	 * The ordinal is used in both directions: requestImage receives it as typeIndex, and
	 * fireOnImageLoaded sends it back. Reordering these constants changes both mappings.
	 */
	public enum ImageRequestType {
		PLAYER_AVATAR, QUEST_ICON, QUEST_BANNER
	}
}
