/*
 * Streams a URL's response body into the file at filePath, creating parent directories as needed.
 * The listener first gets the status and headers through notifyReceived. It then gets a completion
 * with an empty ResultData once the file is written, or an error. Progress is the file's current
 * length on disk. Cancelling only removes the task entry; the copy loop checks for the entry on
 * each chunk and aborts with "Canceled", which notifyError treats as a cancel.
 */
package com.mellelia.jackpot.network.client;

import com.mellelia.jackpot.network.NetworkListener;
import com.mellelia.jackpot.network.client.data.ClientData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.InflaterInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadFileClient extends ClientBase {
    @Override
    public void cancel(String taskId) {
        removeClientData(taskId);
    }

    @Override
    public long getCurrentBytes(String taskId) {
        // The length on disk can trail the bytes received because the output stream buffers
        // writes. Returns -1 when the task or the file is absent.
        long currentFileSize = -1;
        if (existsClientData(taskId)) {
            ClientData clientData = getClientData(taskId);
            if (clientData != null) {
                File downloadFile = clientData.getDownloadFile();
                if( downloadFile != null && downloadFile.exists()) {
                    currentFileSize = downloadFile.length();
                }
            }
        }
        return currentFileSize;
    }

    @Override
    Callback getCallback(String taskId, NetworkListener listener, String filePath) {
        return new DownloadFileCallback(taskId, filePath, listener);
    }

    /**
     * maxTimeout sets the read and write timeouts. OkHttp applies the read timeout to each read,
     * so a long download continues as long as data keeps arriving.
     */
    public void execute(NetworkListener listener, String taskId, String url, String filePath, String headersJson, String proxyHost, int proxyPort, int timeout, int maxTimeout) {
        ClientData clientData = new ClientData(taskId, listener);
        clientData.setDownloadFile(new File(filePath));

        try {
            OkHttpClient httpClient = getHttpClient(proxyHost, proxyPort, timeout, maxTimeout);
            Request request = getRequest(url, headersJson);
            Callback callback = getCallback(taskId, listener, filePath);

            this.call(httpClient, request, callback, clientData);

        } catch (Exception e) {
            this.notifyError(listener, taskId, e.getMessage());
            removeClientData(taskId);
        }
    }

    private class DownloadFileCallback implements Callback {
        private String taskId;
        private String filePath;
        private NetworkListener listener;

        DownloadFileCallback(String taskId, String filePath, NetworkListener listener) {
            this.taskId = taskId;
            this.filePath = filePath;
            this.listener = listener;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            notifyError(listener, taskId, call, e);
            removeClientData(taskId);
        }

        @Override
        public void onResponse(Call call, Response response) {
            // Status and headers go out before the body is read, whatever the status code. No
            // status check follows, so an error page is written to the file and completed like any
            // other body.
            notifyReceived(listener, taskId, response);
            final File downloadFile = new File(filePath);

            try {
                File parent = new File(downloadFile.getParent());

                // A failed mkdirs is turned into an error through the outer catch.
                if (!parent.isDirectory()) {
                    if (!parent.mkdirs()) {
                        throw new FileNotFoundException();
                    }
                }

                String contentEncoding = response.header("Content-Encoding");
                ResponseBody body = response.body();
                if (body != null) {
                    InputStream is = null;
                    OutputStream os = null;

                    try {
                        // Only an exact "deflate" encoding is inflated on the fly; any other body
                        // is copied as received.
                        if( contentEncoding != null && contentEncoding.equals("deflate")) {
                            is = new InflaterInputStream(body.byteStream());
                        }else {
                            is = new BufferedInputStream(body.byteStream());
                        }

                        os = new BufferedOutputStream(new FileOutputStream(downloadFile));

                        int count;
                        byte[] buf = new byte[8192];
                        while ((count = is.read(buf)) != -1) {
                            // Per-chunk cancel check: cancel has removed the entry, so the copy
                            // aborts, and the message "Canceled" makes notifyError set the cancel
                            // flag.
                            if (!existsClientData(taskId)) {
                                throw new IOException("Canceled");
                            }
                            os.write(buf, 0, count);
                        }
                        os.flush();
                    } finally {
                        // Closes the body and both streams even when the copy fails, so the file
                        // is released before any error is reported.
                        body.close();

                        if (os != null) {
                            os.close();
                        }

                        if (is != null) {
                            is.close();
                        }
                    }
                }
            } catch (Exception e) {
                // Every failure, file errors included, goes through the Call-based notifyError so
                // that a cancel raised by the loop is recognized.
                notifyError(listener, taskId, call, e);
                removeClientData(taskId);
                return;
            } finally {
                if (response != null) {
                    response.close();
                }
            }

            // Runs after the response is closed; the status code and headers are still readable.
            // getCurrentBytes reports the finished file length because the entry is removed only
            // afterwards.
            notifyComplete(listener, taskId, response, null);
            removeClientData(taskId);
        }
    }
}
