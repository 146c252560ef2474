package com.mellelia.jackpot.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: its JSON and the signature over that JSON text.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    public Purchase(String json, String signature) throws JSONException {
        mOriginalJson = json;
        mSignature = signature;
        mJson = new JSONObject(json);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    /** The token that consumption hands back to the service. */
    public String getToken() {
        return mJson.optString("purchaseToken");
    }

    public JSONObject getJSONObject() {
        return mJson;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
