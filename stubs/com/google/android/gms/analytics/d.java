/*
 * Stand-in for a Google Analytics tracker (the analytics service is not rebuilt here): it keeps
 * each hit it is sent, with its tracking id and the screen set at the time, so that a run can
 * read them.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class d {

  private final String trackingId;
  private String screenName;
  /** The hits sent, oldest first. */
  public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

  d(String trackingId) {
    this.trackingId = trackingId;
  }

  /** A setting the game turns on at init; it changes nothing here. */
  public void a(boolean enabled) {
  }

  /** The screen that later hits are sent from; null clears it. */
  public void a(String screenName) {
    this.screenName = screenName;
  }

  /** Sends a hit built by one of the builders in b. */
  public void a(Map<String, String> hit) {
    Map<String, String> sent = new HashMap<String, String>(hit);
    sent.put("trackingId", trackingId);
    if (screenName != null) {
      sent.put("screen", screenName);
    }
    hits.add(sent);
  }

}
