/*
 * Wraps one Google Mobile Ads interstitial, either a plain InterstitialAd or a
 * PublisherInterstitialAd. The constructor sets only one of the two fields, and each method acts
 * on whichever one is non-null. The test device ids given at construction are added to every load
 * request.
 */
package com.hg.framework;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.Set;

/**
 * @class InterstitialAdWrapper
 * 
 *        Holds either an InterstitialAd or a PublisherInterstitialAd, chosen by the boolean
 *        constructor parameter, and forwards all calls to the one that was created.
 */
/* package */class InterstitialAdWrapper {
	private InterstitialAd interstitialAd;
	private PublisherInterstitialAd publisherAd;

	// google advertisement -> test devices
	private Set<String> testDeviceIds;

	InterstitialAdWrapper(boolean isPublisherAd, String adUnitId, Set<String> testDeviceIds) {
		if (isPublisherAd) {
			publisherAd = new PublisherInterstitialAd(FrameworkWrapper.getActivity());
			publisherAd.setAdUnitId(adUnitId);
		} else {
			interstitialAd = new InterstitialAd(FrameworkWrapper.getActivity());
			interstitialAd.setAdUnitId(adUnitId);
		}
		
		this.testDeviceIds = testDeviceIds;
	}

	void loadAd() {
		if (interstitialAd != null) {
			AdRequest.Builder builder = new AdRequest.Builder();
			// testDeviceIds must not be null, because iterating it would throw here. An empty set
			// builds a request with no test devices.
			for (String deviceId : testDeviceIds) {
				builder.addTestDevice(deviceId);
			}
			AdRequest adRequest = builder.build();
			interstitialAd.loadAd(adRequest);
		}

		if (publisherAd != null) {
			PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
			for (String deviceId : testDeviceIds) {
				builder.addTestDevice(deviceId);
			}
			PublisherAdRequest adRequest = builder.build();
			publisherAd.loadAd(adRequest);
		}
	}

	/**
	 * The listener only receives events that happen after it is set, so set it before loadAd to
	 * hear the load result.
	 */
	void setAdListener(AdListener listener) {
		if (interstitialAd != null) {
			interstitialAd.setAdListener(listener);
		}

		if (publisherAd != null) {
			publisherAd.setAdListener(listener);
		}
	}

	boolean isAdLoaded() {
		if (interstitialAd != null) {
			return interstitialAd.isLoaded();
		}

		if (publisherAd != null) {
			return publisherAd.isLoaded();
		}

		return false;
	}

	void showAd() {
		if (interstitialAd != null) {
			interstitialAd.show();
		}

		if (publisherAd != null) {
			publisherAd.show();
		}
	}

}
