/*
 * Stand-in for the engine's native side of NativeMessageHandler: records each callback.
 */
package com.hg.engine;

import com.hg.framework.NativeMessageHandler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeMessageHandler.class)
public class ShadowNativeMessageHandler {

  @Implementation
  protected static void nativeFireCallback(int callbackObject, int callbackMethod, String moduleName, String[] args, byte[] data) {
    Engine.callback(callbackObject, callbackMethod, moduleName, args, data);
  }

}
