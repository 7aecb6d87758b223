/*
 * Names the analytics calls a backend must accept: plain, valued and category/action/label events,
 * timed events ended by name, screen views and purchase records with order, store, price, currency
 * and quantity, plus init and dispose.
 */
package com.hg.framework.manager;

/**
 * An analytics backend that AnalyticsManager creates by class name.
 */
public interface AnalyticsBackend {

  void init();

  void dispose();

  void enterView(String view);

  void logEvent(String eventName);

  void logEventWithValue(String eventName, int value);

  void logEventWithParameters(String category, String action, String label);

  void logEventWithParametersAndValue(String category, String action, String label, int value);

  void logTimedEvent(String eventName);

  void logTimedEventWithParameters(String category, String action, String label);

  void endTimedEvent(String eventName);

  void trackEcommerceEvent(String orderId, String store, double price, String category, String name, String currency, int quantity);

}
