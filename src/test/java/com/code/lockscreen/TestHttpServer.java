package com.code.lockscreen;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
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
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.createContext("/", handler);
        m_server.start();
    }

    public String url(String path)
    {
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + path;
    }

    public void stop()
    {
        m_server.stop(0);
    }

    public static void send(HttpExchange ex, int status, byte[] body) throws IOException
    {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
