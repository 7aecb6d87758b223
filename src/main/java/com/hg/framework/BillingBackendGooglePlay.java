/*
 * Binds to the Play in-app billing service and turns its replies into BillingManager events for
 * this backend id. init binds the service, registers the activity-result and lifecycle listeners
 * and a purchase broadcast receiver; support checks, item-detail queries and purchase restores run
 * as AsyncTasks that runOrQueue holds in pendingTasks until onServiceConnected supplies the
 * service. A purchase starts in requestPurchase and ends in onActivityResult, where the signed
 * purchase data is checked against the configured developer key before success is reported. Tokens
 * of consumable items, from purchases or restores, wait in purchaseTokens until consumePurchase
 * spends them. onPause unbinds and onResume rebinds; dispose undoes what init set up.
 */
package com.hg.framework;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.hg.framework.manager.BillingManager;
import com.hg.framework.manager.billing.AbstractBillingBackend;
import com.hg.framework.manager.billing.BillingError;
import com.hg.framework.manager.billing.ItemData;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingBackendGooglePlay extends AbstractBillingBackend implements
		ServiceConnection, IActivityLifecycleListener, IActivityResultListener {

	/**
	 * Runs the paged restore off the main thread; onPostExecute runs back on the main thread and
	 * clears restorePending so a later requestRestoreTransactions can start a new restore.
	 */
	private class PurchaseRestoreTask extends AsyncTask<IInAppBillingService, Void, Integer> {

		@Override
		protected Integer doInBackground(IInAppBillingService... params) {
			// A null continuation token asks for the first page of purchases.
			return restorePurchases(params[0], null);
		}

		@Override
		protected void onPostExecute(Integer result) {
			restorePending = false;
			// Zero is the success code of restorePurchases; any other value is only logged and
			// nothing is sent to BillingManager.
			if (result.intValue() != 0) {
				FrameworkWrapper
						.logError("BillingBackendGooglePlay: Error restoring purchases: "
								+ result);
			}
		}

	}

	private class SkuDetailsTask extends AsyncTask<IInAppBillingService, Void, Bundle> {
		@Override
		protected Bundle doInBackground(IInAppBillingService... params) {
			IInAppBillingService service = params[0];
			return BillingHelper.getSkuDetails(service, items);
		}

		@Override
		protected void onPostExecute(Bundle result) {
			// Cleared before processing so a new request is accepted even if this result turns out
			// to be unusable.
			itemInfoPending = false;
			// On a null bundle or a non-zero response code no item is updated, yet
			// fireOnReceivedItemInformation below still fires, so listeners always get a
			// completion event.
			if (result != null
					&& BillingHelper.getResponseCode(result) == 0) {
				ArrayList<String> resultStrings = result
						.getStringArrayList("DETAILS_LIST");
				// Each entry is one JSON object; entries whose productId is not in items are
				// skipped, and a JSON error on one entry does not stop the others.
				for (String rawResult : resultStrings) {
					try {
						JSONObject json = new JSONObject(rawResult);
						String productId = json.getString("productId");
						ItemData item = items.get(productId);
						if (item != null) {
							item.updateFromJsonObject(json);
							if (debugLogs) {
								FrameworkWrapper
										.logDebug("BillingBackendGooglePlay: received item information: "
												+ productId
												+ " Name: "
												+ item.getItemName()
												+ " Price: "
												+ item.getItemPriceString());
							}
							// items is keyed by the store id, while events carry the id passed
							// through unmapItemId.
							BillingManager.fireCreateNativeItemInformation(
									backendId, unmapItemId(productId),
									item.getItemName(),
									item.getItemPriceString());
						}
					} catch (JSONException e) {
						FrameworkWrapper
								.logError("BillingBackendGooglePlay: Error processing getSkuDetails(): "
										+ e.getMessage());
					}
				}
			}
			BillingManager.fireOnReceivedItemInformation(backendId);
		}
	}

	/**
	 * Asks the service whether billing is supported and forwards the answer as a boolean event.
	 */
	private class SupportCheckTask extends AsyncTask<IInAppBillingService, Void, Integer> {

		@Override
		protected Integer doInBackground(IInAppBillingService... params) {
			IInAppBillingService service = params[0];
			return BillingHelper.isBillingSupported(service);
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (debugLogs) {
				StringBuilder sb = new StringBuilder();
				sb.append("BillingBackendGooglePlay(").append(backendId)
						.append("): isBillingSupported()\n");
				sb.append("    Result: ").append(result).append("\n");
				sb.append("    Thread: ")
						.append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(sb.toString());
			}
			// Cleared so that the next isBillingSupported call queues a fresh check.
			billingCheckPending = false;
			// A response code of 0 means OK in the billing API; every other code is reported as
			// unsupported.
			if (result.intValue() == 0) {
				BillingManager.fireOnInAppPurchaseSupported(backendId, true);
			} else {
				BillingManager.fireOnInAppPurchaseSupported(backendId, false);
			}
		}

	}

	/**
	 * Store id of the last purchase that launched; onActivityResult uses it for failure events and
	 * as the fallback productId.
	 */
	private String pendingItemId;

	/**
	 * Null until onServiceConnected runs, and set back to null by onServiceDisconnected and
	 * dispose.
	 */
	private IInAppBillingService service;

	/**
	 * Tasks requested before the service connected; each AsyncTask instance can be executed only
	 * once, so the list is cleared after it is flushed.
	 */
	private final ArrayList<AsyncTask<IInAppBillingService, Void, ?>> pendingTasks;

	private int resultListenerId;

	private IabBroadcastReceiver broadcastReceiver;

	private final String developerKey;
	private final boolean debugLogs;
	/**
	 * Store id to purchase token, only for consumable items; a newer purchase or restore of the
	 * same id overwrites the older token.
	 */
	private HashMap<String, String> purchaseTokens = new HashMap<String, String>();

	/**
	 * Each of these flags blocks a second task of its kind until the running one reaches
	 * onPostExecute.
	 */
	private boolean billingCheckPending;
	private boolean itemInfoPending;
	private boolean restorePending;

	public BillingBackendGooglePlay(String backendId,
			HashMap<String, String> properties) {
		super(backendId, properties);

		debugLogs = FrameworkWrapper.getBooleanProperty(
				"googleplay.debug.logs", properties, false);
		developerKey = FrameworkWrapper.getStringProperty(
				"googleplay.developer.key", properties, null);

		pendingTasks = new ArrayList<AsyncTask<IInAppBillingService, Void, ?>>();
		billingCheckPending = false;
		itemInfoPending = false;
		restorePending = false;

		// items is read as set up by the superclass constructor; without a developer key or any
		// item the backend refuses to be built and throws.
		if (developerKey == null || items.size() == 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("BillingBackendGooglePlay(").append(this.backendId)
					.append("): ctor()\n");
			sb.append("    ERROR creating the plugin");
			if (developerKey == null) {
				sb.append("\n    Missing developer key, use ")
						.append("googleplay.developer.key")
						.append("to set a valid developer key");
			}
			if (items.size() == 0) {
				sb.append(
						"\n    No items were registered, use either ")
						.append("billingmanager.managed.item")
						.append(".<item index> or ")
						.append("billingmanager.consumable.item")
						.append(".<item index> to register items");
			}
			FrameworkWrapper.logError(sb.toString());
			throw new IllegalArgumentException(
					"Failed to create BillingBackend-GooglePlay module: "
							+ this.backendId);
		}
	}

	private void bindBillingService() {
		Activity activity = FrameworkWrapper.getActivity();
		// The package is set explicitly because bindService on current Android rejects implicit
		// service intents.
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		activity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Tasks run at once when connected; otherwise onServiceConnected executes them in the order
	 * they were queued.
	 */
	private void runOrQueue(AsyncTask<IInAppBillingService, Void, ?> task) {
		if (service == null) {
			pendingTasks.add(task);
		} else {
			task.execute(service);
		}
	}

	private boolean verifyPurchase(String base64PublicKey, String signedData,
			String signature) {
		// Any empty input fails verification without touching the crypto APIs.
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)
				|| TextUtils.isEmpty(signature)) {
			FrameworkWrapper.logError("Purchase verification failed: "
					+ "missing data.");
			return false;
		}

		PublicKey key = decodePublicKey(base64PublicKey);
		if (key != null) {
			return checkSignature(key, signedData, signature);
		} else {
			return false;
		}
	}

	private boolean checkSignature(PublicKey key, String signedData,
			String signature) {
		boolean validSignature = false;
		try {
			// Verifies an RSA signature over SHA-1 of the raw purchase JSON bytes against the
			// Base64-decoded signature; any exception counts as an invalid signature.
			Signature signatureChecker = Signature.getInstance("SHA1withRSA");
			signatureChecker.initVerify(key);
			signatureChecker.update(signedData.getBytes());
			if (!signatureChecker.verify(Base64.decode(signature,
					Base64.DEFAULT))) {
				FrameworkWrapper.logError("Error verifying purchase");
			} else {
				validSignature = true;
			}
		} catch (Exception e) {
			FrameworkWrapper.logError("Exception verifying purchase: "
					+ e.getMessage());
		}
		return validSignature;
	}

	/**
	 * The binding is released even when the service has not connected yet. unbindService throws
	 * IllegalArgumentException when this connection is not bound, so that case is caught and only
	 * logged.
	 */
	private void unbindBillingService() {
		try {
			FrameworkWrapper.getActivity().unbindService(this);
		} catch (IllegalArgumentException e) {
			FrameworkWrapper
					.logError("Tried to unbind from a non-registered service");
		}
	}

	private void registerPurchaseReceiver() {
		// The receiver object is created once and reused, so repeated calls register the same
		// instance.
		if (broadcastReceiver == null) {
			broadcastReceiver = new IabBroadcastReceiver(backendId, debugLogs);
		}
		IntentFilter purchaseFilter = new IntentFilter(
				"com.android.vending.billing.PURCHASES_UPDATED");
		FrameworkWrapper.getActivity().registerReceiver(broadcastReceiver,
				purchaseFilter);
	}

	/**
	 * Fetches one page of owned purchases, reports each verified one, then recurses with the next
	 * continuation token until none is returned.
	 */
	private int restorePurchases(IInAppBillingService service, String continuationToken) {
		Bundle purchases = BillingHelper.getPurchases(service,
				continuationToken);
		if (purchases == null
				|| BillingHelper.getResponseCode(purchases) != 0) {
			// Any failed or unreadable query yields 6, which PurchaseRestoreTask logs; events
			// already sent for earlier pages remain.
			return 6;
		}

		ArrayList<String> ownedItems = purchases
				.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		ArrayList<String> purchaseDataList = purchases
				.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatureList = purchases
				.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		String nextToken = purchases
				.getString("INAPP_CONTINUATION_TOKEN");

		if (signatureList == null || ownedItems == null
				|| purchaseDataList == null) {
			FrameworkWrapper
					.logError("BillingBackend-GooglePlay: error restoring transactions: Invalid data");
		} else {
			// The three lists are parallel: index i in each describes the same purchase, and the
			// loop is bounded by the data list.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				String sku = ownedItems.get(i);

				// A purchase that fails verification is logged and skipped, with no event for it.
				if (!verifyPurchase(developerKey, purchaseData, signature)) {
					FrameworkWrapper
							.logError("BillingBackend-GooglePlay: Failed to restore purchase for item "
									+ sku + ": Signature verification failed");
				} else {
					try {
						if (debugLogs) {
							FrameworkWrapper
									.logDebug("BillingBackend-GooglePlay: Restoring purchase for item "
											+ sku);
						}
						JSONObject json = new JSONObject(purchaseData);
						// The token is read from "token", then "purchaseToken", then the literal
						// placeholder if neither exists.
						String purchaseToken = json.optString("token",
								json.optString("purchaseToken",
										"<unknown token>"));
						// Every restored purchase is reported with a quantity of 1.
						BillingManager.fireOnTransactionRestored(backendId,
								unmapItemId(sku), 1);
						
						// Only consumables keep a token, since only they are ever consumed.
						if (isConsumable(sku)) {
							purchaseTokens.put(sku, purchaseToken);
						}
					} catch (JSONException e) {
						FrameworkWrapper
								.logError("BillingBackend-GooglePlay: exception parsing the server response: "
										+ e.getMessage());
					}
				}
			}
		}
		// A continuation token means more purchases have to be fetched
		return (nextToken == null) ? 0
				: restorePurchases(service, nextToken);
	}

	private boolean isConsumable(String itemId) {
		ItemData item = items.get(itemId);
		// Ids that are not registered count as non-consumable.
		return item != null ? item.getIsConsumable() : false;
	}

	/**
	 * Decodes a Base64 X.509 public key; returns null on any failure, which makes verifyPurchase
	 * reject the purchase.
	 */
	private PublicKey decodePublicKey(String encodedKey) {
		PublicKey key;
		try {
			byte[] decodedKey = Base64.decode(encodedKey, Base64.DEFAULT);
			key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(decodedKey));
		} catch (Exception e) {
			FrameworkWrapper.logError("Error generating public key: "
					+ e.getMessage());
			key = null;
		}

		return key;
	}

	private void unregisterPurchaseReceiver() {
		// Unregisters only a receiver that init created; a backend that was never initialised
		// skips this.
		if (broadcastReceiver != null) {
			FrameworkWrapper.getActivity()
					.unregisterReceiver(broadcastReceiver);
		}
	}

	@Override
	public void consumePurchase(String itemId) {
		// Mapped first so the lookup uses the same store id under which tokens were saved.
		itemId = mapItemId(itemId);
		if (debugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("BillingBackendGooglePlay(").append(backendId)
					.append("): consumePurchase()\n");
			sb.append("    Item Identifier: ").append(itemId).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

			FrameworkWrapper.logDebug(sb.toString());
		}

		// The token is removed before consuming, so a second call for the same item finds nothing
		// and does nothing.
		String purchaseToken = purchaseTokens.remove(itemId);
		if (purchaseToken != null){
			BillingHelper.consumePurchase(service, purchaseToken);
		}
	}

	@Override
	public void dispose() {
		if (debugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("BillingBackendGooglePlay(").append(backendId)
					.append("): dispose()\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

			FrameworkWrapper.logDebug(sb.toString());
		}

		unregisterPurchaseReceiver();
		PluginRegistry.unregisterActivityLifecycleListener(this);
		PluginRegistry.unregisterActivityResultListener(resultListenerId);
		// Only a connected backend unbinds here.
		if (service != null) {
			// After a pause the connection is already unbound; unbindBillingService logs that.
			unbindBillingService();
			service = null;
		}
	}

	@Override
	public void init() {
		// The result listener id is obtained before binding, since requestPurchase passes it on
		// and purchase results come back through onActivityResult.
		resultListenerId = PluginRegistry.registerActivityResultListener(this);
		bindBillingService();
		PluginRegistry.registerActivityLifecycleListener(this);
		registerPurchaseReceiver();

		if (debugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("BillingBackendGooglePlay(").append(backendId)
					.append("): init()\n");
			appendItemSummary(sb);
			sb.append("    Developer Key: ").append(developerKey).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

			FrameworkWrapper.logDebug(sb.toString());
		}
	}

	@Override
	public void isBillingSupported() {
		if (debugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("BillingBackendGooglePlay(").append(backendId)
					.append("): isBillingSupported()\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

			FrameworkWrapper.logDebug(sb.toString());
		}
		// Repeated calls while a check is pending are ignored; the single result answers all of
		// them.
		if (!billingCheckPending) {
			billingCheckPending = true;
			runOrQueue(new SupportCheckTask());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (debugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("BillingBackendGooglePlay(").append(backendId)
					.append("): onActivityResult()\n");
			sb.append("    Request Code: ").append(requestCode).append("\n");
			sb.append("    Result Code: ").append(resultCode).append("\n");
			sb.append("    Intent: ").append(data).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

			FrameworkWrapper.logDebug(sb.toString());
		}

		// Without result data there is no way to tell what happened, so the pending item is
		// reported as an unknown failure.
		if (data == null) {
			FrameworkWrapper
					.logError("BillingBackend-GooglePlay: Purchase failed, "
							+ "as we didn't receive any response data");
			BillingManager
					.fireOnRequestPurchaseFailure(backendId,
							unmapItemId(pendingItemId),
							BillingError.ERROR_UNKNOWN);
		} else {
			// A missing RESPONSE_CODE defaults to 0, so it is treated as OK.
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data
					.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data
					.getStringExtra("INAPP_DATA_SIGNATURE");

			if (resultCode == Activity.RESULT_OK
					&& responseCode == 0) {
				// Both purchase data and signature are required before verification is tried.
				if (purchaseData == null || signature == null) {
					FrameworkWrapper
							.logError("BillingBackend-GooglePlay: "
									+ "Could not determine purchase or signature data");
					BillingManager.fireOnRequestPurchaseFailure(backendId,
							unmapItemId(pendingItemId),
							BillingError.ERROR_UNKNOWN);
				} else if (!verifyPurchase(developerKey, purchaseData, signature)) {
					FrameworkWrapper
							.logError("BillingBackend-GooglePlay: Signature verification failed");
					// A bad signature is reported as a developer error rather than as an unknown
					// failure.
					BillingManager.fireOnRequestPurchaseFailure(backendId,
							unmapItemId(pendingItemId),
							BillingError.ERROR_DEVELOPER_ERROR);
				} else {
					try {
						JSONObject json = new JSONObject(purchaseData);
						// The purchase JSON's productId is preferred, with the pending id as
						// fallback.
						String productId = json.optString("productId",
								pendingItemId);
						String purchaseToken = json.optString("token",
								json.optString("purchaseToken",
										"<unknown token>"));
						BillingManager.fireOnRequestPurchaseSuccess(backendId,
								unmapItemId(productId), 1);
						
						if (isConsumable(productId)) {
							purchaseTokens.put(productId, purchaseToken);
						}
						
					} catch (JSONException e) {
						FrameworkWrapper
								.logError("BillingBackend-GooglePlay: Exception parsing the server response: "
										+ e.getMessage());

						BillingManager.fireOnRequestPurchaseFailure(backendId,
								unmapItemId(pendingItemId),
								BillingError.ERROR_UNKNOWN);
					}
				}
			} else if (resultCode == Activity.RESULT_OK) {
				// RESULT_OK with a non-zero response code: the store screen closed normally but
				// the purchase did not succeed.
				FrameworkWrapper
						.logError("BillingBackend-GooglePlay: Error processing purchase request");
				BillingManager.fireOnRequestPurchaseFailure(backendId,
						unmapItemId(pendingItemId), BillingError.ERROR_UNKNOWN);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				FrameworkWrapper
						.logError("BillingBackend-GooglePlay: Error processing purchase request: User cancelled");
				// A cancelled activity maps to the user-cancelled error.
				BillingManager.fireOnRequestPurchaseFailure(backendId,
						unmapItemId(pendingItemId),
						BillingError.ERROR_USER_CANCELED);
			} else {
				FrameworkWrapper
						.logError("BillingBackend-GooglePlay: Error processing purchase request: Unkown error");
				BillingManager.fireOnRequestPurchaseFailure(backendId,
						unmapItemId(pendingItemId),
						BillingError.ERROR_UNKNOWN);
			}
		}
	}

	@Override
	public void onCreate() {
		// empty
	}

	@Override
	public void onDestroy() {
		// empty
	}

	@Override
	public void onPause() {
		// Paired with onResume, which binds again.
		unbindBillingService();
	}

	@Override
	public void onRestart() {
		// empty
	}

	@Override
	public void onResume() {
		// Rebinding brings another onServiceConnected, which replaces service and flushes any
		// queued tasks.
		bindBillingService();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		if (debugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("BillingBackendGooglePlay(").append(backendId)
					.append("): onServiceConnected()\n");
			sb.append("    ComponentName: ").append(name).append("\n");
			sb.append("    IBinder: ").append(binder).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

			FrameworkWrapper.logDebug(sb.toString());
		}

		// service is set before the queue is flushed, so tasks requested from here on run directly
		// instead of being queued.
		service = IInAppBillingService.Stub.asInterface(binder);
		for (AsyncTask<IInAppBillingService, Void, ?> task : pendingTasks) {
			task.execute(service);
		}
		pendingTasks.clear();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		if (debugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("BillingBackendGooglePlay(").append(backendId)
					.append("): onServiceDisconnected()\n");
			sb.append("    ComponentName: ").append(name).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

			FrameworkWrapper.logDebug(sb.toString());
		}
		// Clearing service makes later runOrQueue calls queue their tasks until the next
		// connection.
		service = null;
	}

	@Override
	public void onStart() {
		// empty
	}

	@Override
	public void onStop() {
		// empty
	}

	@Override
	public void requestItemInformation() {
		if (debugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("BillingBackendGooglePlay(").append(backendId)
					.append("): requestItemInformation()\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

			FrameworkWrapper.logDebug(sb.toString());
		}
		// A second request while details are loading is ignored; the running task reports for all
		// items.
		if (!itemInfoPending) {
			itemInfoPending = true;
			SkuDetailsTask task = new SkuDetailsTask();
			runOrQueue(task);
		}
	}

	@Override
	public void requestPurchase(String itemId) {
		itemId = mapItemId(itemId);
		if (debugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("BillingBackendGooglePlay(").append(backendId)
					.append("): requestPurchase()\n");
			sb.append("    Item Identifier: ").append(itemId).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

			FrameworkWrapper.logDebug(sb.toString());
		}

		// A result of 0 means the purchase flow was started; the outcome then arrives in
		// onActivityResult.
		int result = BillingHelper.requestPurchase(service, resultListenerId,
				itemId);

		// pendingItemId changes only when the flow started, so a failed request leaves the earlier
		// pending id untouched.
		if (result == 0) {
			pendingItemId = itemId;
		} else {
			BillingManager.fireOnRequestPurchaseFailure(backendId,
					unmapItemId(itemId), BillingError.ERROR_UNKNOWN);
		}
	}

	@Override
	public void requestRestoreTransactions() {
		if (debugLogs) {
			StringBuilder sb = new StringBuilder();
			sb.append("BillingBackendGooglePlay(").append(backendId)
					.append("): requestRestoreTransactions()\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

			FrameworkWrapper.logDebug(sb.toString());
		}
		// A restore already in progress absorbs further requests until its onPostExecute clears
		// the flag.
		if (!restorePending) {
			restorePending = true;
			runOrQueue(new PurchaseRestoreTask());
		}
	}

}
