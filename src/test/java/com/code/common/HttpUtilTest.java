/*
 * Tests HttpUtil's async GET and POST against a local TestHttpServer: body, charset and status
 * reach the listener, gzip is unwrapped, and failures get typed. Recorder keeps the result
 * delivered through NetResult.ListenerProxy, and the helper get blocks until that result is set.
 * The two ids passed to each call come back in the result unchanged. The url and form builders are
 * tested on their own, with insertion-ordered maps.
 */
package com.code.common;

import com.code.lockscreen.TestHttpServer;
import com.code.lockscreen.TestUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest
{
    /** Keeps what reaches a listener: the result on the main thread, and whether the worker saw it first. */
    static class Recorder implements NetResult.Listener
    {
        /**
         * Volatile because the callbacks run on threads other than the polling test thread.
         */
        volatile boolean m_workerSuccess;
        volatile NetResult m_result;
        /**
         * This field is not volatile, but it is written before the volatile m_result, so a reader
         * that has seen m_result also sees the body.
         */
        String m_body;

        @Override
        public void onAsyncTaskOnSuccess(NetResult result)
        {
            m_workerSuccess = true;
        }

        @Override
        public void onNetEvent(NetResult result)
        {
            // contentBaos may be null, for example on a failed request, so the body is then left
            // null.
            if (result.contentBaos != null) {
                m_body = new String(result.contentBaos.toByteArray(), StandardCharsets.UTF_8);
            }
            // This is set last, since setting it ends the wait in get.
            m_result = result;
        }
    }

    static Recorder get(String url)
    {
        Recorder rec = new Recorder();
        // 7 and 3 are arbitrary ids that the result must echo back, as checked further on.
        new HttpUtil().doGetAsync(7, 3, url, new NetResult.ListenerProxy(rec));
        TestUtils.waitUntil(() -> rec.m_result != null);
        return rec;
    }

    @Test
    public void getDeliversBodyAndCharset() throws Exception
    {
        TestHttpServer server = new TestHttpServer(ex -> {
            // The charset parameter here is what later shows up as contentCharset.
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            TestHttpServer.send(ex, 200, "你好 body".getBytes(StandardCharsets.UTF_8));
        });
        try {
            Recorder rec = get(server.url("/x"));
            assertTrue(rec.m_result.m_success);
            assertTrue(rec.m_workerSuccess);
            assertEquals(200, rec.m_result.m_statusCode);
            assertEquals(7, rec.m_result.m_savedReqObjHashCode);
            assertEquals(3, rec.m_result.m_savedReqType);
            assertEquals("utf-8", rec.m_result.contentCharset);
            // The recorder decodes the body as UTF-8, so the Chinese text only survives if the
            // bytes arrived intact.
            assertEquals("你好 body", rec.m_body);
            assertNull(rec.m_result.failType);
        } finally {
            server.stop();
        }
    }

    @Test
    public void postSendsFormBodyWithItsByteLength() throws Exception
    {
        // An array, because the handler lambda can only capture effectively final variables; the
        // server thread fills it, and it is read after the wait.
        final String[] seen = new String[3];
        TestHttpServer server = new TestHttpServer(ex -> {
            seen[0] = ex.getRequestMethod();
            seen[1] = ex.getRequestHeaders().getFirst("Content-Length");
            seen[2] = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            TestHttpServer.send(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
        });
        try {
            Map<String, String> pairs = new LinkedHashMap<String, String>();
            pairs.put("a", "é");
            pairs.put("b", "x y");
            String postData = HttpUtil.createPostStr(pairs);
            // é is two UTF-8 bytes, C3 and A9, and each is percent-encoded; the space becomes a
            // plus, as in form encoding.
            assertEquals("a=%C3%A9&b=x+y", postData);

            Recorder rec = new Recorder();
            new HttpUtil().doPostAsync(1, 1, server.url("/track"), postData, new NetResult.ListenerProxy(rec));
            TestUtils.waitUntil(() -> rec.m_result != null);
            assertTrue(rec.m_result.m_success);
            assertEquals("POST", seen[0]);
            // 14 is the byte length of a=%C3%A9&b=x+y: 8 for the first pair, 1 for the ampersand
            // and 5 for the second.
            assertEquals("14", seen[1]);
            assertEquals(postData, seen[2]);
        } finally {
            server.stop();
        }
    }

    @Test
    public void gzipBodyIsUnwrapped() throws Exception
    {
        TestHttpServer server = new TestHttpServer(ex -> {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Closing the gzip stream writes its trailer, which must happen before toByteArray
            // reads the bytes.
            try (GZIPOutputStream gz = new GZIPOutputStream(baos)) {
                gz.write("{\"hits\":[]}".getBytes(StandardCharsets.UTF_8));
            }
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
            TestHttpServer.send(ex, 200, baos.toByteArray());
        });
        try {
            // The listener receives the decompressed JSON, not the gzip bytes.
            assertEquals("{\"hits\":[]}", get(server.url("/")).m_body);
        } finally {
            server.stop();
        }
    }

    @Test
    public void failuresAreTyped() throws Exception
    {
        TestHttpServer server = new TestHttpServer(ex -> TestHttpServer.send(ex, 404, new byte[0]));
        try {
            Recorder rec = get(server.url("/missing"));
            assertFalse(rec.m_result.m_success);
            // onAsyncTaskOnSuccess is not called for a non-2xx status.
            assertFalse(rec.m_workerSuccess);
            assertEquals(404, rec.m_result.m_statusCode);
            assertEquals(NetResult.FailType.NotSuccessStatusCode, rec.m_result.failType);
        } finally {
            server.stop();
        }
        // A string with no scheme cannot become a URL, so the request fails before any connection
        // is tried.
        assertEquals(NetResult.FailType.InvalidUrl, get("not a url").m_result.failType);
        // Nothing listens on port 1 on loopback, so the connection is refused.
        assertEquals(NetResult.FailType.ConnectErr, get("http://127.0.0.1:1/").m_result.failType);
    }

    @Test
    public void createGetUrlEncodesPairsInOrder()
    {
        Map<String, String> pairs = new LinkedHashMap<String, String>();
        // An empty map leaves the url as it is, with no question mark.
        assertEquals("http://h/p", HttpUtil.createGetUrl("http://h/p", pairs));
        pairs.put("pageNo", "1");
        pairs.put("q", "x y");
        // Pairs follow the map's insertion order and are form-encoded, with the space becoming a
        // plus.
        assertEquals("http://h/p?pageNo=1&q=x+y", HttpUtil.createGetUrl("http://h/p", pairs));
    }
}
