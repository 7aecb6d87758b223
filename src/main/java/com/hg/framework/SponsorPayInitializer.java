package com.hg.framework;

import com.fyber.Fyber;

/**
 * Initializes the Spnsorpay SDK and keeps track of multiple parties who need it.
 */
class SponsorPayInitializer {
	/** id of the application */
	private static String applicationId = null;
	/** how many parties require the library to be initialized? */
	private static int referenceCount = 0;

	/**
	 * Signals to this class that the CallerSDK which required this SDK to run has exited and no longer needs it.
	 * The SDK might still be available for other CallerSDKs.
	 * You must call this exactly as often as initialize().
	 */
	public static void release() {
		// Extra calls are clamped at 0 instead of going negative; when the count reaches 0 the
		// stored id is cleared, so a different id may be used next time.
		--referenceCount;
		if (referenceCount <= 0) {
			referenceCount = 0;
			applicationId = null;
		}
	}

	/**
	 * Initializes the library
	 * 
	 * @param inApplicationId			ID of the calling App
	 * @param inUserId					ID of the user using the app
	 * @param inSecurityToken			the token used for signing requests
	 */
	public static void initialize(final String inApplicationId, final String inUserId, final String inSecurityToken) {
		// While any reference is held, a different id, including null, throws
		// IllegalArgumentException.
		if (applicationId != null && !applicationId.equals(inApplicationId)) {
			throw new IllegalArgumentException("Tried to initialize the SDK again with applicationID " + inApplicationId
				+ ". However the SDK was previously initialized with applicationID " + applicationId
				+ ". Sponsorpay no longer supports multiple identifiers with one application");
		}
		// The SDK is configured only for the first reference; later calls with the same id only
		// raise the count and ignore the user id and token.
		if (referenceCount == 0) {
	        Fyber.Settings fyberSettings = Fyber.with(inApplicationId, FrameworkWrapper.getActivity()).b(inUserId).a(inSecurityToken).b();
	        fyberSettings.a(false);
	        fyberSettings.b(false);
			fyberSettings.c(true);
			applicationId = inApplicationId;
		}
		++referenceCount;
	}
}
