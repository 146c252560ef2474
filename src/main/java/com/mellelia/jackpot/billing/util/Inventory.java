package com.mellelia.jackpot.billing.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The owned purchases and the product details that one inventory query found, each by sku.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new LinkedHashMap<>();
    private final Map<String, JSONObject> mSkuDetails = new LinkedHashMap<>();

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(JSONObject details) {
        mSkuDetails.put(details.optString("productId"), details);
    }

    /** The owned purchase of the sku, or null. */
    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }

    List<String> getOwnedSkus() {
        return new ArrayList<>(mPurchases.keySet());
    }

    /** {"purchases":[purchase JSON...],"skuDetails":[product details JSON...]} */
    public String getAllJson() {
        JSONArray purchases = new JSONArray();
        for (Purchase p : mPurchases.values()) {
            purchases.put(p.getJSONObject());
        }
        try {
            return new JSONObject().put("purchases", purchases)
                    .put("skuDetails", new JSONArray(mSkuDetails.values())).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e); // only thrown for null keys
        }
    }
}
