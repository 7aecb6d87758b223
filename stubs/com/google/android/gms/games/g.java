/*
 * Stand-in for Play Games' player object (com.google.android.gms.games.g): a player the Play
 * Games stand-in knows, with an id, a name and an icon Uri (content:// images load through
 * ImageManager).
 */
package com.google.android.gms.games;

import android.net.Uri;

public class g implements Player {

  private final String id;
  private final String name;
  private final Uri icon;

  public g(String id, String name, Uri icon) {
    this.id = id;
    this.name = name;
    this.icon = icon;
  }

  public String b() {
    return id;
  }

  public String c() {
    return name;
  }

  public Uri g() {
    return icon;
  }

}
