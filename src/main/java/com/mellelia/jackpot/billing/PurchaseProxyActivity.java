/*
 * Hosts the purchase flow: onCreate reads the values BillingService put into the intent and hands
 * this activity to launchPurchaseFlow, and results come back through onActivityResult.
 */
package com.mellelia.jackpot.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseProxyActivity extends Activity {

    static final String TAG = "PurchaseProxyActivity";


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        BillingService.INSTANCE.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null state means the activity is being recreated, so the flow was already launched
        // and is not started again.
        if (savedInstanceState != null) {
            return;
        }

        Intent intent = getIntent();
        String sku = intent.getStringExtra(BillingService.PURCHASE_INTENT_SKU);
        String type = intent.getStringExtra(BillingService.PURCHASE_INTENT_TYPE);
        String developerPayload = intent.getStringExtra(BillingService.PURCHASE_INTENT_DEVELOPER_PAYLOAD);
        Bundle extraParams = intent.getBundleExtra(BillingService.PURCHASE_INTENT_EXTRA_PARAMS);

        BillingService.INSTANCE.launchPurchaseFlow(this, sku, type, developerPayload, extraParams);
    }

}
