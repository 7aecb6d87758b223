package com.hg.framework.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.hg.framework.FrameworkWrapper;
import com.hg.framework.manager.DialogBackend;
import com.hg.framework.manager.DialogManager;
import com.hg.framework.manager.DialogRequestType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Shows a rate prompt until the user chooses to rate. Three values persist in the "frameworkData"
 * preferences: whether the user rated, the index into timeoutDelays, and the next allowed time in
 * milliseconds. This keeps the schedule across restarts.
 */
public class DialogBackendRateMe implements DialogBackend {

	private final String	dialogId;
	private final boolean	debugLogs;

	private final String						title;
	private final String						message;
	private final String						rateButtonText;
	private final String						laterButtonText;
	private final String						rateMeUrl;
	private final ArrayList<Integer>	timeoutDelays;

	/**
	 * Volatile, so values written by the UI-thread button callbacks are visible to callers of
	 * checkShowDialog on other threads.
	 */
	private volatile boolean	hasRated;
	private volatile long			nextNotificationTime;
	private volatile int			timeoutIndex;

	public DialogBackendRateMe(String dialogId, HashMap<String, String> customProperties) {
		this.dialogId = dialogId;

		debugLogs = FrameworkWrapper.getBooleanProperty("rateme.debug.logs", customProperties, false);

		title = FrameworkWrapper.getStringProperty("rateme.title", customProperties, "");
		message = FrameworkWrapper.getStringProperty("rateme.message", customProperties, "");
		rateButtonText = FrameworkWrapper.getStringProperty("rateme.rate.button", customProperties, "");
		laterButtonText = FrameworkWrapper.getStringProperty("rateme.later.button", customProperties, "");
		rateMeUrl = FrameworkWrapper.getStringProperty("rateme.url", customProperties, null);

		// determine the timeouts between asked times
		timeoutDelays = new ArrayList<Integer>();
		// "rateme.timeout" holds minutes separated by ';' and is stored as seconds, so "15;1440"
		// gives 900 and 86400. An unset property yields "", whose single empty entry fails to
		// parse, so the defaults apply.
		try {
			String timeoutsString = FrameworkWrapper.getStringProperty("rateme.timeout", customProperties, "");
			String[] timeoutsStringArray = timeoutsString.split(";");
			for (String timeoutString : timeoutsStringArray) {
				int timeoutInMinutes = Integer.valueOf(timeoutString);
				timeoutDelays.add(timeoutInMinutes * 60);
			}
		} catch (Exception e) {
			// One bad entry discards the whole list rather than keeping a partial schedule.
			timeoutDelays.clear();
		}

		// if no timeouts have been set, use defaults
		if (timeoutDelays.size() == 0) {
			// Defaults are in seconds, like parsed values.
			timeoutDelays.add(15 * 60); // after 15 minutes
			timeoutDelays.add(24 * 60 * 60); // after 1 day
			timeoutDelays.add(3 * 24 * 60 * 60); // after 3 days
			timeoutDelays.add(7 * 24 * 60 * 60); // after 7 days
		}

		// sort the timeouts
		Collections.sort(timeoutDelays);

		// load state
		restoreState(customProperties);
	}

	@Override
	public void init() {
		if (debugLogs) {
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("DialogBackendRateMe(").append(dialogId).append("): init()\n");
			logMessage.append("    Title: ").append(title).append("\n");
			logMessage.append("    Message: ").append(message).append("\n");
			logMessage.append("    Rate Now Button: ").append(rateButtonText).append("\n");
			logMessage.append("    Rate Later Button: ").append(laterButtonText).append("\n");
			logMessage.append("    Rateme URL: ").append(rateMeUrl).append("\n");
			logMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(logMessage.toString());
		}

	}

	@Override
	public void dispose() {
		if (debugLogs) {
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("DialogBackendRateMe(").append(dialogId).append("): dispose()\n");
			logMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(logMessage.toString());
		}
	}

	/**
	 * Returns true once the dialog is queued on the UI thread. Showing it changes no state; only a
	 * button press or a cancel moves the schedule.
	 */
	@Override
	public boolean requestDialog(DialogRequestType requestType) {
		if (debugLogs) {
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("DialogBackendRateMe(").append(dialogId).append("): requestDialog()\n");
			logMessage.append("    RequestType: ").append(requestType).append("\n");
			logMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(logMessage.toString());
		}

		// check whether to show the dialog or not
		if (!checkShowDialog(requestType)) {
			return false;
		}

		// show the dialog
		FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(FrameworkWrapper.getActivity());
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setNegativeButton(laterButtonText, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onBackClicked();
					}
				});
				builder.setPositiveButton(rateButtonText, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						onRateMeClicked();
					}
				});
				// Dismissing without a button counts as "later", so the next delay is still
				// scheduled.
				builder.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						onBackClicked();
					}
				});
				builder.create();
				builder.show();
			}
		});
		return true;
	}

	@Override
	public void sendDialogButtonPressed(int index) {
		// Index 0 means rate and every other index means later, matching the indices these
		// handlers pass to fireOnDialogButtonPressed.
		if (index == 0) {
			onRateMeClicked();
		} else {
			onBackClicked();
		}
	}

	/**
	 * The rated flag is committed before the listeners run and the store page opens, so the user
	 * is not asked again even if those steps throw or the app exits.
	 */
	private void onRateMeClicked() {
		if (debugLogs) {
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("DialogBackendRateMe(").append(dialogId).append("): onRatemeClicked()\n");
			logMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(logMessage.toString());
		}

		// mark the user as having rated
		hasRated = true;

		// save state
		saveState();

		// notify DialogManager that the ratemebutton was clicked
		DialogManager.fireOnDialogButtonPressed(dialogId, 0);

		// open up the rateme site
		FrameworkWrapper.openRateMe(rateMeUrl);
	}

	/**
	 * Schedules before saving, so the advanced index and time are what get persisted.
	 */
	private void onBackClicked() {
		if (debugLogs) {
			StringBuffer logMessage = new StringBuffer();
			logMessage.append("DialogBackendRateMe(").append(dialogId).append("): onBackClicked()\n");
			logMessage.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(logMessage.toString());
		}

		// schedule next notification
		scheduleNextNotification();

		// save state
		saveState();

		// notify DialogManager that the later button was clicked
		DialogManager.fireOnDialogButtonPressed(dialogId, 1);
	}

	/**
	 * Advances to the next delay and clamps at the last one, so the longest delay repeats forever.
	 * With the defaults, the first start goes from -1 to 0 (15 minutes), and each "later" then
	 * gives 1 day, 3 days, 7 days, 7 days and so on.
	 */
	private void scheduleNextNotification() {
		// proceed to the next timeout delay
		timeoutIndex++;

		// if the end of the delays list has been reached, stay at the last one
		if (timeoutIndex >= timeoutDelays.size()) {
			timeoutIndex = timeoutDelays.size() - 1;
		}

		// determine timeout of the next notification
		long currentTime = System.currentTimeMillis();
		// 1000L makes the product a long, so large configured delays don't overflow int. For
		// example, 7 days is 604800 s, which gives 604800000 ms.
		nextNotificationTime = (currentTime + (timeoutDelays.get(timeoutIndex) * 1000L));
	}

	/**
	 * Preferences win. The "rateme.*" properties are read only when preferences hold no state,
	 * meaning not rated and index -1.
	 */
	private void restoreState(HashMap<String, String>customProperties) {
		// load the states of the three members from sharedpreferences
		SharedPreferences frameworkPrefs = FrameworkWrapper.getActivity().getSharedPreferences("frameworkData",
				Context.MODE_PRIVATE);
		hasRated = frameworkPrefs.getBoolean("dialog.rateme.has.rated", false);
		nextNotificationTime = frameworkPrefs.getLong("dialog.rateme.next.notification.time", 0);
		timeoutIndex = frameworkPrefs.getInt("dialog.rateme.timeout.index", -1);

		// check whether there is a valid state (stored in shared preferences)
		// load from properties if this is not the case
		if ((hasRated == false)
		    && (timeoutIndex == -1)) {
			// get states from properties
			hasRated = FrameworkWrapper.getBooleanProperty("rateme.has.rated", customProperties, false);
			timeoutIndex = FrameworkWrapper.getIntegerProperty("rateme.timeout.index", customProperties, -1);
			nextNotificationTime = FrameworkWrapper.getLongProperty("rateme.next.notification.time", customProperties, 0);

			// save state if any one of the values are different from the default values in order
			// to mark them as 'used'
			if ((hasRated == true) || (timeoutIndex != -1) || (nextNotificationTime != 0)) {
				// Writing these moves the state into preferences, so the properties are ignored
				// from then on.
				saveState();
			}
		}

		// if timeoutIndex == -1 this means that there has not been any state. i.e. the first start
		// of this dialog ever
		if (timeoutIndex == -1) {
			// Still -1 means there is neither stored nor configured state, so the first prompt is
			// allowed after the first delay from now.
			scheduleNextNotification();
		}
	}

	private void saveState() {
		// store the state of the used variables in the shared preferences
		SharedPreferences frameworkPrefs = FrameworkWrapper.getActivity().getSharedPreferences("frameworkData",
		    Context.MODE_PRIVATE);
		Editor editor = frameworkPrefs.edit();
		editor.putBoolean("dialog.rateme.has.rated", hasRated);
		editor.putLong("dialog.rateme.next.notification.time", nextNotificationTime);
		editor.putInt("dialog.rateme.timeout.index", timeoutIndex);
		// commit() writes synchronously and applies the three keys as one edit before the caller
		// continues.
		editor.commit();
	}

	@Override
	public boolean checkShowDialog(DialogRequestType requestType) {
		boolean show = true;
		// Default requests respect both the rated flag and the timer. Custom requests ignore the
		// timer. Any other type always shows.
		switch (requestType) {
			case DIALOG_REQUEST_TYPE_DEFAULT:
				// if the user has rated or if it's too early, don't show
				if ((hasRated == true) || (System.currentTimeMillis() < nextNotificationTime)) {
					show = false;
				}
				break;
			case DIALOG_REQUEST_TYPE_CUSTOM:
				// if the user has rated, dont show the dialog for custom requests
				if (hasRated == true) {
					show = false;
				}
				break;
		}
		return show;
	}

}
