// Stand-in for the Play Billing client (the Play Store's billing service can't be had here). It answers as the
// store does for a user who pays nothing: the connection comes up, product details are listed for the ids asked,
// no purchase is owned, and a purchase flow ends as cancelled by the user. Only tests may make the user pay, through
// ownedPurchasesForTests and userPaysForTests. Results come on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface SkuType {
        String SUBS = "subs";
    }

    /**
     * For tests only: what the store holds for this user, by product type. Main code must never fill it:
     * the store answers unpaid.
     */
    public static final Map<String, List<Purchase>> ownedPurchasesForTests = new HashMap<>();

    /** For tests only: when true a purchase flow ends paid and the purchase is owned from then on. */
    public static boolean userPaysForTests;

    /** The store's listing price in micros, the same for every product. */
    static final long LISTING_PRICE_MICROS = 990000L;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here, while the real client uses it to bind to the Play Store's
     * billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Does nothing in this stub, while the real builder records that pending purchases are
         * supported.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }

    /**
     * Always succeeds here and never calls onBillingServiceDisconnected, unlike the real client,
     * whose connection to the Play Store can fail or drop.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        final BillingResult result = result(BillingResponseCode.OK, "");
        main.post(new Runnable() {
            @Override
            public void run() {
                stateListener.onBillingSetupFinished(result);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener detailsListener) {
        final BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, "");
        final List<ProductDetails> details = new ArrayList<>();
        if (ready) {
            // Every asked id is listed with this one price and with the type the request gave,
            // unlike the real store, which lists only the products set up for the app, each with
            // its own price.
            String price = NumberFormat.getCurrencyInstance(Locale.getDefault()).format(LISTING_PRICE_MICROS / 1000000.0);
            for (QueryProductDetailsParams.Product product : params.productList) {
                details.add(new ProductDetails(product.productId, product.productType, price));
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onProductDetailsResponse(result, details);
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener purchasesListener) {
        final BillingResult result = result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED, "");
        final List<Purchase> owned = new ArrayList<>();
        if (ready && ownedPurchasesForTests.get(params.productType) != null) {
            owned.addAll(ownedPurchasesForTests.get(params.productType));
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                purchasesListener.onQueryPurchasesResponse(result, owned);
            }
        });
    }

    /**
     * No purchase screen is shown here, while the real client opens the Play Store's purchase UI
     * over the activity.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service not connected.");
        }
        final BillingResult outcome;
        final List<Purchase> bought;
        if (userPaysForTests) {
            ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
            Purchase purchase = new Purchase(details.getProductId(), UUID.randomUUID().toString(),
                    System.currentTimeMillis(), ProductType.SUBS.equals(details.productType));
            owned(details.productType).add(purchase);
            outcome = result(BillingResponseCode.OK, "");
            bought = new ArrayList<>();
            bought.add(purchase);
        } else {
            outcome = result(BillingResponseCode.USER_CANCELED, "User canceled.");
            bought = null;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(outcome, bought);
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        Purchase purchase = ready ? find(params.purchaseToken, false) : null;
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        final BillingResult result = result(!ready ? BillingResponseCode.SERVICE_DISCONNECTED
                : purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, "");
        main.post(new Runnable() {
            @Override
            public void run() {
                ackListener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        Purchase purchase = ready ? find(params.purchaseToken, true) : null;
        final BillingResult result = result(!ready ? BillingResponseCode.SERVICE_DISCONNECTED
                : purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, "");
        main.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    private static List<Purchase> owned(String productType) {
        List<Purchase> list = ownedPurchasesForTests.get(productType);
        if (list == null) {
            list = new ArrayList<>();
            ownedPurchasesForTests.put(productType, list);
        }
        return list;
    }

    private static Purchase find(String token, boolean remove) {
        for (List<Purchase> list : ownedPurchasesForTests.values()) {
            for (Iterator<Purchase> it = list.iterator(); it.hasNext(); ) {
                Purchase purchase = it.next();
                if (purchase.getPurchaseToken().equals(token)) {
                    if (remove) {
                        it.remove();
                    }
                    return purchase;
                }
            }
        }
        return null;
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }
}
