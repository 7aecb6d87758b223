/*
 * Stand-in for Play Games' QuestEntity: a quest the Play Games stand-in holds, which the host run
 * defines, and which the quests UI hands back in its result ("quest").
 */
package com.google.android.gms.games.quest;

import android.os.Parcel;
import android.os.Parcelable;

public class QuestEntity implements b, Parcelable {

  private final String id;
  private final String name;
  private final String description;
  private final a milestone;
  private final String iconUrl;
  private final String bannerUrl;
  private final long start;
  private final long end;
  int state;

  public QuestEntity(String id, String name, String description, a milestone, String iconUrl, String bannerUrl, long start, long end, int state) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.milestone = milestone;
    this.iconUrl = iconUrl;
    this.bannerUrl = bannerUrl;
    this.start = start;
    this.end = end;
    this.state = state;
  }

  public String b() {
    return id;
  }

  public String c() {
    return name;
  }

  public String d() {
    return description;
  }

  public a g() {
    return milestone;
  }

  public String getIconImageUrl() {
    return iconUrl;
  }

  public String getBannerImageUrl() {
    return bannerUrl;
  }

  public int j() {
    return state;
  }

  public long m() {
    return end;
  }

  public long p() {
    return start;
  }

  public int describeContents() {
    return 0;
  }

  /** The quest stays on the service; a parcel names it by id. */
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
  }

}
