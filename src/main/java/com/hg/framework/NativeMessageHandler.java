/*
 * Funnels every manager callback into one native method: the shorter overloads pass null for the
 * missing string arguments and byte data, so the native side receives nulls for both. The callback
 * object and method are integer handles passed through unchanged.
 */
package com.hg.framework;

/**
 * Hands callbacks from the managers to the game's native side.
 */
public class NativeMessageHandler {

  public static void fireNativeCallback(int callbackObject, int callbackMethod, String moduleName) {
    fireNativeCallback(callbackObject, callbackMethod, moduleName, null, null);
  }

  public static void fireNativeCallback(int callbackObject, int callbackMethod, String moduleName, String[] args) {
    fireNativeCallback(callbackObject, callbackMethod, moduleName, args, null);
  }

  public static void fireNativeCallback(int callbackObject, int callbackMethod, String moduleName, String[] args, byte[] data) {
    nativeFireCallback(callbackObject, callbackMethod, moduleName, args, data);
  }

  private static native void nativeFireCallback(int callbackObject, int callbackMethod, String moduleName, String[] args, byte[] data);

}
