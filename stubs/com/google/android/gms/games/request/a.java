/*
 * Stand-in for Play Games' GameRequestBuffer (com.google.android.gms.games.request.a): the
 * requests of one type that a load of the Play Games stand-in answers.
 */
package com.google.android.gms.games.request;

import java.util.ArrayList;

public class a extends ArrayList<GameRequest> {

  /** Releases the buffer. */
  public void a() {
    clear();
  }

  public int b() {
    return size();
  }

  public GameRequest a(int index) {
    return get(index);
  }

}
