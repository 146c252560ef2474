package com.mellelia.jackpot.billing.util;

/**
 * Thrown when an operation needs Play's billing service and none is connected.
 */
public class MissingBillingServiceException extends Exception {
    public MissingBillingServiceException(String message) {
        super(message);
    }
}
