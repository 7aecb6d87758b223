package com.hg.framework.manager.billing;

/**
 * Why a purchase failed. Native code receives the ordinal (BillingManager.fireOnRequestPurchaseFailure).
 */
public enum BillingError {
	ERROR_UNKNOWN,
	ERROR_DEVELOPER_ERROR,
	ERROR_USER_CANCELED,
}
