/*
 * Wraps the calls that the Google Play billing backend makes to the in-app billing service. Each
 * call uses API version 3, the app's package name and the "inapp" item type. A null service or a
 * bad argument gives response code 5 without calling the service. Exceptions are logged and then
 * become 6 in the int-returning methods, a code-5 bundle in getPurchases and null in
 * getSkuDetails, while consumePurchase only logs them. getResponseCode reads the RESPONSE_CODE
 * entry of the bundles the service returns, and requestPurchase uses it to decide whether to start
 * the buy flow.
 */
package com.hg.framework;

import android.app.PendingIntent;
import android.os.Bundle;

import com.hg.framework.manager.billing.ItemData;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Helper class for billing.
 */
/* package */class BillingHelper {
	
	/**
	 * Accepts RESPONSE_CODE stored as Integer or Long and narrows a Long with a plain cast. A
	 * missing entry counts as 0, the value requestPurchase treats as success, and any other type
	 * is logged and reported as 6.
	 */
	static int getResponseCode(Bundle bundle) {
		Object responseCode = bundle.get("RESPONSE_CODE");
		if (responseCode == null) {
			return 0;
		} else if (responseCode instanceof Integer) {
			return ((Integer) responseCode).intValue();
		} else if (responseCode instanceof Long) {
			return (int) ((Long) responseCode).longValue();
		} else {
			FrameworkWrapper.logError("Unexpected type for bundle response code: " + responseCode.getClass().getName());
			return 6;
		}
	}

	/**
	 * Returns the service's own code unchanged, so any value it defines passes through. Only a
	 * null service (5) or an exception (6) is mapped here.
	 */
	static int isBillingSupported(IInAppBillingService service) {
		try {
			if (service == null) {
				return 5;
			} else {
				return service.isBillingSupported(
						3, FrameworkWrapper.getPackageName(),
						"inapp");
			}
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("BillingBackendGooglePlay(");
			sb.append("): isBillingSupported()\n");
			sb.append("    Exception calling the service: ");
			sb.append(e.getMessage());

			FrameworkWrapper.logError(sb.toString());

			return 6;
		}
	}

	/**
	 * requestCode, the caller's result listener id, goes to startIntentSenderForResult, so it must be
	 * non-negative. A negative value, a null service or a null productId returns 5 without calling
	 * the service.
	 */
	static int requestPurchase(IInAppBillingService service, int requestCode, String productId) {
		if (service == null || requestCode < 0 || productId == null) {
			return 5;
		} else {
			try {
				Bundle response = service.getBuyIntent(3,
						FrameworkWrapper.getPackageName(), productId, "inapp", null);
				
				// A null bundle or a non-zero code skips the launch and falls through to return 6,
				// the same result as an exception. The purchase result later arrives in the
				// activity's onActivityResult under requestCode.
				if (response != null && getResponseCode(response) == 0) {
					PendingIntent pendingIntent = response.getParcelable("BUY_INTENT");
					FrameworkWrapper.getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, null, 0, 0,
							0);
					return 0;
				}
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder();
				sb.append("BillingBackendGooglePlay(");
				sb.append("): requestPurchase()\n");
				sb.append("    Exception calling the service: ");
				sb.append(e.getMessage());

				FrameworkWrapper.logError(sb.toString());
			}
		}

		return 6;
	}

	/**
	 * continuationToken is passed through unchanged, so the caller drives any paging. On a null
	 * service or an exception the caller still gets a bundle whose RESPONSE_CODE is 5, never null.
	 */
	static Bundle getPurchases(IInAppBillingService service, String continuationToken) {
		if (service != null) {
			try {
				return service.getPurchases(3, FrameworkWrapper.getPackageName(),
						"inapp", continuationToken);
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder();
				sb.append("BillingBackendGooglePlay(");
				sb.append("): getPurchases()\n");
				sb.append("    Exception calling the service: ");
				sb.append(e.getMessage());

				FrameworkWrapper.logError(sb.toString());
			}
		}

		Bundle defaultBundle = new Bundle();
		defaultBundle.putInt("RESPONSE_CODE", 5);
		return defaultBundle;
	}

	/**
	 * Only the keys of skus are sent, and the ItemData values are ignored. The service's reply
	 * bundle replaces the request bundle. A null service or null skus gives a bundle holding only
	 * RESPONSE_CODE 5, but an exception gives null, so callers must check for null as well as the
	 * code.
	 */
	static Bundle getSkuDetails(IInAppBillingService service, HashMap<String, ItemData> skus) {
		Bundle skuDetails = null;
		
		try {
			skuDetails = new Bundle();

			if (service == null || skus == null) {
				skuDetails.putInt("RESPONSE_CODE", 5);
			} else {

				ArrayList<String> skuList = new ArrayList<String>();
				// The HashMap's key order decides the order of ITEM_ID_LIST, so it need not match
				// the order in which items were added.
				Iterator<String> it = skus.keySet().iterator();
				while (it.hasNext()) {
					String sku = it.next();
					skuList.add(sku);
				}

				skuDetails.putStringArrayList("ITEM_ID_LIST", skuList);
				skuDetails = service.getSkuDetails(3, FrameworkWrapper.getPackageName(),
						"inapp", skuDetails);
			}
		} catch (Exception e) {
			
			StringBuilder sb = new StringBuilder();
			sb.append("BillingBackendGooglePlay(");
			sb.append("): getSkuDetails()\n");
			sb.append("    Exception calling the service: ");
			sb.append(e.getMessage());

			FrameworkWrapper.logError(sb.toString());
			skuDetails = null;
		}

		return skuDetails;
	}

	/**
	 * Null inputs return silently and service failures are only logged, so the caller never learns
	 * whether consumption failed.
	 */
	static void consumePurchase(IInAppBillingService service, String token) {
		if (service == null || token == null)
			return;

		try {
			service.consumePurchase(3, FrameworkWrapper.getPackageName(), token);
		} catch (Exception e) {
			StringBuilder sb = new StringBuilder();
			sb.append("BillingBackendGooglePlay(");
			sb.append("): consumePurchase()\n");
			sb.append("    Exception calling the service: ");
			sb.append(e.getMessage());

			FrameworkWrapper.logError(sb.toString());
		}
	}
}
