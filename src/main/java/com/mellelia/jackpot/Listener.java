package com.mellelia.jackpot;

/**
 * Receives the identifier that ResemaraDetectionIdentifierRequest creates; Unity's script
 * implements it.
 */
public interface Listener {
    void onResult(String resemaraDetectionId);
}
