/*
 * Connects the quest features of the Google Play games client to SocialGamingManager events for
 * one SocialGamingBackendGooglePlay backend. The asynchronous load, accept and claim calls use the
 * backend's API client. Their callbacks check the status code, then either fire a failure event,
 * or push the quest's data through notifyQuestReceived and fire a success event. getQuestStateCode
 * turns the state of the quest and of its current milestone into the framework's codes 0 to 7 used
 * in those reports. QuestCompletionListener passes completion callbacks to every registered
 * handler, and handleActivityResult deals with what the quest UI opened by showQuests returns.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.games.quest.QuestEntity;
import com.hg.framework.manager.SocialGamingManager;

import java.util.ArrayList;

class QuestHandler {
	private SocialGamingBackendGooglePlay backend;
	private boolean debugLogging;
	
	QuestHandler(SocialGamingBackendGooglePlay backend, boolean debugLogging) {
		this.backend = backend;
		this.debugLogging = debugLogging;
	}
	
	/**
	 * Only QuestCompletionListener.a reaches this method. The quest data is resent before the
	 * completion event, so listeners already hold the updated state when the event arrives.
	 */
	private void onQuestCompleted(com.google.android.gms.games.quest.b quest) {
		// Called from the QuestCompletionListener.
		
		this.notifyQuestReceived(quest);
		SocialGamingManager.fireOnQuestCompleted(this.backend.getModuleIdentifier(), quest.b(), quest.g().b());
	}
	
	private void notifyQuestReceived(com.google.android.gms.games.quest.b quest) {
		com.google.android.gms.games.quest.a questMilestone = quest.g();
		SocialGamingManager.fireOnQuestReceived(this.backend.getModuleIdentifier(), quest.b(), quest.c(), quest.d(),
							questMilestone.b(), questMilestone.c(), questMilestone.f(), quest.getIconImageUrl(), quest.getBannerImageUrl(),
							quest.p(), quest.m(), this.getQuestStateCode(quest), questMilestone.g());
	}
	
	/**
	 * The milestone state takes priority: milestone state 3 gives 4 and milestone state 4 gives 5,
	 * whatever quest.j() returns. Otherwise quest.j() values 1 to 6 map to 1, 2, 3, 4, 6 and 7. A
	 * null quest or any other value gives 0. Example: quest.j() 3 with milestone state 1 misses
	 * the first switch, so the result is 3.
	 */
	private int getQuestStateCode(com.google.android.gms.games.quest.b quest) {
		// state codes reported to the framework
		final int quest_state_unknown = 0;
		final int quest_state_upcoming = 1;
		final int quest_state_open = 2;
		final int quest_state_active = 3;
		final int quest_state_canbeclaimed = 4;
		final int quest_state_claimed = 5;
		final int quest_state_finished = 6;
		final int quest_state_finished_claimed = 7;

		// states of the quest itself
		final int quest_own_state_upcoming = 1;
		final int quest_own_state_open = 2;
		final int quest_state_accepted = 3;
		final int quest_state_completed = 4;
		final int quest_state_expired = 5;
		final int quest_state_failed = 6;

		// states of the current milestone
		final int milestone_state_complete = 3;
		final int milestone_state_claimed = 4;

		if (quest != null) {
			com.google.android.gms.games.quest.a questMilestone = quest.g();
			if (questMilestone != null) {
				// Milestone states other than 3 and 4 fall through to the quest's own state below.
				switch (questMilestone.e()) {
					case (milestone_state_complete):
						return quest_state_canbeclaimed;
					case (milestone_state_claimed):
						return quest_state_claimed;
				}
			
			}
			switch (quest.j()) {
				case (quest_own_state_upcoming):
					return quest_state_upcoming;
				case (quest_own_state_open):
					return quest_state_open;
				case (quest_state_accepted):
					return quest_state_active;
				case (quest_state_completed):
					return quest_state_canbeclaimed;
				case (quest_state_expired):
					return quest_state_finished;
				case (quest_state_failed):
					return quest_state_finished_claimed;
			}
		}
		return quest_state_unknown;
	}	
	
	void loadQuests() {
		com.google.android.gms.games.c.n.a(this.backend.getApiClient(), com.google.android.gms.games.quest.b.QUEST_STATE_ALL, 1, false)
				.a(new com.google.android.gms.common.api.j<com.google.android.gms.games.quest.f.c>() {
			// A non-zero status fires only the failed-to-load event. On zero, each quest is
			// reported through notifyQuestReceived before fireOnQuestsLoaded, so listeners have
			// every quest before the loaded event.
			public void a(com.google.android.gms.games.quest.f.c result) {
				StringBuffer sb = null;
				// sb stays null unless debug logging is on, which is why the loop and the final
				// log also test sb.
				if (QuestHandler.this.debugLogging) {
					sb = new StringBuffer();
					sb.append("SocialGamingBackendGooglePlay(");
					sb.append(QuestHandler.this.backend.getModuleIdentifier());
					sb.append("): onQuestsLoaded()\n");
					sb.append("    StatusCode: ");
					sb.append(result.b().d());
					sb.append("\n");
					sb.append("    Thread: ");
					sb.append(FrameworkWrapper.getThreadInfo());
				}
					
				if (result.b().d() != 0) {
					result.c().a();
					SocialGamingManager.fireOnFailedToLoadQuests(
						QuestHandler.this.backend.getModuleIdentifier());
				} else {
					com.google.android.gms.games.quest.c quests = result.c();
					int count = quests.b();
					for (int i = 0; i < count; ++i) {
						com.google.android.gms.games.quest.b quest = quests.a(i);
						if (QuestHandler.this.debugLogging && sb != null) {
							sb.append("\n    Quest: ");
							sb.append(quest.b());
							sb.append("\n      Name: ");
							sb.append(quest.c());
							sb.append("\n      Description: ");
							sb.append(quest.d());
							sb.append("\n      State: ");
							sb.append(QuestHandler.this.getQuestStateCode(quest));
						}
						QuestHandler.this.notifyQuestReceived(quest);
					}

					if (QuestHandler.this.debugLogging && sb != null) {
						FrameworkWrapper.logDebug(sb.toString());
					}
					quests.a();

					SocialGamingManager.fireOnQuestsLoaded(QuestHandler.this.backend.getModuleIdentifier());
				}
			}
		});
	}

	
	/**
	 * The UI-closed event fires for every result code. Only RESULT_OK with a "quest" parcel goes
	 * further: an accepted quest is reported and announced as accepted, and a quest in any other
	 * state does nothing more.
	 */
	void handleActivityResult(int resultCode, Intent data) {
		if (this.debugLogging) {
			StringBuilder s = new StringBuilder();
			s.append("SocialGamingBackendGooglePlay(");
			s.append(this.backend.getModuleIdentifier());
			s.append("): onActivityResult()\n");
			s.append("    StatusCode: ");
			s.append(resultCode);
			s.append("\n");
			s.append("    Thread: ");
			s.append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(s.toString());
		}
		SocialGamingManager.fireOnSocialGamingUIClosed(this.backend.getModuleIdentifier());

		if (resultCode == Activity.RESULT_OK) {
			Bundle extras = data.getExtras();
			QuestEntity quest = (QuestEntity)extras.getParcelable("quest");
			if (quest != null) {
				// A completed quest is claimed at once with its current milestone.
				if (quest.j() == com.google.android.gms.games.quest.b.STATE_ACCEPTED) {
					this.notifyQuestReceived(quest);
					SocialGamingManager.fireOnQuestAccepted(this.backend.getModuleIdentifier(), quest.b());
				} else if (quest.j() == com.google.android.gms.games.quest.b.STATE_COMPLETED) {
					this.claimQuest(quest.b(), quest.g().b());
				}
			}
		}
	}

	/**
	 * Unlike handleActivityResult, the quest is always reported first, in every state, before the
	 * accepted event or the claim. A null quest is ignored without a failure event.
	 */
	void acceptQuest(com.google.android.gms.games.quest.b quest) {
		if (quest != null) {
			this.notifyQuestReceived(quest);
			if (quest.j() == com.google.android.gms.games.quest.b.STATE_ACCEPTED) {
				SocialGamingManager.fireOnQuestAccepted(this.backend.getModuleIdentifier(), quest.b());
			} else if (quest.j() == com.google.android.gms.games.quest.b.STATE_COMPLETED) {
				this.claimQuest(quest.b(), quest.g().b());
			}
		}
	}
	
	/**
	 * A null or empty id fails at once, and the failure event carries that same id. An exception
	 * while starting the request, a non-zero status in the callback, or a null result.c() also
	 * fires the failure event.
	 */
	void acceptQuestById(final String questId) {
		if (questId == null || questId.length() == 0) {
			SocialGamingManager.fireOnFailedToAcceptQuest(this.backend.getModuleIdentifier(), questId);
		} else {
			try {
				com.google.android.gms.games.c.n.b(this.backend.getApiClient(), questId)
						.a(new com.google.android.gms.common.api.j<com.google.android.gms.games.quest.f.a>() {
					public void a(com.google.android.gms.games.quest.f.a result) {
						if (QuestHandler.this.debugLogging) {
							StringBuilder sb = new StringBuilder();
							sb.append("SocialGamingBackendGooglePlay(");
							sb.append(QuestHandler.this.backend.getModuleIdentifier());
							sb.append("): onQuestAccepted()\n");
							sb.append("    StatusCode: ");
							sb.append(result.b().d());
							sb.append("\n");
							sb.append("    Thread: ");
							sb.append(FrameworkWrapper.getThreadInfo());
							FrameworkWrapper.logDebug(sb.toString());
						}
					
						int statusCode = result.b().d();
						com.google.android.gms.games.quest.b quest = result.c();
						if (statusCode != 0 || quest == null) {
							SocialGamingManager.fireOnFailedToAcceptQuest(QuestHandler.this.backend.getModuleIdentifier(), questId);
						} else {
							QuestHandler.this.notifyQuestReceived(quest);
							SocialGamingManager.fireOnQuestAccepted(QuestHandler.this.backend.getModuleIdentifier(), quest.b());
						}
					}
				});
			} catch (Exception e) {
				SocialGamingManager.fireOnFailedToAcceptQuest(this.backend.getModuleIdentifier(), questId);
			}
		}
	}

	/**
	 * The increment is sent without a callback or argument checks, so no outcome is reported back.
	 */
	void incrementEvent(String eventId, int incrementationVal) {
		com.google.android.gms.games.c.g.a(this.backend.getApiClient(), eventId, incrementationVal);
	}

	/**
	 * An empty or null questId or milestoneId fails at once with the ids as given. The callback
	 * needs a zero status and non-null result.d() and result.c() before it reports the updated
	 * quest and fires the claimed event.
	 */
	void claimQuest(final String questId, final String milestoneId) {
		if (questId == null || questId.length() == 0
			|| milestoneId == null || milestoneId.length() == 0) {
			SocialGamingManager.fireOnFailedToClaimQuest(this.backend.getModuleIdentifier(), questId, milestoneId);
		} else {
			com.google.android.gms.games.c.n.a(this.backend.getApiClient(), questId, milestoneId)
					.a(new com.google.android.gms.common.api.j<com.google.android.gms.games.quest.f.b>() {
				public void a(com.google.android.gms.games.quest.f.b result) {
					if (QuestHandler.this.debugLogging) {
						StringBuilder sb = new StringBuilder();
						sb.append("SocialGamingBackendGooglePlay(");
						sb.append(QuestHandler.this.backend.getModuleIdentifier());
						sb.append("): onQuestClaimed()\n");
						sb.append("    StatusCode: ");
						sb.append(result.b().d());
						sb.append("\n");
						sb.append("    Thread: ");
						sb.append(FrameworkWrapper.getThreadInfo());
						FrameworkWrapper.logDebug(sb.toString());
					}

					int statusCode = result.b().d();
					com.google.android.gms.games.quest.b quest = result.d();
					com.google.android.gms.games.quest.a questMilestone = result.c();
					if (statusCode != 0 || quest == null || questMilestone == null) {
						SocialGamingManager.fireOnFailedToClaimQuest(QuestHandler.this.backend.getModuleIdentifier(), questId, milestoneId);
					} else {
						QuestHandler.this.notifyQuestReceived(quest);
						SocialGamingManager.fireOnQuestClaimed(QuestHandler.this.backend.getModuleIdentifier(), quest.b());
					}
				}
			});
		}
	}

	/**
	 * A null or empty questId opens the intent for all quest states, and any other value opens the
	 * intent for that one id. The activity is started for a result under the backend's quests
	 * result code.
	 */
	void showQuests(String questId) {
		Intent intent = null;
		if (questId == null || questId.length() == 0) {
			intent = com.google.android.gms.games.c.n.a(this.backend.getApiClient(), com.google.android.gms.games.quest.b.QUEST_STATE_ALL);
		} else {
			intent = com.google.android.gms.games.c.n.a(this.backend.getApiClient(), questId);
		}
		FrameworkWrapper.getActivity().startActivityForResult(intent, this.backend.getQuestsResultCode());
	}

	// ----------------
	// - QuestCompletionListener
	
	static class QuestCompletionListener implements com.google.android.gms.games.quest.e {
		/**
		 * addHandler refuses null and handlers already present, so each handler is called at most
		 * once per completion.
		 */
		private ArrayList<QuestHandler> questHandlers = new ArrayList<QuestHandler>();
		
		static boolean attached = false;
		
		private boolean debugLogging = false;
		
		QuestCompletionListener(boolean enableDebugLogging) {
			this.debugLogging = enableDebugLogging;
		}
		
		@Override
		public void a(com.google.android.gms.games.quest.b quest) {
			// Null quests are ignored. The debug log leaves the module id empty because this
			// listener is not tied to one backend.
			if (quest != null) {
				if (this.debugLogging) {
					StringBuilder sb = new StringBuilder();
					sb.append("SocialGamingBackendGooglePlay(");
					sb.append("): onQuestCompleted()\n");
					sb.append("    QuestID: ");
					sb.append(quest.b());
					sb.append("\n");
					sb.append("    Name: ");
					sb.append(quest.c());
					sb.append("\n");
					sb.append("    Thread: ");
					sb.append(FrameworkWrapper.getThreadInfo());
					FrameworkWrapper.logDebug(sb.toString());
				}
				for (QuestHandler handler : this.questHandlers) {
					handler.onQuestCompleted(quest);
				}
			}
		}

		void addHandler(QuestHandler handler) {
			if (!this.questHandlers.contains(handler) && handler != null) {
				this.questHandlers.add(handler);
			}
		}

		void removeHandler(QuestHandler handler) {
			this.questHandlers.remove(handler);
		}
	}
}
