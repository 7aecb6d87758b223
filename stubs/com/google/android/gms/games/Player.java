/*
 * Stand-in for Play Games' Player (com.google.android.gms.games): a player of the Play Games
 * stand-in.
 */
package com.google.android.gms.games;

import android.net.Uri;

public interface Player {

  /** The player's id. */
  String b();

  /** The player's display name. */
  String c();

  /** The Uri of the player's icon image, or null. */
  Uri g();

}
