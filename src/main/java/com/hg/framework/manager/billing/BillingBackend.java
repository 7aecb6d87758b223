package com.hg.framework.manager.billing;

/**
 * The BillingBackend interface specifies which backend interaction should be used to handle billing. If you want to create a new
 * backend for billing you have to implement this interface.
 */
public interface BillingBackend {
	
	/** Checks whether billing is supported and possible */
	void isBillingSupported();
	
	/** Sends a request to the API for all item informations */
	void requestItemInformation();
	
	/** Sends a request for purchasing an item identified by tag.
	 * @param tag - the SKU of the item to purchase 
	 */
	void requestPurchase(String tag);
	
	/** Consumes the purchased item identified by sku */
	void consumePurchase(final String sku);
	
	/** sends a request to get all restored purchases */
	void requestRestoreTransactions();
	
	/** initializes the backend module */
	public void init();
	
	/** disposes all resources */
	public void dispose();
	
}
