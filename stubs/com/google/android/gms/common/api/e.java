/*
 * Stand-in for Play services' PendingResult (com.google.android.gms.common.api.e): the result of
 * a call to the Play Games stand-in, worked out from its state when the call was made and handed
 * to a callback on the main thread, or to a caller that waits for it.
 */
package com.google.android.gms.common.api;

import com.google.android.gms.games.PlayGamesServer;

public class e<R extends f> {

  private final R result;

  public e(R result) {
    this.result = result;
  }

  /** Hands the result to the callback, on the main thread. */
  public void a(final j<R> callback) {
    PlayGamesServer.post(new Runnable() {
      public void run() {
        callback.a(result);
      }
    });
  }

  /** Waits for the result; here it is ready at once. */
  public R a() {
    return result;
  }

}
