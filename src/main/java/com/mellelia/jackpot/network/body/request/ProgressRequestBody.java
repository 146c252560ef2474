package com.mellelia.jackpot.network.body.request;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Wraps a request body and counts the bytes writeTo has sent, so progress can be read from
 * another thread.
 */
public class ProgressRequestBody extends RequestBody {
    private final RequestBody requestBody;
    private volatile long bytesWritten = 0L;

    public ProgressRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A retried call writes the body again, so each write counts from zero.
        bytesWritten = 0L;
        BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // Handed on in pieces, so the count grows while a large body goes out.
                while (byteCount > 0) {
                    long piece = Math.min(byteCount, 8192);
                    super.write(source, piece);
                    bytesWritten += piece;
                    byteCount -= piece;
                }
            }
        });
        requestBody.writeTo(countingSink);
        countingSink.flush();
    }

    public long getBytesWritten() {
        return bytesWritten;
    }
}
