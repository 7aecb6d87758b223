/*
 * Names every call the social gaming manager can make on a backend, grouped by feature: login and
 * logout, achievements unlocked or set to a progress with a flag for the server, leaderboard
 * scores sent, requested or shown for a context and time span, quests and their events and
 * milestones, player requests sent, accepted or dismissed, and player images. init and dispose
 * bracket the backend's use, and results go back to the manager rather than through return values,
 * as every method is void.
 */
package com.hg.framework.manager;

import com.hg.framework.manager.SocialGamingManager.ImageRequestType;
import com.hg.framework.manager.SocialGamingRequest.RequestType;
import com.hg.framework.manager.SocialGamingScore.Context;
import com.hg.framework.manager.SocialGamingScore.Timescope;

/**
 * A social gaming service as SocialGamingManager calls it, on the UI thread. Backends have a
 * public constructor taking (String moduleIdentifier, HashMap properties).
 */
public interface SocialGamingBackend {

	void acceptQuest(String questID);

	void acceptRequest(String requestID);

	void claimQuest(String questID, String milestoneID);

	void dismissRequest(String requestID);

	void dispose();

	void getRequests(boolean forceReload);

	void init();

	void loadQuests();

	void login();

	void logout();

	void requestAchievements();

	void requestImage(String playerIdentifier, ImageRequestType imageType, String imageURL);

	void requestScores(String leaderboardID, Context leaderboardContext, Timescope timescope, boolean includePlayerData);

	void sendQuestEvent(String eventID, int increment);

	void sendRequest(RequestType requestType, byte[] requestData, byte[] iconData, String description);

	void sendScore(String leaderboardID, long score);

	void setAchievementProgress(String achievementID, int progress, boolean propagateToServer);

	void showAchievements();

	/**
	 * Context and Timescope here are the nested enums of SocialGamingScore, not Android's Context.
	 */
	void showLeaderboard(String leaderboardID, Context leaderboardContext, Timescope timescope);

	void showQuests(String questID);

	void showRequests();

	void unlockAchievement(String achievementID, boolean propagateToServer);
}
