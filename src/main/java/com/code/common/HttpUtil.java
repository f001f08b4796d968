/*
 * Shared HTTP helpers: tag-prefixed logging behind a compile-time switch, connection defaults
 * applied before connecting, a header dump for debug logs, URL-encoded query and form body
 * building, and entry points that start download, GET and POST tasks on AsyncTask's thread pool so
 * they run in parallel.
 */
package com.code.common;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class HttpUtil {

    private static final String TAG = HttpUtil.class.getSimpleName();

    /**
     * A compile-time constant, so with false the log calls in d and e are dropped.
     */
    static final boolean LOG_ENABLE = true;

    private static String s_tagPrefix = "http ";

    /**
     * Tags become prefix plus "HttpUtil", for example "http HttpUtil" with the default.
     */
    public static void setTagPrefix(String tagPrefix) {
        s_tagPrefix = tagPrefix;
    }

    static void d(String msg) {
        if(LOG_ENABLE) {
            Log.d(s_tagPrefix + TAG, msg);
        }
    }

    static void e(String msg) {
        if(LOG_ENABLE) {
            Log.e(s_tagPrefix + TAG, msg);
        }
    }

    /* ------------ common utils ------------ */

    static void commonConfig(HttpURLConnection conn) {
        // Timeouts are in milliseconds; sending Accept-Encoding yourself means the connection does
        // not unwrap gzip, so readers such as FileDownTask must do it.
        conn.setConnectTimeout(7000);
        conn.setReadTimeout(7000);
        conn.setDoInput(true);
        conn.setRequestProperty("Accept-Encoding", "gzip");
    }

    public static void debugDumpResponseHeaders(StringBuilder out, HttpURLConnection conn) {
        out.append("headers: \n");
        Map<String, List<String>> header = conn.getHeaderFields();
        for (Map.Entry<String, List<String>> entry : header.entrySet()) {
            out.append("[");
            // HttpURLConnection keys the status line under null, which is shown as "none".
            out.append(entry.getKey() != null ? entry.getKey() : "none");
            out.append("]");
            out.append(": ");

            List<String> valueList = entry.getValue();
            int size = valueList.size();
            // Multiple values of one header are joined with "# ", for example "[Set-Cookie]: a=1#
            // b=2".
            for (int i=0;i<size;i++) {
                String item = valueList.get(i);
                out.append(item);
                if (i < size - 1) {
                    out.append("# ");
                }
            }
            out.append("\n");
        }
    }

    /**
     * The first pair gets '?' and later ones '&', in the map's iteration order, so url should
     * carry no query yet; {a=1, b="x y"} gives url?a=1&b=x+y, and an empty map returns url
     * unchanged.
     */
    public static String createGetUrl(String url, Map<String, String> nameValuePairs) {
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        int i = 0;
        for ( Map.Entry<String, String> entry : nameValuePairs.entrySet() ) {
            if (i == 0) {
                sb.append('?');
            } else if(i > 0) {
                sb.append('&');
            }
            addEncodedPair(sb, entry);
            i++;
        }
        return sb.toString();
    }

    /**
     * Same encoding without a leading '?', giving a form body such as "a=1&b=x+y"; an empty map
     * gives "".
     */
    public static String createPostStr(Map<String, String> nameValuePairs) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for( Map.Entry<String, String> entry : nameValuePairs.entrySet() ) {
            if(i > 0) {
                sb.append("&");
            }
            addEncodedPair(sb, entry);
            i++;
        }
        return sb.toString();
    }

    /**
     * URLEncoder turns spaces into '+' and non-ASCII into UTF-8 percent escapes; a null key or
     * value makes it throw. Java guarantees UTF-8, so the RuntimeException is not expected.
     */
    private static void addEncodedPair(StringBuilder sb, Map.Entry<String, String> entry) {
        try {
            String keyEncoded = URLEncoder.encode(entry.getKey(), "utf-8");
            sb.append(keyEncoded);

            sb.append("=");

            String valueEncoded = URLEncoder.encode(entry.getValue(), "utf-8");
            sb.append(valueEncoded);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new RuntimeException("can't use utf-8, 请加一个enc参数, 让用户可以定制编码吧");
        }
    }

    /* ------------ download ------------ */

    public void doDownloadAsync(int reqObjHashCode, int reqType, String url, File writeOutFILE, DownInfo.Listener listenerProxy
            , long haveDownBytes, DownloadControl downControl) {
        // Resume form: the caller supplies the control and the byte count already saved, and the
        // user data tag is fixed at 0.
        DownloadTask downTask = new DownloadTask(reqObjHashCode, reqType, url, 0, writeOutFILE, listenerProxy, haveDownBytes, downControl);
        downTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // in parallel
    }

    public DownloadControl doDownloadAsync(int reqObjHashCode, int reqType, String url, long userDataTag, File writeOutFILE, DownInfo.Listener listenerProxy) {
        DownloadControl downControl = new DownloadControl();
        // Fresh form: starts from byte 0 and returns the new control to the caller.
        DownloadTask downTask = new DownloadTask(reqObjHashCode, reqType, url, userDataTag, writeOutFILE, listenerProxy, 0, downControl);
        downTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // in parallel
        return downControl;
    }

    /* ------------ get/post ------------ */

    public void doGetAsync(int reqObjHashCode, int reqType, String url, NetResult.Listener listenerProxy) {
        // GET passes null as the post data; the POST forms pass the body, which createPostStr can
        // build.
        NetTask task = new NetTask(reqObjHashCode, reqType, url, null, 0, listenerProxy);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // in parallel
    }

    public void doGetAsync(int reqObjHashCode, int reqType, String url, long userDataTag, NetResult.Listener listenerProxy) {
        NetTask task = new NetTask(reqObjHashCode, reqType, url, null, userDataTag, listenerProxy);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // in parallel
    }

    public void doPostAsync(int reqObjHashCode, int reqType, String url, String postData, NetResult.Listener listenerProxy) {
        NetTask task = new NetTask(reqObjHashCode, reqType, url, postData, 0, listenerProxy);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // in parallel
    }

    public void doPostAsync(int reqObjHashCode, int reqType, String url, String postData, long userDataTag, NetResult.Listener listenerProxy) {
        NetTask task = new NetTask(reqObjHashCode, reqType, url, postData, userDataTag, listenerProxy);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); // in parallel
    }
}
