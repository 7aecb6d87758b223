/*
 * Stand-in for Google Play's in-app billing service (package com.android.vending, action
 * com.android.vending.billing.InAppBillingService.BIND), a billing service that can't be had here.
 * The host run binds it for that intent. It answers unpaid: billing is supported, item details
 * come from the products the host run adds, every buy flow ends without payment (its purchase
 * screen answers "user canceled"), no purchase is owned, and consume answers OK.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class GooglePlayBillingService extends IInAppBillingService.Stub {

  /** Play's response codes. */
  private static final int BILLING_RESPONSE_RESULT_OK = 0;
  private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
  private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  private static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
  private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

  private final Context context;
  /** The store's products: sku to its details as Play sends them. */
  private final LinkedHashMap<String, String> products = new LinkedHashMap<String, String>();

  public GooglePlayBillingService(Context context) {
    this.context = context;
  }

  /** Puts a product on sale, as the developer console would. */
  public void addProduct(String sku, String title, String price, long priceAmountMicros, String currencyCode)
      throws JSONException {
    products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
        .put("price", price).put("price_amount_micros", priceAmountMicros)
        .put("price_currency_code", currencyCode).toString());
  }

  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type) {
    return (apiVersion >= 3 && "inapp".equals(type)) ? BILLING_RESPONSE_RESULT_OK
        : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
  }

  @Override
  public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
    Bundle result = new Bundle();
    ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
    if (skus == null) {
      result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
      return result;
    }
    ArrayList<String> details = new ArrayList<String>();
    for (String sku : skus) {
      if (products.containsKey(sku)) {
        details.add(products.get(sku));
      }
    }
    result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
    result.putStringArrayList("DETAILS_LIST", details);
    return result;
  }

  @Override
  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
    Bundle result = new Bundle();
    if (!products.containsKey(sku)) {
      result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
      return result;
    }
    Intent screen = new Intent(context, PurchaseScreen.class).putExtra("sku", sku);
    result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
    result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    return result;
  }

  /** Nothing is owned: every buy flow ends unpaid. */
  @Override
  public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
    Bundle result = new Bundle();
    result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
    result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
    result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
    result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
    return result;
  }

  @Override
  public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
    return BILLING_RESPONSE_RESULT_OK;
  }

  /** Play's purchase screen, which the buy intent opens: the user leaves it without paying. */
  public static class PurchaseScreen extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED));
      finish();
    }
  }
}
