/*
 * Stand-in for the Fyber (SponsorPay) SDK's start, an ad service that is not rebuilt here:
 * with(applicationId, activity).b(userId).a(securityToken).b() starts it for that application
 * and user, and the requesters in com.fyber.requesters answer for the user started last.
 */
package com.fyber;

import android.app.Activity;

public class Fyber {

  /** The SDK as started last, or null while it was never started. */
  public static Fyber started;

  public final String applicationId;
  public String userId;

  private Fyber(String applicationId) {
    this.applicationId = applicationId;
  }

  public static Fyber with(String applicationId, Activity activity) {
    return new Fyber(applicationId);
  }

  public Fyber b(String userId) {
    this.userId = userId;
    return this;
  }

  public Fyber a(String securityToken) {
    return this;
  }

  /** Starts the SDK with what was given and returns its settings. */
  public Settings b() {
    started = this;
    return new Settings();
  }

  /** The started SDK's three switches, as the framework sets them. */
  public static class Settings {
    public void a(boolean on) {
    }

    public void b(boolean on) {
    }

    public void c(boolean on) {
    }
  }

}
