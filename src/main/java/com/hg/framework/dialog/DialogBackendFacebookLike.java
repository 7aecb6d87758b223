/*
 * Shows a two-button prompt inviting the user to open a configured like URL, and stops offering it
 * to non-forced requests once the like button has been used. Texts and the URL are read from the
 * parameter map in the constructor, which throws IllegalArgumentException when no URL is given.
 * The liked flag lives in the volatile hasLiked field and is mirrored to private shared
 * preferences, so it survives restarts. requestDialog first asks checkShowDialog, then posts an
 * AlertDialog to the UI thread; button clicks, cancelling and sendDialogButtonPressed all end in
 * DialogManager.fireOnDialogButtonPressed, with index 0 for like and 1 for back.
 */
package com.hg.framework.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.manager.DialogBackend;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.DialogRequestType;

import java.util.HashMap;

public class DialogBackendFacebookLike implements DialogBackend {
    
    /**
     * loadLikedState and saveLikedState must use this same key and the same preferences file, or a
     * stored like is no longer found.
     */
    private static final String PREF_HAS_LIKED = "dialog.facebook.has.liked";
    
    private final String dialogId;
    private final boolean debugLogs;
    private final String title;
    private final String message;
    private final String backButtonText;
    private final String likeButtonText;
    private final String likeUrl;
    /**
     * Written by onLikeClicked, which runs from a click listener on the UI thread or on the
     * caller's thread through sendDialogButtonPressed, and read by checkShowDialog; volatile makes
     * the write visible across those threads.
     */
    private volatile boolean hasLiked;
    
    /**
     * DialogBackendFacebookLike constructor
     * <p>
     * Reads the properties belonging to the plugin.
     * 
     * @param dialogId
     *            unique identifier of the plugin
     * @param params
     *            a map of the plugin parameters
     */
    public DialogBackendFacebookLike(String dialogId, HashMap<String, String> params) {
        this.dialogId = dialogId;
        this.debugLogs = FrameworkWrapper.getBooleanProperty("facebook.debug.logs", params, false);
        this.title = FrameworkWrapper.getStringProperty("facebook.title", params, "");
        this.message = FrameworkWrapper.getStringProperty("facebook.message", params, "");
        this.backButtonText = FrameworkWrapper.getStringProperty("facebook.back.button", params, "");
        this.likeButtonText = FrameworkWrapper.getStringProperty("facebook.like.button", params, "");
        // Unlike the texts, which fall back to empty strings, the URL defaults to null so that a
        // missing key can be detected below.
        this.likeUrl = FrameworkWrapper.getStringProperty("facebook.like.url", params, null);
        
        // This runs before the URL check, so a liked flag taken from the parameters may already be
        // saved even when the constructor then throws.
        this.hasLiked = loadLikedState(params);
        
        // Without a URL, the error and the key to set are logged and the constructor throws, so no
        // instance without a URL exists.
        if (likeUrl == null) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("DialogBackendFacebook(").append(this.dialogId).append("): ctor()\n");
            stringBuffer.append("    ERROR creating the plugin");
            if (likeUrl == null) {
                stringBuffer.append("\n    Missing facebook url, use ");
                stringBuffer.append("facebook.like.url").append(" to set an URL");
            }
            FrameworkWrapper.logError(stringBuffer.toString());
            throw new IllegalArgumentException("Failed to create DialogBackend-Facebook module: " + this.dialogId);
        }
    }
    
    //---------------------------------------------------------------
    // Dialog State Loading / Saving
    //---------------------------------------------------------------
    private void saveLikedState(boolean state) {
        // commit writes synchronously and returns only when done, so the flag is stored before
        // onLikeClicked goes on to open the URL.
        SharedPreferences.Editor prefs = FrameworkWrapper.getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE).edit();
        prefs.putBoolean(PREF_HAS_LIKED, state);
        prefs.commit();
    }
    
    private boolean loadLikedState(HashMap<String, String> params) {
        SharedPreferences prefs = FrameworkWrapper.getActivity().getSharedPreferences("frameworkData", Context.MODE_PRIVATE);
        // A stored true always wins, and only a false or absent stored value lets the parameter
        // decide. Example: stored false and parameter true returns true and saves it, so later
        // runs keep it without the parameter; stored true and parameter false still returns true,
        // so parameters never clear a stored like.
        boolean result = prefs.getBoolean(PREF_HAS_LIKED, false);
        if (!result) {
            result = FrameworkWrapper.getBooleanProperty("facebook.has.liked", params, false);
            if (result) saveLikedState(result);
        }
        return result;
    }
    
    //---------------------------------------------------------------
    // Dialog Callbacks
    //---------------------------------------------------------------
    private void onLikeClicked() {
        // The flag is saved only on its first change from false to true, so repeated clicks on
        // forced dialogs do not rewrite preferences.
        if (!hasLiked) {
            hasLiked = true;
            saveLikedState(hasLiked);
        }
        // The URL opens on every click, including when a forced request shows the dialog to a user
        // who has already liked.
        FrameworkWrapper.openURL(likeUrl);
        DialogManager.fireOnDialogButtonPressed(dialogId, 0);
    }
    
    private void onBackClicked() {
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
        // With debug logs on, init only prints the configured values; it sets nothing up.
        if (debugLogs) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("DialogBackendFacebook(").append(dialogId).append("): init()\n");
            stringBuffer.append("    Title: ").append(title).append("\n");
            stringBuffer.append("    Message: ").append(message).append("\n");
            stringBuffer.append("    Back Button: ").append(backButtonText).append("\n");
            stringBuffer.append("    Like Button: ").append(likeButtonText).append("\n");
            stringBuffer.append("    Like URL: ").append(likeUrl).append("\n");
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
            stringBuffer.append("DialogBackendFacebook(").append(dialogId).append("): checkShowDialog()\n");
            stringBuffer.append("    RequestType: ").append(dialogRequestType).append("\n");
            stringBuffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuffer.toString());
        }
        // A forced request always shows the dialog, and any other type shows it only while
        // hasLiked is false. Example: after a like, a forced request gets true and any other
        // request gets false.
        return dialogRequestType == DialogRequestType.DIALOG_REQUEST_TYPE_FORCED ? true : !hasLiked;
    }
    
    /*
     * (non-Javadoc)
     * @see com.hg.framework.manager.DialogBackend#requestDialog(com.hg.framework.manager.DialogRequestType)
     */
    @Override
    public boolean requestDialog(DialogRequestType dialogRequestType) {
        if (debugLogs) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("DialogBackendFacebook(").append(dialogId).append("): requestDialog()\n");
            stringBuffer.append("    RequestType: ").append(dialogRequestType).append("\n");
            stringBuffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuffer.toString());
        }
        // The display is gated by the same rule checkShowDialog reports, so a suppressed request
        // returns false and builds no dialog.
        if (!checkShowDialog(dialogRequestType)) {
            return false;
        }
        // AlertDialog has to be built and shown on the UI thread, so the work is posted there; the
        // true returned below means the dialog was posted, not that it is already visible.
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
                    builder.setPositiveButton(likeButtonText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onLikeClicked();
                        }
                    });
                    // Dismissing the dialog without a button, such as with the back key, reports
                    // index 1 like the back button and leaves the liked flag unchanged.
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
            stringBuffer.append("DialogBackendFacebook(").append(dialogId).append("): sendDialogButtonPressed()\n");
            stringBuffer.append("    Button: ").append(button).append("\n");
            stringBuffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuffer.toString());
        }
        // Presses a button without the dialog. 0 takes the full like path, saving the flag and
        // opening the URL, and 1 reports back. Any other value is only logged, and no event is
        // fired.
        if (button == 0) {
            onLikeClicked();
        } else if (button == 1) {
            onBackClicked();
        } else {
            FrameworkWrapper.logError("DialogBackendFacebook: Invalid Button Number: " + button);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.hg.framework.manager.DialogBackend#dispose()
     */
    @Override
    public void dispose() {
        if (debugLogs) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("DialogBackendFacebook(").append(dialogId).append("): dispose()\n");
            stringBuffer.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
            FrameworkWrapper.logDebug(stringBuffer.toString());
        }
    }
}
