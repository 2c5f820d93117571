/*
 * Wraps one Play Billing client for the game's payment bridge. startSetup connects it, sharing one
 * connection attempt among all callers that arrive while it runs. The inventory query chains
 * asynchronous steps through QueryStep callbacks into one Inventory, and any failure jumps
 * straight to the final step. A purchase flow first looks the product up, then launches; the
 * client's purchases update reaches onPurchasesUpdated, which hands it to the listener saved at
 * launch. Consume and acknowledge report back through the same listener type.
 */
package com.brarotra.payments.checkout6v;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Play billing for GoogleBridge: one BillingClient, connected by startSetup, with the
 * inventory query, the purchase flows and the consumes that the game asks for.
 */
public class IabHelper implements PurchasesUpdatedListener {
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, List<Purchase> purchases);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    /** One step of the inventory query; it is handed the last result. */
    private interface QueryStep {
        void run(BillingResult last);
    }

    /**
     * Built once with this object as its purchases listener, so every purchases update arrives at
     * onPurchasesUpdated.
     */
    private final BillingClient mBillingClient;
    private boolean mDebugLog = false;
    /**
     * True only after a setup answered OK; a service disconnect or dispose sets it back to false.
     */
    private boolean mSetupDone = false;
    /**
     * Covers the inventory query alone, from its start until its last step runs; flows and
     * consumes do not set it.
     */
    private boolean mAsyncInProgress = false;
    /** Waits, in order, for the connection under way; null while none is. */
    private List<OnIabSetupFinishedListener> mSetupListeners;
    /** Waits for the purchases update of the flow that was launched last. */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context) {
        mBillingClient = BillingClient.newBuilder(context).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** While a connection is under way, the listener waits for its result; no second one starts. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mSetupListeners != null) {
            mSetupListeners.add(listener);
            return;
        }
        // The local reference lets the callback notify exactly the listeners that joined this
        // attempt, even after the field is cleared.
        final List<OnIabSetupFinishedListener> listeners = mSetupListeners = new ArrayList<>();
        listeners.add(listener);
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                logDebug("Setup finished: " + result);
                mSetupDone = result.getResponseCode() == BillingResponseCode.OK;
                // Cleared before the listeners run, so a listener that calls startSetup again
                // starts a new connection instead of joining the finished one.
                mSetupListeners = null;
                for (OnIabSetupFinishedListener waiting : listeners)
                    waiting.onIabSetupFinished(result);
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Waiting listeners are not called here; only the flag drops, so isSetupDone turns
                // false until a new setup.
                mSetupDone = false;
            }
        });
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean asyncInProgress() {
        return mAsyncInProgress;
    }

    public void GetCountryCode(BillingConfigResponseListener listener) {
        // The billing config answers asynchronously through the listener; the country code is read
        // from it there.
        mBillingClient.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), listener);
    }

    /**
     * Owned in-app and subscription purchases, then, when querySkuDetails, the product details of
     * both lists; the first failure ends the query and is handed on instead.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> itemSkus,
            final List<String> subsSkus, final QueryInventoryFinishedListener listener) {
        mAsyncInProgress = true;
        final Inventory inv = new Inventory();
        // The last step for success and failure alike: it receives whichever result ended the
        // chain, along with whatever the Inventory gathered up to that point.
        final QueryStep done = last -> {
            mAsyncInProgress = false;
            logDebug("Inventory query finished: " + last);
            listener.onQueryInventoryFinished(last, inv);
        };
        // Without querySkuDetails the details steps are skipped, and done follows the subscription
        // purchases directly.
        final QueryStep details = !querySkuDetails ? done
                : last -> queryDetails(ProductType.INAPP, itemSkus, inv, last, done,
                        last2 -> queryDetails(ProductType.SUBS, subsSkus, inv, last2, done, done));
        // Runs as a chain: in-app purchases, subscription purchases, then in-app details and
        // subscription details. For example, with querySkuDetails true, itemSkus [a] and no
        // subsSkus: both purchase queries run, then details for a, and done receives that details
        // result because the subscription step is skipped.
        queryPurchases(ProductType.INAPP, inv, done,
                last -> queryPurchases(ProductType.SUBS, inv, done, details));
    }

    private void queryPurchases(String type, final Inventory inv, final QueryStep fail, final QueryStep next) {
        mBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(),
                (result, purchases) -> {
                    if (result.getResponseCode() != BillingResponseCode.OK) {
                        fail.run(result);
                        return;
                    }
                    // Both purchase queries add to the same list, so the Inventory holds the
                    // in-app and subscription purchases together.
                    inv.mPurchases.addAll(purchases);
                    next.run(result);
                });
    }

    private void queryDetails(String type, List<String> skus, final Inventory inv, BillingResult last,
            final QueryStep fail, final QueryStep next) {
        // An empty or null list makes no store call and passes the previous result on unchanged.
        if (skus == null || skus.isEmpty()) {
            next.run(last);
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku : skus)
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(type).build());
        mBillingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (result, list) -> {
                    if (result.getResponseCode() != BillingResponseCode.OK) {
                        fail.run(result);
                        return;
                    }
                    // Products the store does not return are absent from the map, so
                    // getProductDetails gives null for them.
                    for (ProductDetails detail : list)
                        inv.mProductDetails.put(detail.getProductId(), detail);
                    next.run(result);
                });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, String obfuscatedProfileId,
            String obfuscatedAccountId, OnIabPurchaseFinishedListener listener) {
        launchFlow(act, sku, ProductType.INAPP, obfuscatedProfileId, obfuscatedAccountId, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, String obfuscatedProfileId,
            String obfuscatedAccountId, OnIabPurchaseFinishedListener listener) {
        launchFlow(act, sku, ProductType.SUBS, obfuscatedProfileId, obfuscatedAccountId, listener);
    }

    /**
     * Looks the product up, then launches its flow (a subscription with its first offer); the
     * purchases update, or a failed lookup or launch, goes to the listener.
     */
    private void launchFlow(final Activity act, final String sku, String type, final String profileId,
            final String accountId, final OnIabPurchaseFinishedListener listener) {
        QueryProductDetailsParams.Product product =
                QueryProductDetailsParams.Product.newBuilder().setProductId(sku).setProductType(type).build();
        mBillingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
                (result, list) -> {
                    // An OK answer without the product is turned into ITEM_UNAVAILABLE, so the
                    // listener sees a failure rather than an empty success.
                    if (result.getResponseCode() == BillingResponseCode.OK && list.isEmpty())
                        result = BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_UNAVAILABLE)
                                .setDebugMessage("Product not found: " + sku).build();
                    if (result.getResponseCode() != BillingResponseCode.OK) {
                        listener.onIabPurchaseFinished(result, null);
                        return;
                    }
                    // Only one product was asked for, so the first entry is the one.
                    ProductDetails details = list.get(0);
                    BillingFlowParams.ProductDetailsParams.Builder params =
                            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
                    List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
                    // An in-app product has no subscription offers, so no offer token is set; a
                    // subscription uses its first offer.
                    if (offers != null && !offers.isEmpty())
                        params.setOfferToken(offers.get(0).getOfferToken());
                    BillingFlowParams flow = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(Collections.singletonList(params.build()))
                            .setObfuscatedProfileId(profileId)
                            .setObfuscatedAccountId(accountId)
                            .build();
                    // Set before launching, because the purchases update for this flow arrives at
                    // onPurchasesUpdated. It is cleared on a failed launch, so a later update does
                    // not reach this listener a second time.
                    mPurchaseListener = listener;
                    BillingResult launch = mBillingClient.launchBillingFlow(act, flow);
                    if (launch.getResponseCode() != BillingResponseCode.OK) {
                        mPurchaseListener = null;
                        listener.onIabPurchaseFinished(launch, null);
                    }
                });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        logDebug("Purchases updated: " + result);
        // Taken and cleared in one step, so each launched flow's listener is called at most once;
        // an update with no waiting listener is only logged.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (listener != null)
            listener.onIabPurchaseFinished(result, purchases != null ? purchases : new ArrayList<Purchase>());
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // Consume works through the purchase token; the listener gets back the purchase it passed
        // in, together with the result.
        mBillingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                (result, token) -> listener.onConsumeFinished(purchase, result));
    }

    public void acknowledgePurchase(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // An acknowledge is reported through OnConsumeFinishedListener, just as a consume is.
        mBillingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                result -> listener.onConsumeFinished(purchase, result));
    }

    /**
     * Dropping the purchase listener means an update arriving after dispose reaches no one.
     */
    public void dispose() {
        mSetupDone = false;
        mPurchaseListener = null;
        mBillingClient.endConnection();
    }

    private void logDebug(String msg) {
        if (mDebugLog)
            Log.d(TAG, msg);
    }
}
