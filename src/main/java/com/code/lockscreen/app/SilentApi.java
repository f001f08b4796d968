/*
 * Builds analytics payloads for two tracking endpoints, an event report and a page-view report,
 * and posts them asynchronously through the HttpUtil held in SavedData. Each endpoint has two
 * entry methods. The JavaScript-facing one takes pi, ci and ii, while the native one sends zeros
 * for them and takes location from the caller. Both fill a HashMap and pass it to the matching
 * underscore method, which adds common fields, encodes the map and posts it. Responses return
 * through the proxy to the NetResult.Listener callbacks, which route by the request type stored
 * with each request.
 */
package com.code.lockscreen.app;

import android.content.Context;
import android.util.DisplayMetrics;

import com.code.common.HttpUtil;
import com.code.common.MyLog;
import com.code.common.NetResult;
import com.code.lockscreen.net.NetUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

/*
/track/event.html -- 事件
/track/pageview.html -- 浏览数据上传

 */
public class SilentApi implements NetResult.Listener
{
    private static final String TAG = SilentApi.class.getSimpleName();

    /**
     * HttpUtil reports back to this proxy, which is built around this object, so the listener
     * callbacks below are reached through it.
     */
    protected NetResult.ListenerProxy m_httpListenerProxy = new NetResult.ListenerProxy(this);

    protected Context m_injectedContext;

    protected HttpUtil m_injectedHttpUtilImpl;

    /**
     * Tags stored with each request and returned as NetResult.m_savedReqType to pick the handler;
     * values must stay distinct within this class.
     */
    interface ReqType
    {
        int Track_Event = 1;
        int Track_Pageview = 2;
    }

    /**
     * Both collaborators are copied from SavedData statics once, at construction, so SavedData
     * must be populated first; a null HttpUtil makes every request throw NullPointerException at
     * the post call.
     */
    public SilentApi()
    {
        m_injectedContext = SavedData.s_appContext;
        m_injectedHttpUtilImpl = SavedData.s_httpUtilImpl;
    }


    /**
     * The only branch is an empty Track_Event case, so this stage has no effect for either request
     * type.
     */
    @Override
    public void onAsyncTaskOnSuccess(NetResult result)
    {
        switch (result.m_savedReqType)
        {
        case ReqType.Track_Event:
            break;
        }
    }

    /**
     * Unknown types fall through the switch and are ignored.
     */
    @Override
    public void onNetEvent(NetResult result)
    {
        switch (result.m_savedReqType)
        {
        case ReqType.Track_Event:
            onNetEventTrack_Event(result);
            break;
        case ReqType.Track_Pageview:
            onNetEventTrack_Pageview(result);
            break;
        }
    }

    /**
     * from javascript
     */
    public void reqTrack_EventForJs(
            boolean retry,
            int pi, int ci, int ii,
            String key,
            String vl
        )
    {
        // Unlike reqTrack_Event, the location fields below are constants fixed in this method, so
        // every event reported from JavaScript carries the same position and region values.
        HashMap<String, String> pairs = new HashMap<String, String>();

        // Concatenation with "" turns each int into its decimal text, e.g. pi = 7 becomes "7".
        pairs.put("pi", "" + pi);
        pairs.put("ci", "" + ci);
        pairs.put("ii", "" + ii);
        pairs.put("lc", "1");
        pairs.put("si", "sessionid");
        pairs.put("pc", "1");

        long lon = 10;
        long lat = 12;
        String ipStr = "192.168.1.2";
        String nation = "中国";
        String province = "江苏";
        String city = "苏州";
        String county = "高新区";

        pairs.put("lon", "" + lon);
        pairs.put("lat", "" + lat);
        pairs.put("ip", "" + ipStr);
        pairs.put("n", "" + nation);
        pairs.put("p", "" + province);
        pairs.put("city", "" + city);
        pairs.put("county", "" + county);

        // key and vl are put as given, so a null stays null in the map and its encoding is left to
        // HttpUtil.createPostStr.
        pairs.put("key", key);
        pairs.put("vl", vl);

        _reqTrack_Event(pairs);
    }

    /**
     * 上报事件信息
     * @param retry 出错重试标记
     */
    public void reqTrack_Event(
            boolean retry,
            String key,
            String vl,
            long lon,
            long lat,
            String ipStr,
            String nation,
            String province,
            String city,
            String county
        )
    {
        HashMap<String, String> pairs = new HashMap<String, String>();

        pairs.put("pi", "0");
        pairs.put("ci", "0");
        pairs.put("ii", "0");
        pairs.put("lc", "1");
        pairs.put("si", "sessionid");
        pairs.put("pc", "1");

        pairs.put("lon", "" + lon);
        pairs.put("lat", "" + lat);
        // ipStr is put directly, while the region values go through "" + concatenation, which
        // turns a null into the text "null".
        pairs.put("ip", ipStr);
        pairs.put("n", "" + nation);
        pairs.put("p", "" + province);
        pairs.put("city", "" + city);
        pairs.put("county", "" + county);

        pairs.put("key", key);
        pairs.put("vl", vl);

        _reqTrack_Event(pairs);
    }

    public void _reqTrack_Event(HashMap<String, String> pairs)
    {
		/*
		 * 请求方法: POST
		 */
        String url = NetUtils.getServerUrl(m_injectedContext) + "/track/event.html";

        // The map comes from the caller and is changed in place; keys put here replace any same
        // key the calling method set.
        pairs.put("ak", "10001");
        pairs.put("sk", "1");
        pairs.put("ak", "1");
        String verName = Utils.getVerNameOrEmpty(m_injectedContext);
        pairs.put("av", verName);
        String lk = Utils.getUniquePsuedoID();
        MyLog.d(TAG, "lk: " + lk);

        pairs.put("lk", lk);

        // A new SimpleDateFormat per call avoids sharing this non-thread-safe formatter; ct uses
        // the device default time zone and carries no offset.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String ct = sdf.format(Calendar.getInstance().getTime());
        pairs.put("ct", ct);
        pairs.put("dt", "mb");
        pairs.put("os", "1");

        // All fields are encoded into one POST body; the post starts asynchronously, and its type
        // Track_Event later routes the result to onNetEventTrack_Event.
        String postData = HttpUtil.createPostStr(pairs);

        m_injectedHttpUtilImpl.doPostAsync(hashCode(), ReqType.Track_Event, url, postData, m_httpListenerProxy);
    }

    private void onAsyncTaskTrack_Event(NetResult result)
    {
        if (result.m_success)
        {
        }
    }

    /**
     * Success and failure both end here without action, so a report is neither retried nor
     * recorded.
     */
    private void onNetEventTrack_Event(NetResult result)
    {
        if (result.m_success)
        {
        }
    }

    /**
     * from javascript
     */
    public void reqTrack_PageviewForJs(
            boolean retry,
            int pi, int ci, int ii,
            String pn, int ki, int kt, String pv, int rt, String ri
        )
    {
        // The caller's page fields are stringified, connection type and itu are fixed, and the
        // same constant location set as reqTrack_EventForJs is added.
        HashMap<String, String> pairs = new HashMap<String, String>();

        pairs.put("pi", "" + pi);
        pairs.put("ci", "" + ci);
        pairs.put("ii", "" + ii);
        pairs.put("lc", "1");
        pairs.put("si", "sessionid");
        pairs.put("pc", "1");

        // pn, pv and ri are Strings, so a null one is sent as the text "null".
        pairs.put("pn", "" + pn);
        pairs.put("ki", "" + ki);
        pairs.put("kt", "" + kt);
        pairs.put("c", "wifi");
        pairs.put("itu", "1");
        pairs.put("pv", "" + pv);
        pairs.put("rt", "" + rt);
        pairs.put("ri", "" + ri);

        long lon = 10;
        long lat = 12;
        String ipStr = "192.168.1.2";
        String nation = "中国";
        String province = "江苏";
        String city = "苏州";
        String county = "高新区";

        pairs.put("lon", "" + lon);
        pairs.put("lat", "" + lat);
        pairs.put("ip", "" + ipStr);
        pairs.put("n", "" + nation);
        pairs.put("p", "" + province);
        pairs.put("city", "" + city);
        pairs.put("county", "" + county);

        _reqTrack_Pageview(pairs);
    }

    public void reqTrack_Pageview(
            boolean retry,
            long lon,
            long lat,
            String ipStr,
            String nation,
            String province,
            String city,
            String county
        )
    {
        // Every page field is sent as zero or empty and only location comes from the caller; here
        // the region values are put without concatenation, so nulls stay null.
        HashMap<String, String> pairs = new HashMap<String, String>();

        pairs.put("pi", "0");
        pairs.put("ci", "0");
        pairs.put("ii", "0");
        pairs.put("lc", "1");
        pairs.put("si", "sessionid");
        pairs.put("pc", "1");

        pairs.put("pn", "");
        pairs.put("ki", "0");
        pairs.put("kt", "0");
        pairs.put("c", "wifi");
        pairs.put("itu", "1");
        pairs.put("pv", "");
        pairs.put("rt", "0");
        pairs.put("ri", "");

        pairs.put("lon", "" + lon);
        pairs.put("lat", "" + lat);
        pairs.put("ip", ipStr);
        pairs.put("n", nation);
        pairs.put("p", province);
        pairs.put("city", city);
        pairs.put("county", county);

        _reqTrack_Pageview(pairs);
    }

    /**
     * Adds the same common fields as _reqTrack_Event plus page-view fields: ui, opn, screen
     * resolution, operator and sn.
     */
    public void _reqTrack_Pageview(
            HashMap<String, String> pairs
        )
    {
        /*
		 * 请求方法: POST
		 */
        String url = NetUtils.getServerUrl(m_injectedContext) + "/track/pageview.html";

        pairs.put("ak", "10001");
        pairs.put("sk", "1");
        pairs.put("ak", "1");
        String verName = Utils.getVerNameOrEmpty(m_injectedContext);
        pairs.put("av", verName);
        String lk = Utils.getUniquePsuedoID();
        MyLog.d(TAG, "lk: " + lk);

        pairs.put("lk", lk);

        pairs.put("ui", "0");
        pairs.put("opn", "");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String ct = sdf.format(Calendar.getInstance().getTime());
        pairs.put("ct", ct);
        // Resolution is width*height in pixels from the context's DisplayMetrics, e.g. 1080 by
        // 1920 gives "1080*1920".
        DisplayMetrics dm = m_injectedContext.getResources().getDisplayMetrics();
        String r = dm.widthPixels + "*" + dm.heightPixels;
        pairs.put("r", r);
        pairs.put("dt", "mb");
        pairs.put("os", "1");
        pairs.put("ops", "cmcc");
        pairs.put("sn", "");

        String postData = HttpUtil.createPostStr(pairs);

        m_injectedHttpUtilImpl.doPostAsync(hashCode(), ReqType.Track_Pageview, url, postData, m_httpListenerProxy);
    }

    private void onAsyncTaskTrack_Pageview(NetResult result)
    {
        if (result.m_success)
        {
        }
    }

    private void onNetEventTrack_Pageview(NetResult result)
    {
        if (result.m_success)
        {
        }
    }
}
