package com.hg.framework;

import android.content.Intent;
import android.net.Uri;

import com.hg.framework.manager.SocialGamingManager;
import com.hg.framework.manager.SocialGamingScore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Leaderboard functionality of the Google Play backend.
 */
class LeaderboardHandler {
	/**
	 * Callback receiving the loaded scores.
	 */
	private class ScoreLoadCallback implements com.google.android.gms.common.api.j<com.google.android.gms.games.a.j.b> {

		/** Id of the module associated with the callback. */
		private String moduleIdentifier;

		/** Player's Id. */
		private String playerId;

		/** Player's Name. */
		private String playerName;

		/** Leaderboard Id. */
		private String leaderboardId;

		/** If the local player's score should be included. */
		private boolean includeLocalPlayer;

		/**
		 * Constructor.
		 * 
		 * @param moduleIdentifier
		 *            the identifier of the module associated to this callback
		 * @param leaderboardId
		 *            the leader board
		 * @param playerId
		 *            the player id
		 * @param playerName
		 *            the player's name
		 * @param includeLocalPlayer
		 *            if the local player's score should be included
		 */
		ScoreLoadCallback(String moduleIdentifier, String leaderboardId, String playerId, String playerName,
				boolean includeLocalPlayer) {
			super();
			this.moduleIdentifier = moduleIdentifier;
			this.playerId = playerId;
			this.playerName = playerName;
			this.leaderboardId = leaderboardId;
			this.includeLocalPlayer = includeLocalPlayer;
		}

		/* (non-Javadoc)
		 * @see com.google.android.gms.common.api.j#a(com.google.android.gms.games.a.j.b)
		 */
		@Override
		public void a(com.google.android.gms.games.a.j.b result) {

			// Initialization
			StringBuilder sb = new StringBuilder();
			if (debugLogging) {
				sb.append("SocialGamingBackendGooglePlay(): onScoresLoaded()\n");
				sb.append("    StatusCode: ").append(result.b().d()).append("\n");
				sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(sb.toString());
			}

			// Gets the score wrapper
			int statusCode = result.b().d();
			com.google.android.gms.games.a.f scores = result.c();

			// Report result
			if (statusCode != 0) {

				// Both the failure and success events carry the unmapped id that the game passed
				// to loadScores.
				SocialGamingManager.fireOnFailedToReceiveScores(backend.getModuleIdentifier(), this.leaderboardId);
				// On failure scores may be null, so it is checked before a() is called.
				if (scores != null) {
					scores.a();
				}

			} else {

				// Parses the scores
				boolean localPlayerIncluded = false;
				int dataSize = scores.b();
				ArrayList<SocialGamingScore> allScores = new ArrayList<SocialGamingScore>(dataSize);

				for (int index = 0; index < dataSize; index++) {
					com.google.android.gms.games.a.e score = scores.b(index);

					// The comparison uses the player id captured when the load started, not the
					// player current at callback time.
					boolean isPlayer = this.playerId.equals(score.j().b());
					// With includeLocalPlayer false, only the local player's entry is dropped; all
					// other entries are kept.
					if (this.includeLocalPlayer || !isPlayer) {

						if (isPlayer) {
							localPlayerIncluded = true;
						}

						Uri iconUri = score.h();
						// A missing icon is passed on as an empty string, never null.
						String iconUrl = (iconUri != null) ? iconUri.toString() : "";
						// Announce the player of this score
						SocialGamingManager.fireOnCreatePlayer(moduleIdentifier, score.j().b(),
								score.j().c(), iconUrl);
						allScores.add(new SocialGamingScore(score.j().b(), score.j().c(), score.e()));
					}
				}
				// Ensures that we report the local player score too
				if (!localPlayerIncluded && this.includeLocalPlayer) {
					// Appended after the loaded entries with score 0 and the name captured at load
					// time, so it is always last whatever its rank.
					allScores.add(new SocialGamingScore(this.playerId, this.playerName, 0));
				}

				scores.a();

				// Send the scores
				SocialGamingManager.fireOnScoresReceived(backend.getModuleIdentifier(), this.leaderboardId,
						allScores);
			}
		}
	}

	/** Maps leaderboard ids to Google Play leaderboard ids. */
	private HashMap<String, String> leaderboardMappings = new HashMap<String, String>();

	/** Reference to the Google Play backend. */
	private SocialGamingBackendGooglePlay backend;

	/** If true, additional informations are logged in the debug log. */
	private boolean debugLogging;

	/**
	 * Constructor.
	 * 
	 * @param backend
	 *            reference to GooglePlay backend.
	 * @param properties
	 *            the modules properties to retrieve configuration data from.
	 * @param debugLogging
	 *            if true, additional informations are logged in the debug log.
	 */
	LeaderboardHandler(SocialGamingBackendGooglePlay backend, HashMap<String, String> properties , boolean debugLogging) {
		this.backend = backend;
		this.debugLogging = debugLogging;

		// Parse leaderboards
		StringBuilder sb = null;
		if (this.debugLogging) {
			sb = new StringBuilder();
			sb.append("SocialGamingBackendGooglePlay(").append(backend.getModuleIdentifier()).append("): Leaderboard Mappings:");
		}

		// Reads googleplay.leaderboard.0, .1, and so on up to the first index without a gameId; a
		// gap ends the scan, so entries after a missing index are ignored.
		for (int i = 0;; i++) {
			String gameId = FrameworkWrapper
					.getStringProperty("googleplay.leaderboard." + i + ".gameId", properties, null);
			if (gameId == null) {
				break;
			}

			// storeId defaults to gameId, so an entry with only a gameId maps to itself.
			String storeId = FrameworkWrapper.getStringProperty("googleplay.leaderboard." + i + ".storeId",
					properties, gameId);

			// A gameId repeated at a later index replaces the earlier mapping.
			this.leaderboardMappings.put(gameId, storeId);
			if (debugLogging && (sb != null)) {
				sb.append("\n    ").append(gameId).append(" -> ").append(storeId);
			}
		}

		if (this.debugLogging && (sb != null)) {
			FrameworkWrapper.logDebug(sb.toString());
		}
	}

	/**
	 * Resolve a Leaderboard id using this handlers mappings
	 * 
	 * @param leaderboardId
	 *            the game's leaderboard id
	 * @return the Google Play leaderboard id
	 */
	private String resolveLeaderboardId(String leaderboardId) {
		String resolved = this.leaderboardMappings.get(leaderboardId);
		// Unmapped ids pass through unchanged; for example, "best" with no entry is sent as
		// "best".
		return (resolved != null) ? resolved : leaderboardId;
	}

	/**
	 * Displays the <i>score management UI</i>, for the given leaderboard or, if none is given, for all leaderboards.
	 * 
	 * @param leaderboardId
	 *            the identifier of the desired leaderboard.
	 */
	void showLeaderboard(String leaderboardId) {
		// Shows the management UI
		GameHelperManager manager = GameHelperManager.getInstance();

		// Null or empty opens the screen for all leaderboards.
		if ((leaderboardId == null) || "".equals(leaderboardId)) {
			// Default Leaderboard
			Intent intent = com.google.android.gms.games.c.h.a(this.backend.getApiClient());
			FrameworkWrapper.getActivity().startActivityForResult(intent,
					manager.getResultListenerId());
		} else {
			// Custom Leaderboard.
			String leaderboardIdMapped = resolveLeaderboardId(leaderboardId);
			Intent intent = com.google.android.gms.games.c.h.a(this.backend.getApiClient(),
					leaderboardIdMapped);
			FrameworkWrapper.getActivity().startActivityForResult(intent,
					manager.getResultListenerId());
		}
	}

	/**
	 * Submits a score to the specified leaderboard. Fires an <code>onScoreSubmitted</code> event if the submission
	 * call succeeds, otherwise an <code>onFailedToSubmitScore</code> event.
	 * 
	 * @param leaderboardId
	 *            the identifier for the leaderboard to update.
	 * @param score
	 *            the new raw score
	 */
	void submitScore(String leaderboardId, long score) {
		String leaderboardIdMapped = resolveLeaderboardId(leaderboardId);
		try {
			// Only an exception thrown by this call leads to the failure event; both events carry
			// the unmapped id.
			com.google.android.gms.games.c.h.a(backend.getApiClient(), leaderboardIdMapped, score);
			SocialGamingManager.fireOnScoreSubmitted(backend.getModuleIdentifier(), leaderboardId, score);
		} catch (Exception e) {
			SocialGamingManager.fireOnFailedToSubmitScore(backend.getModuleIdentifier(), leaderboardId, score);
		}
	}

	/**
	 * Loads a specified leaderboard's scores for a given time scope. Fires an <code>onScoresReceived</code> event
	 * with the list of the leaderboard's <code>SocialGamingScore</code> objects once they were retrieved.
	 * 
	 * @param leaderboardId
	 *            the identifier for the leaderboard.
	 * @param scope
	 *            the scope of the query.
	 * @param timeScope
	 *            the time scope of the query.
	 * @param includeLocalPlayer
	 *            if <code>true</code>, then the current player's score will be included in the results if it wasn't and
	 *            a default score object with zero value is created as return value; otherwise the current player's
	 *            score is left out.
	 */
	void loadScores(String leaderboardId, SocialGamingScore.Context scope, SocialGamingScore.Timescope timeScope,
			boolean includeLocalPlayer) {
		String leaderboardIdMapped = resolveLeaderboardId(leaderboardId);

		// Converts the scope
		int collection;
		// Friends and UserOnly both map to 1 and every other scope to 0; a null scope throws
		// NullPointerException in this switch.
		switch (scope) {
		case Friends:
		case UserOnly:
			collection = 1;
			break;
		default:
			collection = 0;
			break;
		}

		// Converts the time scope
		int timescope;

		// Day maps to 0, Week to 1 and any other value to 2; a null time scope throws
		// NullPointerException.
		switch (timeScope) {
		case Day:
			timescope = 0;
			break;
		case Week:
			timescope = 1;
			break;
		default:
			timescope = 2;
			break;
		}

		// Requests the scores
		com.google.android.gms.games.g currentPlayer = com.google.android.gms.games.c.l
				.b(this.backend.getApiClient());

		// At most 25 entries are requested. The player's id and name are captured now, and the
		// callback uses them to match and pad the results.
		com.google.android.gms.games.c.h.a(
				this.backend.getApiClient(), leaderboardIdMapped, timescope, collection, 25)
				.a(new ScoreLoadCallback(this.backend.getModuleIdentifier(), leaderboardId, currentPlayer
				.b(), currentPlayer.c(), includeLocalPlayer));
	}
}
