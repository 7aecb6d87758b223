/*
 * Stand-in for Play Games' OnRequestReceivedListener: hears the requests the Play Games stand-in
 * pushes while the player is signed in.
 */
package com.google.android.gms.games.request;

public interface OnRequestReceivedListener {

  void onRequestReceived(GameRequest request);

  void onRequestRemoved(String requestId);

}
