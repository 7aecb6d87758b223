/*
 * Makes sure the Google Play expansion (OBB) file is on the device, downloading it when needed,
 * and then reports its path to ExpansionFileManager. init builds the expected file description
 * from the configured properties and registers for activity lifecycle callbacks, so it must run
 * before checkForExpansionFiles, which reads expansionInfo. checkForExpansionFiles runs on the UI
 * thread and asks for read and then write storage permission. It then checks the file by name and
 * size, and either reports it at once or shows a full-screen overlay and starts the downloader
 * service. Downloader callbacks drive the overlay's status text, progress bar and resume/retry
 * buttons. A valid completed file removes the overlay and is reported.
 */
package com.hg.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.hg.framework.googleexpansions.R;
import com.hg.framework.manager.ExpansionFileBackend;
import com.hg.framework.manager.ExpansionFileManager;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class ExpansionFileBackendGooglePlay implements
				IDownloaderClient,
				IActivityLifecycleListener,
				ExpansionFileBackend {
				
		/**
		 * Read from "googleplay.debug.logs" (default false); it only decides whether the methods
		 * write debug logs.
		 */
		private final boolean debugLogging;
		
		/**
		 * Passed to ExpansionFileManager when the file becomes available, and included in every
		 * log line.
		 */
		private final String instanceName;
		
		/**
		 * Cellular-download confirmation opened by the resume button; kept so that onPause and the
		 * connecting/downloading states can dismiss it. It is null while no prompt is open.
		 */
		private Dialog cellularDialog = null;
		
		/**
		 * Set by the roaming and need-cellular-permission states. While true, the resume button
		 * asks before continuing, and only the dialog's positive button clears it again.
		 */
		private boolean cellularPromptPending = false;
		
		/**
		 * Created only after write permission is granted. onStart/onStop connect and disconnect
		 * it, and the retry button disconnects it and drops it before starting over.
		 */
		private IStub downloaderClient = null;
		/**
		 * Proxy built in onServiceConnected; the resume button and the cellular dialog call it, so
		 * they rely on the service having connected.
		 */
		private IDownloaderService downloaderService = null;
		
		/** Configured OBB version number. */
		private final int obbVersion;
		
		/** Configured OBB file size. */
		private final int obbFileSize;
		
		/** Developer public key for Licensing. */
		private final String publicKey;
		
		/**
		 * Overlay views are replaced each time buildDownloadOverlay runs and are set to null in
		 * dispose.
		 */
		private RelativeLayout overlayLayout;
		private ProgressBar progressBar;
		private TextView statusText;
		private Button resumeButton;
		private Button retryButton;
		
		/** Information about the required Expansion Files. */
		private ExpansionInfo expansionInfo;
		
		/**
		 * Immutable description of the expected file. Helpers derives the file name from the main
		 * flag and version code, and the size is used to check that the file is complete.
		 */
		private static class ExpansionInfo {
				final boolean mainFile;
				final int versionCode;
				final long fileSize;
				
				ExpansionInfo(boolean mainFile, int versionCode, long fileSize) {
						this.mainFile = mainFile;
						this.versionCode = versionCode;
						this.fileSize = fileSize;
				}
		}
		
		/**
		 * Runs getAppVersionCode, which needs FrameworkWrapper's activity, so an activity must
		 * already exist here. The OBB version defaults to the app's version code and the size to
		 * -1; the size is widened to long when init builds ExpansionInfo.
		 */
		public ExpansionFileBackendGooglePlay(String instanceName, HashMap<String, String> properties) {
				this.instanceName = instanceName;
				
				debugLogging = FrameworkWrapper.getBooleanProperty("googleplay.debug.logs", properties, false);
				obbVersion = FrameworkWrapper.getIntegerProperty("googleplay.obb.version", properties, getAppVersionCode());
				obbFileSize = FrameworkWrapper.getIntegerProperty("googleplay.obb.filesize", properties, -1);
				publicKey = FrameworkWrapper.getStringProperty("googleplay.public.key", properties, null);
		}
		
		
		
		@Override
		public void checkForExpansionFiles() {
				if (debugLogging) {
						StringBuilder logString = new StringBuilder();
						logString.append("ExpansionFileBackendGooglePlay(").append(instanceName).append("): checkForExpansionFiles()\n");
						logString.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
						
						FrameworkWrapper.logDebug(logString.toString());
				}
				
				// All work is posted to the UI thread because the permission callbacks build and
				// change views.
				FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
								// Read-permission callback. Denial builds the overlay and reports
								// custom state 20 so the retry button appears; granting goes on to
								// the file check.
								IPermissionCallback readExternalStoragePermissionCallback = new IPermissionCallback() {
										
										@Override
										public String getExplanation() {
												Activity activity = FrameworkWrapper.getActivity();
												return activity.getString(R.string.T_ANDROIDM_PERMISSION_OBB_READ) + " " + activity.getString(R.string.T_ANDROIDM_PERMISSION_SURE);
										}
										
										@Override
										public void OnPermissionDenied(String permission) {
												// The overlay must exist first because
												// onDownloadStateChanged writes to the statusText
												// field.
												buildDownloadOverlay();
												onDownloadStateChanged(20); // storage permission denied
										}
										
										@Override
										public void OnPermissionGranted(String permission) {
												// If the named file is missing or its size differs
												// from the configured size, a download is started;
												// otherwise the file is reported right away.
												String fileName = Helpers.getExpansionAPKFileName(
																		FrameworkWrapper.getActivity(), expansionInfo.mainFile, expansionInfo.versionCode);
												if (!Helpers.doesFileExist(
																		FrameworkWrapper.getActivity(), fileName, expansionInfo.fileSize, false)
																		|| !isExpansionFileValid()) {
														if (debugLogging) {
																StringBuilder logString = new StringBuilder();
																logString.append("ExpansionFileBackendGooglePlay(").append(instanceName).append("): checkForExpansionFiles()\n");
																logString.append("    Expansion File: ").append(fileName).append("\n");
																logString.append("    Request Expansion File.").append("\n");
																logString.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

																FrameworkWrapper.logDebug(logString.toString());
														}

														// no OBB file exists or it is not complete: start the download
														// First, build UI to show download status from DownloaderService.
														buildDownloadOverlay();

														// Write permission is needed before the downloader
														// can store the file. Denial only changes the
														// already-built overlay to state 20 with a retry
														// button.
														IPermissionCallback writeExternalStoragePermissionCallback = new IPermissionCallback() {

																@Override
																public String getExplanation() {
																		Activity activity = FrameworkWrapper.getActivity();
																		return activity.getString(R.string.T_ANDROIDM_PERMISSION_OBB_TEXT) + " " + activity.getString(R.string.T_ANDROIDM_PERMISSION_SURE);
																}

																@Override
																public void OnPermissionDenied(String permission) {
																		onDownloadStateChanged(20); // storage permission denied
																}

																@Override
																public void OnPermissionGranted(String permission) {
																		// this creates our downloaderClient and connects with the ApkDownloaderService
																		downloaderClient = DownloaderClientMarshaller.CreateStub(
																				ExpansionFileBackendGooglePlay.this, ApkDownloaderService.class);
																		downloaderClient.connect(FrameworkWrapper.getActivity());

																		// build an Intent that can be used to relaunch the calling activity from a Notification
																		Intent launchIntent = new Intent(Intent.ACTION_MAIN);
																		launchIntent.setComponent(FrameworkWrapper.getActivity().getComponentName());
																		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
																		launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
																		PendingIntent pendingIntent = PendingIntent.getActivity(
																				FrameworkWrapper.getActivity(), 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

																		try {
																				// request that the downloader service start downloading the file.
																				int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
																						FrameworkWrapper.getActivity(), pendingIntent, ApkDownloaderService.class);
																				if (startResult == 0) { // no download is required; validate the existing file

																						// The service reported that nothing needs
																						// downloading, but the file still fails the size
																						// check, so the overlay switches to "validation
																						// failed" with only the retry button visible.
																						if (isExpansionFileValid()) {
																								notifyExpansionAvailable();
																						} else {
																								statusText.setText(FrameworkWrapper.getActivity().getResources().getString(R.string.text_validation_failed));
																								if (progressBar != null) {
																										progressBar.setVisibility(View.GONE);
																								}
																								if (resumeButton != null) {
																										resumeButton.setVisibility(View.GONE);
																								}
																								if (retryButton != null) {
																										retryButton.setVisibility(View.VISIBLE);
																								}
																						}
																				}
																				// otherwise the downloader service was started and is downloading the file.						
																		} catch (PackageManager.NameNotFoundException e) {
																				// Thrown when the package lookup inside the start
																				// call fails; shown as a plain failure with retry.
																				statusText.setText(FrameworkWrapper.getActivity().getResources().getString(R.string.state_failed));
																				if (progressBar != null) {
																						progressBar.setVisibility(View.GONE);
																				}
																				if (resumeButton != null) {
																						resumeButton.setVisibility(View.GONE);
																				}
																				if (retryButton != null) {
																						retryButton.setVisibility(View.VISIBLE);
																				}
																		}
																}
														};

														// Requested only after the overlay exists, so both
														// callbacks have views to update.
														FrameworkWrapper.requestPermission("android.permission.WRITE_EXTERNAL_STORAGE", writeExternalStoragePermissionCallback);
												} else {
														if (debugLogging) {
																StringBuilder logString = new StringBuilder();
																logString.append("ExpansionFileBackendGooglePlay(").append(instanceName).append("): checkForExpansionFiles()\n");
																logString.append("    Expansion File: ").append(fileName).append("\n");
																logString.append("    File is valid.").append("\n");
																logString.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

																FrameworkWrapper.logDebug(logString.toString());
														}

														// the OBB file exists and is valid; notify the manager
														notifyExpansionAvailable();
												}
										}
								};
								
								// On API 16 and later the read permission is requested. On older
								// platforms the granted path is called directly, because
								// READ_EXTERNAL_STORAGE first exists at API 16.
								if (Build.VERSION.SDK_INT >= 16) {
									FrameworkWrapper.requestPermission("android.permission.READ_EXTERNAL_STORAGE", readExternalStoragePermissionCallback);
								} else {
                                    readExternalStoragePermissionCallback.OnPermissionGranted("android.permission.READ_EXTERNAL_STORAGE");
								}
						}
				});
		}

		/**
		 * Checks that the configured Expansion File exists with the expected size.
		 * @return	<tt>true</tt> if the Expansion File is valid, <tt>false</tt> otherwise.
		 */
		private boolean isExpansionFileValid() {
				// Uses the same name derivation and size check as checkForExpansionFiles, so a
				// file whose length differs from obbFileSize counts as invalid.
				final Activity activity = FrameworkWrapper.getActivity();
				String fileName = Helpers.getExpansionAPKFileName(activity, expansionInfo.mainFile, expansionInfo.versionCode);
				
				return Helpers.doesFileExist(activity, fileName, expansionInfo.fileSize, false);
		}
		
		
		
		/** Notify the ExpansionFileManager that an Expansion File is available. */
		private void notifyExpansionAvailable() {
				// Posted to the UI thread because the completion path calls this from a delayed
				// Handler. The overlay is removed before the manager is told the path.
				FrameworkWrapper.getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
								if (overlayLayout != null) {
										FrameworkWrapper.removeView(overlayLayout);
								}
								
								ExpansionFileManager.fireOnExpansionFileAvailable(instanceName, getExpansionFilePath());
						}
				});
		}
		
		/**
		 * Builds the overlay that is displayed while the Expansion File is being downloaded from
		 * Google Play.
		 */
		private void buildDownloadOverlay() {
				// Removes any earlier overlay first so that retries, which call this again, do not
				// stack overlays.
				if (overlayLayout != null) {
						FrameworkWrapper.removeView(overlayLayout);
				}

				// build overlay
				overlayLayout = new RelativeLayout(FrameworkWrapper.getActivity());
				overlayLayout.setBackgroundColor(Color.WHITE);
				overlayLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

				// add logo image view
				ImageView imageView = new ImageView(FrameworkWrapper.getActivity());
				imageView.setImageResource(R.drawable.downloader_logo);

				// The logo is centred; the status text sits at the bottom, and the progress bar
				// and buttons sit just above it.
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

				overlayLayout.addView(imageView, layoutParams);

				// add status text view
				statusText = new TextView(FrameworkWrapper.getActivity());
				// The id lets the progress bar and both buttons be placed ABOVE this view.
				statusText.setId(R.id.apkexpansion_status_text);
				statusText.setTextColor(Color.BLACK);
				statusText.setText(FrameworkWrapper.getActivity().getResources().getString(R.string.state_connecting));
				statusText.setPadding(10, 10, 10, 10);

				layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				overlayLayout.addView(statusText, layoutParams);

				// add progress bar
				progressBar = new ProgressBar(FrameworkWrapper.getActivity());

				layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutParams.addRule(RelativeLayout.ABOVE, R.id.apkexpansion_status_text);	

				overlayLayout.addView(progressBar, layoutParams);

				// add resume button
				resumeButton = new Button(FrameworkWrapper.getActivity());
				resumeButton.setText(FrameworkWrapper.getActivity().getResources().getString(R.string.text_button_resume));
				resumeButton.setVisibility(View.GONE);

				layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutParams.addRule(RelativeLayout.ABOVE, R.id.apkexpansion_status_text);		

				overlayLayout.addView(resumeButton, layoutParams);

				resumeButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
								// While a cellular prompt is pending, resuming needs consent.
								// "Yes" allows cellular download and continues, while "No" leaves
								// the download paused and the flag still set.
								if (cellularPromptPending) {
										final AlertDialog.Builder builder = new AlertDialog.Builder(FrameworkWrapper.getActivity());
										builder.setPositiveButton(R.string.dialog_cellular_yes, new android.content.DialogInterface.OnClickListener() {

												public void onClick(DialogInterface pDialog, int pWhich) {
														cellularPromptPending = false;
														// Allows downloads over mobile data before asking
														// the service to continue.
														downloaderService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
														downloaderService.requestContinueDownload();

														pDialog.dismiss();
														cellularDialog = null;
												}
										});

										builder.setNegativeButton(R.string.dialog_cellular_no, new android.content.DialogInterface.OnClickListener() {

												public void onClick(DialogInterface pDialog, int pWhich) {
														pDialog.dismiss();
														cellularDialog = null;
												}
										});

										builder.setTitle(R.string.dialog_cellular_title);
										builder.setMessage(R.string.dialog_cellular_text);

										// Stored so it can be dismissed from onPause or when the
										// download moves on.
										cellularDialog = builder.create();
										cellularDialog.show();
								} else {
										downloaderService.requestContinueDownload();
								}
						}
				});

				// add retry button
				retryButton = new Button(FrameworkWrapper.getActivity());
				retryButton.setText(FrameworkWrapper.getActivity().getResources().getString(R.string.text_button_retry));
				retryButton.setVisibility(View.GONE);

				layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutParams.addRule(RelativeLayout.ABOVE, R.id.apkexpansion_status_text);		

				overlayLayout.addView(retryButton, layoutParams);

				retryButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
								// Deletes any existing file at the expected path so that the fresh
								// check cannot accept it again. A failed delete is only logged,
								// and the check still runs.
								File file = new File(getExpansionFilePath());
								if (file.exists() && !file.delete()) {
										FrameworkWrapper.logWarning("Failed to remove outdated expansion file");
								}

								// Drops the old stub before checkForExpansionFiles creates and
								// connects a new one.
								if (downloaderClient != null) {
										downloaderClient.disconnect(FrameworkWrapper.getActivity());
										downloaderClient = null;
								}
								checkForExpansionFiles();							
						}
				});

				// Attached only after all children and listeners are set up.
				FrameworkWrapper.addView(overlayLayout);
		}
		
		private String getExpansionFilePath() {
				String fileName = Helpers.getExpansionAPKFileName(FrameworkWrapper.getActivity(), expansionInfo.mainFile, expansionInfo.versionCode);
				
				return Environment.getExternalStorageDirectory() + "/Android/obb/" + FrameworkWrapper.getActivity().getPackageName() + "/" + fileName;
		}
		
		/**
		 * Falls back to 1 if the package lookup fails, so the OBB version default is then 1.
		 */
		private int getAppVersionCode() {
				final Activity activity = FrameworkWrapper.getActivity();
				int versionCode = 1;
				try {
						versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
						// ignore
				}
				
				return versionCode;
		}
		
//ExpansionFileBackend
		
		@Override
		public void dispose() {
				// Unregisters lifecycle callbacks, removes the overlay, drops the view references
				// and disconnects the client stub.
				if (debugLogging) {
						StringBuilder logString = new StringBuilder();
						logString.append("ExpansionFileBackendGooglePlay(").append(instanceName).append("): dispose()\n");
						logString.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());

						FrameworkWrapper.logDebug(logString.toString());
				}
			
				PluginRegistry.unregisterActivityLifecycleListener(this);
				
				if (overlayLayout != null) {
						FrameworkWrapper.removeView(overlayLayout);
				}
				overlayLayout = null;
		    statusText = null;
		    progressBar = null;
		    resumeButton = null;
		    retryButton = null;
				if (downloaderClient != null) {
						downloaderClient.disconnect(FrameworkWrapper.getActivity());
				}
		}
		
		@Override
		public void init() {
				if (debugLogging) {
						StringBuilder logString = new StringBuilder();
						logString.append("ExpansionFileBackendGooglePlay(").append(instanceName).append("): init()\n");
						logString.append("    OBB Version: ").append(obbVersion).append("\n");
						logString.append("    OBB Size: ").append(obbFileSize).append("\n");
						logString.append("    Developer Key: ").append(publicKey).append("\n");

						FrameworkWrapper.logDebug(logString.toString());
				}

				// Always describes the main expansion file, using the configured version and size.
				expansionInfo = new ExpansionInfo(true, obbVersion, obbFileSize);
				
				// Hands the key to the downloader service through a field set on the class itself,
				// so the last init to run decides the key the service uses.
				ApkDownloaderService.publicKey = publicKey;
				
				// Registration is what makes onStart/onStop reconnect the stub and onPause close
				// the dialog.
				PluginRegistry.registerActivityLifecycleListener(this);
		}
		
		
		
//IActivityLifecycleListener     
		
		@Override
		public void onCreate() {
			// nothing to do here
		}
		
		@Override
		public void onDestroy() {
			// nothing to do here
		}
		
		@Override
		public void onPause() {
				// Only the dialog is dropped. cellularPromptPending stays set, so the next resume
				// asks again.
				if (cellularDialog != null) {
						cellularDialog.dismiss();
						cellularDialog = null;
				}
		}
		
		@Override
		public void onRestart() {
			// nothing to do here
		}
		
		@Override
		public void onResume() {
			// nothing to do here
		}
		
		@Override
		public void onStart() {
				// connect the stub to our service on start
				if (downloaderClient != null) {
						// Reconnects the stub created by checkForExpansionFiles; nothing happens
						// if no download was started.
						downloaderClient.connect(FrameworkWrapper.getActivity());
				}
		}
		
		@Override
		public void onStop() {
				// disconnect the stub from our service on stop
				if (downloaderClient != null) {
						downloaderClient.disconnect(FrameworkWrapper.getActivity());
				}
		}
				
//IDownloaderClient
		
		@Override
		public void onDownloadProgress(DownloadProgressInfo progress) {
			// Byte counts are shown in megabytes with one decimal. For example, 5242880 of
			// 104857600 bytes gives "(5.0 MB / 100.0 MB)" after the downloading text. Locale.US
			// keeps the decimal point as '.'.
			Resources resources = FrameworkWrapper.getActivity().getResources();
			String bytesDownloadedText = String.format(Locale.US, "%.1f", progress.mOverallProgress / 1024f / 1024f);
			String bytesTotalText = String.format(Locale.US, "%.1f", progress.mOverallTotal / 1024f / 1024f);
			
			StringBuilder statusStringBuilder = new StringBuilder(resources.getString(R.string.state_downloading));
			statusStringBuilder.append(" (").append(bytesDownloadedText).append(" MB / ").append(bytesTotalText).append(" MB)");
			String statusString = statusStringBuilder.toString();
			
			statusText.setText(statusString);
		}
		
		@Override
		public void onDownloadStateChanged(int newState) {
			// Maps each downloader state to status text and decides which of the progress bar,
			// resume and retry is shown. The local statusText shadows the field, which is written
			// through this.statusText.
			Resources resources = FrameworkWrapper.getActivity().getResources();
			
			String statusText;

			boolean showRetryButton = false;
			boolean showResumeButton = false;
			boolean showProgressBar = true;

			switch (newState) {
			case IDownloaderClient.STATE_IDLE:
				statusText = resources.getString(R.string.state_idle);
				break;

			case IDownloaderClient.STATE_CONNECTING:
				statusText = resources.getString(R.string.state_connecting);
				// An open cellular prompt is closed once the service is connecting or downloading
				// again.
				if (cellularDialog != null) {
						cellularDialog.dismiss();
						cellularDialog = null;
				}
				break;

			case IDownloaderClient.STATE_FETCHING_URL:
				statusText = resources.getString(R.string.state_fetching_url);
				break;

			case IDownloaderClient.STATE_DOWNLOADING:
				statusText = resources.getString(R.string.state_downloading);
				if (cellularDialog != null) {
						cellularDialog.dismiss();
						cellularDialog = null;
				}
				break;				

			case IDownloaderClient.STATE_FAILED:
				statusText = resources.getString(R.string.state_failed);
				showRetryButton = true;
				showProgressBar = false;
				break;

			case IDownloaderClient.STATE_FAILED_CANCELED:
				statusText = resources.getString(R.string.state_failed_cancelled);
				showRetryButton = true;
				showProgressBar = false;
				break;

			case IDownloaderClient.STATE_FAILED_FETCHING_URL:
				statusText = resources.getString(R.string.state_failed_fetching_url);
				showRetryButton = true;
				showProgressBar = false;
				break;

			case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
				statusText = resources.getString(R.string.state_failed_sdcard_full);
				showRetryButton = true;
				showProgressBar = false;
				break;

			case IDownloaderClient.STATE_FAILED_UNLICENSED:
				statusText = resources.getString(R.string.state_failed_unlicensed);
				showResumeButton = true;
				showProgressBar = false;
				break;

			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
				statusText = resources.getString(R.string.state_paused_by_request);
				showResumeButton = true;
				showProgressBar = false;
				break;

			case IDownloaderClient.STATE_PAUSED_ROAMING:
				statusText = resources.getString(R.string.state_paused_roaming);
				showResumeButton = true;
				showProgressBar = false;
				// Roaming pauses the download until mobile data is allowed, so the resume button
				// must ask first.
				cellularPromptPending = true;
				break;

			case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
				statusText = resources.getString(R.string.state_paused_sdcard_unavailable);
				showResumeButton = true;
				showProgressBar = false;
				break;

			case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
				statusText = resources.getString(R.string.state_paused_network_unavailable);
				showResumeButton = true;
				showProgressBar = false;
				break;

			case IDownloaderClient.STATE_PAUSED_NETWORK_SETUP_FAILURE:
				statusText = resources.getString(R.string.state_paused_network_setup_failure);
				showResumeButton = true;
				showProgressBar = false;
				break;

			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				statusText = resources.getString(R.string.state_require_cellular_permission);
				showResumeButton = true;
				showProgressBar = false;
				// Both cellular-permission states share the same text and set the prompt flag for
				// the resume button.
				cellularPromptPending = true;
				break;

			case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
				statusText = resources.getString(R.string.state_paused_wifi_disabled);
				showResumeButton = true;
				showProgressBar = false;
				break;

			case IDownloaderClient.STATE_PAUSED_NEED_WIFI:
				statusText = resources.getString(R.string.state_paused_wifi_unavailable);
				showResumeButton = true;
				showProgressBar = false;
				break;

			case IDownloaderClient.STATE_COMPLETED:
				// A completed download is checked against the expected size first. If it passes,
				// "completed" is shown and the manager is told 1000 ms later, so the text stays
				// visible for a second before the overlay is removed.
				if (isExpansionFileValid()) {
						statusText = resources.getString(R.string.state_completed);
						showProgressBar = false;

						Runnable notifyAvailableRunnable = new Runnable() {
								@Override
								public void run() {
										notifyExpansionAvailable();
								}
						};

						new Handler().postDelayed(notifyAvailableRunnable, 1000);
				} else {
						// A completed but wrongly sized file offers retry, which deletes it and
						// starts over.
						statusText = resources.getString(R.string.text_validation_failed);
						showRetryButton = true;
						showProgressBar = false;
				}
				break;

			// Custom state sent by the storage-permission callbacks; it is not a downloader state.
			case 20: // storage permission denied
				statusText = resources.getString(R.string.T_ANDROIDM_PERMISSION_DOWNLOAD_FAILED);
				showRetryButton = true;
				showProgressBar = false;
				break;
				
			// Any other state shows the unknown text and keeps the progress bar visible.
			default:
				statusText = resources.getString(R.string.state_unknown);
				break;
			}
			
			this.statusText.setText(statusText);
			

			// Each view is checked for null before its visibility is set.
			if (progressBar != null) {
				progressBar.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
			}
			if (resumeButton != null) {
				resumeButton.setVisibility(showResumeButton ? View.VISIBLE : View.GONE);
			}
			if (retryButton != null) {
				retryButton.setVisibility(showRetryButton ? View.VISIBLE : View.GONE);
			}			
		}
		
		@Override
		public void onServiceConnected(Messenger m) {
				// the downloader service is (re)connected
				downloaderService = DownloaderServiceMarshaller.CreateProxy(m);
				downloaderService.onClientUpdated(downloaderClient.getMessenger());
		}		
}
