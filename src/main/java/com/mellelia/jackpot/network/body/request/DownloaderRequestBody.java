package com.mellelia.jackpot.network.body.request;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Builds the request bodies the clients send.
 */
public class DownloaderRequestBody {
    /**
     * A body of the given bytes, sent whole; OkHttp's own byte-array body does this.
     */
    public static RequestBody create(MediaType contentType, byte[] content) {
        return RequestBody.create(contentType, content);
    }
}
