package com.hg.framework;

/**
 * The native side of FrameworkWrapper's logging.
 */
public class FrameworkWrapperPlatform {

  /** Levels: 0 verbose, 1 debug, 2 info, 3 warning, 4 error. */
  public static native void nativeLog(int level, String msg);

}
