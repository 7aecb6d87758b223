/*
 * Shared base for interstitial backends that tracks one placement's request state and turns
 * subclass results into InterstitialManager events. requestInterstitial starts a request through
 * doRequestInterstitial, and subclasses report later outcomes through onInterstitialAvailable or
 * onRequestFailed. A timeout posted on the Handler fails the request with a network error if
 * neither outcome arrives in time. The flags requestInFlight, interstitialReady and timeoutPending
 * are shared by these paths, and the requestInFlight guard lets only the first outcome of a
 * request fire a callback. init must run before a request returns INTERSTITIAL_REQUESTED, because
 * it creates the Handler.
 */
package com.hg.framework.manager;

import android.os.Handler;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.manager.InterstitialManager.InterstitialErrors;
import com.hg.framework.manager.InterstitialManager.InterstitialRequestStatus;

import java.util.HashMap;

public abstract class AbstractInterstitialBackend implements InterstitialBackend {
	protected String placementId;
	
	protected String logName;
	protected boolean debugEnabled;
	
	/**
	 * Set only when a request ends with an ad, and cleared on show, failure or timeout; it is
	 * trusted only together with hasInterstitialReady.
	 */
	protected boolean interstitialReady;
	/**
	 * Seconds before timeoutTask fails a pending request; the default 20 becomes a 20000 ms delay.
	 */
	protected float timeoutSeconds;
	
	/**
	 * True from just before doRequestInterstitial until the first success, failure or timeout;
	 * each result path clears it before firing, so a later result fires nothing.
	 */
	protected boolean requestInFlight;
	
	private Handler handler;
	/**
	 * True while timeoutTask is posted, so the result paths know whether cancelTask must run.
	 */
	private boolean timeoutPending = false;
	/**
	 * Runs when the request timer expires: it drops any ready ad and, if the request is still
	 * open, reports it as a network failure.
	 */
	private Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			if (debugEnabled) {
				StringBuffer buffer = new StringBuffer();
				buffer.append(logName).append("(").append(placementId).append("): cancelRequest()\n");
				buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				FrameworkWrapper.logDebug(buffer.toString());
			}
			timeoutPending = false;
			interstitialReady = false;
			if (requestInFlight) {
				requestInFlight = false; //do this first, so our handler does not get called again
				InterstitialManager.fireOnFailedToReceiveInterstitial(placementId, InterstitialErrors.INTERSTITIAL_ERROR_NETWORK);
			}
		}
	};
	/**
	 * Removes a posted timeout; requestInterstitial runs it directly, while the result callbacks
	 * post it to the UI thread.
	 */
	private Runnable cancelTask = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(timeoutTask);
			timeoutPending = false;
		}
	};
			
	
	public AbstractInterstitialBackend(String placementID, HashMap<String, String> configuration) {
		placementId = placementID;
		logName = "";
		debugEnabled = false;
		interstitialReady = false;
		timeoutSeconds = 20;
		requestInFlight = false;
		timeoutPending = false;
	}
	

	protected abstract boolean hasInterstitialReady();
	protected abstract InterstitialRequestStatus doRequestInterstitial();
	protected abstract boolean doShowInterstitial();
	

	/**
	 * A reward amount of 0 sends a plain received event and anything else a rewarded one, with
	 * negative amounts clamped, so -1 fires the rewarded event with amount 0.
	 */
	private void fireReceived() {
		int rewardAmount = getRewardAmount();
		if (rewardAmount == 0)
			InterstitialManager.fireOnInterstitialReceived(placementId);
		else {
			//if unknown, give out minimum amount
			if (rewardAmount < 0)
				rewardAmount = 0;
			InterstitialManager.fireOnRewardedInterstitialReceived(placementId, rewardAmount);
		}
	}
	

	/**
	 * The default 0 keeps the backend non-rewarded; a subclass returns a positive amount, or a
	 * negative one when the amount is unknown.
	 */
	protected int getRewardAmount() {
		return 0;
	}
	
	
	protected void onRequestFailed(InterstitialErrors error) {
		if (timeoutPending)
			FrameworkWrapper.getActivity().runOnUiThread(cancelTask);
		interstitialReady = false;
		// With no open request the failure fires nothing; only the ready flag is cleared.
		if (requestInFlight) {
			requestInFlight = false;
			InterstitialManager.fireOnFailedToReceiveInterstitial(placementId, error);
		}
	}
	
	
	protected void onInterstitialAvailable() {
		if (timeoutPending)
			FrameworkWrapper.getActivity().runOnUiThread(cancelTask);
		// An ad that arrives after a timeout or failure leaves interstitialReady false and fires
		// nothing.
		if (requestInFlight) {
			requestInFlight = false;
			interstitialReady = true;
			fireReceived();
		}
	}
	

	@Override
	public void dispose() {
	}

	@Override
	public void init() {
		// The no-argument Handler binds to the calling thread's Looper; the timeout is posted on
		// it.
		handler = new Handler();
	}


	@Override
	public boolean isInterstitialReady() {
		if (debugEnabled) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(logName).append("(").append(placementId).append("): isInterstitialReady()\n");
			buffer.append("    Has Interstitial: ").append(interstitialReady ? "Yes" : "No").append("\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		// The base flag and the subclass check must both hold, so an ad the subclass no longer has
		// is not reported ready.
		return interstitialReady && hasInterstitialReady();
 	}


	@Override
	public void requestInterstitial() {
		if (debugEnabled) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(logName).append("(").append(placementId).append("): requestInterstitial()\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
        //don't allow multiple requests to be in flight for one backend
        if (requestInFlight)
        	return;
        
		// A stale timeout from an earlier request is removed before a new one can be posted.
		if (timeoutPending)
			cancelTask.run();
		// An ad that is already held and confirmed is reported again at once instead of being
		// requested again.
		if (!interstitialReady || !hasInterstitialReady()) {
			interstitialReady = false;
			// Set before the call so that results delivered synchronously inside
			// doRequestInterstitial are accepted.
			requestInFlight = true;
			InterstitialRequestStatus status = doRequestInterstitial();
			switch (status) {
			case INTERSTITIAL_FAILED:
				requestInFlight = false;
				InterstitialManager.fireOnFailedToReceiveInterstitial(placementId, InterstitialErrors.INTERSTITIAL_ERROR_UNKNOWN);
				break;
			case INTERSTITIAL_AVAILABLE:
				// requestInFlight is still set here, unless the call already reported a result, so
				// this fires the received event.
				onInterstitialAvailable();
				break;
			case INTERSTITIAL_REQUESTED:
				if (requestInFlight) { //verify that the request has not failed or completed inside the request call
					handler.postDelayed(timeoutTask, (long)(timeoutSeconds * 1000));
					timeoutPending = true;
				}
				break;
			}
		} else {
			fireReceived();
		}
	}


	@Override
	public void showInterstitial() {
		if (debugEnabled) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(logName).append("(").append(placementId).append("): showInterstitial()\n");
			buffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(buffer.toString());
		}
		if (interstitialReady && hasInterstitialReady()) {
			// Cleared before showing, so a second show without a new request takes the dismissed
			// path.
			interstitialReady = false;
			doShowInterstitial();
		} else {
			//if something went wrong we still inform the game about the "end"
			InterstitialManager.fireOnInterstitialDismissed(placementId);
		}
	}

}
