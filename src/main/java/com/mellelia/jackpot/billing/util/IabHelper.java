/*
 * Drives Play's billing service through its bound AIDL interface. startSetup binds and checks
 * support, and only its success path lets purchase flows, inventory queries and consumes run. The
 * mAsyncOperation field, read and written under the object's lock, holds one operation at a time:
 * queries and consumes run on a new thread and post their result through mMainHandler, where the
 * slot is freed, while a purchase flow keeps the slot from launch until handleActivityResult or
 * cancelPurchase. Purchase data is checked against the RSA key given at construction while
 * verification is on, and after dispose the connection callback and posted results stay silent.
 */
package com.mellelia.jackpot.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives Play's in-app billing service (version 3 interface): binds to it, then queries the
 * inventory, runs purchase flows and consumes purchases. One asynchronous operation runs at a time
 * (a purchase flow counts until its result arrives or it is cancelled); each reports to its
 * listener on the main thread.
 */
public class IabHelper {
    // Response codes of the billing service
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Setup reports this both when nothing can be bound and when the binder yields no interface.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // Errors the helper finds itself
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    /**
     * consumeAsync reports this for a purchase with no token, without calling the service.
     */
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Item-type strings passed to the service; every subs flow and query also depends on
     * mSubscriptionsSupported.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    static final String TAG = "IabHelper";
    /**
     * Passed to every service call except getBuyIntentExtraParams.
     */
    private static final int API_VERSION = 3;
    /** getBuyIntentExtraParams needs this version. */
    private static final int API_VERSION_EXTRA_PARAMS = 6;

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Carries setup failures, inventory results and consume results to the main thread, whatever
     * thread produced them.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private boolean mVerifyPurchase = true;
    /**
     * Set only when in-app billing was reported supported; dispose clears it again.
     */
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * Set during setup and read on the inventory worker thread to decide whether subscriptions are
     * queried.
     */
    private boolean mSubscriptionsSupported = false;
    /**
     * volatile because worker threads read it while onServiceConnected and onServiceDisconnected,
     * which Android runs on the main thread, write it.
     */
    private volatile IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /** Name of the asynchronous operation running, or null. */
    private String mAsyncOperation;
    // The pending purchase flow
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** Thrown when an asynchronous operation starts while another runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** The key (Base64 of an X.509 RSA public key) verifies purchase signatures. */
    public IabHelper(Context context, String base64PublicKey) {
        // unbindService in dispose goes through the same application context that bindService
        // used, whatever activity was passed in.
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** When on (the default), purchases whose signature fails are rejected. */
    public void enableVerifyPurchase(boolean enable) {
        mVerifyPurchase = enable;
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }

    /**
     * Binds to Play's billing service. The listener hears on the main thread whether in-app billing
     * is supported; no service to bind to is a failed setup.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // mServiceConn is set before the bind call, so a second call is refused even while the
        // first connection is still pending.
        if (mSetupDone || mServiceConn != null) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and the setup listener never
                // hears from it.
                if (mDisposed) {
                    return;
                }
                // asInterface gives null for a null binder, which becomes the unavailable result
                // below.
                mService = IInAppBillingService.Stub.asInterface(binder);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                logDebug("Billing service connected.");
                try {
                    String packageName = mContext.getPackageName();
                    // Any response code other than OK for in-app items is passed to the listener
                    // as is.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "In-app billing is not supported."));
                        return;
                    }
                    // Subscription support is only recorded: a non-OK answer here leaves setup
                    // successful with subscriptions turned off.
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                // Set only on this path, so every earlier return leaves checkSetupDone throwing
                // IllegalStateException for each operation.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Clearing mService makes waitServiceAssignment throw; mSetupDone is left as it
                // was.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // bindService returns false when no service matched the intent; the failure is posted, not
        // called directly, so the listener hears on the main thread after startSetup has returned,
        // as on the connect path.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabSetupFinished(result);
                }
            });
        }
    }

    /** Throws unless the billing service is connected, naming the operation that needs it. */
    public void waitServiceAssignment(String operation) throws MissingBillingServiceException {
        // Checks only the connection state, not mSetupDone, and throws at once instead of waiting.
        if (mDisposed || mService == null) {
            throw new MissingBillingServiceException("Billing service is not connected. Operation: " + operation);
        }
    }

    /** Unbinds from the service; refused while an asynchronous operation runs. */
    public void dispose() throws IabAsyncInProgressException {
        synchronized (this) {
            // Uses the same lock as flagStartAsync and flagEndAsync, so a running query, consume
            // or pending purchase flow blocks disposal.
            if (mAsyncOperation != null) {
                throw new IabAsyncInProgressException("Can't dispose while " + mAsyncOperation + " is in progress.");
            }
        }
        logDebug("Disposing.");
        mSetupDone = false;
        // mDisposed is raised before unbinding so the connection callback and any posted inventory
        // or consume result skip their listeners from now on.
        mDisposed = true;
        if (mServiceConn != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // registered, as after a failed bind; that case is only logged.
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                logDebug("Service was not bound: " + e.getMessage());
            }
            mServiceConn = null;
        }
        mService = null;
        // With the listener gone, a buy-intent result arriving later makes handleActivityResult
        // return false.
        mPurchaseListener = null;
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Synchronized with flagEndAsync so two threads cannot both take the slot; the stored name
     * appears in the messages of refused attempts and of dispose.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = null;
    }

    /** The service's response code in a reply; a reply without one means OK. */
    private static int getResponseCode(Bundle reply) {
        // Example: RESPONSE_CODE 7 gives 7, an absent key or a null reply gives 0, and a String
        // value gives IABHELPER_BAD_RESPONSE; Integer and Long both count as Number.
        Object code = reply == null ? null : reply.get("RESPONSE_CODE");
        if (code == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
    }

    /**
     * Both public overloads only fix the item type and share one launch path.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload, Bundle extraParams) throws IabAsyncInProgressException {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener, developerPayload, extraParams);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload, Bundle extraParams) throws IabAsyncInProgressException {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener, developerPayload, extraParams);
    }

    /**
     * Asks the service for the buy intent and starts it for result on the activity, whose
     * onActivityResult must pass the result to handleActivityResult. A failure to start reaches the
     * listener at once.
     */
    private void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload, Bundle extraParams) throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        // The slot is freed before the listener runs, so the listener may start another operation
        // from its callback.
        if (ITEM_TYPE_SUBS.equals(itemType) && !mSubscriptionsSupported) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            return;
        }
        IabResult failure;
        try {
            String packageName = mContext.getPackageName();
            // Extra params switch to the version-6 call; without them the version-3 call is used.
            Bundle reply = extraParams == null
                    ? mService.getBuyIntent(API_VERSION, packageName, sku, itemType, developerPayload)
                    : mService.getBuyIntentExtraParams(API_VERSION_EXTRA_PARAMS, packageName, sku, itemType, developerPayload, extraParams);
            int response = getResponseCode(reply);
            PendingIntent buyIntent = reply == null ? null : (PendingIntent) reply.getParcelable("BUY_INTENT");
            // An OK code without a BUY_INTENT is reported as IABHELPER_BAD_RESPONSE rather than as
            // the OK code itself.
            if (response != BILLING_RESPONSE_RESULT_OK || buyIntent == null) {
                failure = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "Unable to buy item " + sku + ".");
            } else {
                logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
                // Request code and listener are stored before the intent starts, since its result
                // can only be matched back through them.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // Returns with the slot still held; handleActivityResult or cancelPurchase frees
                // it.
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Every failure path reaches this point: the slot is freed and the listener hears the
        // failure on the calling thread, with a null purchase.
        mPurchaseListener = null;
        flagEndAsync();
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Takes the buy intent's result. False when it is not for the pending purchase flow (another
     * request code, or no flow pending); else the listener hears the outcome and it returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: with a flow pending under request code 10001, a result for code 20 returns
        // false and leaves the flow pending.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Listener and slot are released before the data is examined, so each branch below ends
        // the flow and reports once.
        mPurchaseListener = null;
        flagEndAsync();

        // With no data Intent the code counts as OK, and the chain below then reports either a
        // cancel or a bad response.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : getResponseCode(data.getExtras());
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        IabResult result;
        Purchase purchase = null;
        // Order of checks: the service's code wins over the activity's result code, which wins
        // over missing data; signature checks and parsing come last.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Purchase failed.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled.");
        } else if (resultCode != Activity.RESULT_OK || purchaseData == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in the result (result code " + resultCode + ").");
        } else if (mVerifyPurchase && !verify(purchaseData, signature)) {
            result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
        } else {
            try {
                purchase = new Purchase(purchaseData, signature);
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase result: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Drops the pending purchase flow; true when there was one. Its listener hears nothing. */
    public boolean cancelPurchase() {
        // Only the listener and the slot are dropped; a buy result that arrives later makes
        // handleActivityResult return false.
        if (mPurchaseListener == null) {
            return false;
        }
        mPurchaseListener = null;
        flagEndAsync();
        return true;
    }

    /** True when the signature (Base64, SHA1withRSA) of the text checks with the public key. */
    private boolean verify(String text, String signature) {
        // An empty key or signature counts as a failed check, so while verification is on a
        // purchase without a signature is rejected.
        if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            // The Base64 key text is decoded and parsed on each call, as the DER public key that
            // X509EncodedKeySpec expects.
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64))));
            // The signature covers the exact UTF-8 bytes of the JSON text, so the text must reach
            // here unaltered.
            verifier.update(text.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature));
        } catch (GeneralSecurityException | Base64DecoderException e) {
            logDebug("Signature check failed: " + e);
            return false;
        }
    }

    /**
     * Queries owned purchases, in-app items and (when supported) subscriptions, and, when asked,
     * the product details of the owned skus and the given ones. Purchases whose signature fails are
     * left out.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("queryInventory");
        // The slot is taken on the caller's thread, so a second call throws at once; reportOnMain
        // frees it.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // Each step runs only if the one before it succeeded, and the first failure
                    // becomes the result.
                    result = queryPurchases(inventory, ITEM_TYPE_INAPP);
                    if (result.isSuccess() && querySkuDetails) {
                        result = querySkuDetails(inventory, ITEM_TYPE_INAPP, moreItemSkus);
                    }
                    if (result.isSuccess() && mSubscriptionsSupported) {
                        result = queryPurchases(inventory, ITEM_TYPE_SUBS);
                        if (result.isSuccess() && querySkuDetails) {
                            result = querySkuDetails(inventory, ITEM_TYPE_SUBS, moreSubsSkus);
                        }
                    }
                } catch (RemoteException | RuntimeException e) {
                    // RuntimeException is caught as well, so any unchecked failure on the worker
                    // still reaches reportOnMain and frees the slot.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                reportOnMain(result, inventory, listener);
            }
        }).start();
    }

    private void reportOnMain(final IabResult result, final Inventory inventory, final QueryInventoryFinishedListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The slot is freed even after dispose, so a disposed helper is not left busy;
                // only the listener call is skipped.
                flagEndAsync();
                if (!mDisposed) {
                    // On failure the listener gets null, not the partly filled inventory.
                    listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
                }
            }
        });
    }

    private IabResult queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        String continueToken = null;
        // Pages through owned items: each reply may carry a continuation token for the next call,
        // and the loop ends when the token is null or empty.
        do {
            Bundle reply = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
            int response = getResponseCode(reply);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error querying owned items.");
            }
            ArrayList<String> data = reply.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = reply.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // Data and signatures are paired by index, so a missing list or a length mismatch
            // fails the whole query.
            if (data == null || signatures == null || data.size() != signatures.size()) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bad owned items reply.");
            }
            for (int i = 0; i < data.size(); i++) {
                // A bad signature drops only that purchase; the rest of the page is still added.
                if (mVerifyPurchase && !verify(data.get(i), signatures.get(i))) {
                    Log.w(TAG, "Purchase signature verification failed; left out: " + data.get(i));
                    continue;
                }
                // A purchase text that is not valid JSON throws JSONException, which the worker
                // reports as IABHELPER_BAD_RESPONSE.
                inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
            }
            continueToken = reply.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
    }

    private IabResult querySkuDetails(Inventory inventory, String itemType, List<String> moreSkus) throws RemoteException, JSONException {
        // Starts from the inventory's owned skus and appends extra skus not already present;
        // example: owned [a] with extras [a, b] gives [a, b].
        ArrayList<String> skus = new ArrayList<>(inventory.getOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // With nothing to ask about the step succeeds without calling the service.
        if (skus.isEmpty()) {
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "No skus to query.");
        }
        Bundle request = new Bundle();
        request.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle reply = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, request);
        int response = getResponseCode(reply);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error querying product details.");
        }
        ArrayList<String> details = reply.getStringArrayList("DETAILS_LIST");
        if (details == null) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Product details reply without DETAILS_LIST.");
        }
        for (String json : details) {
            // Each detail string is parsed here; a malformed one throws JSONException and fails
            // the query.
            inventory.addSkuDetails(new JSONObject(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
    }

    /** Consumes the purchase, so its sku can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        checkSetupDone("consume");
        // The slot is taken before the thread starts, and the runnable posted at the end frees it.
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                String token = purchase.getToken();
                try {
                    if (TextUtils.isEmpty(token)) {
                        result = new IabResult(IABHELPER_MISSING_TOKEN, "Purchase has no token: " + purchase.getSku());
                    } else {
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
                        // The service's code is passed on unchanged, so an error code from it
                        // reaches the listener as the result's response.
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Successful consume of sku " + purchase.getSku()
                                : "Error consuming sku " + purchase.getSku());
                    }
                } catch (RemoteException | RuntimeException e) {
                    // Unchecked failures on the worker also become a result, so the slot is still
                    // freed on the main thread.
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming: " + e);
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // As with inventory queries, the slot is freed even after dispose, while
                        // the listener is skipped.
                        flagEndAsync();
                        if (!mDisposed) {
                            listener.onConsumeFinished(purchase, finalResult);
                        }
                    }
                });
            }
        }).start();
    }
}
