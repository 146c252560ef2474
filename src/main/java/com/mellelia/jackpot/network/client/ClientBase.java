/*
 * Base for asynchronous HTTP clients built on OkHttp. Subclasses derive a configured client with
 * getHttpClient, build a request with getRequest, and pass both with their own Callback to call.
 * call registers the task's ClientData under its task id and enqueues the request. Callbacks run
 * on OkHttp threads and find the task in the same map, so cancel, getCurrentBytes and the notify
 * methods all key on the task id. Outcomes routed through the private notifyComplete read
 * getCurrentBytes there, so the subclass must remove the entry only after notifying. Headers reach
 * the listener as JSON with parallel "keys" and "values" arrays.
 */
package com.mellelia.jackpot.network.client;

import com.mellelia.jackpot.network.NetworkListener;
import com.mellelia.jackpot.network.client.data.ClientData;
import com.mellelia.jackpot.network.client.data.ResultData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class ClientBase {

    /**
     * Base client. Each getHttpClient call derives a new client from it with newBuilder, so the
     * derived clients share its connection pool and dispatcher.
     */
    private OkHttpClient httpClient = null;

    /**
     * Live tasks by task id. The map is concurrent because entries are added on the calling thread
     * and read or removed from OkHttp callback threads and from cancel. A second task with the
     * same id replaces the first entry.
     */
    private Map<String, ClientData> clientDataList = new ConcurrentHashMap<>();

    ClientBase() {
        httpClient = new OkHttpClient();
    }

    OkHttpClient getHttpClient(String proxyHost, int proxyPort, int timeout, Interceptor interceptor) {
        return getHttpClient(proxyHost, proxyPort, timeout, 0, interceptor);
    }

    OkHttpClient getHttpClient(String proxyHost, int proxyPort, int timeout, int maxTimeout) {
        return getHttpClient(proxyHost, proxyPort, timeout, maxTimeout, null);
    }

    /**
     * Timeouts are in milliseconds. timeout sets the connect timeout, and maxTimeout sets the read
     * and write timeouts, falling back to timeout when it is zero or negative. For example, (5000,
     * 0) gives 5000 ms for all three, while (5000, 60000) allows up to 60 s between reads.
     */
    private OkHttpClient getHttpClient(String proxyHost, int proxyPort, int timeout, int maxTimeout, Interceptor interceptor) {
        if (maxTimeout <= 0) {
            maxTimeout = timeout;
        }

        OkHttpClient.Builder builder = this.httpClient.newBuilder()
                                                      .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                                                      .readTimeout(maxTimeout, TimeUnit.MILLISECONDS)
                                                      .writeTimeout(maxTimeout, TimeUnit.MILLISECONDS);
        // Added as a network interceptor, so it can wrap each network response before the callback
        // reads it.
        if(interceptor != null) {
            builder.addNetworkInterceptor(interceptor);
        }

        // With no host the client keeps its default proxy settings. A non-empty host sets an HTTP
        // proxy at proxyHost:proxyPort.
        if (proxyHost != null && proxyHost.length() > 0) {
            builder = builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
        }

        return builder.build();
    }

    Request getRequest(String url, String headersJson) throws JSONException {
        return getRequest(url, "GET", null, headersJson);
    }

    /**
     * A null or empty method leaves the builder's default GET, and requestBody is then not
     * attached.
     */
    Request getRequest(String url, String method, RequestBody requestBody, String headersJson) throws JSONException {
        Request.Builder requestBuilder = new Request.Builder().url(url);

        if (method != null && !method.isEmpty()) {
            requestBuilder.method(method, requestBody);
        }

        // Headers come only from the JSON, so a null or empty string gives a request with no extra
        // headers.
        requestBuilder.headers(getRequestHeadersFromJson(headersJson));
        return requestBuilder.build();
    }

    Callback getCallback(String taskId, NetworkListener listener) {
        return getCallback(taskId, listener, null);
    }

    abstract Callback getCallback(String taskId, NetworkListener listener, String filePath);

    /**
     * Rejects a missing ClientData, task id or listener before anything is registered. The Call is
     * stored on the ClientData so that cancel can reach it later.
     */
    void call(OkHttpClient httpClient, Request request, Callback callback, ClientData clientData) {
        if (clientData == null || clientData.getTaskId() == null || clientData.getNetworkListener() == null) {
            throw new IllegalArgumentException();
        }

        String taskId = clientData.getTaskId();
        Call call = httpClient.newCall(request);
        clientData.setRequestCall(call);
        // Registered before the call starts, so a fast callback finds and removes its entry.
        this.clientDataList.put(taskId, clientData);

        // enqueue returns at once, and the outcome arrives on the callback from an OkHttp thread.
        call.enqueue(callback);
    }

    public abstract void cancel(String taskId);

    public abstract long getCurrentBytes(String taskId);

    ClientData getClientData(String taskId) {
        return this.clientDataList.get(taskId);
    }

    void removeClientData(String taskId) {
        this.clientDataList.remove(taskId);
    }

    boolean existsClientData(String taskId) {
        return this.clientDataList.containsKey(taskId);
    }

    /**
     * Expects {"keys":[...],"values":[...]} and pairs the entries by index, ignoring the tail of
     * the longer array: 3 keys and 2 values give 2 headers. add keeps repeated names as separate
     * headers. A missing array or non-JSON text throws JSONException, which each execute catches
     * and reports as an error.
     */
    private Headers getRequestHeadersFromJson(String headersJson) throws JSONException {
        Headers.Builder headerBuilder = new Headers.Builder();
        if (headersJson != null && !headersJson.isEmpty()) {
            JSONObject jsonObject = new JSONObject(headersJson);
            JSONArray keys = jsonObject.getJSONArray("keys");
            JSONArray values = jsonObject.getJSONArray("values");

            int count = Math.min(keys.length(), values.length());
            for (int i = 0; i < count; i++) {
                String key = keys.getString(i);
                String value = values.getString(i);

                headerBuilder.add(key, value);
            }
        }

        return headerBuilder.build();
    }

    /**
     * Groups repeated names in a TreeMap sorted by name, then writes a single value as a string
     * and several values as a nested array. For example, Age: 5, Set-Cookie: a and Set-Cookie: b
     * become {"keys":["Age","Set-Cookie"],"values":["5",["a","b"]]}. Null headers give "{}".
     */
    private static String getResponseHeadersJson(Headers headers) {
        JSONObject resultJson = new JSONObject();

        if (headers != null) {
            Map<String, List<String>> headerMap = new TreeMap<>();

            for (int i = 0, size = headers.size(); i < size; i++) {
                String name = headers.name(i);
                List<String> values = headerMap.get(name);
                if (values == null) {
                    values = new ArrayList<>();
                    headerMap.put(name, values);
                }
                values.add(headers.value(i));
            }

            JSONArray keyArray = new JSONArray();
            JSONArray valueArray = new JSONArray();

            Iterator<String> keyIterator = headerMap.keySet().iterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                keyArray.put(key);

                List<String> values = headerMap.get(key);
                if (values.size() > 1) {
                    JSONArray valueJsonArray = new JSONArray(values);
                    valueArray.put(valueJsonArray);
                } else {
                    valueArray.put(values.get(0));
                }
            }

            try {
                resultJson.putOpt("keys", keyArray);
                resultJson.putOpt("values", valueArray);
            } catch (JSONException e) {
            }
        }

        return resultJson.toString();
    }

    /**
     * Reads the whole body into memory. For a Content-Encoding of exactly "deflate", the body is
     * inflated in 1 KB steps by a default Inflater, which expects zlib-wrapped data. Any other
     * encoding is returned as received, and a null body gives an empty array, never null.
     */
    protected byte[] getResultBytes(Response response) throws IOException, DataFormatException {
        byte[] result = new byte[0];

        String contentEncoding = response.header("Content-Encoding");
        if (contentEncoding != null && contentEncoding.equals("deflate")) {
            // Content-Encoding: deflate
            byte[] buf = new byte[1024];
            Inflater decompress = new Inflater();
            decompress.setInput(response.body().bytes());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            try {
                while (!decompress.finished()) {
                    int count = decompress.inflate(buf);
                    // stream ended before the deflate data was complete
                    if (count == 0 && (decompress.needsInput() || decompress.needsDictionary())) {
                        throw new DataFormatException("Unexpected end of deflate stream");
                    }
                    bos.write(buf, 0, count);
                }
            } finally {
                // Frees the inflater's native memory now rather than at finalization.
                decompress.end();
            }

            result = bos.toByteArray();
        } else {
            ResponseBody body = response.body();
            if (body != null) {
                result = body.bytes();
            }
        }

        return result;
    }

    /**
     * Classifies a transport failure. A SocketTimeoutException marks a timeout. The message
     * "Canceled", or "Socket closed" on a cancelled call, marks a cancel, because && binds before
     * ||. A null error or message ends up as an empty message.
     */
    void notifyError(NetworkListener listener, String taskId, Call call, Exception error) {
        String errorMessage = "";
        boolean isTimeout = false;
        boolean isCancel = false;

        if (error instanceof SocketTimeoutException) {
            isTimeout = true;
        }

        if (error != null) {
            errorMessage = error.getMessage();

            if (error.getMessage() != null) {
                if (call.isCanceled() && error.getMessage().equals("Socket closed") ||
                    error.getMessage().equals("Canceled")) {
                    isCancel = true;
                }
            }
        }

        notifyComplete(listener, taskId, null, null, errorMessage, isTimeout, isCancel);
    }

    /**
     * Sends the status code and header JSON as soon as a response arrives, before its body is
     * read.
     */
    void notifyReceived(NetworkListener listener, String taskId, Response response) {
        listener.notifyReceived(taskId, response.code(), getResponseHeadersJson(response.headers()));
    }

    void notifyError(NetworkListener listener, String taskId, String errorMessage) {
        notifyComplete(listener, taskId, null, null, errorMessage, false, false);
    }

    void notifyError(NetworkListener listener, String taskId, String errorMessage, boolean isTimeout, boolean isCancel) {
        notifyComplete(listener, taskId, null, null, errorMessage, isTimeout, isCancel);
    }

    void notifyErrorWithResponse(NetworkListener listener, String taskId, Response response, String errorMessage) {
        notifyComplete(listener, taskId, response, null, errorMessage, false, false);
    }

    void notifyComplete(NetworkListener listener, String taskId, Response response, ResultData resultData) {
        notifyComplete(listener, taskId, response, resultData, null, false, false);
    }

    void notifyComplete(NetworkListener listener, String taskId, Response response, ResultData resultData, String errorMessage) {
        notifyComplete(listener, taskId, response, resultData, errorMessage, false, false);
    }

    /**
     * Normalizes inputs before the listener sees them. A null or empty message becomes "", a null
     * result becomes an empty ResultData, and no response gives status 0 and header JSON "".
     * getCurrentBytes is read here, so the task entry must still exist; the -1 returned for an
     * unknown task is reported as 0.
     */
    private void notifyComplete(NetworkListener listener, String taskId, Response response, ResultData resultData, String errorMessage, boolean isTimeout, boolean isCancel) {
        if (errorMessage == null || errorMessage.isEmpty()) {
            errorMessage = "";
        }

        if (resultData == null) {
            resultData = new ResultData();
        }

        int statusCode = 0;
        String headerJson = "";

        if (response != null) {
            statusCode = response.code();
            headerJson = getResponseHeadersJson(response.headers());
        }

        long currentSize = getCurrentBytes(taskId);
        if (currentSize < 0) {
            currentSize = 0;
        }

        listener.notifyComplete(taskId, statusCode, resultData, headerJson, currentSize, isTimeout, isCancel, errorMessage);
    }
}
