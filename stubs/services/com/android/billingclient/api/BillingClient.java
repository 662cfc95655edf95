/*
 * Stand-in for Play Billing's BillingClient (the billing service can't be had here). It connects at once, gives one
 * SkuDetails per SKU asked for, and answers every purchase unpaid (USER_CANCELED): only a test's own call to
 * payNextPurchase makes the next purchase go through. A bought purchase can be consumed once. Every listener call
 * goes through the main looper, as the real client's do.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static boolean nextPurchasePaid = false;

    /** For tests only: the next purchase is paid instead of cancelled. */
    public static synchronized void payNextPurchase() {
        nextPurchasePaid = true;
    }

    private static synchronized boolean takeNextPurchasePaid() {
        boolean paid = nextPurchasePaid;
        nextPurchasePaid = false;
        return paid;
    }

    /**
     * The context is ignored here.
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

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * This build() needs no listener and no enablePendingPurchases call, unlike the Play
         * Billing library's, which throws IllegalArgumentException when either is missing.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;
    private final HashSet<String> ownedPurchaseTokens = new HashSet<String>();

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> details = new ArrayList<SkuDetails>();
                for (String sku : params.getSkusList()) {
                    details.add(new SkuDetails(sku, params.getSkuType()));
                }
                listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.getSkuDetails().getSku();
        final boolean paid = takeNextPurchasePaid();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!paid) {
                    purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                    return;
                }
                String purchaseToken = UUID.randomUUID().toString();
                ownedPurchaseTokens.add(purchaseToken);
                purchasesListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                        Collections.singletonList(new Purchase(sku, purchaseToken)));
            }
        });
        // Always OK here, even before startConnection has finished, whereas the library reports an
        // error code such as SERVICE_DISCONNECTED when it is not connected.
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean owned = ownedPurchaseTokens.remove(params.getPurchaseToken());
                listener.onConsumeResponse(new BillingResult(owned ? BillingResponseCode.OK
                        : BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken());
            }
        });
    }
}
