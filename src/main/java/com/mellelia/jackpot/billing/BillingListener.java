package com.mellelia.jackpot.billing;

/**
 * Receives the results of BillingService; Unity's script implements it. Successes carry JSON text,
 * failures a response code and a message.
 */
public interface BillingListener {
    void setupSucceeded();

    void setupFailed(int response, String message);

    /** The inventory as Inventory.getAllJson gives it. */
    void queryInventorySucceeded(String json);

    void queryInventoryFailed(int response, String message);

    /** The purchase's JSON. */
    void purchaseSucceeded(String json);

    void purchaseFailed(int response, String message);

    /** The consumed purchase's JSON. */
    void consumeSucceeded(String json);

    void consumeFailed(int response, String message);

    /** The owned purchases as Inventory.getAllJson gives them. */
    void restoreSucceeded(String json);

    void restoreFailed(int response, String message);
}
