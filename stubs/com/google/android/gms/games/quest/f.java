/*
 * Stand-in for Play Games' Quests and Events APIs (the type of com.google.android.gms.games.c.n
 * and c.g, also Games.Quests): the quests of the Play Games stand-in, which the host run defines.
 * An open quest can be accepted; events then count towards its milestone, and one that hits its
 * target completes the quest, which the registered listener hears while signed in; only a
 * completed milestone can be claimed. The quests UI is a Games activity whose result the host run
 * gives.
 */
package com.google.android.gms.games.quest;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.PlayGamesServer;

import java.util.LinkedHashMap;
import java.util.Map;

public class f implements PlayGamesServer.Part {

  /** The answer of an accept. */
  public static final class a extends PlayGamesServer.Answer<com.google.android.gms.games.quest.b> {
    a(int status, com.google.android.gms.games.quest.b quest) {
      super(status, quest);
    }
  }

  /** The answer of a claim: the milestone claimed, and its quest. */
  public static final class b extends PlayGamesServer.Answer<com.google.android.gms.games.quest.a> {
    private final com.google.android.gms.games.quest.b quest;

    b(int status, com.google.android.gms.games.quest.b quest, com.google.android.gms.games.quest.a milestone) {
      super(status, milestone);
      this.quest = quest;
    }

    public com.google.android.gms.games.quest.b d() {
      return quest;
    }
  }

  /** The answer of a load. */
  public static final class c extends PlayGamesServer.Answer<com.google.android.gms.games.quest.c> {
    c(int status, com.google.android.gms.games.quest.c quests) {
      super(status, quests);
    }
  }

  /** The status of an accept or claim that the quest's state does not allow. */
  public static final int STATUS_NOT_ALLOWED = 1;

  private final Map<String, QuestEntity> quests = new LinkedHashMap<String, QuestEntity>();

  public f() {
    PlayGamesServer.register(this);
  }

  public void reset() {
    quests.clear();
  }

  public void define(QuestEntity quest) {
    quests.put(quest.b(), quest);
  }

  public QuestEntity quest(String id) {
    return quests.get(id);
  }

  /** Loads the quests in the given states. */
  public com.google.android.gms.common.api.e<c> a(GoogleApiClient client, int[] states, int sortOrder, boolean forceReload) {
    PlayGamesServer.check(client);
    com.google.android.gms.games.quest.c found = new com.google.android.gms.games.quest.c();
    for (QuestEntity quest : quests.values()) {
      for (int state : states) {
        if (quest.j() == state) {
          found.add(quest);
        }
      }
    }
    return new com.google.android.gms.common.api.e<c>(new c(0, found));
  }

  /** Accepts an open quest. */
  public com.google.android.gms.common.api.e<a> b(GoogleApiClient client, String questId) {
    PlayGamesServer.check(client);
    QuestEntity quest = quests.get(questId);
    if (quest == null || quest.j() != com.google.android.gms.games.quest.b.STATE_OPEN) {
      return new com.google.android.gms.common.api.e<a>(new a(STATUS_NOT_ALLOWED, null));
    }
    quest.state = com.google.android.gms.games.quest.b.STATE_ACCEPTED;
    quest.g().state = com.google.android.gms.games.quest.a.STATE_NOT_COMPLETED;
    return new com.google.android.gms.common.api.e<a>(new a(0, quest));
  }

  /** Claims the completed milestone of a quest. */
  public com.google.android.gms.common.api.e<b> a(GoogleApiClient client, String questId, String milestoneId) {
    PlayGamesServer.check(client);
    QuestEntity quest = quests.get(questId);
    if (quest == null || !quest.g().b().equals(milestoneId) || quest.g().state != com.google.android.gms.games.quest.a.STATE_COMPLETED_NOT_CLAIMED) {
      return new com.google.android.gms.common.api.e<b>(new b(STATUS_NOT_ALLOWED, null, null));
    }
    quest.g().state = com.google.android.gms.games.quest.a.STATE_CLAIMED;
    return new com.google.android.gms.common.api.e<b>(new b(0, quest, quest.g()));
  }

  /** The UI of the quests in the given states. */
  public Intent a(GoogleApiClient client, int[] states) {
    PlayGamesServer.check(client);
    return new Intent("com.google.android.gms.games.SHOW_QUESTS").putExtra("states", states);
  }

  /** The UI of one quest. */
  public Intent a(GoogleApiClient client, String questId) {
    PlayGamesServer.check(client);
    return new Intent("com.google.android.gms.games.SHOW_QUEST").putExtra("quest", questId);
  }

  public void registerQuestUpdateListener(GoogleApiClient client, e listener) {
    PlayGamesServer.check(client);
    client.listeners.put("quests", listener);
  }

  public void unregisterQuestUpdateListener(GoogleApiClient client) {
    client.listeners.remove("quests");
  }

  /** An event happened; it counts towards the milestones of the accepted quests on it. */
  public void a(GoogleApiClient client, String eventId, int increment) {
    PlayGamesServer.check(client);
    for (final QuestEntity quest : quests.values()) {
      com.google.android.gms.games.quest.a milestone = quest.g();
      if (quest.j() == com.google.android.gms.games.quest.b.STATE_ACCEPTED && milestone.eventId.equals(eventId)) {
        milestone.progress += increment;
        if (milestone.progress >= milestone.f()) {
          milestone.state = com.google.android.gms.games.quest.a.STATE_COMPLETED_NOT_CLAIMED;
          quest.state = com.google.android.gms.games.quest.b.STATE_COMPLETED;
          PlayGamesServer.push("quests", new PlayGamesServer.Push<e>() {
            public void to(e listener) {
              listener.a(quest);
            }
          });
        }
      }
    }
  }

}
