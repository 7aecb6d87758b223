/*
 * Passes a player's completion back to native code, along with the id given when this listener was
 * made.
 */
package com.hg.framework;

import android.media.MediaPlayer;

public class MediaPlayerListener implements MediaPlayer.OnCompletionListener {

  private long callbackId = 0;

  public MediaPlayerListener(long id) {
    this.callbackId = id;
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    nativeOnCompletion(callbackId);
  }

  private native void nativeOnCompletion(long id);
}
