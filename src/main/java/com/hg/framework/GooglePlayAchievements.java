/*
 * Keeps a local list of Google Play Games achievements, configured from googleplay.achievement.N.*
 * properties, and reconciles it with server state before serving submissions or requests. Until a
 * load has succeeded, submitProgress() queues its arguments in pendingSubmissions and
 * requestAchievements() sets reloadRequested, and both start at most one load, guarded by
 * loadInProgress. The load callback copies server state into each matching achievement, sets
 * achievementsLoaded, replays the queue and answers a pending request. Results leave through
 * SocialGamingManager events keyed by the backend's module identifier, and reset() returns to the
 * unloaded state so the next call reloads.
 */
package com.hg.framework;

import android.content.Intent;

import com.hg.framework.manager.SocialGamingAchievement;
import com.hg.framework.manager.SocialGamingAchievement.AchievementType;
import com.hg.framework.manager.SocialGamingManager;

import java.util.ArrayList;
import java.util.HashMap;

class GooglePlayAchievements {
	private SocialGamingBackendGooglePlay backend;
	private boolean loggingEnabled = false;
	/**
	 * Set only by a successful load callback and cleared by reset(); while false, submissions are
	 * queued instead of sent.
	 */
	private boolean achievementsLoaded = false;
	/**
	 * Keeps a second submit or request from starting another load while one is still outstanding.
	 */
	private boolean loadInProgress = false;
	private ArrayList<SocialGamingAchievement> achievements = null;
	/**
	 * Submissions made before the first successful load, replayed in arrival order and then
	 * cleared.
	 */
	private ArrayList<PendingSubmission> pendingSubmissions;
	private boolean reloadRequested = false;
	/**
	 * Lookup by local identifier; a duplicate gameId leaves both entries in the list but only the
	 * later one in this map.
	 */
	private HashMap<String, SocialGamingAchievement> achievementsById;

	GooglePlayAchievements(SocialGamingBackendGooglePlay parent, HashMap<String, String> properties, boolean logging) {
		pendingSubmissions = new ArrayList<PendingSubmission>();
		achievementsById = new HashMap<String, SocialGamingAchievement>();
		
		backend = parent;
		this.loggingEnabled = logging;		
		StringBuilder message = null;
		if(loggingEnabled) {
			message = new StringBuilder();
			message.append("SocialGamingBackendGooglePlay(").append(backend.getModuleIdentifier()).append("): Achievement Data:");
		}
		
		achievements = new ArrayList<SocialGamingAchievement>();
		
		int achievementIndex = 0;
		
		// Reads consecutive indices from 0 and stops at the first missing gameId, so a gap ends
		// the list: keys for indices 0, 1 and 3 yield two achievements.
		while(true) {
			String localIdentifier = FrameworkWrapper.getStringProperty("googleplay.achievement." + achievementIndex + ".gameId", properties, null);
			if(localIdentifier == null) {
				break;
			}
			String remoteIdentifier = FrameworkWrapper.getStringProperty("googleplay.achievement." + achievementIndex + ".storeId", properties, localIdentifier);
			String typeString = FrameworkWrapper.getStringProperty("googleplay.achievement." + achievementIndex + ".type", properties, null);
			// Any type string other than default or incremental leaves type null; submitting such
			// an achievement makes the switch below throw, which is reported as a failed
			// submission.
			AchievementType type = null;
			if("default".equals(typeString)) {
				type = AchievementType.DEFAULT;
			} else if("incremental".equals(typeString)) {
				type = AchievementType.INCREMENTAL;
			}
			// With no steps key the count is 1, so a plain submit() of a default achievement is
			// enough to unlock it.
			int steps = FrameworkWrapper.getIntegerProperty("googleplay.achievement." + achievementIndex + ".steps", properties, 1);
			
			SocialGamingAchievement newAchievement = new SocialGamingAchievement(localIdentifier, remoteIdentifier, type, steps);
			achievements.add(newAchievement);
			achievementsById.put(localIdentifier, newAchievement);
			
			if(loggingEnabled && message != null) {
				message.append("\n    Local Identifier:").append(localIdentifier);
				message.append("\n    Remote Identifier:").append(remoteIdentifier);
				message.append("\n    Type:").append(type);
				message.append("\n    Steps:").append(steps);
			}
			achievementIndex++;
		}
		if(loggingEnabled && message != null) {
			FrameworkWrapper.logDebug(message.toString());
		}
	}

	private SocialGamingAchievement getAchievementById(String achievementId) {
		return achievementsById.get(achievementId);
	}

	/**
	 * Linear scan comparing each achievement's name with the server identifier; returns the first
	 * match, or null when none matches.
	 */
	private SocialGamingAchievement findByRemoteId(String remoteId) {
		SocialGamingAchievement achievement;
		int achievementCount = achievements.size();
		for(int i = 0; i < achievementCount; i++) {
			achievement = achievements.get(i);
			if(achievement.name.equals(remoteId)) {
				return achievement;
			}
		}
		return null;
	}

	/**
	 * The callback runs once per load and must leave loadInProgress false on both the success and
	 * failure paths so later calls can start another load.
	 */
	private void loadAchievements() {
		loadInProgress = true;
		com.google.android.gms.games.c.f.a(backend.getApiClient(), true).a(new com.google.android.gms.common.api.j<com.google.android.gms.games.achievement.d.a>() {			
			@Override
			public void a(com.google.android.gms.games.achievement.d.a result) {
				StringBuilder message = null;
				if(loggingEnabled) {
					message = new StringBuilder();
					message.append("SocialGamingBackendGooglePlay(").append(backend.getModuleIdentifier()).append("): onAchievementsLoaded()\n");
					message.append("    StatusCode: ").append(result.b().d()).append("\n");
					message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				}
				int statusCode = result.b().d();
				com.google.android.gms.games.achievement.b resultBuffer = result.c();
				if(achievements == null) {
					// already disposed
					FrameworkWrapper.logInfo("Disposed");
					resultBuffer.a();
					return;
				}
				// After a failed load the next submit or request starts a new one.
				loadInProgress = false;
				// status code 0: loaded successfully
				if(statusCode == 0) {
					int achievementCount = resultBuffer.b();
					if(loggingEnabled && message != null) {
						message.append("\n    AchievementCount: ").append(achievementCount);
					}
					// Server entries with no local match are logged and skipped; local
					// achievements missing from the result keep whatever values they already had.
					for(int i = 0; i < achievementCount; i++) {
						com.google.android.gms.games.achievement.a gmsAchievement = resultBuffer.b(i);
						SocialGamingAchievement achievement = findByRemoteId(gmsAchievement.b());
						if(achievement == null) {
							FrameworkWrapper.logWarning("No achievement matches the remote id: " + gmsAchievement.b());
						} else {
							achievement.unlocked = gmsAchievement.k() == com.google.android.gms.games.achievement.a.STATE_UNLOCKED;
							if(gmsAchievement.c() == com.google.android.gms.games.achievement.a.TYPE_INCREMENTAL) {
								// When the server step count (stored in unlockedSteps) differs
								// from the local totalSteps, pendingSteps rescales the server
								// progress to the local scale: currentSteps 4, unlockedSteps 10,
								// totalSteps 100 gives 4 * 100 / 10 = 40, with integer division
								// truncating.
								if(gmsAchievement.h() != achievement.totalSteps){
									achievement.unlockedSteps = gmsAchievement.h();
									achievement.currentSteps = gmsAchievement.l();
									achievement.pendingSteps = (gmsAchievement.l() * achievement.totalSteps) / gmsAchievement.h(); 
								}else{
									achievement.unlockedSteps = achievement.totalSteps;
									achievement.currentSteps = gmsAchievement.l();
									achievement.pendingSteps = gmsAchievement.l();									
								}
								// A type mismatch between server and configuration is only logged;
								// the state above is still copied.
								if(achievement.type != AchievementType.INCREMENTAL) {
									FrameworkWrapper.logWarning("Achievement " + achievement.achievementId + " has wrong type: " + achievement.type + " Expected: " + AchievementType.INCREMENTAL);
								}
								if(GooglePlayAchievements.this.loggingEnabled && message != null) {
									message.append("\n    Incremental Achievement: ").append(gmsAchievement.d());
									message.append("\n      Achievement Identifier: ").append(gmsAchievement.b());
									message.append("\n      Progress: ").append(gmsAchievement.l()).append("/").append(gmsAchievement.h());
									message.append("\n      Status: ").append(gmsAchievement.k());
								}
							} else {
								if(achievement.type != AchievementType.DEFAULT) {
									FrameworkWrapper.logWarning("Achievement " + achievement.achievementId + " has wrong type: " + achievement.type + " Expected: " + AchievementType.DEFAULT);
								}
								// A default achievement counts as one pending step when unlocked
								// and zero otherwise.
								achievement.pendingSteps = achievement.unlocked ? 1 : 0;
								if(GooglePlayAchievements.this.loggingEnabled && message != null) {
									message.append("\n    Standard Achievement: ").append(gmsAchievement.d());
									message.append("\n      Achievement Identifier: ").append(gmsAchievement.b());
									message.append("\n      Status: ").append(gmsAchievement.k());
								}
							}
						}

					}
					// Set before the replay so each replayed submitProgress takes the sending
					// branch instead of queuing itself again.
					achievementsLoaded = true;
					for(int i = 0; i < pendingSubmissions.size(); i++){
						pendingSubmissions.get(i).replay();
					}
					pendingSubmissions.clear();
					// requestAchievements() now finds achievementsLoaded true and fires the
					// received event at once; the flag is cleared only after that call.
					if(reloadRequested) {
						requestAchievements();
					}
					reloadRequested = false;
				}
				if(GooglePlayAchievements.this.loggingEnabled && message != null) {
					FrameworkWrapper.logDebug(message.toString());
				}
				resultBuffer.a();
			}
		});
	}

	/**
	 * Must run on the main thread, as checked by the backend. Every achievement is cleared and
	 * queued submissions and any pending request are dropped, so the next submit or request starts
	 * a fresh load.
	 */
	void reset() {
		this.backend.checkMainThread();
		this.achievementsLoaded = false;
		this.loadInProgress = false;
		int achievementCount = this.achievements.size();
		for(int i = 0; i < achievementCount; i++) {
			this.achievements.get(i).clear();
		}
		reloadRequested = false;
		pendingSubmissions.clear();
	}
	
	void submit(String achievementId) {
		submitProgress(achievementId, 1);
	}

	void submitProgress(String achievementId, int steps) {
		if(!achievementsLoaded) {
			// Queued with the same arguments and replayed by the load callback; no event fires for
			// this submission until then.
			pendingSubmissions.add(new PendingSubmission(achievementId, steps));
			if(!loadInProgress) {
				loadAchievements();
			}
		} else {
			// An unknown id returns null here, and the NullPointerException on the next line is
			// caught below and reported as a failed submission.
			SocialGamingAchievement achievement = getAchievementById(achievementId);
			try {
				if(!achievement.unlocked) {
					switch(achievement.type) {
					case DEFAULT:
						// call success immediately
						SocialGamingManager.fireOnAchievementSubmitted(backend.getModuleIdentifier(), achievementId);
						// Partial progress on a default achievement only reports the submission;
						// the unlock happens once steps reaches totalSteps.
						if(steps >= achievement.totalSteps) {
							if(loggingEnabled) {
								StringBuilder message = new StringBuilder();
								message.append("SocialGamingBackendGooglePlay(").append(backend.getModuleIdentifier()).append("): Games.Achievements.unlock()\n");
								message.append("    AchievementID: ").append(achievementId).append("\n");
								message.append("    Google AchievementID: ").append(achievement.name).append("\n");
								message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
								FrameworkWrapper.logDebug(message.toString());
							}
							achievement.unlocked = true;
							com.google.android.gms.games.c.f.a(backend.getApiClient(),achievement.name);
							SocialGamingManager.fireOnAchievementUnlocked(backend.getModuleIdentifier(), achievementId);
						}
						break;
					case INCREMENTAL:
						int interpolatedSteps;
						// Rescales the local count to the server step count: steps 40, totalSteps
						// 100 and unlockedSteps 10 give 40 / 100 * 10 = 4, truncated by the int
						// cast. When both counts match, steps passes through unchanged.
						if(achievement.unlockedSteps != achievement.totalSteps){
							interpolatedSteps = (int)((float)steps / (float)achievement.totalSteps * (float)achievement.unlockedSteps);
						}else{
							interpolatedSteps = steps;
						}
						
						// call success immediately
						SocialGamingManager.fireOnAchievementSubmitted(backend.getModuleIdentifier(), achievementId);
						
						FrameworkWrapper.logDebug("" + interpolatedSteps);
						// Only progress beyond currentSteps is sent, so resubmitting the same or a
						// lower value reports success without another call. currentSteps then
						// holds the server-scale value and pendingSteps the local one.
						if(interpolatedSteps > achievement.currentSteps) {
							if(loggingEnabled) {
								StringBuilder message = new StringBuilder();
								message.append("SocialGamingBackendGooglePlay(").append(backend.getModuleIdentifier()).append("): Games.Achievements.increment()\n");
								message.append("    AchievementID: ").append(achievementId).append("\n");
								message.append("    Google AchievementID: ").append(achievement.name).append("\n");
								message.append("    NumSteps: ").append(steps).append("\n");
								message.append("    NumInterpolatedSteps: ").append(interpolatedSteps).append("\n");
								message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
								FrameworkWrapper.logDebug(message.toString());
							}
							com.google.android.gms.games.c.f.a(backend.getApiClient(), achievement.name, interpolatedSteps);
							achievement.pendingSteps = steps;
							achievement.currentSteps = interpolatedSteps;
							// The unlock check uses the local steps, not the interpolated count.
							if(steps >= achievement.totalSteps) {
								achievement.unlocked = true;
								SocialGamingManager.fireOnAchievementUnlocked(backend.getModuleIdentifier(), achievementId);
							}
						}

						break;
					}
				} else {
					// An achievement that is already unlocked only reports the submission.
					SocialGamingManager.fireOnAchievementSubmitted(backend.getModuleIdentifier(), achievementId);
				}
			} catch(Exception e) {
				// Any exception from the lookup, the switch or the calls inside it ends here; a
				// submitted event may already have fired before it.
				SocialGamingManager.fireOnFailedToSubmitAchievement(backend.getModuleIdentifier(), achievementId);
			}

		}
	}

	void showAchievements() {
		Intent intent = com.google.android.gms.games.c.f.a(backend.getApiClient());

		// The activity is started for a result with the request code taken from
		// GameHelperManager's result listener id.
		int resultListenerId = GameHelperManager.getInstance().getResultListenerId();

		FrameworkWrapper.getActivity().startActivityForResult(intent, resultListenerId);

	}

	void requestAchievements() {
		if(!achievementsLoaded) {
			// The answer is deferred to the load callback, which fires the received event once the
			// data is in.
			reloadRequested = true;
			if(!loadInProgress) {
				loadAchievements();
			}
		} else {
			SocialGamingManager.fireOnAchievementsReceived(backend.getModuleIdentifier(), achievements);
		}
	}

	/**
	 * Captures one early submission; replay() re-enters submitProgress, which by then sees
	 * achievementsLoaded and sends it.
	 */
	private class PendingSubmission {
		private final int steps;
		private final String achievementId;

		PendingSubmission(String achievementId, int steps) {
			this.achievementId = achievementId;
			this.steps = steps;
		}

		public void replay() {
			submitProgress(achievementId, steps);
		}
	}

}
