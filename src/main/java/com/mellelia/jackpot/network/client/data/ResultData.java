package com.mellelia.jackpot.network.client.data;

/**
 * The body bytes handed to the listener; empty when there is no body.
 */
public class ResultData {
    private final byte[] bytes;

    public ResultData() {
        this(new byte[0]);
    }

    public ResultData(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
