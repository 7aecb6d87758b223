/*
 * Stand-in for Play services' ResultCallback (com.google.android.gms.common.api.j): receives the
 * result of a call to the Play Games stand-in on the main thread.
 */
package com.google.android.gms.common.api;

public interface j<R extends f> {

  void a(R result);

}
