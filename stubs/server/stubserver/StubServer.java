// Stand-in for the app's backend (ad and theme shelf, tracking service), which can't be had here.
// It serves, on a loopback port:
//   GET  /ad/shelf/5/_search  the hits of hits.tsv as {"hits":[...]}, paged by pageNo and pageSize
//   POST /track/event.html, /track/pageview.html  prints the fields it got, answers 200
//   GET  /files/<name>        the files the hits point at
//   GET  /app/index.html      a page listing the apps, tracking through the trackobj bridge
// Start: java stubs/server/stubserver/StubServer.java [port] (from the project folder).
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

    private final File m_dir;
    private final HttpServer m_server;
    /** Each tracking POST as its path followed by its fields, in the order they came. */
    public final List<Map<String, String>> m_tracked = Collections.synchronizedList(new ArrayList<>());

    public StubServer(File dir, int port) throws IOException {
        m_dir = dir;
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        m_server.createContext("/", this::_handle);
        m_server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    public void stop() {
        m_server.stop(0);
    }

    void _handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = _parseForm(ex.getRequestURI().getRawQuery());
        try {
            if (path.equals("/ad/shelf/5/_search")) {
                _send(ex, 200, "application/json; charset=utf-8", _search(query).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/track/") && "POST".equals(ex.getRequestMethod())) {
                Map<String, String> fields = new LinkedHashMap<>();
                fields.put("path", path);
                fields.putAll(_parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                m_tracked.add(fields);
                System.out.println("tracked " + fields);
                _send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/app/index.html")) {
                _send(ex, 200, "text/html; charset=utf-8", _appPage().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && new File(m_dir, "files/" + new File(path).getName()).isFile()) {
                File f = new File(m_dir, "files/" + new File(path).getName());
                String type = f.getName().endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg";
                _send(ex, 200, type, Files.readAllBytes(f.toPath()));
            } else {
                _send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            _send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The rows of hits.tsv: id, name, picture, thumbnail, download. */
    List<String[]> _hits() throws IOException {
        List<String[]> hits = new ArrayList<>();
        for (String line : Files.readAllLines(new File(m_dir, "hits.tsv").toPath(), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                hits.add(line.split("\t"));
            }
        }
        return hits;
    }

    String _search(Map<String, String> query) throws Exception {
        List<String[]> hits = _hits();
        if (query.containsKey("pageNo") && query.containsKey("pageSize")) {
            int size = Integer.parseInt(query.get("pageSize"));
            int from = Math.min(hits.size(), (Integer.parseInt(query.get("pageNo")) - 1) * size);
            hits = hits.subList(from, Math.min(hits.size(), from + size));
        }
        String files = getBaseUrl() + "/files/";
        StringBuilder sb = new StringBuilder("{\"hits\":[");
        for (String[] hit : hits) {
            if (sb.charAt(sb.length() - 1) == '}') {
                sb.append(',');
            }
            sb.append("{\"id\":\"").append(hit[0])
                    .append("\",\"name\":\"").append(hit[1])
                    .append("\",\"picList\":[\"").append(files).append(hit[2])
                    .append("\"],\"thumbnailList\":[\"").append(files).append(hit[3])
                    .append("\"],\"download\":\"").append(files).append(hit[4])
                    .append("\",\"apkHash\":\"").append(_md5(new File(m_dir, "files/" + hit[4])))
                    .append("\"}");
        }
        return sb.append("]}").toString();
    }

    String _appPage() throws IOException {
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>应用推荐</title></head>"
                + "<body onload=\"trackobj.trackPageviewSend(1, 0, 0, 'app', 0, 0, 'index', 0, '')\"><h1>应用推荐</h1><ul>");
        for (String[] hit : _hits()) {
            sb.append("<li><a href=\"").append(getBaseUrl()).append("/files/").append(hit[4])
                    .append("\" onclick=\"trackobj.trackEventSend(1, 0, ").append(hit[0])
                    .append(", 'download', '").append(hit[1]).append("')\">").append(hit[1]).append("</a></li>");
        }
        return sb.append("</ul></body></html>").toString();
    }

    /** MD5 as uppercase hex, the way the app's HashUtils writes it. */
    static String _md5(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    static Map<String, String> _parseForm(String raw) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static void _send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = new StubServer(new File("stubs/server"), port);
        System.out.println("stub server on " + server.getBaseUrl());
    }
}
