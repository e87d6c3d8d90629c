// Stand-in for the Play Billing client's BillingResult (see BillingClient): a response code. The store's debug
// message is given with it but not kept, as the app never reads it.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
