/*
 * Holds one request's owner, identifier, message, type, byte payload and a map of recipients keyed
 * by id. createNativeRequest replays the request to native code through SocialGamingManager: one
 * create event, then one recipient event per map entry.
 */
package com.hg.framework.manager;

import java.util.HashMap;
import java.util.Iterator;

public class SocialGamingRequest {
	/**
	 * Mutable record updated in place by addRecipient; one instance exists per recipient id.
	 */
	private class RecipientEntry {
		public String recipientId;
		public RecipientStatus status;
		public boolean hasAccepted;
	}

	public enum RecipientStatus {
		RECIPIENT_STATUS_PENDING, RECIPIENT_STATUS_ACCEPTED
	}

	public enum RequestType {
		GIFT, WISH
	}

	private String ownerId;
	private String requestIdentifier;
	private String message;
	private RequestType requestType;
	private byte[] data;
	private HashMap<String, RecipientEntry> recipients;

	public SocialGamingRequest(final String ownerId, final String requestIdentifier, final String message,
			final RequestType requestType, final byte[] data) {
		this.ownerId = ownerId;
		this.requestIdentifier = requestIdentifier;
		this.message = message;
		this.requestType = requestType;
		this.data = data;
		recipients = new HashMap<String, RecipientEntry>();
	}

	/**
	 * Calling again with the same ID overwrites that entry in place, so each recipient appears
	 * once.
	 */
	public void addRecipient(final String id, final RecipientStatus status, final boolean hasAccepted) {
		RecipientEntry recipient = recipients.get(id);
		if (recipient == null) {
			recipient = new RecipientEntry();
			recipients.put(id, recipient);
		}
		recipient.recipientId = id;
		recipient.status = status;
		recipient.hasAccepted = hasAccepted;
	}

	/**
	 * The create event must come first so that the recipient events can attach to the identifier.
	 * Recipients are sent in HashMap iteration order, not in the order they were added.
	 */
	public void createNativeRequest() {
		SocialGamingManager.fireOnCreateNativeRequest(ownerId, requestIdentifier, message, requestType, data);

		RecipientEntry recipient;
		for (final Iterator<RecipientEntry> i = recipients.values().iterator(); i.hasNext(); ) {
			recipient = i.next();
			SocialGamingManager.fireOnAddNativeRequestRecipient(ownerId, requestIdentifier, recipient.recipientId,
					recipient.status, recipient.hasAccepted);
		}
	}

	public String getRequestIdentifier() {
		return requestIdentifier;
	}
}
