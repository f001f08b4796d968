/*
 * Wraps the JDK's com.sun.net.httpserver server on a loopback port chosen by the system, with one
 * handler for every path. fileHandler streams a byte array slowly and honours a Range start, so
 * tests can resume or cancel mid-transfer; send writes a whole small reply; testData builds fixed
 * bytes to compare with what a client saved.
 */
package com.code.lockscreen;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A loopback HTTP server whose answers a test writes itself.
 */
public class TestHttpServer
{
    public final HttpServer m_server;

    public TestHttpServer(HttpHandler handler) throws IOException
    {
        // Port 0 lets the system pick a free port, and backlog 0 leaves the queue size to the
        // system default.
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/", handler);
        m_server.start();
    }

    public String url(String path)
    {
        // The port is read back from the bound address, since it is only known once the server has
        // bound.
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + path;
    }

    public void stop()
    {
        m_server.stop(0);
    }

    public static void send(HttpExchange ex, int status, byte[] body) throws IOException
    {
        // A length of -1 tells HttpServer that no body follows, which the 304 and 500 replies
        // need; 0 would mean a chunked body.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /**
     * Serves data: a Range request from its offset as 206 with Content-Range, the rest as 200, in
     * 2 KiB pieces with pauseMs after each.
     */
    public static HttpHandler fileHandler(final byte[] data, final int pauseMs)
    {
        return ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // Only the start of the range is read: "bytes=20000-" on 50000 bytes gives from 20000,
            // header "bytes 20000-49999/50000", status 206 and length 30000.
            int from = range == null ? 0 : Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
            if (range != null) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            }
            try {
                ex.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
                OutputStream os = ex.getResponseBody();
                for (int i = from; i < data.length; i += 2048) {
                    os.write(data, i, Math.min(2048, data.length - i));
                    os.flush();
                    Thread.sleep(pauseMs);
                }
            } catch (IOException | InterruptedException gone) {
                // the client stopped reading
            }
            ex.close();
        };
    }

    public static byte[] testData(int size)
    {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // For example i = 7 gives 217 + 1 = 218, stored as -38; the values vary with position,
            // so a piece written at the wrong offset fails a byte comparison.
            data[i] = (byte)(i * 31 + i / 7);
        }
        return data;
    }
}
