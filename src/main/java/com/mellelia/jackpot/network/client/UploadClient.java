/*
 * Sends requestData with a chosen method and content type and returns the response body to the
 * listener. The body is wrapped in a ProgressRequestBody, and getCurrentBytes reads its
 * bytes-written count back through the stored Call's request. Progress therefore counts upload
 * bytes, not response bytes. UploadCallback reads the whole response, decoding deflate, and
 * reports it, while cancel stops the call and drops the task.
 */
package com.mellelia.jackpot.network.client;

import com.mellelia.jackpot.network.NetworkListener;
import com.mellelia.jackpot.network.body.request.DownloaderRequestBody;
import com.mellelia.jackpot.network.body.request.ProgressRequestBody;
import com.mellelia.jackpot.network.client.data.ClientData;
import com.mellelia.jackpot.network.client.data.ResultData;

import java.io.IOException;
import java.util.zip.DataFormatException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadClient extends ClientBase {
    @Override
    public void cancel(String taskId) {
        // A running call that is cancelled fails through onFailure. The entry is removed here
        // either way.
        if (existsClientData(taskId)) {
            ClientData clientData = getClientData(taskId);
            if (clientData != null && clientData.getRequestCall() != null) {
                clientData.getRequestCall().cancel();
            }
        }
        removeClientData(taskId);
    }

    @Override
    public long getCurrentBytes(String taskId) {
        long currentBytes = -1;

        if (existsClientData(taskId)) {
            ClientData clientData = getClientData(taskId);
            // The entry may be removed between the two look-ups.
            Call call = clientData == null ? null : clientData.getRequestCall();
            // Only a ProgressRequestBody carries a count. Otherwise the result stays -1.
            if (call != null && call.request() != null &&
                call.request().body() instanceof ProgressRequestBody) {

                ProgressRequestBody requestBody = (ProgressRequestBody) call.request().body();
                if (requestBody != null) {
                    currentBytes = requestBody.getBytesWritten();
                }
            }
        }

        return currentBytes;
    }

    @Override
    Callback getCallback(String taskId, NetworkListener listener, String filePath) {
        return new UploadCallback(taskId, listener);
    }

    public void execute(NetworkListener listener, String taskId, String method, String url, String contentType, String headersJson, String proxyHost, int proxyPort, int timeout, int maxTimeout, byte[] requestData) {
        ClientData clientData = new ClientData(taskId, listener);

        try {
            MediaType mediaType = MediaType.parse(contentType);
            // This wrapping is what lets getCurrentBytes find the count later through
            // call.request().body().
            RequestBody requestBody = new ProgressRequestBody(DownloaderRequestBody.create(mediaType, requestData));
            Request request = getRequest(url, method, requestBody, headersJson);

            OkHttpClient httpClient = getHttpClient(proxyHost, proxyPort, timeout, maxTimeout);
            Callback callback = getCallback(taskId, listener);

            this.call(httpClient, request, callback, clientData);

        } catch (Exception e) {
            this.notifyError(listener, taskId, e.getMessage());
            removeClientData(taskId);
        }
    }

    private class UploadCallback implements Callback {
        private String taskId;
        private NetworkListener listener;

        UploadCallback(String taskId, NetworkListener listener) {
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

            } catch (IOException | DataFormatException e) {
                String errorMessage = e.getMessage();
                notifyErrorWithResponse(listener, taskId, response, errorMessage);
                removeClientData(taskId);
                return;
            }

            ResultData resultData = new ResultData(result);
            // The size reported here is the upload's bytes written, read before the entry is
            // removed.
            notifyComplete(listener, taskId, response, resultData);
            removeClientData(taskId);
        }
    }
}
