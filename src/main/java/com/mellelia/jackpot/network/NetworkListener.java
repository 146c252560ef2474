package com.mellelia.jackpot.network;

import com.mellelia.jackpot.network.client.data.ResultData;

/**
 * Receives the results of the HTTP clients. Unity's script implements it; the calls arrive on
 * OkHttp's threads.
 */
public interface NetworkListener {
    /**
     * Status and response headers, sent before the body is read.
     */
    void notifyReceived(String taskId, int statusCode, String headersJson);

    /**
     * The end of a task, whether it succeeded, failed, timed out or was cancelled. Without a
     * response, statusCode is 0 and headersJson is empty.
     */
    void notifyComplete(String taskId, int statusCode, ResultData resultData, String headersJson, long currentBytes, boolean isTimeout, boolean isCancel, String errorMessage);
}
