package com.hg.framework;

/**
 * Receives the result of FrameworkWrapper.requestPermission.
 */
public interface IPermissionCallback {

  void OnPermissionGranted(String permission);

  void OnPermissionDenied(String permission);

  String getExplanation();

}
