package com.mellelia.jackpot.social.invitation;

/**
 * Thrown when no installed activity of the wanted package accepts the share intent.
 */
public class NotFoundException extends Exception {
    public NotFoundException(String message) {
        super(message);
    }
}
