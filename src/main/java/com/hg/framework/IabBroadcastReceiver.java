/*
 * Receives a broadcast and asks BillingManager to restore purchases for the instance tag given at
 * construction. When debug logging is on, it logs the call and the current thread first.
 */
package com.hg.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hg.framework.manager.BillingManager;

/**
 * Handles asynchronous notifications from Google Play Billing. 
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
		
		private final boolean debugLogging;
		
		private final String instanceTag;
		
		/**
		 * The tag picks the billing instance to restore and also labels the log line; the flag
		 * only controls logging.
		 */
		public IabBroadcastReceiver(String instanceTag, boolean debugLogging) {
				this.debugLogging = debugLogging;
				this.instanceTag = instanceTag;
		}
		
	    // Called when a broadcast is received; requests a restore of purchases
	    @Override
	    public void onReceive(Context context, Intent intent) {
	  			if (debugLogging) {
	  					StringBuilder logString = new StringBuilder();
	  					logString.append("BillingBackendGooglePlay").append("(").append(instanceTag).append("): onReceive()\n");
	  					logString.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

	  					FrameworkWrapper.logDebug(logString.toString());
	  			}
				
	        BillingManager.requestRestorePurchases(instanceTag);
	    }
}
