package com.hg.framework.manager;

/**
 * A virtual currency backend that VirtualCurrencyManager creates by class name.
 */
public interface VirtualCurrencyBackend {

  void init();

  void dispose();

  void requestCurrencyUpdate();

  void requestOffers();

}
