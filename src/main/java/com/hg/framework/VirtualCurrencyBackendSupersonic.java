/*
 * Bridges the IronSource offerwall to the framework's VirtualCurrencyManager: settings come from
 * supersonic.* properties, and the OfferwallListener callbacks become manager events for this
 * module identifier. Currency polling runs through one Handler-posted runnable whose delay climbs
 * through retryDelaysSeconds after each credit or credit-failure callback and restarts at the
 * first entry when requestCurrencyUpdate() is called. The offerwallShowing flag is set when the
 * wall is shown and cleared on close or show failure, and the activity lifecycle hooks consult it
 * on pause.
 */
package com.hg.framework;

import android.os.Handler;

import com.hg.framework.manager.VirtualCurrencyBackend;
import com.hg.framework.manager.VirtualCurrencyManager;
import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.OfferwallListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Offerwall currency backend built on IronSource. The constructor validates settings, init() sets
 * up the SDK and the handler, and dispose() unregisters the lifecycle listener and drops the
 * pending retry.
 */
public class VirtualCurrencyBackendSupersonic implements IActivityLifecycleListener, VirtualCurrencyBackend, OfferwallListener{
	private final String moduleIdentifier;
	private final String applicationIdentifier;
	private final String applicationName;
	private final boolean testMode;
	private final boolean debugLogs;
	/**
	 * While true, onPause() skips its SDK call.
	 */
	private boolean offerwallShowing;
	private Handler handler;
	
	/**
	 * Delays in seconds, indexed by retryIndex; the first credit or failure callback after a reset
	 * already moves to 30 s, then 60 s, then 300 s repeatedly.
	 */
	private static final int[] retryDelaysSeconds = {5, 30, 60, 300};
	private int retryIndex = 0;
	
	/**
	 * The single runnable posted by scheduleRetry(); reusing this one instance lets
	 * removeCallbacks() find and drop a pending post.
	 */
	private Runnable retryRunnable = new Runnable() {
		@Override
		public void run() {
			IronSource.c();
		}
	};
	
	public VirtualCurrencyBackendSupersonic(String moduleIdentifier, HashMap<String, String> properties) {
		this.moduleIdentifier = moduleIdentifier;
		this.debugLogs = FrameworkWrapper.getBooleanProperty("supersonic.debug.logs", properties, false);
		this.applicationIdentifier = FrameworkWrapper.getStringProperty("supersonic.application.identifier", properties, null);
		this.applicationName = FrameworkWrapper.getStringProperty("supersonic.application.name", properties, null);
		this.testMode = FrameworkWrapper.getBooleanProperty("supersonic.debug.testmode", properties, false);
		// Validation runs before init(), so getUserIdentifier() is called here as well; in test
		// mode it returns a fixed non-empty value and the user check always passes.
		if(this.applicationIdentifier == null || this.getUserIdentifier().length() == 0) {
			StringBuilder message = new StringBuilder();
			message.append("VirtualCurrencyBackendSupersonic(").append(this.moduleIdentifier).append("): ctor()");
			message.append("\n    ERROR creating the plugin");
			if(this.applicationIdentifier == null || this.applicationIdentifier.length() == 0) {
				message.append("\n    Missing application identifier, use ").append("supersonic.application.identifier").append(" to specifiy a correct identifier");
			}
			// The error is logged with a line for each missing piece before the
			// IllegalArgumentException stops construction.
			if(this.getUserIdentifier().length() == 0) {
				message.append("\n    Missing user identifier, there was an error creating or retrieving the user identifier");
			}
			FrameworkWrapper.logError(message.toString());
			throw new IllegalArgumentException("Failed to create VirtualCurrencyBackend-Supersonic module: " + this.moduleIdentifier);
		}
	}
	
	private String getUserIdentifier() {
		// The thread warning is logged only when debug logs are on; the returned value does not
		// depend on the thread.
		if(debugLogs && !FrameworkWrapper.isRunningOnMainThread()) {
			StringBuilder message = new StringBuilder();
			message.append("VirtualCurrencyBackendSupersonic(").append(this.moduleIdentifier).append("): getUserIdentifier()\n");
			message.append("    WARNING: Method should be called on the main UI thread");
			FrameworkWrapper.logWarning(message.toString());
		}
		if(testMode) {
			return "DemoStudio";
		}
		return FrameworkWrapper.getUniqueInstallationID();
	}
	
	/**
	 * The index never passes the last entry, so the delay tops out at 300 s. This needs handler,
	 * which init() creates, so calling it before init() throws. A retry still pending is replaced,
	 * so only one retry chain runs.
	 */
	private void scheduleRetry(boolean increment) {
		if(increment && this.retryIndex < retryDelaysSeconds.length - 1) {
			this.retryIndex++;
		}
		this.handler.removeCallbacks(retryRunnable);
		this.handler.postDelayed(retryRunnable, retryDelaysSeconds[this.retryIndex] * 1000);
	}

	@Override
	public void dispose() {
		if(this.debugLogs) {
			StringBuilder message = new StringBuilder();
			message.append("VirtualCurrencyBackendSupersonic(").append(this.moduleIdentifier).append("): dispose()\n");
			message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(message.toString());
		}
		PluginRegistry.unregisterActivityLifecycleListener(this);
		// The handler is null when dispose() runs before init(), hence the check.
		if(this.handler != null) {
			this.handler.removeCallbacks(retryRunnable);
		}
	}

	@Override
	public void init() {
		this.offerwallShowing = false;
		// new Handler() binds to the calling thread's Looper, so retries run on that thread; on a
		// thread without a Looper it throws, and this line is outside the try.
		this.handler = new Handler();
		try {
			PluginRegistry.registerActivityLifecycleListener(this);
			
			SupersonicConfig.getConfigObj().setClientSideCallbacks(true);
			// Only in test mode are offerwall custom params set.
			if(testMode) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("demoCampaigns", "1");	
				SupersonicConfig.getConfigObj().setOfferwallCustomParams(params);
			}
			IronSource.a(this);
			IronSource.a(getUserIdentifier());
			IronSource.a(FrameworkWrapper.getActivity(), applicationIdentifier, IronSource.AD_UNIT.OFFERWALL);
		} catch(Exception e) {
			// setup failures are ignored
		}
		if(this.debugLogs) {
			StringBuilder message = new StringBuilder();
			message.append("VirtualCurrencyBackendSupersonic(").append(this.moduleIdentifier).append("): init()\n");
			message.append("    Application ID: ").append(this.applicationIdentifier).append("\n");
			message.append("    Application Name: ").append(this.applicationName).append("\n");
			// The user identifier is fetched again for the log.
			message.append("    User ID: ").append(this.getUserIdentifier()).append("\n");
			message.append("    TestMode: ").append(this.testMode).append("\n");
			message.append("    SDK Version: ").append(com.ironsource.mediationsdk.utils.e.d()).append("\n");
			message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(message.toString());
		}
	}

	@Override
	public void onCreate() {
	}
	
	@Override
	public boolean onOfferwallAdCredited(int credits, int totalCredits,
			boolean totalCreditsFlag) {
		if(this.debugLogs) {
			StringBuilder message = new StringBuilder();
			message.append("VirtualCurrencyBackendSupersonic(").append(this.moduleIdentifier).append("): onOfferwallAdCredited()\n");
			message.append("    Credits: ").append(credits).append("\n");
			message.append("    TotalCredits: ").append(totalCredits).append("\n");
			message.append("    TotalCreditsFlag: ").append(totalCreditsFlag).append("\n");
			message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(message.toString());
		}
		// Every credit callback pushes the next poll one step further along the delay table,
		// whether or not credits arrived.
		this.scheduleRetry(true);
		// Only positive amounts reach the manager, and the per-callback credits are passed, not
		// totalCredits; returning true is the value handed back to the SDK.
		if(credits > 0) {
			VirtualCurrencyManager.fireOnCurrencyUpdate(this.moduleIdentifier, credits);
		}
		return true;
	}
	
	@Override
	public void onOfferwallAvailable(boolean available) {
		if(this.debugLogs) {
			StringBuilder message = new StringBuilder();
			message.append("VirtualCurrencyBackendSupersonic(").append(this.moduleIdentifier).append("): onOfferwallAvailable()\n");
			message.append("    Error Code: ").append(available).append("\n");	
			message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(message.toString());
		}
	}

	@Override
	public void onOfferwallOpened() {
		if(this.debugLogs) {
			StringBuilder message = new StringBuilder();
			message.append("VirtualCurrencyBackendSupersonic(").append(this.moduleIdentifier).append("): onOfferwallOpened()\n");
			message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(message.toString());
		}
	}
	
	@Override
	public void onOfferwallClosed() {
		if(this.debugLogs) {
			StringBuilder message = new StringBuilder();
			message.append("VirtualCurrencyBackendSupersonic(").append(this.moduleIdentifier).append("): onOfferwallClosed()\n");	
			message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(message.toString());
		}
		// Closing resets the flag, tells the manager, and then restarts polling at the 5 s delay
		// through requestCurrencyUpdate().
		this.offerwallShowing = false;
		VirtualCurrencyManager.fireOnOfferwallClosed(this.moduleIdentifier);
		this.requestCurrencyUpdate();
	}

	@Override
	public void onOfferwallShowFailed(IronSourceError error) {
		if(this.debugLogs) {
			StringBuilder message = new StringBuilder();
			message.append("VirtualCurrencyBackendSupersonic(").append(this.moduleIdentifier).append("): onOfferwallShowFail()");
			if(error != null) {
				message.append("\n    Error Code: ").append(error.a());
				message.append("\n    Error Message: ").append(error.b());
			}
			message.append("\n    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(message.toString());
		}
		// Nothing shows, so callers hear the close as when no wall is available.
		this.offerwallShowing = false;
		VirtualCurrencyManager.fireOnOfferwallClosed(this.moduleIdentifier);
	}

	@Override
	public void onGetOfferwallCreditsFailed(IronSourceError error) {
		if(this.debugLogs) {
			StringBuilder message = new StringBuilder();
			message.append("VirtualCurrencyBackendSupersonic(").append(this.moduleIdentifier).append("): onGetOfferwallCreditsFail()");
			if(error != null) {
				message.append("\n    Error Code: ").append(error.a());
				message.append("\n    Error Message: ").append(error.b());
			}
			message.append("\n    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(message.toString());
		}
		// A failed credit fetch backs off one step: a first failure after a reset waits 30 s,
		// later ones 60 s and then 300 s.
		this.scheduleRetry(true);
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
		// Skipped while the offerwall is showing; onResume() below has no such check.
		if(!this.offerwallShowing) {
			IronSource.a(FrameworkWrapper.getActivity());
		}
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onResume() {
		IronSource.b(FrameworkWrapper.getActivity());
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void requestCurrencyUpdate() {
		if(this.debugLogs) {
			StringBuilder message = new StringBuilder();
			message.append("VirtualCurrencyBackendSupersonic(").append(this.moduleIdentifier).append("): requestCurrencyUpdate()\n");
			message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(message.toString());
		}
		// Resetting the index and scheduling without increment posts the runnable after
		// retryDelaysSeconds[0], 5 s, replacing any retry already pending.
		this.retryIndex = 0;
		this.scheduleRetry(false);
	}

	@Override
	public void requestOffers() {
		if(this.debugLogs) {
			StringBuilder message = new StringBuilder();
			message.append("VirtualCurrencyBackendSupersonic(").append(this.moduleIdentifier).append("): requestOffers()\n");
			message.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(message.toString());
		}
		// When IronSource.b() returns false, nothing is shown and the caller gets the closed event
		// immediately, so every request ends in a close.
		if(IronSource.b()) {
			this.offerwallShowing = true;
			IronSource.a();
		} else {
			VirtualCurrencyManager.fireOnOfferwallClosed(this.moduleIdentifier);
		}
	}
}
