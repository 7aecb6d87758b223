package com.hg.framework.manager;

/**
 * A banner backend as AdManager creates and drives it. All but the size getters run on the UI
 * thread.
 */
public interface AdBackend
{
	public void init();

	public void dispose();

	public void requestAd();

	public void setAdVisibility(boolean visible);

	public int getAdWidth();

	public int getAdHeight();

	public void startRemoveAdButtonAnimation();

	public void stopRemoveAdButtonAnimation(boolean setClickable);
}
