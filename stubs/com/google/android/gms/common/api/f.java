/*
 * Stand-in for Play services' Result (com.google.android.gms.common.api.f): what a call to the
 * Play Games stand-in answers, with its status.
 */
package com.google.android.gms.common.api;

public interface f {

  /** The status of the call. */
  Status b();

}
