/*
 * Wraps one Google Mobile Ads banner, built in the constructor as either a PublisherAdView or an
 * AdView, and forwards listener, load, pause, resume and destroy calls to whichever of the two
 * fields is set. Exactly one field is non-null from construction until destroy(), which nulls
 * both, so afterwards getView() returns null and the other methods do nothing.
 */
package com.hg.framework;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.Set;

/**
 * Holds either an ordinary or a publisher ad view.
 */
class AdBannerHolder {
	private AdView adView;
	private PublisherAdView publisherAdView;

	private Set<String> testDeviceIds;

	/**
	 * 
	 * @param isPublisher Use {@link PublisherAdView} instead of ordinary {@link AdView}.
	 * @param adUnitId AdUnit Id
	 * @param adSize The {@link AdSize} of the ad.
	 * @param testDeviceIds Set of test device ids.
	 */
	AdBannerHolder(boolean isPublisher, String adUnitId, AdSize adSize, Set<String> testDeviceIds) {
		Activity activity = FrameworkWrapper.getActivity();

		if(isPublisher) {
			publisherAdView = new PublisherAdView(activity);
			publisherAdView.setAdUnitId(adUnitId);
			publisherAdView.setAdSizes(adSize);
		} else {
			adView = new AdView(activity);
			adView.setAdUnitId(adUnitId);
			adView.setAdSize(adSize);
		}

		// The set is kept by reference and read again on every load().
		this.testDeviceIds = testDeviceIds;
	}

	
	View getView() {
		if(adView != null) {
			return adView;
		}
		if(publisherAdView != null) {
			return publisherAdView;
		}
		return null;
	}

	void setAdListener(AdListener adListener) {
		if(adView != null) {
			adView.setAdListener(adListener);
		}
		if(publisherAdView != null) {
			publisherAdView.setAdListener(adListener);
		}
	}

	void load() {
		if(adView != null) {
			AdRequest.Builder builder = new AdRequest.Builder();
			// Each load() builds a new request listing every stored test device id; a null set
			// makes this loop throw NullPointerException.
			for(String testDeviceId:testDeviceIds) {
				builder.addTestDevice(testDeviceId);
			}
			AdRequest adRequest = builder.build();
			adView.loadAd(adRequest);
		}

		if(publisherAdView != null) {
			PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
			for(String testDeviceId:testDeviceIds) {
				builder.addTestDevice(testDeviceId);
			}
			PublisherAdRequest adRequest = builder.build();
			publisherAdView.loadAd(adRequest);
		}
	}

	void destroy() {
		// The listener is detached before the view is destroyed; a second destroy() finds both
		// fields null and only repeats this step, which then reaches no view.
		setAdListener(null);
		if(adView != null) {
			adView.destroy();
			adView = null;
		}
		if(publisherAdView != null) {
			publisherAdView.destroy();
			publisherAdView = null;
		}
	}

	void resume() {
		if(adView != null) {
			adView.resume();
		}
		if(publisherAdView != null) {
			publisherAdView.resume();
		}
	}

	void pause() {
		if(adView != null) {
			adView.pause();
		}
		if(publisherAdView != null) {
			publisherAdView.pause();
		}
	}
}
