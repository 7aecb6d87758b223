/*
 * Connects SponsorPay video offers to the interstitial backend interface and reports each step as
 * InterstitialManager events. init reads the application identifier and security token from the
 * backend data, starts SponsorPay, and registers this object for activity results and currency
 * updates. requestInterstitial asks SponsorPay for an offer intent; the listener callbacks store
 * it in mInterstitialIntent or report no fill. showInterstitial launches the stored intent for a
 * result, and onActivityResult clears it and fires the dismissed event. Positive currency deltas
 * are reported as rewards, so init must run before requesting or showing.
 */
package com.hg.android.cocos2dx.hgutil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.hg.android.cocos2dx.Application;
import com.sponsorpay.SponsorPay;
import com.sponsorpay.publisher.SponsorPayPublisher;
import com.sponsorpay.publisher.currency.SPCurrencyServerErrorResponse;
import com.sponsorpay.publisher.currency.SPCurrencyServerSuccessfulResponse;
import com.sponsorpay.publisher.mbe.SPBrandEngageClient;
import com.sponsorpay.publisher.mbe.SPBrandEngageRequestListener;
import com.sponsorpay.utils.SponsorPayLogger;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxActivity;

public class InterstitialBackendSponsorpay implements IActivityResultListener, InterstitialBackend, SponsorpayCurrencyUpdateListener, SPBrandEngageRequestListener {

    /**
     * Key suffix for the application identifier; init prefixes it with the module id, so module
     * "ads" is looked up under "ads.sponsorpay.application.identifier".
     */
    public static final String BACKEND_KEY_APPLICATION_IDENTIFIER = "sponsorpay.application.identifier";
    public static final String BACKEND_KEY_SECURITY_TOKEN = "sponsorpay.security.token";

    private String mModuleIdentifier;

    /**
     * Value returned by SponsorPay.start in init and passed to getIntentForMBEActivity on every
     * request; it is null until init's UI-thread task has run.
     */
    private String mCredentials;

    /**
     * Code handed out by PluginRegistry in init; it launches the offer activity, picks out this
     * backend's results in onActivityResult and is unregistered in dispose.
     */
    private int mInterstitialRequestCode;

    /**
     * A non-null value means an offer is ready to show. Volatile because callbacks and UI-thread
     * tasks write it while isInterstitialReady reads it on whatever thread calls it.
     */
    private volatile Intent mInterstitialIntent;

    @Override
    public void dispose() {
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (InterstitialManager.enableLogs) {
                    Log.i("InterstitialManager", "InterstitialBackendSponsorpay: dispose(" + mModuleIdentifier + ")");
                    Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                }
                // Removes the two registrations made in init; if this runs before init's task has
                // run, mInterstitialRequestCode is still 0.
                SponsorpayCurrencyUpdate.sharedInstance().unregisterCurrencyUpdateListener(InterstitialBackendSponsorpay.this);
                PluginRegistry.unregisterActivityResultListener(mInterstitialRequestCode);
            }
        });
    }

    @Override
    public String getCredentials() {
        if (InterstitialManager.enableLogs) {
            Log.i("InterstitialManager", "InterstitialBackendSponsorpay: getCredentials(" + mModuleIdentifier + ")");
            Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        return mCredentials;
    }

    @Override
    public void init(final String moduleId, HashMap<String, String> backendData) {
        final Activity activity = Application.getInstance();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                /* *** READ BACKEND DATA *** */
                String applicationIdentifier = Utility.getStringProperty(moduleId + "." + BACKEND_KEY_APPLICATION_IDENTIFIER, backendData, true, null);
                String securityToken = Utility.getStringProperty(moduleId + "." + BACKEND_KEY_SECURITY_TOKEN, backendData, true, null);

                /* *** VALIDATE BACKEND DATA *** */
                if (applicationIdentifier == null) {
                    throw new IllegalArgumentException("InterstitialBackendSponsorpay: Invalid application identifier. Use "+BACKEND_KEY_APPLICATION_IDENTIFIER + " to set a valid identifier");
                }
                if (securityToken == null) {
                    throw new IllegalArgumentException("InterstitialBackendSponsorpay: Invalid security token. Use "+BACKEND_KEY_SECURITY_TOKEN + " to set a valid token");
                }

                if (InterstitialManager.enableLogs) {
                    Log.i("InterstitialManager", "InterstitialBackendSponsorpay: init("+moduleId+")");
                    Log.i("InterstitialManager", "    ApplicationID: "+applicationIdentifier);
                    // The token is masked so it never reaches the log.
                    Log.i("InterstitialManager", "    Security Token: ***");
                    Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                    SponsorPayLogger.enableLogging(true);
                }

                mModuleIdentifier = moduleId;

                // The request code must exist before showInterstitial can launch an offer and
                // before onActivityResult can match its result.
                mInterstitialRequestCode = PluginRegistry.registerActivityResultListener(InterstitialBackendSponsorpay.this);
                mCredentials = SponsorPay.start(applicationIdentifier, Utility.getUuid(), securityToken, activity);
                // Turns off the SDK's own reward notice; rewards reach the game only through
                // fireOnRewardedInterstitialFinished in onSPCurrencyDeltaReceived.
                SPBrandEngageClient.INSTANCE.setShowRewardsNotification(false);
                SponsorpayCurrencyUpdate.sharedInstance().registerCurrencyUpdateListener(InterstitialBackendSponsorpay.this);
                // Asks for an initial currency check right after start; its answer arrives in
                // onSPCurrencyDeltaReceived or onSPCurrencyServerError.
                SponsorpayCurrencyUpdate.sharedInstance().requestCurrencyUpdate();
            }
        });
    }

    @Override
    public boolean isInterstitialReady() {
        // Readiness means only that an offer intent is held; no call to SponsorPay is made here.
        boolean ready = mInterstitialIntent!= null;
        if (InterstitialManager.enableLogs) {
            Log.i("InterstitialManager", "InterstitialBackendSponsorpay: isInterstitialReady(" + mModuleIdentifier + "): " + ready);
            Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        return ready;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (InterstitialManager.enableLogs) {
            Log.i("InterstitialManager", "InterstitialBackendSponsorpay(" + mModuleIdentifier + ") : onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
            Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }

        // Results with other request codes belong to other registered listeners and are ignored.
        if (requestCode == mInterstitialRequestCode) {
            // An offer is shown once, so the intent is cleared whatever the outcome, and
            // isInterstitialReady stays false until a new request succeeds.
            mInterstitialIntent = null;
            if (data != null) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    String status = extras.getString("ENGAGEMENT_STATUS");
                    if (InterstitialManager.enableLogs) {
                        Log.i("InterstitialManager", "InterstitialBackendSponsorpay(" + mModuleIdentifier + ") : Engagement Status: "+status);
                    }
                    // Only a finished engagement triggers a currency check; any other status, or
                    // missing data, skips it, but the dismissed event below still fires.
                    if ("CLOSE_FINISHED".equals(status)) {
                       SponsorpayCurrencyUpdate.sharedInstance().requestCurrencyUpdate();
                    }
                }
            }
            InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
        }
    }

    @Override
    public void onSPBrandEngageError(String s) {
        if (InterstitialManager.enableLogs) {
            Log.i("InterstitialManager", "InterstitialBackendSponsorpay: onSPBrandEngageError(" + mModuleIdentifier + "): "+s);
            Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        mInterstitialIntent = null;
        // Errors and the no-offers callback below are both reported as no fill, so listeners
        // cannot tell them apart.
        InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialTypes.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
    }

    @Override
    public void onSPBrandEngageOffersAvailable(Intent intent) {
        if (InterstitialManager.enableLogs) {
            Log.i("InterstitialManager", "InterstitialBackendSponsorpay: onSPBrandEngageOffersAvailable(" + mModuleIdentifier + ")");
            Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        // Stores the offer for showInterstitial before announcing it, so a listener that reacts to
        // the event already sees isInterstitialReady as true.
        mInterstitialIntent = intent;
        InterstitialManager.fireOnInterstitialReceived(mModuleIdentifier);
    }

    @Override
    public void onSPBrandEngageOffersNotAvailable() {
        if (InterstitialManager.enableLogs) {
            Log.i("InterstitialManager", "InterstitialBackendSponsorpay: onSPBrandEngageOffersNotAvailable(" + mModuleIdentifier + ")");
            Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        mInterstitialIntent = null;
        InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialTypes.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
    }


    @Override
    public void onSPCurrencyDeltaReceived(SPCurrencyServerSuccessfulResponse response) {
        if (InterstitialManager.enableLogs) {
            Log.i("InterstitialManager", "InterstitialBackendSponsorpay: onSPCurrencyDeltaReceived(" + mModuleIdentifier + "): "+response.getDeltaOfCoins());
            Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        // Only gains are reported. The cast truncates, so a delta of 2.7 is reported as 2, and 0.5
        // passes this check but is reported as 0.
        if ( response.getDeltaOfCoins() > 0.0 ) {
            InterstitialManager.fireOnRewardedInterstitialFinished(mModuleIdentifier, (int)response.getDeltaOfCoins());
        }
    }

    /**
     * Currency server errors are only logged; no InterstitialManager event is fired.
     */
    @Override
    public void onSPCurrencyServerError(SPCurrencyServerErrorResponse response) {
        if (InterstitialManager.enableLogs) {
            Log.i("InterstitialManager", "InterstitialBackendSponsorpay: onSPCurrencyServerError(" + mModuleIdentifier + "): "+response.getErrorMessage());
            Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
        }
        // ignore
    }

    @Override
    public void requestInterstitial() {
        Application.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (InterstitialManager.enableLogs) {
                    Log.i("InterstitialManager", "InterstitialBackendSponsorpay: requestInterstitial(" + mModuleIdentifier + ")");
                    Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                }
                // Drops any earlier offer so isInterstitialReady is false while this request is
                // pending.
                mInterstitialIntent = null;
                // This object is passed for both listener arguments. On success the answer comes
                // back through the onSPBrandEngage callbacks above.
                boolean requestStarted = SponsorPayPublisher.getIntentForMBEActivity(mCredentials, Cocos2dxActivity.getInstance(), InterstitialBackendSponsorpay.this, null, null, InterstitialBackendSponsorpay.this);
                // When no request is started, the failure is reported here directly, since the
                // request callbacks above are what report failures for requests that did start.
                if (!requestStarted) {
                    InterstitialManager.fireOnFailedToReceiveInterstitial(mModuleIdentifier, InterstitialTypes.InterstitialErrors.INTERSTITIAL_ERROR_NO_FILL);
                }
            }
        });
    }

    @Override
    public void showInterstitial() {
        final Activity activity = Application.getInstance();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (InterstitialManager.enableLogs) {
                    Log.i("InterstitialManager", "InterstitialBackendSponsorpay: showInterstitial(" + mModuleIdentifier + ")");
                    Log.i("InterstitialManager", "    Thread: " + Thread.currentThread().getName() + "/" + Thread.currentThread().getId());
                }
                // Without a stored offer, dismissed fires at once, so a caller waiting for the
                // show to end is not left hanging.
                if (mInterstitialIntent != null) {
                    // The result comes back to onActivityResult, which matches it by
                    // mInterstitialRequestCode.
                    activity.startActivityForResult(mInterstitialIntent, mInterstitialRequestCode);
                } else {
                    InterstitialManager.fireOnInterstitialDismissed(mModuleIdentifier);
                }
            }
        });
    }
}
