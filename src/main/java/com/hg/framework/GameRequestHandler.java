package com.hg.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.games.request.GameRequest;
import com.hg.framework.manager.SocialGamingManager;
import com.hg.framework.manager.SocialGamingRequest;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Game Request functionality of the Google Play backend.
 */
class GameRequestHandler {

	/** Reference to the Google Play backend. */
	private SocialGamingBackendGooglePlay backend;

	/** If true, additional informations are logged in the debug log. */
	private boolean debugLogging;

	/**
	 * Constructor.
	 * 
	 * @param backend
	 *            reference to GooglePlay backend.
	 * @param debugLogging
	 *            if true, additional informations are logged in the debug log.
	 */
	GameRequestHandler(SocialGamingBackendGooglePlay backend, boolean debugLogging) {
		this.backend = backend;
		this.debugLogging = debugLogging;
	}

	/**
	 * Converts a Google Play request type to a Frameworkrequest type.
	 * 
	 * @param type
	 *            the Google Play request type to convert.
	 * @return the converted request type.
	 * @throws IllegalArgumentException
	 *             if the request type is invalid.
	 */
	private SocialGamingRequest.RequestType toRequestType(int type) {
		SocialGamingRequest.RequestType requestType;
		// Only the codes 1 and 2 are known; any other value throws IllegalArgumentException, which
		// aborts toSocialRequest and the loop or event that called it.
		switch (type) {
		// These codes must match the ones sendRequest writes (GIFT as 1, everything else as 2) and
		// the type 1 and 2 lookups in loadRequests.
		case 1:
			requestType = SocialGamingRequest.RequestType.GIFT;
			break;
		case 2:
			requestType = SocialGamingRequest.RequestType.WISH;
			break;
		default:
			throw new IllegalArgumentException("Invalid request type specified: " + type);
		}
		return requestType;
	}

	/**
	 * Converts a Google Play request recipient status to a Framework request recipient status.
	 * 
	 * @param status
	 *            the Google Play request recipient status to convert.
	 * @return the converted request recipient status.
	 * @throws IllegalArgumentException
	 *             if the request recipient status is invalid.
	 */
	private SocialGamingRequest.RecipientStatus toRecipientStatus(int status) {
		SocialGamingRequest.RecipientStatus recipientStatus;
		// Only 0 and 1 are known; any other recipient status throws IllegalArgumentException out
		// of toSocialRequest.
		switch (status) {
		case 0:
			recipientStatus = SocialGamingRequest.RecipientStatus.RECIPIENT_STATUS_PENDING;
			break;
		case 1:
			recipientStatus = SocialGamingRequest.RecipientStatus.RECIPIENT_STATUS_ACCEPTED;
			break;
		default:
			throw new IllegalArgumentException("Invalid recipient status specified: " + status);
		}
		return recipientStatus;
	}

	/**
	 * Converts a Google Play request to a Framework request.
	 * 
	 * @param request
	 *            the Google Play request to convert.
	 * @return the converted request.
	 */
	private SocialGamingRequest toSocialRequest(GameRequest request) {
		SocialGamingRequest socialRequest;

		socialRequest = new SocialGamingRequest(this.backend.getModuleIdentifier(), request.b(), request
				.d().b(), this.toRequestType(request.g()), request.f());
		
		// The sender and then every recipient are announced with firePlayerCreated before the
		// caller fires the converted request, so listeners see the players first.
		backend.firePlayerCreated(request.d());

		// An unknown recipient status throws partway through this loop, after some players have
		// already been announced, and no request is returned.
		for (com.google.android.gms.games.g player : request.e()) {
			String playerId = player.b();
			this.backend.firePlayerCreated(player);
			socialRequest.addRecipient(playerId, this.toRecipientStatus(request.b_(playerId)),
					request.a(playerId));
		}
		return socialRequest;
	}

	/**
	 * Called by the backend if the request inbox should be shown.
	 */
	void showRequestInbox() {
		// Started for a result under getRequestInboxResultCode(); sendRequest uses
		// getSendRequestResultCode(), which keeps the two screens' results apart.
		Intent intent = com.google.android.gms.games.c.o.b(this.backend.getApiClient());
		FrameworkWrapper.getActivity().startActivityForResult(intent, this.backend.getRequestInboxResultCode());
	}

	/**
	 * Called by the backend if the send request UI was closed.
	 * 
	 * @param statusCode
	 *            the status code of the result.
	 */
	void handleSendRequestUiClosed(final int statusCode) {
		if (this.debugLogging) {
			StringBuilder sb = new StringBuilder();
			sb.append("SocialGamingBackendGooglePlay(): onSendRequestUIClosed()\n");
			sb.append("    StatusCode: ").append(statusCode).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}

		// Dismiss UI
		SocialGamingManager.fireOnSocialGamingUIClosed(this.backend.getModuleIdentifier());
		// 0: cancelled by the user, 10007: sending the request failed
		if ((statusCode != 0) && (statusCode != 10007)) {
			// Every code other than 0 and 10007 is reported as sent, including codes not listed
			// here.
			SocialGamingManager.fireOnRequestSent(this.backend.getModuleIdentifier());
		} else {
			boolean cancelled;
			// Only status 0 sets cancelled; 10007 is reported as a failure that the user did not
			// cancel.
			if (statusCode == 0) {
				cancelled = true;
			} else {
				cancelled = false;
			}
			SocialGamingManager.fireOnFailedToSendRequest(this.backend.getModuleIdentifier(), cancelled);
		}
	}

	/**
	 * Called by the backend if the request inbox was closed.
	 * 
	 * @param statusCode
	 *            the status code of the result.
	 * @param result
	 *            containing the selected requests if statusCode equals <code>Activity.RESULT_OK</code>.
	 */
	void handleRequestInboxClosed(final int statusCode, Intent result) {
		if (this.debugLogging) {
			StringBuilder sb = new StringBuilder();
			sb.append("SocialGamingBackendGooglePlay(): onRequestInboxClosed()\n");
			sb.append("    StatusCode: ").append(statusCode).append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
			FrameworkWrapper.logDebug(sb.toString());
		}

		// Dismiss UI
		SocialGamingManager.fireOnSocialGamingUIClosed(this.backend.getModuleIdentifier());

		// Selections are read only for RESULT_OK with result data; any other close fires only the
		// UI-closed event. sendCommand is always false on this path.
		if ((statusCode == Activity.RESULT_OK) && (result != null)) {
			handleRequestsSelected(com.google.android.gms.games.c.o.a(result), false);
		}

	}

	/**
	 * Called by the backend if a request was received.
	 * 
	 * @param request
	 *            the request received.
	 */
	void handleRequestReceived(GameRequest request) {
		// The conversion runs before the event, so an unknown type or status throws and no event
		// is fired.
		SocialGamingManager.fireOnRequestReceived(this.backend.getModuleIdentifier(), this.toSocialRequest(request));
	}

	/**
	 * Sends a request to the specified recipients.
	 * 
	 * @param type
	 *            the type of the request.
	 * @param data
	 *            the data sent with the request.
	 * @param iconData
	 *            the icon data to be displayed in the system-managed UI and notifications.
	 * @param description
	 *            the description of a request.
	 */
	void sendRequest(SocialGamingRequest.RequestType type, byte[] data, byte[] iconData, String description) {

		// Convert request type
		int requestType;
		// Every type other than GIFT, including null, is sent as 2.
		if (type == SocialGamingRequest.RequestType.GIFT) {
			requestType = 1;
		} else {
			requestType = 2;
		}

		// Set default data if not data specified
		if (data == null) {
			// An empty array stands for no payload, so the size check and the send call never
			// receive null.
			data = new byte[0];
		}
		// Get the icon to show: the default icon or the icon passed by argument
		Bitmap icon = null;

		if (iconData != null) {
			FrameworkWrapper.logError("SocialGamingBackendGooglePlay: Failed to decode Icon Data: " + iconData.length);
			// BitmapFactory returns null for bytes it cannot decode; icon then stays null and the
			// application icon is used instead.
			icon = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
		}

		// Send the request
		Activity activity = FrameworkWrapper.getActivity();

		// Default icon: get the application icon to show to the user when displaying the request UI
		if (icon == null) {
			// Load the default icon
			int iconId = activity.getResources().getIdentifier("icon", "drawable", activity.getPackageName());
			// getIdentifier returns 0 when the package has no drawable named "icon".
			icon = BitmapFactory.decodeResource(activity.getResources(), iconId);
		}

		// A payload above the limit the client reports fails at once with cancelled false and
		// opens no UI; a payload exactly at the limit is sent.
		if (data.length > com.google.android.gms.games.c.o.c(this.backend.getApiClient())) {
			// Fail if data is too large
			SocialGamingManager.fireOnFailedToSendRequest(this.backend.getModuleIdentifier(), false);
		} else {
			Intent requestSendIntent = com.google.android.gms.games.c.o.a(this.backend.getApiClient(), requestType, data,
					-1, icon, description);

			activity.startActivityForResult(requestSendIntent, this.backend.getSendRequestResultCode());
		}
	}

	/**
	 * Accepts a request, marking it as "in-progress".
	 * 
	 * @param requestId
	 *            the identifier of the request to be accepted.
	 */
	void acceptRequest(final String requestId) {

		// Null, empty or whitespace-only ids fail at once without calling the service; the failure
		// event carries the id as given, which may be null.
		if ((requestId == null) || (requestId.trim().length() == 0)) {

			SocialGamingManager.fireOnFailedToAcceptRequest(this.backend.getModuleIdentifier(), requestId);

		} else {
			com.google.android.gms.games.c.o.a(this.backend.getApiClient(), requestId)
					.a(new com.google.android.gms.common.api.j<com.google.android.gms.games.request.c.b>() {
				@Override
				public void a(com.google.android.gms.games.request.c.b response) {

					// One event fires for each key in the response, always carrying requestId
					// rather than the key, so one call can fire several events or none.
					Iterator<String> iterator = response.c().iterator();
					while (iterator.hasNext()) {

						// Determines the status code
						String key = iterator.next();
						int statusCode = response.a(key);

						// Only status 0 counts as accepted.
						if (statusCode == 0) {
							SocialGamingManager.fireOnRequestAccepted(backend.getModuleIdentifier(), requestId);
						} else {
							SocialGamingManager.fireOnFailedToAcceptRequest(backend.getModuleIdentifier(), requestId);
						}
					}
				}
			});
		}
	}

	/**
	 * Called by the backend if game requests were selected by the user in the request's management UI. The list of
	 * selected requests can be empty.
	 * 
	 * @param requests
	 *            the list of selected requests.
	 * @param sendCommand
	 *            passed on to <code>SocialGamingManager.fireOnRequestsSelected()</code>.
	 */
	void handleRequestsSelected(final ArrayList<GameRequest> requests, boolean sendCommand) {
		StringBuilder sb = null;
		if (this.debugLogging) {
			sb = new StringBuilder();
			sb.append("SocialGamingBackendGooglePlay(): onRequestsSelected()\n");
			sb.append("    Request Count: ").append((requests != null) ? requests.size() : "0").append("\n");
			sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
		}
		// A null or empty selection fires no event, but the debug summary is still logged.
		if ((requests != null) && (requests.size() > 0)) {
			ArrayList<SocialGamingRequest> socialRequests = new ArrayList<SocialGamingRequest>();
			for (GameRequest request : requests) {
				if (this.debugLogging && (sb != null)) {
					sb.append("\n    Request: ").append(request.b());
					sb.append("\n      Type: ").append((request.g() == 1) ? "Gift" : "Wish");
					sb.append("\n      Sender: ").append(request.d().c()).append("(")
							.append(request.d().b()).append(")");
					sb.append("\n      Data Size: ").append((request.f() == null) ? "0" : request.f().length);
					sb.append("\n      Consumed: ").append(
							request.a(request.e().get(0).b()));
				}
				socialRequests.add(this.toSocialRequest(request));
			}
			SocialGamingManager.fireOnRequestsSelected(this.backend.getModuleIdentifier(),
					socialRequests, sendCommand);
		}
		if (this.debugLogging && (sb != null)) {
			FrameworkWrapper.logDebug(sb.toString());
		}
	}

	/**
	 * Loads the gift and wish requests of the current player.
	 * 
	 * @param onlyGifts
	 *            selects the request direction of the load call (<code>0</code> if <code>true</code>, otherwise
	 *            <code>1</code>) and is passed on with the result.
	 */
	void loadRequests(final boolean onlyGifts) {
		// onlyGifts is passed back unchanged in both the success and failure events, so the caller
		// can tell which load answered.
		com.google.android.gms.games.c.o.a(this.backend.getApiClient(), onlyGifts ? 0 : 1, 65535, 1)
				.a(new com.google.android.gms.common.api.j<com.google.android.gms.games.request.c.a>() {
			@Override
			public void a(com.google.android.gms.games.request.c.a response) {
				StringBuilder sb = new StringBuilder();
				if (debugLogging) {
					sb.append("SocialGamingBackendGooglePlay(): onRequestsLoaded()\n");
					sb.append("    StatusCode: ").append(response.b().d()).append("\n");
					sb.append("    Thread: ").append(FrameworkWrapper.getThreadInfo());
				}

				// Check result
				if (response.b().d() == 0) {
					ArrayList<SocialGamingRequest> requests = new ArrayList<SocialGamingRequest>();

					// Read the gift requests (type 1) first, then the wish requests (type 2)
					for (int i = 0; i < 2; i++) {

						com.google.android.gms.games.request.a data;

						if (i == 0) {
							data = response.a(1);
						} else {
							data = response.a(2);
						}

						// A missing buffer for one type is skipped and the other type is still
						// read.
						if (data != null) {
							final int length = data.b();

							if (debugLogging) {
								sb.append("\n    RequestCount (").append((i == 0) ? "Gifts): " : "Wishes): ")
										.append(length);
							}
							for (int j = 0; j < length; j++) {
								GameRequest request = data.a(j);

								if (debugLogging) {
									sb.append("\n    Request: ").append(request.b());
									sb.append("\n      Type: ").append((request.g() == 1) ? "Gift" : "Wish");
									sb.append("\n      Sender: ").append(request.d().c()).append("(")
											.append(request.d().b()).append(")");
									sb.append("\n      Data Size: ").append((request.f() == null) ? "0" : request.f().length);
									sb.append("\n      Consumed: ").append(
											request.a(request.e().get(0).b()));
								}
								requests.add(toSocialRequest(request));
							}
							data.a();
						}
					}

					if (debugLogging) {
						FrameworkWrapper.logDebug(sb.toString());
					}

					// The list holds all gifts before all wishes, each group in buffer order.
					SocialGamingManager.fireOnReceivedRequests(backend.getModuleIdentifier(), onlyGifts, requests);
				} else {
					SocialGamingManager.fireOnFailedToReceiveRequests(backend.getModuleIdentifier(), onlyGifts);
					if (debugLogging) {
						FrameworkWrapper.logDebug(sb.toString());
					}
				}
			}
		});
	}

	/**
	 * Dismisses a request.
	 * 
	 * @param requestId
	 *            the identifier of the request to be dismissed.
	 */
	void dismissRequest(final String requestId) {

		// Null, empty or whitespace-only ids fail at once without calling the service; the event
		// carries the id as given.
		if ((requestId == null) || (requestId.trim().length() == 0)) {

			SocialGamingManager.fireOnFailedToDismissRequest(this.backend.getModuleIdentifier(),
					requestId);

		} else {
			com.google.android.gms.games.c.o.b(this.backend.getApiClient(), requestId)
					.a(new com.google.android.gms.common.api.j<com.google.android.gms.games.request.c.b>() {
				@Override
				public void a(com.google.android.gms.games.request.c.b response) {

					// One event fires for each key in the response, always carrying requestId, so
					// one call can fire several events or none.
					Iterator<String> iterator = response.c().iterator();
					while (iterator.hasNext()) {

						// Determines the status code
						String key = iterator.next();
						int statusCode = response.a(key);

						// Only status 0 counts as dismissed.
						if (statusCode == 0) {
							SocialGamingManager.fireOnRequestDismissed(backend.getModuleIdentifier(),
									requestId);
						} else {
							SocialGamingManager.fireOnFailedToDismissRequest(
									backend.getModuleIdentifier(), requestId);
						}
					}
				}
			});
		}
	}

	/**
	 * Called by the backend if a game request was removed.
	 * 
	 * @param requestId
	 *            the identifier of the request that was removed.
	 */
	void handleRequestRemoved(String requestId) {
		SocialGamingManager.fireOnRequestRemoved(this.backend.getModuleIdentifier(), requestId);
	}

}
