package com.hg.framework.manager;

/**
 * An interstitial backend as InterstitialManager creates and drives it. isInterstitialReady runs
 * on the caller's thread, the others on the UI thread.
 */
public interface InterstitialBackend {
	public void init();

	public void dispose();

	public boolean isInterstitialReady();

	public void requestInterstitial();

	public void showInterstitial();
}
