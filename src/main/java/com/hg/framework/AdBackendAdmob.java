/*
 * Shows banner ads through the Google Mobile Ads SDK and reports their events to AdManager under
 * this backend's name. The constructor reads its settings from initParams and picks a banner size
 * that fits the screen. From that size it derives the pixel size and the ad unit id, and it throws
 * when either is unusable. init must run next: it builds the AdBorder frame and the
 * AdBannerHolder, puts the holder's view into the frame, and registers this object as both ad
 * listener and activity lifecycle listener. requestAd and setAdVisibility drive loading, the
 * listener callbacks report results only while the frame is visible, and dispose undoes init.
 */
package com.hg.framework;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.hg.framework.manager.AdBackend;
import com.hg.framework.manager.AdBorder;
import com.hg.framework.manager.AdError;
import com.hg.framework.manager.AdManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Acts as its own ad listener, so the SDK's load, open, close and leave callbacks arrive in the
 * on* methods below, next to the activity lifecycle hooks.
 */
public class AdBackendAdmob extends AdListener implements IActivityLifecycleListener, AdBackend
{
private final String backendName;
private final boolean debugLogs;
private final boolean borderEnabled;
private final boolean removeAdButtonDisabled;
private final boolean dfpEnabled;
private final String anchor;
/**
 * Border thickness in dp: it is added to the ad's dp height before scaling, and it is 0 whenever
 * the border is off.
 */
private final int borderSize;
private final String borderColor;
private final String offlineBannerUrl;
private final Set<String> testDeviceIds;

/**
 * Picked once in the constructor by selectAdSize; it decides which of the three configured ids
 * becomes adUnitId.
 */
private final AdSize adSize;
private final String adUnitId;
/**
 * Pixel size returned by getAdWidth and getAdHeight, fixed at construction.
 */
private final int adWidth;
private final int adHeight;

/**
 * Created in init and set to null in dispose; loadAd and the lifecycle hooks check it for null.
 */
private AdBannerHolder bannerView;
/**
 * Frame around the ad; its visibility decides whether the listener callbacks fire their AdManager
 * events.
 */
private AdBorder border;

private void resetState()
{
}

private void loadAd()
{
	// With no holder, which is the case before init or after dispose, the request fails at once
	// with an invalid-request error instead of loading.
	if ( this.bannerView == null )
	{
		this.border.adFailed();
		AdManager.fireOnRequestAdFailure( this.backendName, AdError.AD_ERROR_INVALID_REQUEST );
	}
	else
	{
		this.bannerView.load();
	}
}

/**
 * Works in dp: the decor view's pixel size minus the padding is divided by density. A larger size
 * is chosen only if its id was configured, it fits the width, and its height is at most a fifth of
 * the screen height. Example: a 1080x1920 view at density 3 is 360x640 dp, narrower than 468, so
 * BANNER; a 1536x2048 view at density 2 is 768x1024 dp, wide enough for 728 with 204.8 >= 90, so
 * LEADERBOARD.
 */
private AdSize selectAdSize( boolean allowFullBanner, boolean allowLeaderboard, int paddingX, int paddingY )
{
	final DisplayMetrics metrics = FrameworkWrapper.getDisplayMetrics();
	final Window window = FrameworkWrapper.getActivity().getWindow();
	final View rootView = window.getDecorView();
	
	// Before the decor view is laid out its width is 0, so with zero or positive padding only
	// BANNER can result.
	final float sW = ( rootView.getWidth() - paddingX ) / metrics.density;
	final float sH = ( rootView.getHeight() - paddingY ) / metrics.density;
	
	if ( allowLeaderboard && sW >= AdSize.LEADERBOARD.getWidth() && ( sH * 0.2f ) >= AdSize.LEADERBOARD.getHeight() )
	{
		return AdSize.LEADERBOARD;
	}
	else if ( allowFullBanner && sW >= AdSize.FULL_BANNER.getWidth() && ( sH * 0.2f ) >= AdSize.FULL_BANNER.getHeight() )
	{
		return AdSize.FULL_BANNER;
	}
	return AdSize.BANNER;
}

// Maps the error code passed to onAdFailedToLoad to the framework's error type
private AdError toAdError( int nativeError )
{
	final AdError adError;
	// Codes 1 to 3 map one to one; 0 and any other value become AD_ERROR_UNKNOWN.
	switch ( nativeError )
	{
		case 1:
			adError = AdError.AD_ERROR_INVALID_REQUEST;
			break;
		case 2:
			adError = AdError.AD_ERROR_NETWORK;
			break;
		case 3:
			adError = AdError.AD_ERROR_NO_FILL;
			break;
		default:
			adError = AdError.AD_ERROR_UNKNOWN;
			break;
	}
	return adError;
}

public AdBackendAdmob( String backendName, HashMap<String, String> initParams )
{
	this.backendName = backendName;
	this.debugLogs = FrameworkWrapper.getBooleanProperty( "admob.debug.logs", initParams, false );

	final String rawBannerID = FrameworkWrapper.getStringProperty( "admob.banner.id", initParams, null );
	final String rawTabletID = FrameworkWrapper.getStringProperty( "admob.tablet.id", initParams, null );
	final String rawLeaderboardID = FrameworkWrapper.getStringProperty( "admob.leaderboard.id", initParams, null );
	this.borderEnabled = FrameworkWrapper.getBooleanProperty( "admob.border.enabled", initParams, false );
	
	int paddingX = 0;
	int paddingY = 0;
	// Padding only shrinks the space measured by selectAdSize when no border is drawn. The
	// configured values are multiplied by the scale factor and truncated, e.g. admob.border.x 10
	// with scale factor 2.0 gives 20.
	if ( this.borderEnabled )
	{
		this.borderSize = FrameworkWrapper.getIntegerProperty( "admob.border.size", initParams, 16 );
	}
	else
	{
		this.borderSize = 0;
		
		final float scaleFactor = FrameworkWrapper.getFloatProperty( "admanager.internal.cocos2d.scalefactor", initParams, 1.0f );
		paddingX = (int) ( FrameworkWrapper.getIntegerProperty( "admob.border.x", initParams, 0 ) * scaleFactor );
		paddingY = (int) ( FrameworkWrapper.getIntegerProperty( "admob.border.y", initParams, 0 ) * scaleFactor );
	}
	
	final DisplayMetrics metrics = FrameworkWrapper.getDisplayMetrics();
	// The tablet and leaderboard ids are what switch their sizes on, so those sizes always come
	// with a non-null id. adUnitId can only be null when BANNER is chosen and admob.banner.id is
	// missing.
	this.adSize = this.selectAdSize( rawTabletID != null, rawLeaderboardID != null, paddingX, paddingY );
	
	final String identifier;
	if ( this.adSize == AdSize.LEADERBOARD )
	{
		identifier = rawLeaderboardID;
	}
	else if ( this.adSize == AdSize.FULL_BANNER )
	{
		identifier = rawTabletID;
	}
	else if ( this.adSize == AdSize.BANNER )
	{
		identifier = rawBannerID;
	}
	else
	{
		identifier = null;
	}
	this.adUnitId = identifier;
	
	// With a border the ad spans the full screen width and gains the border in height: BANNER with
	// border 16 is 66 dp, so 198 px at density 3. Without a border it keeps the ad's own size, so
	// 320x50 dp becomes 960x150 px at density 3.
	if ( this.borderEnabled && this.borderSize > 0 )
	{
		this.adWidth = metrics.widthPixels;
		this.adHeight = (int) ( ( this.adSize.getHeight() + this.borderSize ) * metrics.density );
	}
	else
	{
		this.adWidth = (int) ( this.adSize.getWidth() * metrics.density );
		this.adHeight = (int) ( this.adSize.getHeight() * metrics.density );
	}
	this.dfpEnabled = FrameworkWrapper.getBooleanProperty( "admob.use.dfp", initParams, false );
	this.anchor = FrameworkWrapper.getStringProperty( "admob.anchor", initParams, "top|center" );
	this.borderColor = FrameworkWrapper.getStringProperty( "admob.border.colorARGB", initParams, "FF000000" );
	// Unless set explicitly, the remove-ad button is disabled when the border is off and enabled
	// when it is on.
	this.removeAdButtonDisabled = FrameworkWrapper.getBooleanProperty( "admob.disable.removead.button", initParams, ( !this.borderEnabled ) );
	this.offlineBannerUrl = FrameworkWrapper.getStringProperty( "admob.offlinebanner.url", initParams, null );
	// Test device ids always include the fixed entry below plus any ids listed in
	// admob.debug.test.devices.
	this.testDeviceIds = new HashSet<String>();
	this.testDeviceIds.add( "B3EEABB8EE11C2BE770B684D95219ECB" );
	
	final String testDevices = FrameworkWrapper.getStringProperty( "admob.debug.test.devices", initParams, null );
	if ( testDevices != null )
	{
		// Ids are separated by semicolons, e.g. A;B adds A and B; repeated ids collapse in the
		// set.
		final String[] devices = testDevices.split( ";" );
		if ( devices != null )
		{
			for ( int i = 0; i < devices.length; ++i )
			{
				this.testDeviceIds.add( devices[i] );
			}
		}
	}
	
	if ( this.adUnitId == null || this.adWidth == 0 || this.adHeight == 0 )
	{
		final StringBuilder builder = new StringBuilder();
		builder.append( "AdBackendAdMob(" ).append( this.backendName ).append( "): ctor()\n" );
		builder.append( "    ERROR creating the plugin" );
		
		if ( this.adUnitId == null )
		{
			builder.append( "\n    Missing ad identifier that fits the current screen resolution, use either " );
			builder.append( "admob.banner.id" );
			builder.append( ", " );
			builder.append( "admob.tablet.id" );
			builder.append( " or " );
			builder.append( "admob.leaderboard.id" );
			builder.append( "to set a valid identifier" );
		}
		
		if ( this.adWidth == 0 || this.adHeight == 0 )
		{
			builder.append( "\n    Failed to determine the correct ad size" );
		}
		FrameworkWrapper.logError( builder.toString() );
		throw new IllegalArgumentException( "Failed to create AdBackendAdMob module: " + this.backendName );
	}
}

/** @see com.hg.framework.manager.AdBackend#dispose() */
@Override
public void dispose()
{
	if ( this.debugLogs )
	{
		final StringBuilder builder = new StringBuilder();
		builder.append( "AdBackendAdMob(" ).append( this.backendName ).append( "): dispose()\n" );
		builder.append( "    Thread: " );
		builder.append( FrameworkWrapper.getThreadInfo() );
		FrameworkWrapper.logDebug( builder.toString() );
	}
	// Unregisters first so onPause and onResume stop reaching the holder, then destroys the holder
	// and detaches the frame; both fields end up null.
	PluginRegistry.unregisterActivityLifecycleListener( this );
	if ( this.bannerView != null )
	{
		this.resetState();
		this.bannerView.destroy();
		this.bannerView = null;
	}
	if ( this.border != null )
	{
		this.border.removeFromSuperView();
		this.border = null;
	}
}

/** @see com.hg.framework.manager.AdBackend#getAdHeight() */
@Override
public int getAdHeight()
{
	if ( this.debugLogs )
	{
		final StringBuilder builder = new StringBuilder();
		builder.append( "AdBackendAdMob(" ).append( this.backendName ).append( "): getAdHeight()\n" );
		builder.append( "    Thread: " );
		builder.append( FrameworkWrapper.getThreadInfo() );
		FrameworkWrapper.logDebug( builder.toString() );
	}
	return this.adHeight;
}

/** @see com.hg.framework.manager.AdBackend#getAdWidth() */
@Override
public int getAdWidth()
{
	if ( this.debugLogs )
	{
		final StringBuilder builder = new StringBuilder();
		builder.append( "AdBackendAdMob(" ).append( this.backendName ).append( "): getAdWidth()\n" );
		builder.append( "    Thread: " );
		builder.append( FrameworkWrapper.getThreadInfo() );
		FrameworkWrapper.logDebug( builder.toString() );
	}
	return this.adWidth;
}

/** @see com.hg.framework.manager.AdBackend#init() */
@Override
public void init()
{
	// The frame is sized in the ad's dp units, not the scaled pixel size, and gets a border
	// thickness of 0 when the border is off.
	final Point size = new Point( this.adSize.getWidth(), this.adSize.getHeight() );
	this.border = new AdBorder(
		FrameworkWrapper.getActivity(),
		size,
		this.anchor,
		this.borderColor,
		this.borderEnabled ? this.borderSize : 0,
		this.offlineBannerUrl,
		this.backendName,
		! this.removeAdButtonDisabled
	);
	PluginRegistry.registerActivityLifecycleListener( this );
	
	// The holder is created after the frame so that its view can be placed into it, and
	// registering this object as listener routes the holder's results to the on* callbacks.
	this.bannerView = new AdBannerHolder(
		this.dfpEnabled,
		this.adUnitId,
		this.adSize,
		this.testDeviceIds
	);
	this.bannerView.setAdListener( this );
	this.border.setAdView( this.bannerView.getView() );
	
	if ( this.debugLogs )
	{
		final StringBuilder builder = new StringBuilder();
		builder.append( "AdBackendAdMob(" ).append( this.backendName ).append( "): init()\n" );
		builder.append( "    Ad Identifier: " ).append( this.adUnitId ).append( "\n" );
		builder.append( "    DFP enabled: " ).append( this.dfpEnabled ? "true" : "false" ).append( "\n" );
		builder.append( "    Ad Size: " ).append( this.adSize.getWidth() ).append( "x" ).append( this.adSize.getHeight() ).append( "\n" );
		builder.append( "    Ad Size (scaled): " ).append( this.adWidth ).append( "x" ).append( this.adHeight ).append( "\n" );
		builder.append( "    Ad alignment: " ).append( this.anchor ).append( "\n" );
		builder.append( "    Border enabled: " ).append( this.borderEnabled ? "true" : "false" ).append( "\n" );
		builder.append( "    Border size: " ).append( this.borderSize ).append( "\n" );
		builder.append( "    Border color: " ).append( this.borderColor ).append( "\n" );
		builder.append( "    Offline Banner: " ).append( this.offlineBannerUrl ).append( "\n" );
		builder.append( "    Thread: " );
		builder.append( FrameworkWrapper.getThreadInfo() );
		FrameworkWrapper.logDebug( builder.toString() );
	}
}

/** @see com.google.android.gms.ads.AdListener#onAdClosed() */
@Override
public void onAdClosed()
{
	if ( this.debugLogs )
	{
		final StringBuilder builder = new StringBuilder();
		builder.append( "AdBackendAdMob(" ).append( this.backendName ).append( "): onAdClosed()\n" );
		builder.append( "    Thread: " );
		builder.append( FrameworkWrapper.getThreadInfo() );
		FrameworkWrapper.logDebug( builder.toString() );
	}
	
	// Events are reported only while the frame is visible, so a hidden ad stays silent towards
	// AdManager.
	if ( this.border.isVisible() )
	{
		AdManager.fireOnDismissAd( this.backendName );
	}
}

/** @see com.google.android.gms.ads.AdListener#onAdFailedToLoad(int) */
@Override
public void onAdFailedToLoad( int errorCode )
{
	if ( this.debugLogs )
	{
		final StringBuilder builder = new StringBuilder();
		builder.append( "AdBackendAdMob(" ).append( this.backendName ).append( "): onAdFailedToLoad()\n" );
		builder.append( "    Error: " ).append( errorCode );
		builder.append( "    Thread: " );
		builder.append( FrameworkWrapper.getThreadInfo() );
		FrameworkWrapper.logDebug( builder.toString() );
	}
	
	// The frame learns of the failure even while hidden; only the AdManager report depends on
	// visibility.
	this.border.adFailed();
	if ( this.border.isVisible() )
	{
		AdManager.fireOnRequestAdFailure( this.backendName, this.toAdError( errorCode ) );
	}
}

/** @see com.google.android.gms.ads.AdListener#onAdLeftApplication() */
@Override
public void onAdLeftApplication()
{
	if ( this.debugLogs )
	{
		final StringBuilder builder = new StringBuilder();
		builder.append( "AdBackendAdMob(" ).append( this.backendName ).append( "): onAdLeftApplication()\n" );
		builder.append( "    Thread: " );
		builder.append( FrameworkWrapper.getThreadInfo() );
		FrameworkWrapper.logDebug( builder.toString() );
	}
	if ( this.border.isVisible() )
	{
		AdManager.fireOnLeaveApplication( this.backendName );
	}
}

/** @see com.google.android.gms.ads.AdListener#onAdLoaded() */
@Override
public void onAdLoaded()
{
	if ( this.debugLogs )
	{
		final StringBuilder builder = new StringBuilder();
		builder.append( "AdBackendAdMob(" ).append( this.backendName ).append( "): onAdLoaded()\n" );
		builder.append( "    Thread: " );
		builder.append( FrameworkWrapper.getThreadInfo() );
		FrameworkWrapper.logDebug( builder.toString() );
	}
	// As with failures, the frame is told of the new ad regardless of visibility.
	this.border.adReceived();
	if ( this.border.isVisible() )
	{
		AdManager.fireOnRequestAdSuccess( this.backendName );
	}
}

/** @see com.google.android.gms.ads.AdListener#onAdOpened() */
@Override
public void onAdOpened()
{
	if (  this.debugLogs )
	{
		final StringBuilder builder = new StringBuilder();
		builder.append( "AdBackendAdMob(" ).append( this.backendName ).append( "): onAdOpened()\n" );
		builder.append( "    Thread: " );
		builder.append( FrameworkWrapper.getThreadInfo() );
		FrameworkWrapper.logDebug( builder.toString() );
	}
	
	if ( this.border.isVisible() )
	{
		AdManager.fireOnPresentAd( this.backendName );
	}
}

/** @see com.hg.framework.IActivityLifecycleListener#onCreate() */
@Override
public void onCreate()
{
	// NOOP
}

/** @see com.hg.framework.IActivityLifecycleListener#onDestroy() */
@Override
public void onDestroy()
{
	// NOOP
}

/** @see com.hg.framework.IActivityLifecycleListener#onPause() */
@Override
public void onPause()
{
	// Pause and resume follow the activity through the registration made in init; before init or
	// after dispose there is no holder and nothing happens.
	if ( this.bannerView != null )
	{
		this.bannerView.pause();
	}
}

/** @see com.hg.framework.IActivityLifecycleListener#onRestart() */
@Override
public void onRestart()
{
	// NOOP
}

/** @see com.hg.framework.IActivityLifecycleListener#onResume() */
@Override
public void onResume()
{
	if (  this.bannerView != null )
	{
		this.bannerView.resume();
	}
}

/** @see com.hg.framework.IActivityLifecycleListener#onStart() */
@Override
public void onStart()
{
	// NOOP
}

/** @see com.hg.framework.IActivityLifecycleListener#onStop() */
@Override
public void onStop()
{
	// NOOP
}

/** @see com.hg.framework.manager.AdBackend#requestAd() */
@Override
public void requestAd()
{
	if ( this.debugLogs )
	{
		final StringBuilder builder = new StringBuilder();
		builder.append( "AdBackendAdMob(" ).append( this.backendName ).append( "): requestAd()\n" );
		builder.append( "    Thread: " );
		builder.append( FrameworkWrapper.getThreadInfo() );
		FrameworkWrapper.logDebug( builder.toString() );
	}

	// The border is made visible before loading so that the resulting onAdLoaded or
	// onAdFailedToLoad passes the visibility check and gets reported. A hidden ad's holder was
	// paused by setAdVisibility, so it is resumed first.
	if ( ! this.border.isVisible() && this.bannerView != null )
	{
		this.bannerView.resume();
	}
	this.border.setVisible( true );
	this.loadAd();
}

/** @see com.hg.framework.manager.AdBackend#setAdVisibility(boolean) */
@Override
public void setAdVisibility( boolean visible )
{
	if ( this.debugLogs )
	{
		final StringBuilder builder = new StringBuilder();
		builder.append( "AdBackendAdMob(" ).append( this.backendName ).append( "): setAdVisibility()\n" );
		builder.append( "    Visibility: " ).append( visible ? "true" : "false" ).append( "\n" );
		builder.append( "    Thread: " );
		builder.append( FrameworkWrapper.getThreadInfo() );
		FrameworkWrapper.logDebug( builder.toString() );
	}
	
	// Acts only on a real change, so repeated calls with the same value neither reload nor pause
	// again.
	if ( this.border.isVisible() != visible )
	{
		if ( visible )
		{
			// Showing resumes the paused holder and starts a fresh load, and hiding pauses it; in
			// both cases the frame's visibility is updated last.
			if ( this.bannerView != null )
			{
				this.bannerView.resume();
				this.loadAd();
			}
		}
		else
		{
			this.bannerView.pause();
			this.resetState();
		}
		
		this.border.setVisible( visible );
	}
}

@Override
public void startRemoveAdButtonAnimation()
{
	if (  this.debugLogs )
	{
		final StringBuilder builder = new StringBuilder();
		builder.append( "AdBackendAdMob(" ).append( this.backendName ).append( "): startRemoveAdButtonAnimation()\n" );
		builder.append( "    Thread: " );
		builder.append( FrameworkWrapper.getThreadInfo() );
		FrameworkWrapper.logDebug( builder.toString() );
	}
	
	// The remove-ad button and its animation belong to the frame, so the call is passed on
	// unchanged.
	this.border.startRemoveAdButtonAnimation();
}

@Override
public void stopRemoveAdButtonAnimation( boolean reenableRemoveAdButton )
{
	if (  this.debugLogs )
	{
		final StringBuilder builder = new StringBuilder();
		builder.append( "AdBackendAdMob(" ).append( this.backendName ).append( "): stopRemoveAdButtonAnimation()\n" );
		builder.append( "    Reenable Button: " ).append( reenableRemoveAdButton ? "true" : "false" ).append( "\n" );
		builder.append( "    Thread: " );
		builder.append( FrameworkWrapper.getThreadInfo() );
		FrameworkWrapper.logDebug( builder.toString() );
	}
	
	// The re-enable flag goes to the frame as given.
	this.border.stopRemoveAdButtonAnimation( reenableRemoveAdButton );
}
}
