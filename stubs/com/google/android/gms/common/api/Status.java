/*
 * Stand-in for Play services' Status (com.google.android.gms.common.api): the status code of a
 * call to the Play Games stand-in, 0 for success.
 */
package com.google.android.gms.common.api;

public final class Status {

  private final int code;

  public Status(int code) {
    this.code = code;
  }

  /** The status code. */
  public int d() {
    return code;
  }

}
