/*
 * Shows a purchase prompt whose store button reports the press and then asks BillingManager to buy
 * one configured item through one configured store module. The constructor requires both
 * identifiers, logs each one that is missing, and throws IllegalArgumentException. No state is
 * kept, so checkShowDialog always agrees and every requestDialog posts a new AlertDialog to the UI
 * thread. Clicks, cancelling and sendDialogButtonPressed all report through
 * DialogManager.fireOnDialogButtonPressed, with index 0 for the store and 1 for back.
 */
package com.hg.framework.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.manager.BillingManager;
import com.hg.framework.manager.DialogBackend;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.DialogRequestType;

import java.util.HashMap;

public class DialogBackendPurchaseItem implements DialogBackend {
    
    private final String dialogId;
    private final boolean debugLogs;
    private final String title;
    private final String message;
    private final String backButtonText;
    private final String storeButtonText;
    private final String storeItem;
    private final String storeModule;
    
    /**
     * DialogBackendPurchaseItem constructor
     * <p>
     * Reads the properties belonging to the plugin.
     * 
     * @param dialogId
     *            unique identifier for the plugin
     * @param params
     *            a map of the plugin parameters
     */
    public DialogBackendPurchaseItem(String dialogId, HashMap<String, String> params) {
        this.dialogId = dialogId;
        this.debugLogs = FrameworkWrapper.getBooleanProperty("purchase.debug.logs", params, false);
        this.title = FrameworkWrapper.getStringProperty("purchase.title", params, "");
        this.message = FrameworkWrapper.getStringProperty("purchase.message", params, "");
        this.backButtonText = FrameworkWrapper.getStringProperty("purchase.back.button", params, "");
        this.storeButtonText = FrameworkWrapper.getStringProperty("purchase.store.button", params, "");
        // The item and the module default to null, unlike the texts, so their absence can be
        // caught below; both are passed to requestPurchase as read.
        this.storeItem = FrameworkWrapper.getStringProperty("purchase.store.item", params, null);
        this.storeModule = FrameworkWrapper.getStringProperty("purchase.store.module", params, null);
        // Either value missing fails construction. Example: with only the module missing, the
        // error text gets a single line naming the module key and the exception is still thrown.
        if (storeItem == null || storeModule == null) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("DialogBackendPurchaseItem(").append(this.dialogId).append("): ctor()\n");
            stringBuffer.append("    ERROR creating the plugin");
            if (storeItem == null) {
                stringBuffer.append("\n    Missing item identifier use ");
                stringBuffer.append("purchase.store.item").append(" to set an item");
            }
            if (storeModule == null) {
                stringBuffer.append("\n    Missing store module use ");
                stringBuffer.append("purchase.store.module").append(" to set a store module");
            }
            FrameworkWrapper.logError(stringBuffer.toString());
            throw new IllegalArgumentException("Failed to create DialogBackend-PurchaseItem module: " + this.dialogId);
        }
    }
    
    //---------------------------------------------------------------
    // Dialog Callbacks
    //---------------------------------------------------------------
    private void onBackClicked() {
        // Back, the negative button and cancelling all report index 1 and start no purchase.
        DialogManager.fireOnDialogButtonPressed(dialogId, 1);
    }
    
    /**
     * Reports index 0 first and only then calls requestPurchase, so dialog listeners hear of the
     * click before the billing flow starts.
     */
    private void onStoreClicked() {
        DialogManager.fireOnDialogButtonPressed(dialogId, 0);
        BillingManager.requestPurchase(storeModule, storeItem);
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
            stringBuffer.append("DialogBackendPurchaseItem(").append(dialogId).append("): init()\n");
            stringBuffer.append("    Title: ").append(title).append("\n");
            stringBuffer.append("    Message: ").append(message).append("\n");
            stringBuffer.append("    Back Button: ").append(backButtonText).append("\n");
            stringBuffer.append("    Store Button: ").append(storeButtonText).append("\n");
            stringBuffer.append("    Store Item: ").append(storeItem).append("\n");
            stringBuffer.append("    Store Module: ").append(storeModule).append("\n");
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
            stringBuffer.append("DialogBackendPurchaseItem(").append(dialogId).append("): checkShowDialog()\n");
            stringBuffer.append("    RequestType: ").append(dialogRequestType).append("\n");
            stringBuffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuffer.toString());
        }
        // There is no condition, so every request type shows the dialog every time.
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
            stringBuffer.append("DialogBackendPurchaseItem(").append(dialogId).append("): requestDialog()\n");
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
                    // Tapping the positive button both reports index 0 and starts the purchase,
                    // through onStoreClicked.
                    builder.setPositiveButton(storeButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onStoreClicked();
                        }
                    });
                    // Cancelling, for example with the back key, reports index 1 like the back
                    // button and never starts a purchase.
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
        // True means the dialog was posted, not that it is visible or that anything was bought.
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
            stringBuffer.append("DialogBackendPurchaseItem(").append(dialogId).append("): sendDialogButtonPressed()\n");
            stringBuffer.append("    Button: ").append(button).append("\n");
            stringBuffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuffer.toString());
        }
        // 0 starts the same purchase a tap would, so each call with 0 requests the item again. 1
        // reports back, and any other value is only logged.
        if (button == 0) {
            onStoreClicked();
        } else if (button == 1) {
            onBackClicked();
        } else {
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
            stringBuffer.append("DialogBackendPurchaseItem(").append(dialogId).append("): dispose()\n");
            stringBuffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuffer.toString());
        }
    }
}
