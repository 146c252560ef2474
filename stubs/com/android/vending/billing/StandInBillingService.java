/*
 * Stand-in for Play's in-app billing service, which Play runs and is not rebuilt here. It answers
 * unpaid: billing is supported, no product is known, nothing is owned and no purchase completes.
 * Play's purchase screen is not rebuilt either: the buy intent carries as extras the reply that
 * screen would send back (a user cancel), so whoever plays the screen returns that intent as the
 * result. Only givePurchase, called by a test, makes a purchase: then the buy intent of its sku
 * replies with it, getPurchases lists it as an in-app item and consumePurchase of its token
 * removes it.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInBillingService extends IInAppBillingService.Stub {
    private final Context mContext;
    /** Given purchases by sku, each {purchase JSON, signature, token}. */
    private final Map<String, String[]> mPurchases = new LinkedHashMap<>();

    public StandInBillingService(Context context) {
        mContext = context;
    }

    /** Makes a purchase, as if it was paid: the purchase JSON (productId, purchaseToken) and its signature. */
    public synchronized void givePurchase(String purchaseJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseJson);
        mPurchases.put(json.getString("productId"), new String[]{purchaseJson, signature, json.getString("purchaseToken")});
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return reply;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return getBuyIntentExtraParams(apiVersion, packageName, sku, type, developerPayload, null);
    }

    @Override
    public synchronized Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        String[] purchase = mPurchases.get(sku);
        if (purchase == null) {
            screen.putExtra("RESPONSE_CODE", 1); // user canceled
        } else {
            screen.putExtra("RESPONSE_CODE", 0);
            screen.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
            screen.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return reply;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            for (Map.Entry<String, String[]> e : mPurchases.entrySet()) {
                skus.add(e.getKey());
                data.add(e.getValue()[0]);
                signatures.add(e.getValue()[1]);
            }
        }
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> e : mPurchases.entrySet()) {
            if (e.getValue()[2].equals(purchaseToken)) {
                mPurchases.remove(e.getKey());
                return 0;
            }
        }
        return 8; // item not owned
    }
}
