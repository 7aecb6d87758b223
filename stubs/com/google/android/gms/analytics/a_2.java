/*
 * Stand-in for Google Analytics' analytics instance (the analytics service is not rebuilt here):
 * one instance per application, giving a tracker for each tracking id it is asked for, and
 * counting the activities reported started and not yet stopped.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class a_2 {

  private static a_2 instance;

  private final Context application;
  /** The trackers given out, oldest first. */
  public final List<d> trackers = new ArrayList<d>();
  /** Activities reported started and not yet stopped. */
  public int startedActivities;

  private a_2(Context application) {
    this.application = application;
  }

  public static synchronized a_2 a(Context context) {
    if (instance == null || instance.application != context.getApplicationContext()) {
      instance = new a_2(context.getApplicationContext());
    }
    return instance;
  }

  /** A new tracker that sends its hits under the tracking id. */
  public d a(String trackingId) {
    d tracker = new d(trackingId);
    trackers.add(tracker);
    return tracker;
  }

  /** The application whose activities are reported. */
  public void a(Application application) {
  }

  /** An activity started. */
  public void a(Activity activity) {
    startedActivities++;
  }

  /** An activity stopped. */
  public void c(Activity activity) {
    startedActivities--;
  }

}
