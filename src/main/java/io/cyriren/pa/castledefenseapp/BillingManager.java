/*
 * Builds a billing client from the shop's SKU list and connects. Once connected, it asks for the
 * SKU details and caches them in mSkuDetailsList, with each SKU's index kept in mSkuDetailsMap.
 * purchase remembers the SKU and launches the flow. onPurchasesUpdated consumes each paid purchase
 * so the item can be bought again, and reports a cancel or an error against the remembered SKU.
 * Every outcome reaches the WebView as an onBillingEvent JavaScript call posted to the view. The
 * cached list stays empty until the asynchronous query answers, so a purchase must come after
 * that.
 */
package io.cyriren.pa.castledefenseapp;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Sells the shop's items through Play Billing and tells the page each outcome with
 * onBillingEvent(sku, event): onPurchased, onCanceled or onError.
 */
public class BillingManager implements PurchasesUpdatedListener {

    private static final String TAG = "BillingManager";

    private Activity mActivity;
    private WebView mAppView;
    private BillingClient mBillingClient;
    /**
     * Stays empty until purchase runs. An update that arrives before any purchase would therefore
     * report a cancel or error with an empty SKU.
     */
    private String mPurchasingSku = "";

    /**
     * Filled in the order the query returns. The map gives each SKU's position in this list; for
     * example, the second SKU returned maps to 1.
     */
    public ArrayList<SkuDetails> mSkuDetailsList = new ArrayList<SkuDetails>();
    public HashMap<String, Integer> mSkuDetailsMap = new HashMap<String, Integer>();

    public BillingManager(Activity activity, WebView appView, JSONArray shopData) {
        mActivity = activity;
        mAppView = appView;

        // Each shop entry adds its "sku" string; optString gives an empty string when an entry has
        // no such key.
        final ArrayList<String> skuList = new ArrayList<String>();
        for (int i = 0; i < shopData.length(); i++) {
            skuList.add(shopData.optJSONObject(i).optString("sku"));
        }

        // setListener(this) routes every purchase result to onPurchasesUpdated.
        mBillingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The details query can only run on a connected client, which is why it runs
                    // inside this callback.
                    querySkuDetails(skuList);
                } else {
                    Log.e(TAG, "Billing setup failed: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service disconnected");
            }
        });
    }

    private void querySkuDetails(List<String> skuList) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                // A failed or null answer leaves the list and map untouched, so both stay empty
                // after a failed first query.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                    Log.e(TAG, "SKU details failed: " + billingResult.getResponseCode());
                    return;
                }
                for (SkuDetails skuDetails : skuDetailsList) {
                    // The index is taken before the add, so it equals the position the entry is
                    // about to take.
                    mSkuDetailsMap.put(skuDetails.getSku(), mSkuDetailsList.size());
                    mSkuDetailsList.add(skuDetails);
                }
            }
        });
    }

    public void purchase(SkuDetails skuDetails) {
        // Kept because cancel and error results carry no purchase to name the SKU.
        mPurchasingSku = skuDetails.getSku();
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
        mBillingClient.launchBillingFlow(mActivity, flowParams);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        // An OK code with a null purchase list falls through to the error branch.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // onPurchased is only sent from the consume callback, after the consume succeeds,
                // never here.
                consume(purchase);
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            sendBillingEvent(mPurchasingSku, "onCanceled");
        } else {
            sendBillingEvent(mPurchasingSku, "onError");
        }
    }

    private void consume(final Purchase purchase) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        mBillingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                boolean consumed = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
                // Uses the purchase's own SKU rather than mPurchasingSku.
                sendBillingEvent(purchase.getSku(), consumed ? "onPurchased" : "onError");
            }
        });
    }

    private void sendBillingEvent(final String sku, final String event) {
        // post queues the call onto the view's thread, where WebView has to be used, whichever
        // thread the billing callback arrived on.
        mAppView.post(new Runnable() {
            @Override
            public void run() {
                // For example, SKU castle_gems_100 and onPurchased load
                // javascript:onBillingEvent('castle_gems_100', 'onPurchased').
                mAppView.loadUrl("javascript:onBillingEvent('" + sku + "', '" + event + "')");
            }
        });
    }
}
