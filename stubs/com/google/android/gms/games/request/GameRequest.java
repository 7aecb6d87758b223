/*
 * Stand-in for Play Games' GameRequest: a gift or wish request of the Play Games stand-in, from a
 * sender to recipients, with a payload and each recipient's status.
 */
package com.google.android.gms.games.request;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.g;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameRequest {

  public static final int TYPE_GIFT = 1;
  public static final int TYPE_WISH = 2;
  public static final int RECIPIENT_STATUS_PENDING = 0;
  public static final int RECIPIENT_STATUS_ACCEPTED = 1;

  private final String id;
  private final g sender;
  private final List<g> recipients;
  private final int type;
  private final byte[] data;
  private final Map<String, Integer> statuses = new HashMap<String, Integer>();

  public GameRequest(String id, g sender, List<g> recipients, int type, byte[] data) {
    this.id = id;
    this.sender = sender;
    this.recipients = recipients;
    this.type = type;
    this.data = data;
    for (g recipient : recipients) {
      statuses.put(recipient.b(), RECIPIENT_STATUS_PENDING);
    }
  }

  public String b() {
    return id;
  }

  /** The sender. */
  public Player d() {
    return sender;
  }

  /** The recipients. */
  public List<g> e() {
    return recipients;
  }

  /** The payload. */
  public byte[] f() {
    return data;
  }

  /** The type. */
  public int g() {
    return type;
  }

  /** A recipient's status. */
  public int b_(String playerId) {
    return statuses.get(playerId);
  }

  /** Whether a recipient has accepted (consumed) the request. */
  public boolean a(String playerId) {
    return b_(playerId) == RECIPIENT_STATUS_ACCEPTED;
  }

  void accept(String playerId) {
    statuses.put(playerId, RECIPIENT_STATUS_ACCEPTED);
  }

}
