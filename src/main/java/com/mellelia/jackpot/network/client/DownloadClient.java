/*
 * Downloads a URL into memory and hands the bytes to the listener. execute builds a client whose
 * network interceptor wraps each response body in a ProgressResponseBody, so bytes read are
 * tallied into the task's ClientData as the body is consumed. DownloaderCallback then reads the
 * whole body, decoding deflate, and reports it. getCurrentBytes returns that tally, and cancel
 * stops the OkHttp call and drops the task.
 */
package com.mellelia.jackpot.network.client;

import com.mellelia.jackpot.network.NetworkListener;
import com.mellelia.jackpot.network.body.response.ProgressResponseBody;
import com.mellelia.jackpot.network.client.data.ClientData;
import com.mellelia.jackpot.network.client.data.ResultData;

import java.io.IOException;
import java.util.zip.DataFormatException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadClient extends ClientBase {
    @Override
    public void cancel(String taskId) {
        if (existsClientData(taskId)) {
            ClientData httpClientData = getClientData(taskId);
            Call call = httpClientData.getRequestCall();
            if (call != null && !call.isCanceled()) {
                call.cancel();
            }
        }
        removeClientData(taskId);
    }

    @Override
    public long getCurrentBytes(String taskId) {
        // -1 means the task is unknown or already removed.
        long currentBytes = -1;

        if (existsClientData(taskId)) {
            ClientData clientData = getClientData(taskId);
            if (clientData != null) {
                currentBytes = clientData.getCurrentBytes();
            }
        }

        return currentBytes;
    }

    @Override
    Callback getCallback(String taskId, NetworkListener listener, String filePath) {
        return new DownloaderCallback(taskId, listener);
    }

    public void execute(NetworkListener listener, String taskId, String url, String headersJson, String proxyHost, int proxyPort, int timeout) {
        ClientData clientData = new ClientData(taskId, listener);

        try {
            ProgressResponseBody.ProgressListener progressListener = new ProgressResponseBody.ProgressListener() {
                // A new listener is made on each execute, so this total belongs to one task. It
                // adds each reported bytesRead and publishes the sum on the ClientData.
                private long totalBytesRead = 0L;

                @Override
                public void update(long bytesRead, long contentLength, boolean done) {
                    totalBytesRead += bytesRead;
                    clientData.setCurrentBytes(totalBytesRead);
                }
            };

            Interceptor interceptor = new Interceptor() {
                @Override public Response intercept(Chain chain) throws IOException {
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder()
                            .body(new ProgressResponseBody(originalResponse.body(), progressListener))
                            .build();
                }
            };

            // The four-argument getHttpClient passes maxTimeout 0, so connect, read and write all
            // use timeout.
            OkHttpClient httpClient = getHttpClient(proxyHost, proxyPort, timeout, interceptor);
            Request request = getRequest(url, headersJson);
            Callback callback = getCallback(taskId, listener);

            this.call(httpClient, request, callback, clientData);

        } catch (Exception e) {
            // Setup failures, such as an invalid URL or bad header JSON, are reported at once with
            // no response.
            this.notifyError(listener, taskId, e.getMessage());
            removeClientData(taskId);
        }
    }

    private class DownloaderCallback implements Callback {
        private String taskId;
        private NetworkListener listener;

        DownloaderCallback(String taskId, NetworkListener listener) {
            this.taskId = taskId;
            this.listener = listener;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            notifyError(listener, taskId, call, e);
            removeClientData(taskId);
        }

        @Override
        public void onResponse(Call call, Response response) {
            byte[] result;

            try {
                result = getResultBytes(response);
                if (result != null) {
                    // Replaces the streamed tally with the final byte count, taken after
                    // inflating. A 1000-byte deflate body that inflates to 4000 bytes is reported
                    // as 4000.
                    getClientData(taskId).setCurrentBytes(result.length);
                }

            } catch (IOException | DataFormatException e) {
                String errorMessage = e.getMessage();
                notifyErrorWithResponse(listener, taskId, response, errorMessage);
                removeClientData(taskId);
                return;
            }

            ResultData resultData = new ResultData(result);
            // Notify before removal: notifyComplete reads getCurrentBytes, which would give -1
            // (reported as 0) once the entry is gone.
            notifyComplete(listener, taskId, response, resultData);
            removeClientData(taskId);
        }
    }
}
