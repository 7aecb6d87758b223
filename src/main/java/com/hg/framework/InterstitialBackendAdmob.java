/*
 * Reads its AdMob settings from the init parameters in the constructor but creates the ad wrapper
 * only in init, so a request made before init or after dispose reports failure instead of loading.
 * A request starts a load and answers INTERSTITIAL_REQUESTED at once; the outcome arrives later
 * through the listener, and hasInterstitialReady asks the wrapper whether a loaded ad exists.
 * Showing needs init to have run, since doShowInterstitial uses the wrapper directly.
 */
package com.hg.framework;

import com.google.android.gms.ads.AdListener;
import com.hg.framework.manager.AbstractInterstitialBackend;
import com.hg.framework.manager.InterstitialManager;
import com.hg.framework.manager.InterstitialManager.InterstitialErrors;
import com.hg.framework.manager.InterstitialManager.InterstitialRequestStatus;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * AdMob interstitial backend. The ad's load and failure go through AbstractInterstitialBackend;
 * its opened, closed and left-application events go straight to InterstitialManager.
 */
public class InterstitialBackendAdmob extends AbstractInterstitialBackend
{
private final String adUnitId;
private final boolean dfpEnabled;
private final Set<String> testDeviceIds;

private InterstitialAdWrapper interstitial;

/**
 * Kept as one field so that init attaches and dispose detaches the same instance; every event is
 * reported under this backend's placementId.
 */
private final AdListener adListener = new AdListener()
{
	@Override
	public void onAdLoaded()
	{
		onInterstitialAvailable();
	}

	@Override
	public void onAdFailedToLoad( int errorCode )
	{
		// Same mapping as AdBackendAdmob: 1 invalid request, 2 network, 3 no fill.
		switch ( errorCode )
		{
			case 1:
				onRequestFailed( InterstitialErrors.INTERSTITIAL_ERROR_INVALID_REQUEST );
				break;
			case 2:
				onRequestFailed( InterstitialErrors.INTERSTITIAL_ERROR_NETWORK );
				break;
			case 3:
				onRequestFailed( InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL );
				break;
			default:
				onRequestFailed( InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN );
				break;
		}
	}

	@Override
	public void onAdOpened()
	{
		InterstitialManager.fireOnPresentInterstitial( placementId );
	}

	@Override
	public void onAdClosed()
	{
		InterstitialManager.fireOnInterstitialDismissed( placementId );
	}

	@Override
	public void onAdLeftApplication()
	{
		InterstitialManager.fireOnLeaveApplication( placementId );
	}
};

/**
 * Throws IllegalArgumentException without admob.interstitial.id, so the manager's create fails.
 */
public InterstitialBackendAdmob( String backendName, HashMap<String, String> initParams )
{
	super( backendName, initParams );
	this.logName = "InterstitialBackendAdmob";
	// Each property is looked up by name with a default: debug logs and DFP are off and the ad
	// unit id is null when the key is absent.
	this.debugEnabled = FrameworkWrapper.getBooleanProperty( "admob.debug.logs", initParams, false );
	this.adUnitId = FrameworkWrapper.getStringProperty( "admob.interstitial.id", initParams, null );
	this.dfpEnabled = FrameworkWrapper.getBooleanProperty( "admob.use.dfp", initParams, false );
	// As in AdBackendAdmob: the fixed test device first, then the configured ones, separated by ';'.
	this.testDeviceIds = new HashSet<String>();
	this.testDeviceIds.add( "B3EEABB8EE11C2BE770B684D95219ECB" );
	final String testDevices = FrameworkWrapper.getStringProperty( "admob.debug.test.devices", initParams, null );
	if ( testDevices != null )
	{
		// A value such as "a;;b" adds an empty id, while a trailing ';' adds none because split
		// drops trailing empty strings; repeated ids collapse in the set.
		for ( String device : testDevices.split( ";" ) )
		{
			this.testDeviceIds.add( device );
		}
	}

	// The id is checked only after every field is set, so the error log and the exception are the
	// last steps of a failed construction.
	if ( this.adUnitId == null )
	{
		FrameworkWrapper.logError( "InterstitialBackendAdmob(" + backendName + "): ctor()\n    ERROR creating the plugin\n    Missing admob.interstitial.id" );
		throw new IllegalArgumentException( "Failed to create InterstitialBackendAdmob module: " + backendName );
	}
}

@Override
public void init()
{
	super.init();
	this.interstitial = new InterstitialAdWrapper( this.dfpEnabled, this.adUnitId, this.testDeviceIds );
	this.interstitial.setAdListener( this.adListener );
}

@Override
public void dispose()
{
	super.dispose();
	// Covers dispose without init and a second dispose; the listener is detached before the
	// wrapper reference is dropped.
	if ( this.interstitial != null )
	{
		this.interstitial.setAdListener( null );
		this.interstitial = null;
	}
}

@Override
protected boolean hasInterstitialReady()
{
	return this.interstitial != null && this.interstitial.isAdLoaded();
}

@Override
protected InterstitialRequestStatus doRequestInterstitial()
{
	// With no wrapper the request fails at once, so no load starts and no listener event follows.
	if ( this.interstitial == null )
	{
		return InterstitialRequestStatus.INTERSTITIAL_FAILED;
	}
	this.interstitial.loadAd();
	return InterstitialRequestStatus.INTERSTITIAL_REQUESTED;
}

@Override
protected boolean doShowInterstitial()
{
	this.interstitial.showAd();
	return true;
}
}
