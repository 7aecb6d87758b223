/*
 * Connects a virtual currency module to an offerwall SDK and polls it for earned coins. init
 * registers for a request code and creates the Handler that runs the polling; requestOffers asks
 * the SDK for an offerwall, which this object then starts or reports as closed. When the offerwall
 * returns, polling restarts and the closed event fires. Each poll reschedules itself through
 * scheduleRetry until dispose removes it.
 */
package com.hg.framework;

import android.content.Intent;
import android.os.Handler;

import com.fyber.ads.AdFormat;
import com.fyber.d.a_2;
import com.fyber.requesters.RequestError;
import com.hg.framework.manager.VirtualCurrencyBackend;
import com.hg.framework.manager.VirtualCurrencyManager;

import java.util.HashMap;

/**
 * SponsorPay plugin module.
 */
public class VirtualCurrencyBackendSponsorpay implements com.fyber.requesters.c, IActivityResultListener, VirtualCurrencyBackend {

  // Delays between currency update requests in seconds.
  private static final int[] retryDelays = new int[] { 1, 10, 30, 60, 120, 300 };

  private final String moduleName;
  private final boolean debugLogs;
  private final String applicationId;
  private final String securityToken;

  /**
   * Created in init on the calling thread's Looper, so polls run on that thread and init must come
   * before any poll is scheduled.
   */
  private Handler handler;
  /**
   * Index into retryDelays for the next poll; requestCurrencyUpdate resets it to 0.
   */
  private int retryIndex = 0;
  private Runnable retryRunnable = new Runnable() {

    @Override
    public void run() {
      // callback is read when run executes, after all field initializers have run, so its later
      // declaration does not matter.
      com.fyber.requesters.f.a(callback).a(FrameworkWrapper.getActivity());
    }
  };

  /**
   * Zero until init assigns it from the registry.
   */
  private int offerwallRequestCode;

  public VirtualCurrencyBackendSponsorpay(String moduleName, HashMap<String, String> params) {
    this.moduleName = moduleName;
    debugLogs = FrameworkWrapper.getBooleanProperty("sponsorpay.debug.logs", params, false);
    applicationId = FrameworkWrapper.getStringProperty("sponsorpay.application.identifier", params, null);
    securityToken = FrameworkWrapper.getStringProperty("sponsorpay.security.token", params, null);

    // Both values are required: the error log names each missing property, then the exception
    // stops the module from being created.
    if (applicationId == null || securityToken == null) {
      StringBuilder sb = new StringBuilder();
      sb.append("VirtualCurrencyBackendSponsorpay(").append(this.moduleName).append("): ctor()\n");
      sb.append("    ERROR creating the plugin");
      if (applicationId == null) {
        sb.append("\n    Missing application identifier, use ").append("sponsorpay.application.identifier").append(" to specifiy a correct identifier");
      }
      if (securityToken == null) {
        sb.append("\n    Missing security token, use ").append("sponsorpay.security.token").append(" to specifiy a correct token");
      }
      FrameworkWrapper.logError(sb.toString());

      throw new IllegalArgumentException("Failed to create VirtualCurrencyBackend-Sponsorpay module: " + this.moduleName);
    }
  }

  @Override
  public void dispose() {
    if (debugLogs) {
      StringBuilder sb = new StringBuilder();
      sb.append("VirtualCurrencyBackendSponsorpay(").append(moduleName).append("): dispose()\n");
      sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
      FrameworkWrapper.logDebug(sb.toString());
    }

    // The result listener is removed here because init registered it; the pending poll is dropped.
    SponsorPayInitializer.release();
    PluginRegistry.unregisterActivityResultListener(offerwallRequestCode);
    // handler is still null when dispose runs without a prior init.
    if (handler != null) {
      handler.removeCallbacks(retryRunnable);
    }
  }

  @Override
  public void init() {
    SponsorPayInitializer.initialize(applicationId, FrameworkWrapper.getUniqueInstallationID(), securityToken);
    handler = new Handler();
    offerwallRequestCode = PluginRegistry.registerActivityResultListener(this);

    if (debugLogs) {
      StringBuilder sb = new StringBuilder();
      sb.append("VirtualCurrencyBackendSponsorpay(").append(moduleName).append("): init()\n");
      sb.append("    Application ID: ").append(applicationId).append("\n");
      // The token itself is masked in the log.
      sb.append("    Application Secret: ").append("****").append("\n");
      sb.append("    SDK Version: ").append(com.fyber.a_2.a_4).append("\n");
      sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
      FrameworkWrapper.logDebug(sb.toString());
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the offerwall's own result counts here.
    if (requestCode == offerwallRequestCode) {
      if (debugLogs) {
        StringBuilder sb = new StringBuilder();
        sb.append("VirtualCurrencyBackendSponsorpay(").append(moduleName).append("): onActivityResult()\n");
        sb.append("    Request Code: ").append(requestCode).append("\n");
        sb.append("    Result Code: ").append(resultCode).append("\n");
        sb.append("    Data: ").append(data).append("\n");
        sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
        FrameworkWrapper.logDebug(sb.toString());
      }

      // Closing the offerwall restarts polling from the shortest delay, so newly earned coins are
      // asked for after about a second.
      requestCurrencyUpdate();
      VirtualCurrencyManager.fireOnOfferwallClosed(moduleName);
    }
  }

  @Override
  public void onAdAvailable(Intent intent) {
    if (debugLogs) {
      StringBuilder sb = new StringBuilder();
      sb.append("VirtualCurrencyBackendSponsorpay(").append(moduleName).append("): onAdAvailable()\n");
      sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
      FrameworkWrapper.logDebug(sb.toString());
    }

    // The registered code routes the offerwall's result back to onActivityResult.
    FrameworkWrapper.getActivity().startActivityForResult(intent, offerwallRequestCode);
  }

  public void onAdNotAvailable(AdFormat format) {
    if (debugLogs) {
      StringBuilder sb = new StringBuilder();
      sb.append("VirtualCurrencyBackendSponsorpay(").append(moduleName).append("): onAdNotAvailable()\n");
      sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
      FrameworkWrapper.logDebug(sb.toString());
    }

    // Reporting closed here too means a request that shows nothing still ends with the same event
    // as one that does.
    VirtualCurrencyManager.fireOnOfferwallClosed(moduleName);
  }

  @Override
  public void onRequestError(RequestError error) {
    if (debugLogs) {
      StringBuilder sb = new StringBuilder();
      sb.append("VirtualCurrencyBackendSponsorpay(").append(moduleName).append("): onRequestError()\n");
      sb.append("    Reason: ").append(error.a()).append("\n");
      sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
      FrameworkWrapper.logDebug(sb.toString());
    }

    // A failed request also ends with the closed event.
    VirtualCurrencyManager.fireOnOfferwallClosed(moduleName);
  }

  @Override
  public void requestCurrencyUpdate() {
    if (debugLogs) {
      StringBuilder sb = new StringBuilder();
      sb.append("VirtualCurrencyBackendSponsorpay(").append(moduleName).append("): requestCurrencyUpdate()\n");
      sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
      FrameworkWrapper.logDebug(sb.toString());
    }

    // Resetting the index makes the first poll wait 1 second.
    retryIndex = 0;
    scheduleRetry(false);
  }

  @Override
  public void requestOffers() {
    if (debugLogs) {
      StringBuilder sb = new StringBuilder();
      sb.append("VirtualCurrencyBackendSponsorpay(").append(moduleName).append("): requestOffers()\n");
      sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
      FrameworkWrapper.logDebug(sb.toString());
    }

    // This object is the callback, so the answer arrives at onAdAvailable, onAdNotAvailable or
    // onRequestError.
    com.fyber.requesters.b.a(this).a(FrameworkWrapper.getActivity());
  }

  /**
   * Answers to each poll; all three paths call scheduleRetry, so polling continues after both
   * results and errors.
   */
  private com.fyber.requesters.e callback  = new com.fyber.requesters.e() {

    @Override
    public void a(com.fyber.d.b currency) {
      if (debugLogs) {
        StringBuilder sb = new StringBuilder();
        sb.append("VirtualCurrencyBackendSponsorpay(").append(moduleName).append("): onVirtualCurrencySuccess()\n");
        sb.append("    Coins: ").append(currency.a()).append("\n");
        sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
        FrameworkWrapper.logDebug(sb.toString());
      }

      // Coins are rounded up, so 2.3 gives 3; zero or less fires no update.
      int coins = (int) Math.ceil(currency.a());
      if (coins > 0) {
        VirtualCurrencyManager.fireOnCurrencyUpdate(moduleName, coins);
      }
      // A successful poll lengthens the next delay by one step.
      scheduleRetry(true);
    }

    @Override
    public void a(a_2 response) {
      if (debugLogs) {
        StringBuilder sb = new StringBuilder();
        sb.append("VirtualCurrencyBackendSponsorpay(").append(moduleName).append("): onVirtualCurrencyError()\n");
        sb.append("    Response: ").append(response.a()).append("\n");
        sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
        FrameworkWrapper.logDebug(sb.toString());
      }
      // An error keeps the current delay.
      scheduleRetry(false);
    }

    @Override
    public void onRequestError(RequestError error) {
      if (debugLogs) {
        StringBuilder sb = new StringBuilder();
        sb.append("VirtualCurrencyBackendSponsorpay(").append(moduleName).append("): onVirtualCurrencyRequestError()\n");
        sb.append("    Response: ").append(error.a()).append("\n");
        sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
        FrameworkWrapper.logDebug(sb.toString());
      }
      scheduleRetry(false);
    }

  };

  /**
   * The delay grows only on success and stops at the last entry: from a reset, the polls wait 1,
   * 10, 30, 60 and 120 seconds, then 300 seconds each time while polls keep succeeding.
   */
  private void scheduleRetry(boolean success) {
    if (success && retryIndex < retryDelays.length - 1) {
      retryIndex += 1;
    }
    // The delays are given in seconds, so they are multiplied by 1000 for postDelayed. A poll
    // still pending is replaced, so only one polling chain runs.
    handler.removeCallbacks(retryRunnable);
    // At index 2 this posts with 30000 ms.
    handler.postDelayed(retryRunnable, retryDelays[retryIndex] * 1000);
  }

}
