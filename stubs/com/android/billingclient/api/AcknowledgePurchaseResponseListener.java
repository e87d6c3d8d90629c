// Stand-in for the Play Billing client (see BillingClient): listener of the acknowledge result.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
