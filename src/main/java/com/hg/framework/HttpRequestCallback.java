package com.hg.framework;

/**
 * Receives the answer of an HTTP request; status 0 and no data on failure.
 */
public interface HttpRequestCallback {

  void onRequestFinished(int statusCode, byte[] data);

}
