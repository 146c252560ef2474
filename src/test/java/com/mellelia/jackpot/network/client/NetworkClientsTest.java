/*
 * Drives the download, file-download and upload clients against a local MockWebServer and checks
 * what each reports to a NetworkListener: status, body bytes, byte counts, response headers as
 * key/value JSON, and the request headers built from the headers JSON. Further cases cover deflate
 * bodies, cancels and header JSON that can't be parsed. Each test queues its canned responses
 * first, starts a client under a task id, then blocks on the listener's latches, because the
 * callbacks arrive on OkHttp's threads. The server answers queued responses in order, so a test
 * making several calls queues one response per call.
 */
package com.mellelia.jackpot.network.client;

import static org.junit.Assert.*;

import com.mellelia.jackpot.network.NetworkListener;
import com.mellelia.jackpot.network.client.data.ResultData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkClientsTest {
    /**
     * Headers JSON holds parallel keys and values arrays; each test passing it checks that X-A: 1
     * reached the server.
     */
    private static final String HEADERS = "{\"keys\":[\"X-A\"],\"values\":[\"1\"]}";

    /**
     * Both rules wrap every test: the server is started before it and shut down after, and the
     * temp folder is deleted.
     */
    @Rule public final MockWebServer server = new MockWebServer();
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();

    /** Records the listener's calls, which come on OkHttp's threads. */
    static class Listener implements NetworkListener {
        /**
         * received falls once the response head is reported and done once the call completes; a
         * latch counts down only once, so each call gets a fresh Listener.
         */
        final CountDownLatch received = new CountDownLatch(1), done = new CountDownLatch(1);
        /**
         * These fields are written on client threads and read on the test thread after a latch
         * falls.
         */
        volatile String receivedHeaders, headers, error;
        volatile int status;
        volatile byte[] bytes;
        volatile long currentBytes;
        volatile boolean cancel;

        public void notifyReceived(String taskId, int statusCode, String headersJson) {
            receivedHeaders = headersJson;
            received.countDown();
        }

        public void notifyComplete(String taskId, int statusCode, ResultData resultData, String headersJson,
                                   long n, boolean isTimeout, boolean isCancel, String errorMessage) {
            // The bad-JSON test expects an empty byte array here, so resultData is present even
            // when no response arrived.
            status = statusCode; bytes = resultData.getBytes(); headers = headersJson;
            currentBytes = n; cancel = isCancel; error = errorMessage;
            done.countDown();
        }

        Listener await() throws InterruptedException {
            // Fails after ten seconds instead of hanging when no completion is reported.
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    private String url() {
        // All calls use one path; the queue, not the path, decides which response each call gets.
        return server.url("/x").toString();
    }

    @Test
    public void downloadHandsBytesAndHeadersToListener() throws Exception {
        // Two Set-Cookie values check that a repeated header is reported as one JSON array.
        server.enqueue(new MockResponse().setBody("hello").addHeader("Set-Cookie", "a").addHeader("Set-Cookie", "b"));
        Listener l = new Listener();
        new DownloadClient().execute(l, "t", url(), HEADERS, null, 0, 5000);
        l.await();
        assertEquals("1", server.takeRequest().getHeader("X-A"));
        assertEquals(200, l.status);
        assertEquals("hello", new String(l.bytes, "UTF-8"));
        // The count is the body length: "hello" is 5 bytes.
        assertEquals(5, l.currentBytes);
        // A single value stays a plain string (the Content-Length of 5), while the repeated cookie
        // becomes ["a","b"].
        assertEquals("{\"keys\":[\"Content-Length\",\"Set-Cookie\"],\"values\":[\"5\",[\"a\",\"b\"]]}", l.headers);
    }

    @Test
    public void downloadFileWritesFile() throws Exception {
        // A 404 body is still written to the file, and the missing parent folders a/b are created.
        server.enqueue(new MockResponse().setResponseCode(404).setBody("file body"));
        File f = new File(tmp.getRoot(), "a/b/f.bin");
        Listener l = new Listener();
        new DownloadFileClient().execute(l, "t", url(), f.getPath(), HEADERS, null, 0, 5000, 0);
        l.await();
        assertEquals("1", server.takeRequest().getHeader("X-A"));
        assertEquals("file body", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        assertEquals(404, l.status);
        assertEquals(9, l.currentBytes);
        // The head's headers reach notifyReceived before completion; "file body" is 9 bytes.
        assertEquals("{\"keys\":[\"Content-Length\"],\"values\":[\"9\"]}", l.receivedHeaders);
    }

    @Test
    public void uploadSendsBodyAndCountsIt() throws Exception {
        // The server reads the body slowly, so progress is seen while the body goes out.
        server.enqueue(new MockResponse().setBody("ok").throttleBody(1 << 18, 20, TimeUnit.MILLISECONDS));
        // 8 << 20 is 8,388,608 bytes; at 1 << 18 = 262,144 bytes per 20 ms that is 32 chunks,
        // about 0.64 s, time enough to sample progress.
        byte[] data = new byte[8 << 20];
        Arrays.fill(data, (byte) 7);
        Listener l = new Listener();
        UploadClient upload = new UploadClient();
        upload.execute(l, "t", "PUT", url(), "application/octet-stream", HEADERS, null, 0, 5000, 0, data);
        boolean midway = false;
        // Samples every 10 ms, at most 1000 times; midway turns true if any sample lies strictly
        // between 0 and the full length.
        for (int i = 0; i < 1000 && !l.done.await(10, TimeUnit.MILLISECONDS); i++) {
            long n = upload.getCurrentBytes("t");
            midway |= n > 0 && n < data.length;
        }
        assertTrue(midway);
        l.await();
        RecordedRequest r = server.takeRequest();
        assertEquals("PUT", r.getMethod());
        assertEquals("1", r.getHeader("X-A"));
        assertEquals("application/octet-stream", r.getHeader("Content-Type"));
        assertArrayEquals(data, r.getBody().readByteArray());
        // The count is the request bytes sent, not the 2-byte "ok" reply.
        assertEquals(data.length, l.currentBytes);
        assertEquals("ok", new String(l.bytes, "UTF-8"));
    }

    private static MockResponse deflated(byte[] body) {
        // The body is set as raw bytes under Content-Encoding deflate, so the client has to
        // inflate it itself.
        return new MockResponse().setHeader("Content-Encoding", "deflate").setBody(new Buffer().write(body));
    }

    @Test
    public void deflateBodiesAreInflated() throws Exception {
        byte[] plain = new byte[1000];
        // Squares cut to a byte give varied data; for example i = 16 gives 256, stored as 0.
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * i);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the stream finishes the deflate output, so z holds a complete stream.
        try (DeflaterOutputStream out = new DeflaterOutputStream(bos)) {
            out.write(plain);
        }
        byte[] z = bos.toByteArray();
        // Half of the compressed bytes form a stream that ends early.
        byte[] cut = Arrays.copyOf(z, z.length / 2);
        // Three responses for the three calls below, taken in this order.
        server.enqueue(deflated(z));
        server.enqueue(deflated(z));
        server.enqueue(deflated(cut));

        Listener l = new Listener();
        new DownloadClient().execute(l, "t", url(), "", null, 0, 5000);
        assertArrayEquals(plain, l.await().bytes);
        // For a whole stream the count equals the 1000 inflated bytes.
        assertEquals(1000, l.currentBytes);

        File f = new File(tmp.getRoot(), "z.bin");
        // Null headers JSON here, like the empty string above, is accepted as no extra headers.
        new DownloadFileClient().execute(l = new Listener(), "t", url(), f.getPath(), null, null, 0, 5000, 0);
        l.await();
        assertArrayEquals(plain, Files.readAllBytes(f.toPath()));

        // A cut stream is an error with the response; progress is the wire bytes, summed per read.
        new DownloadClient().execute(l = new Listener(), "t", url(), null, null, 0, 5000);
        l.await();
        assertEquals(200, l.status);
        // The status stays 200; the error text comes from the failed inflate and no partial bytes
        // are handed over.
        assertEquals("Unexpected end of deflate stream", l.error);
        assertEquals(0, l.bytes.length);
        assertEquals(cut.length, l.currentBytes);
    }

    @Test
    public void cancelIsReportedAsCancel() throws Exception {
        // NO_RESPONSE keeps the connection open without replying, so the call is still pending
        // when cancelled.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        DownloadClient download = new DownloadClient();
        Listener l = new Listener();
        download.execute(l, "t", url(), null, null, 0, 5000);
        // Waiting for the request makes the cancel hit a call already in flight.
        server.takeRequest();
        download.cancel("t");
        assertTrue(l.await().cancel);
        // No response arrived, so the status is reported as 0.
        assertEquals(0, l.status);

        // 200,000 bytes at 16,384 per 100 ms need 13 chunks, about 1.3 s, so the cancel lands
        // mid-body.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[200000]))
                .throttleBody(16384, 100, TimeUnit.MILLISECONDS));
        DownloadFileClient file = new DownloadFileClient();
        File f = new File(tmp.getRoot(), "c.bin");
        file.execute(l = new Listener(), "t", url(), f.getPath(), null, null, 0, 5000, 0);
        // Cancels only after the head was reported, so the download is already in its body phase.
        assertTrue(l.received.await(10, TimeUnit.SECONDS));
        file.cancel("t");
        assertTrue(l.await().cancel);
        assertEquals("Canceled", l.error);
        // The file keeps only what was written before the cancel.
        assertTrue(f.length() < 200000);
    }

    @Test
    public void badHeaderJsonIsReportedWithoutResponse() throws Exception {
        // Keys without values: each client rejects this before sending anything.
        String bad = "{\"keys\":[\"X-A\"]}";
        Listener a = new Listener(), b = new Listener(), c = new Listener();
        new DownloadClient().execute(a, "t", url(), bad, null, 0, 5000);
        new DownloadFileClient().execute(b, "t", url(), tmp.getRoot() + "/e.bin", bad, null, 0, 5000, 0);
        new UploadClient().execute(c, "t", "POST", url(), "text/plain", bad, null, 0, 5000, 0, new byte[1]);
        for (Listener l : new Listener[] {a, b, c}) {
            l.await();
            assertEquals(0, l.status);
            assertEquals("", l.headers);
            assertEquals(0, l.bytes.length);
            assertFalse(l.error.isEmpty());
        }
        // None of the three clients reached the server.
        assertEquals(0, server.getRequestCount());
    }
}
