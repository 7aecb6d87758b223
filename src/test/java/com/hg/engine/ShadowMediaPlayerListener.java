/*
 * Stand-in for the engine's native side of MediaPlayerListener: records each completion.
 */
package com.hg.engine;

import com.hg.framework.MediaPlayerListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaPlayerListener.class)
public class ShadowMediaPlayerListener {

  @Implementation
  protected void nativeOnCompletion(long id) {
    Engine.record("completion " + id);
  }

}
