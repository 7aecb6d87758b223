/*
 * Stand-in for Google Analytics' hit builders (the analytics service is not rebuilt here): each
 * builder collects a hit's type and fields, and a() gives them as the Map the tracker sends.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class b {

  static class Hit<T extends Hit<T>> {
    private final Map<String, String> fields = new HashMap<String, String>();

    Hit(String type) {
      // Fields are keyed by plain names such as "type" and "category" in this stub, unlike Google
      // Analytics' hit builders, which key them by Measurement Protocol parameters such as "&t"
      // and "&ec".
      fields.put("type", type);
    }

    @SuppressWarnings("unchecked")
    T set(String field, Object value) {
      fields.put(field, String.valueOf(value));
      return (T) this;
    }

    public Map<String, String> a() {
      return new HashMap<String, String>(fields);
    }
  }

  /** An event. */
  public static class a extends Hit<a> {
    public a() {
      super("event");
    }

    public a a(String category) {
      return set("category", category);
    }

    public a b(String action) {
      return set("action", action);
    }

    public a c(String label) {
      return set("label", label);
    }

    public a a(long value) {
      return set("value", value);
    }
  }

  /** An item of a transaction. */
  public static class c extends Hit<c> {
    public c() {
      super("item");
    }

    public c a(String transactionId) {
      return set("transactionId", transactionId);
    }

    public c b(String name) {
      return set("name", name);
    }

    public c c(String category) {
      return set("category", category);
    }

    public c d(String currency) {
      return set("currency", currency);
    }

    public c a(double price) {
      return set("price", price);
    }

    public c a(long quantity) {
      return set("quantity", quantity);
    }
  }

  /** A screen view. */
  public static class d extends Hit<d> {
    public d() {
      super("screenview");
    }
  }

  /** A timing. */
  public static class e extends Hit<e> {
    public e() {
      super("timing");
    }

    public e b(String category) {
      return set("category", category);
    }

    public e a(String variable) {
      return set("variable", variable);
    }

    public e c(String label) {
      return set("label", label);
    }

    public e a(long milliseconds) {
      return set("time", milliseconds);
    }
  }

  /** A transaction. */
  public static class f extends Hit<f> {
    public f() {
      super("transaction");
    }

    public f a(String transactionId) {
      return set("transactionId", transactionId);
    }

    public f b(String affiliation) {
      return set("affiliation", affiliation);
    }

    public f c(String currency) {
      return set("currency", currency);
    }

    public f a(double revenue) {
      return set("revenue", revenue);
    }

    public f b(double tax) {
      return set("tax", tax);
    }

    public f c(double shipping) {
      return set("shipping", shipping);
    }
  }

}
