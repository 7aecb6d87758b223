package com.hg.framework;

import android.content.Intent;

/**
 * Receives the results of activities started with a code from PluginRegistry.
 */
public interface IActivityResultListener {

  void onActivityResult(int requestCode, int resultCode, Intent data);

}
