/*
 * Bridges Unity game code to an in-app billing helper through one enum instance that owns all
 * state: the helper, the listener, cached inventory and last purchase, and an in-purchase flag.
 * startSetup must run first, since it sets the listener and creates the helper that the other
 * calls read; after dispose, calls and late callbacks report "BillingService Unavailable." A
 * purchase starts PurchaseProxyActivity on the UI thread, which calls back into launchPurchaseFlow
 * and forwards its activity result to handleActivityResult. Cached purchases and inventories let
 * consume find a Purchase by SKU, and every outcome reaches BillingListener as a response code and
 * message.
 */
package com.mellelia.jackpot.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.mellelia.jackpot.billing.util.Base64;
import com.mellelia.jackpot.billing.util.Base64DecoderException;
import com.mellelia.jackpot.billing.util.IabHelper;
import com.mellelia.jackpot.billing.util.IabResult;
import com.mellelia.jackpot.billing.util.Inventory;
import com.mellelia.jackpot.billing.util.MissingBillingServiceException;
import com.mellelia.jackpot.billing.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * With a single constant, INSTANCE is the only object and is reached statically, so
 * PurchaseProxyActivity, a separate Activity, shares the same helper, listener and flags without
 * any handoff.
 */
public enum BillingService {

    INSTANCE;

    // Debug
    static final String TAG = "BillingService";

    /**
     * Kept here so that a helper created later in startSetup gets the same setting once setup
     * succeeds; enableLogging applies it at once to a helper that already exists.
     */
    private boolean mDebugLog = false;
    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }

    private void logError(String message) {
        Log.e(TAG, "**** Error: " + message);
    }

    public void enableLogging(boolean isDebug) {
        mDebugLog = isDebug;
        if (mHelper != null) {
            mHelper.enableDebugLogging(isDebug);
        }
    }

    // IabHelper
    private IabHelper mHelper;
    /**
     * Disposal can throw while the helper has an async operation running; then the error is only
     * logged and mHelper stays set, so later calls still use it. Once mHelper is null, the public
     * entry points and pending listeners take their "BillingService Unavailable." path.
     */
    public void dispose() {
        if (mHelper != null) {
            try {
                mHelper.dispose();
                mHelper = null;
            } catch (IabHelper.IabAsyncInProgressException e) {
                logError("Error dispose: " + e.getMessage());
            }
        }
    }

    /**
     * Defaults to true; like mDebugLog it is pushed to the helper after setup succeeds, so calling
     * enableVerifyPurchase before startSetup still takes effect.
     */
    private boolean mVerifyPurchase = true;
    public void enableVerifyPurchase(boolean isVerify) {
        mVerifyPurchase = isVerify;
        if (mHelper != null) {
            mHelper.enableVerifyPurchase(isVerify);
        }
    }

    // Activities and the listener that receives the billing results
    private Activity mUnityActivity;
    /**
     * Holds the PurchaseProxyActivity that launched the flow, so the purchase-finished listener or
     * handleActivityResult can finish it when the flow ends.
     */
    private Activity mBillingActivity;
    private BillingListener mListener;

    /**
     * Must come before any other billing call: it captures the current Unity activity and the
     * listener that every other method reports to.
     */
    public void startSetup(String base64EncodedPublicKey, BillingListener billingListener) {
        mUnityActivity = UnityPlayer.currentActivity;
        mListener = billingListener;

        // Validate the public key
        if (!TextUtils.isEmpty(base64EncodedPublicKey)) {
            // Decoding only checks the key's format; the decoded bytes are discarded. A key that
            // fails reports code 100 and no helper is created. An empty or null key skips this
            // check and goes to the helper unchanged.
            try {
                Base64.decode(base64EncodedPublicKey);
            } catch (Base64DecoderException e) {
                IabResult result = new IabResult(100, "Invalid API Key.");
                mListener.setupFailed(result.getResponse(), result.getMessage());
                return;
            }
        }

        // Create the helper, passing it our context and the public key to verify signatures with
        logDebug("Creating IAB helper.");
        mHelper = new IabHelper(mUnityActivity, base64EncodedPublicKey);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        logDebug("Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                logDebug("Setup finished.");

                // A failed setup is reported before the disposal check, so the listener hears
                // about the failure even if dispose ran in the meantime.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    logError("Problem setting up in-app billing: " + result);
                    mListener.setupFailed(result.getResponse(), result.getMessage());
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) {
                    return;
                }

                // Setup is finished.
                logDebug("Setup successful");
                // Flags set before setup finished are applied to the new helper here.
                mHelper.enableDebugLogging(mDebugLog);
                mHelper.enableVerifyPurchase(mVerifyPurchase);
                mListener.setupSucceeded();
            }
        });
    }


    /**
     * Query inventory
     */
    private Inventory mLastInventory;
    /**
     * Either array may be null; it is then passed on as a null list, not an empty one. Synchronous
     * errors, including a query already running in the helper, are reported through
     * queryInventoryFailed with code 100 instead of being thrown.
     */
    public void queryInventory(String[] itemSkus, String[] subsSkus) {
        logDebug("Querying inventory.");

        if (mHelper == null) {
            IabResult result = new IabResult(100, "BillingService Unavailable.");
            mListener.queryInventoryFailed(result.getResponse(), result.getMessage());
            return;
        }

        try {
            ArrayList<String> skuItemList = null;
            if (itemSkus != null) {
                skuItemList = new ArrayList<String>(Arrays.asList(itemSkus));
            }

            ArrayList<String> skuSubsList = null;
            if (subsSkus != null) {
                skuSubsList = new ArrayList<String>(Arrays.asList(subsSkus));
            }
            mHelper.queryInventoryAsync(true, skuItemList, skuSubsList, mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException | RuntimeException e) {
            IabResult result = new IabResult(100, "IabHelper.queryInventoryAsync() has failed:" + e.toString());
            mListener.queryInventoryFailed(result.getResponse(), result.getMessage());
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            logDebug("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                IabResult errorResult = new IabResult(100, "BillingService Unavailable.");
                mListener.queryInventoryFailed(errorResult.getResponse(), errorResult.getMessage());
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                logError("Failed to query inventory: " + result);
                mListener.queryInventoryFailed(result.getResponse(), result.getMessage());
                return;
            }

            logDebug("Query inventory was successful.");
            // Cached so that consume can find purchases of owned items without another query;
            // restore overwrites the same field.
            mLastInventory = inventory;
            mListener.queryInventorySucceeded(inventory.getAllJson());
        }
    };

    /**
     * Purchase
     */
    private boolean mIsInPurchase = false;
    /**
     * Same as the four-argument overload with no extra parameters.
     */
    public void purchase(String sku, String type, String developerPayload) {
        purchaseWithExtraParams(sku, type, developerPayload, null);
    }

    // Intent extras passed to PurchaseProxyActivity
    static final String PURCHASE_INTENT_SKU = "SKU";
    static final String PURCHASE_INTENT_TYPE = "TYPE";
    static final String PURCHASE_INTENT_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    static final String PURCHASE_INTENT_EXTRA_PARAMS = "EXTRA_PARAMS";
    static final int RC_REQUEST = 10001; // request code passed to launchPurchaseFlow()

    /**
     * Converts the JSON text into a Bundle first; null or empty text means no extras. Malformed
     * JSON ends the call with purchaseFailed code 100 before mIsInPurchase is touched, so no
     * purchase is left marked as running.
     */
    public void purchase(String sku, String type, String developerPayload, String jsonExtraParams) {
        Bundle extraParams = null;
        if (jsonExtraParams != null && !jsonExtraParams.isEmpty()) {
            try {
                extraParams = convertExtraParamsJsonToBundle(jsonExtraParams);
            } catch (JSONException e) {
                logError("Error Convert ExtraParams Json. " + e.getMessage());
                IabResult result = new IabResult(100, e.getMessage());
                mListener.purchaseFailed(result.getResponse(), result.getMessage());
                return;
            }
        }
        purchaseWithExtraParams(sku, type, developerPayload, extraParams);
    }

    /**
     * Performs only the checks and sets the flag; the launch itself happens later in
     * PurchaseProxyActivity.onCreate, which calls launchPurchaseFlow with the values put into the
     * intent here.
     */
    public void purchaseWithExtraParams(final String sku, final String type, final String developerPayload, final Bundle extraParams) {

        if (mHelper == null) {
            IabResult result = new IabResult(100, "BillingService Unavailable.");
            mListener.purchaseFailed(result.getResponse(), result.getMessage());
            return;
        }

        // The flag is cleared on every end path: service missing, launch failure, finish callback,
        // a declined result, or cancel in ensureFinishPausedPurchase. Until then, a second call
        // fails with code 100.
        if (mIsInPurchase) {
            IabResult result = new IabResult(100, "Purchase processing now.");
            mListener.purchaseFailed(result.getResponse(), result.getMessage());
            return;
        }
        mIsInPurchase = true;

        // Check Service
        try {
            // This failure reports code 101, unlike the 100 used elsewhere, and clears the flag
            // because no activity was started.
            mHelper.waitServiceAssignment("purchase");
        } catch (MissingBillingServiceException e) {
            logError("MissingBillingServiceException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            IabResult result = new IabResult(101, e.getMessage());
            mListener.purchaseFailed(result.getResponse(), result.getMessage());
            mIsInPurchase = false;
            return;
        }

        // Starting the activity is posted to the UI thread, so this method returns before the
        // purchase screen appears; every outcome arrives later through the listener.
        mUnityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mUnityActivity, PurchaseProxyActivity.class);
                intent.putExtra(PURCHASE_INTENT_SKU, sku);
                intent.putExtra(PURCHASE_INTENT_TYPE, type);
                intent.putExtra(PURCHASE_INTENT_DEVELOPER_PAYLOAD, developerPayload);
                intent.putExtra(PURCHASE_INTENT_EXTRA_PARAMS, extraParams);
                mUnityActivity.startActivity(intent);
            }
        });
    }

    /**
     * Defaults the type to "inapp" with no extra params.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String developerPayload) {
        launchPurchaseFlow(activity, sku, "inapp", developerPayload, null);
    }
    /**
     * Called from PurchaseProxyActivity.onCreate with that activity, which is the one finished
     * when the flow ends.
     */
    public void launchPurchaseFlow(Activity activity, String sku, String type, String developerPayload, Bundle extraParams) {
        mBillingActivity = activity;

        // purchase flow
        try {
            logDebug("Launch Purchase. sku:" + sku + ",developerPayload:" + developerPayload + ",extraParams:" + extraParams);
            // Only "inapp" and "subs" are accepted; any other type, null included, throws
            // IllegalArgumentException, which the catch below turns into purchaseFailed code 100
            // and a cleared flag.
            if ("inapp".equals(type)) {
                mHelper.launchPurchaseFlow(mBillingActivity, sku, RC_REQUEST, mPurchaseFinishedListener, developerPayload, extraParams);
            } else if ("subs".equals(type)) {
                mHelper.launchSubscriptionPurchaseFlow(mBillingActivity, sku, RC_REQUEST, mPurchaseFinishedListener, developerPayload, extraParams);
            } else {
                throw new IllegalArgumentException("ItemType is \"inapp\" or \"subs\". type:" + type);
            }
        } catch (IabHelper.IabAsyncInProgressException | RuntimeException e) {
            IabResult result = new IabResult(100, "IabHelper.launchPurchaseFlow() has failed : " + e.getMessage());
            mListener.purchaseFailed(result.getResponse(), result.getMessage());
            mIsInPurchase = false;
        }
    }

    // Listener that's called when a purchase flow finishes
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            logDebug("Purchase finished: " + result + ", purchase: " + purchase);
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                IabResult errorResult = new IabResult(100, "BillingService Unavailable.");
                mListener.purchaseFailed(errorResult.getResponse(), errorResult.getMessage());
                mIsInPurchase = false;
                return;
            }

            // destroy Billing Activity
            if (mBillingActivity != null) {
                mBillingActivity.finish();
                mBillingActivity = null;
            }

            if (result.isFailure()) {
                logError("Error purchasing: " + result);
                mListener.purchaseFailed(result.getResponse(), result.getMessage());
                mIsInPurchase = false;
                return;
            }

            logDebug("Purchase successful.");
            // Cached so that consume on the same SKU uses this purchase directly, without an
            // inventory query.
            mLastPurchase = purchase;
            mListener.purchaseSucceeded(purchase.getJSONObject().toString());
            mIsInPurchase = false;
        }
    };
    /**
     * Returns true only when a purchase is marked running and the helper's cancelPurchase returns
     * true; then code 102 is reported and the flag cleared. Otherwise nothing is reported and
     * false is returned, for example when no purchase is running.
     */
    public boolean ensureFinishPausedPurchase() {
        if (mHelper != null && mIsInPurchase) {
            if(mHelper.cancelPurchase()) {
                IabResult result = new IabResult(102, "Purchase canceled by app pausing.");
                mListener.purchaseFailed(result.getResponse(), result.getMessage());
                mIsInPurchase = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Consume
     */
    private Purchase mLastPurchase;

    /**
     * Looks for the Purchase first in mLastPurchase when its SKU matches, then in mLastInventory;
     * after buying "gem", consume("gem") uses the cached purchase even with no inventory loaded.
     * Synchronous failures, such as no helper or no matching purchase, become consumeFailed with
     * code 100 and clear both caches.
     */
    public void consume(String sku) {
        logDebug("Consuming:" + sku);

        try {
            if (mHelper == null) {
                throw new RuntimeException("BillingService Unavailable.");
            }

            Purchase purchase = null;
            if (mLastPurchase != null && sku.equals(mLastPurchase.getSku())) {
                purchase = mLastPurchase;
            }

            if (purchase == null && mLastInventory != null) {
                purchase = mLastInventory.getPurchase(sku);
            }

            if(purchase == null) {
                throw new RuntimeException("Purchase not found");
            }

            mHelper.consumeAsync(purchase, mConsumeFinishedListener);
        } catch (IabHelper.IabAsyncInProgressException | RuntimeException e) {
            IabResult result = new IabResult(100, "consume failed." + e.getMessage());
            mListener.consumeFailed(result.getResponse(), result.getMessage());
            mLastPurchase = null;
            mLastInventory = null;
        }
    }

    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

            // Both caches are cleared whatever the outcome, so another consume first needs a new
            // purchase, queryInventory or restore, or it fails with "Purchase not found".
            mLastPurchase = null;
            mLastInventory = null;

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                IabResult errorResult = new IabResult(100, "BillingService Unavailable.");
                mListener.consumeFailed(errorResult.getResponse(), errorResult.getMessage());
                return;
            }

            if (result.isSuccess()) {
                logDebug("Consumption successful. Provisioning.");
                mListener.consumeSucceeded(purchase.getJSONObject().toString());
            } else {
                logError("Error while consuming: " + result);
                mListener.consumeFailed(result.getResponse(), result.getMessage());
            }
        }
    };

    /**
     * Unlike queryInventory, passes false and no SKU lists to the helper and reports through the
     * restore callbacks.
     */
    public void restore() {
        logDebug("Restore.");

        if (mHelper == null) {
            IabResult result = new IabResult(100, "BillingService Unavailable.");
            mListener.restoreFailed(result.getResponse(), result.getMessage());
            return;
        }

        try {
            mHelper.queryInventoryAsync(false, null, null, mRestoreInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException | RuntimeException e) {
            IabResult result = new IabResult(100, "[Restore] IabHelper.queryInventoryAsync() has failed:" + e.toString());
            mListener.restoreFailed(result.getResponse(), result.getMessage());
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mRestoreInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            logDebug("[Restore] Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                IabResult errorResult = new IabResult(100, "BillingService Unavailable.");
                mListener.restoreFailed(errorResult.getResponse(), errorResult.getMessage());
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                logError("[Restore] Failed to query inventory: " + result);
                mListener.restoreFailed(result.getResponse(), result.getMessage());
                return;
            }

            logDebug("[Restore] Query inventory was successful.");
            // Overwrites the same cache that consume searches, so purchases found by restore can
            // be consumed.
            mLastInventory = inventory;
            mListener.restoreSucceeded(inventory.getAllJson());
        }
    };

    /**
     * Called from PurchaseProxyActivity.onActivityResult. A missing helper or a result the helper
     * does not handle is reported as purchaseFailed code 100 and ends the purchase state.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        try {
            if (mHelper == null) {
                throw new RuntimeException("BillingService Unavailable.");
            }

            // A false return is turned into an exception so that the single catch below handles it
            // the same way as a missing helper.
            boolean result = mHelper.handleActivityResult(requestCode, resultCode, data);
            if (!result) {
                throw new RuntimeException("IabHelper.handleActivityResult() has failed.");
            }
        } catch (RuntimeException e) {
            IabResult result = new IabResult(100, e.getMessage());
            mListener.purchaseFailed(result.getResponse(), result.getMessage());
            // The flow ends here, so a flow still pending in the helper is dropped too.
            if (mHelper != null) {
                mHelper.cancelPurchase();
            }
            mIsInPurchase = false;

            // destroy Billing Activity
            mBillingActivity.finish();
            mBillingActivity = null;
        }
    }

    /**
     * Copies only "accountId" and "skusToReplace"; other keys are ignored. For
     * {"accountId":"a1","skusToReplace":["x","y"]} the Bundle holds the string "a1" and the list
     * [x, y]. Array elements go through optString, so a number 5 becomes "5". Invalid JSON, or a
     * skusToReplace that is not an array, throws JSONException.
     */
    public static Bundle convertExtraParamsJsonToBundle(String jsonExtraParams) throws JSONException {
        Bundle bundle = new Bundle();
        JSONObject jsonObject = new JSONObject(jsonExtraParams);
        if (jsonObject.has("accountId")) {
            bundle.putString("accountId", jsonObject.optString("accountId"));
        }
        if (jsonObject.has("skusToReplace")) {
            JSONArray arr = jsonObject.getJSONArray("skusToReplace");
            ArrayList<String> s = new ArrayList<String>();
            for (int i = 0; i < arr.length(); i++) {
                s.add(arr.optString(i));
            }
            bundle.putStringArrayList("skusToReplace", s);
        }
        return bundle;
    }
}
