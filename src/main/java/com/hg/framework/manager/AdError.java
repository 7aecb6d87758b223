package com.hg.framework.manager;

/**
 * Why a banner failed to load. The ordinal is sent to native code, in the order of
 * InterstitialManager.InterstitialErrors.
 */
public enum AdError
{
	AD_ERROR_NETWORK,
	AD_ERROR_NO_FILL,
	AD_ERROR_INVALID_REQUEST,
	AD_ERROR_UNKNOWN
}
