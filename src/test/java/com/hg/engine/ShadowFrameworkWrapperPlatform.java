/*
 * Stand-in for the engine's native log: records each line with its level.
 */
package com.hg.engine;

import com.hg.framework.FrameworkWrapperPlatform;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FrameworkWrapperPlatform.class)
public class ShadowFrameworkWrapperPlatform {

  @Implementation
  protected static void nativeLog(int level, String msg) {
    Engine.record("log " + level + " " + msg);
  }

}
