/*
 * Shows an information prompt with a back button and, unless the parameters disable it, a second
 * button that opens a configured policy URL. The constructor reads the texts and options once and
 * throws IllegalArgumentException when the policy URL is missing, even if the policy button is
 * disabled. No state is kept between calls: checkShowDialog always agrees, and requestDialog posts
 * an AlertDialog to the UI thread. Clicks, cancelling and sendDialogButtonPressed all report
 * through DialogManager.fireOnDialogButtonPressed, with index 0 for the policy action and 1 for
 * back.
 */
package com.hg.framework.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.manager.DialogBackend;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.DialogRequestType;

import java.util.HashMap;

public class DialogBackendInfo implements DialogBackend {
    
    private final String dialogId;
    private final boolean debugLogs;
    private final String title;
    private final String message;
    private final String backButtonText;
    private final String policyButtonText;
    /**
     * When this is true the dialog offers only back, and sendDialogButtonPressed renumbers its
     * buttons to match.
     */
    private final boolean disablePolicy;
    private final String policyUrl;
    
    /**
     * DialogBackendInfo constructor
     * <p>
     * Reads the properties belonging to the plugin.
     * 
     * @param dialogId
     *            unique identifier for the plugin
     * @param params
     *            a map of the plugin parameters
     */
    public DialogBackendInfo(String dialogId, HashMap<String, String> params) {
        this.dialogId = dialogId;
        this.debugLogs = FrameworkWrapper.getBooleanProperty("info.debug.logs", params, false);
        this.title = FrameworkWrapper.getStringProperty("info.title", params, "");
        this.message = FrameworkWrapper.getStringProperty("info.message", params, "");
        this.backButtonText = FrameworkWrapper.getStringProperty("info.back.button", params, "");
        this.policyButtonText = FrameworkWrapper.getStringProperty("info.policy.button", params, "");
        this.disablePolicy = FrameworkWrapper.getBooleanProperty("info.disable.policy", params, false);
        // Only the URL defaults to null, so that its absence can be caught below; the texts fall
        // back to empty strings.
        this.policyUrl = FrameworkWrapper.getStringProperty("info.policy.url", params, null);
        // The check ignores disablePolicy, so a URL is needed even when the policy button is
        // hidden.
        if (policyUrl == null) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("DialogBackendInfo(").append(this.dialogId).append("): ctor()\n");
            stringBuffer.append("    ERROR creating the plugin");
            if (policyUrl == null) {
                stringBuffer.append("\n    Missing policy url, use ");
                stringBuffer.append("info.policy.url").append(" to set an URL");
            }
            FrameworkWrapper.logError(stringBuffer.toString());
            throw new IllegalArgumentException("Failed to create DialogBackend-Info module: " + this.dialogId);
        }
    }
    
    //---------------------------------------------------------------
    // Dialog Callbacks
    //---------------------------------------------------------------
    private void onPolicyClicked() {
        if (debugLogs) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("DialogBackendInfo(").append(dialogId).append("): onPolicyClicked()\n");
            stringBuffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuffer.toString());
        }
        // The URL is opened first, and index 0 is reported only after openURL returns.
        FrameworkWrapper.openURL(policyUrl);
        DialogManager.fireOnDialogButtonPressed(dialogId, 0);
    }
    
    private void onBackClicked() {
        if (debugLogs) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("DialogBackendInfo(").append(dialogId).append("): onBackClicked()\n");
            stringBuffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuffer.toString());
        }
        // Back reports index 1 whether or not the policy button is shown.
        DialogManager.fireOnDialogButtonPressed(dialogId, 1);
    }
    
    //---------------------------------------------------------------
    // DialogBackend Methods
    //---------------------------------------------------------------
    /*
     * (non-Javadoc)
     * @see com.hg.framework.manager.DialogBackend#init()
     */
    @Override
    public void init() {
        if (debugLogs) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("DialogBackendInfo(").append(dialogId).append("): init()\n");
            stringBuffer.append("    Title: ").append(title).append("\n");
            stringBuffer.append("    Message: ").append(message).append("\n");
            stringBuffer.append("    Back Button: ").append(backButtonText).append("\n");
            stringBuffer.append("    Policy Button: ").append(policyButtonText).append("\n");
            stringBuffer.append("    Policy URL: ").append(policyUrl).append("\n");
            stringBuffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuffer.toString());
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.hg.framework.manager.DialogBackend#checkShowDialog(com.hg.framework.manager.DialogRequestType)
     */
    @Override
    public boolean checkShowDialog(DialogRequestType dialogRequestType) {
        if (debugLogs) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("DialogBackendInfo(").append(dialogId).append("): checkShowDialog()\n");
            stringBuffer.append("    RequestType: ").append(dialogRequestType).append("\n");
            stringBuffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuffer.toString());
        }
        // The answer has no condition, so every request type, forced or not, shows the dialog
        // every time.
        return true;
    }
    
    /*
     * (non-Javadoc)
     * @see com.hg.framework.manager.DialogBackend#requestDialog(com.hg.framework.manager.DialogRequestType)
     */
    @Override
    public boolean requestDialog(DialogRequestType dialogRequestType) {
        if (debugLogs) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("DialogBackendInfo(").append(dialogId).append("): requestDialog()\n");
            stringBuffer.append("    RequestType: ").append(dialogRequestType).append("\n");
            stringBuffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuffer.toString());
        }
        // checkShowDialog always returns true, so this branch never returns false as the code
        // stands.
        if (!checkShowDialog(dialogRequestType)) {
            return false;
        }
        // The dialog is posted to the UI thread, as AlertDialog requires.
        FrameworkWrapper.getActivity().runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FrameworkWrapper.getActivity());
                    builder.setTitle(title);
                    builder.setMessage(message);
                    builder.setNegativeButton(backButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackClicked();
                        }
                    });
                    // With the policy disabled no positive button is added, leaving back and
                    // cancel as the only ways to close the dialog.
                    if (!disablePolicy) {
                        builder.setPositiveButton(policyButtonText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onPolicyClicked();
                            }
                        });
                    }
                    // Cancelling, for example with the back key, reports the same index 1 as the
                    // back button.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onBackClicked();
                        }
                    });
                    builder.create();
                    builder.show();
                }
            }
        );
        // True means the dialog was posted, not that it is showing yet.
        return true;
    }
    
    /*
     * (non-Javadoc)
     * @see com.hg.framework.manager.DialogBackend#sendDialogButtonPressed(int)
     */
    @Override
    public void sendDialogButtonPressed(int button) {
        if (debugLogs) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("DialogBackendInfo(").append(dialogId).append("): checkShowDialog()\n");
            stringBuffer.append("    Button: ").append(button).append("\n");
            stringBuffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuffer.toString());
        }
        // The numbering depends on disablePolicy. With the policy shown, 0 opens the policy and 1
        // goes back. With it disabled, 0 goes back, -1 opens the policy and 1 is logged as
        // invalid. In both cases onBackClicked still fires index 1.
        int policyButton = disablePolicy ? -1 : 0;
        int backButton = disablePolicy ? 0 : 1;
        if (button == policyButton) {
            onPolicyClicked();
        } else if (button == backButton) {
            onBackClicked();
        } else {
            // An unknown number is only logged, and no listener event fires.
            FrameworkWrapper.logError("Invalid Button Number: " + button);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.hg.framework.manager.DialogBackend#dispose()
     */
    @Override
    public void dispose() {
        // The class holds no resources, so dispose only logs.
        if (debugLogs) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("DialogBackendInfo(").append(dialogId).append("): dispose()\n");
            stringBuffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuffer.toString());
        }
    }
}
