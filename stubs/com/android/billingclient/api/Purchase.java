// Stand-in for the Play Billing client's Purchase (see BillingClient): a purchase the store holds for the user.
// Only tests make one (the stand-in store answers unpaid).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String productId;
    private final String purchaseToken;
    private final long purchaseTime;
    private final String orderId;
    int purchaseState = PurchaseState.PURCHASED;
    boolean acknowledged;

    /**
     * For tests only: a purchase of productId; put it in BillingClient.ownedPurchasesForTests to own it.
     * autoRenewing is not kept, as the app never reads it.
     */
    public Purchase(String productId, String purchaseToken, long purchaseTime, boolean autoRenewing) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.purchaseTime = purchaseTime;
        this.orderId = "GPA." + Math.abs(purchaseToken.hashCode());
    }

    public String getOrderId() {
        return orderId;
    }

    public List<String> getProducts() {
        List<String> products = new ArrayList<>();
        products.add(productId);
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
