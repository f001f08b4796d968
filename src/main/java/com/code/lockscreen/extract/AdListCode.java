/*
 * Fetches the lock-screen ad list from the server, caches the raw response in the files directory
 * and prefetches ad images into the cache directory, reporting to an AdPanelCode. A reqAdList
 * request is handled in two stages. onAsyncTaskOnSuccess parses the body into m_savedAdList,
 * writes the cache file, queues missing images and marks the result failed on bad data. onNetEvent
 * then hands the saved list to the panel only if the result still counts as successful.
 * loadListFromFILE and setupLastRefreshMs read back the cached list and the time of the last
 * successful write.
 */
package com.code.lockscreen.extract;

import android.content.Context;
import android.content.SharedPreferences;

import com.code.common.DownInfo;
import com.code.common.DownloadControl;
import com.code.common.HashUtils;
import com.code.common.HttpUtil;
import com.code.common.InvalidDataFail;
import com.code.common.IoUtils;
import com.code.common.MyLog;
import com.code.common.NetResult;
import com.code.lockscreen.app.SavedData;
import com.code.lockscreen.entity.LockScreenAd;
import com.code.lockscreen.net.NetUtils;
import com.code.lockscreen.net.ParserUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AdListCode implements NetResult.Listener, DownInfo.Listener
{
    private static final String TAG = AdListCode.class.getSimpleName();

    protected NetResult.ListenerProxy m_httpListenerProxy = new NetResult.ListenerProxy(this);

    protected DownInfo.ListenerProxy m_downloadListenerProxy = new DownInfo.ListenerProxy(this);

    public AdPanelCode m_interfaceRef;

    protected Context m_injectedContext;

    protected HttpUtil m_injectedHttpUtilImpl;

    /**
     * SavedData statics are captured once here, so they must be set before construction.
     */
    public AdListCode(AdPanelCode interfaceRef)
    {
        m_interfaceRef = interfaceRef;

        m_injectedContext = SavedData.s_appContext;
        m_injectedHttpUtilImpl = SavedData.s_httpUtilImpl;
    }

    /**
     * last_refresh_ms is written only after a successful cache write, so 0 means no list has been
     * cached yet.
     */
    public void setupLastRefreshMs()
    {
        SharedPreferences sp = m_injectedContext.getSharedPreferences("ad_list", Context.MODE_PRIVATE);
        m_lastRefreshMs = sp.getLong("last_refresh_ms", 0);
    }

    /**
     * Returns an empty list when no file exists; on a read or parse error the file is deleted so
     * later calls start clean, and the list is returned as the parser left it.
     */
    public ArrayList<LockScreenAd> loadListFromFILE()
    {
        File datFILE = new File(m_injectedContext.getFilesDir(), "adList.dat");
        MyLog.d(TAG, "path: " + datFILE.getAbsolutePath() + ", exist: " + datFILE.exists());

        ArrayList<LockScreenAd> list = new ArrayList<LockScreenAd>();

        if (datFILE.exists())
        {
            try
            {
                String jsonStr = IoUtils.readStrOrThrow(datFILE, "utf-8");
                ParserUtils.parseLockScreenAdOrThrow(list, jsonStr);
            } catch (IOException e)
            {
                e.printStackTrace();
                MyLog.e(TAG, "read fail: " + datFILE.getAbsolutePath());
                datFILE.delete();
            } catch (InvalidDataFail fail)
            {
                fail.printStackTrace();
                datFILE.delete();
            }
        }

        return list;
    }

    interface ReqType
    {
        int AdList = 1;
    }

    /**
     * These values overlap ReqType's, but arrive through the separate download listener, so they
     * cannot clash.
     */
    interface DownType
    {
        int AdImg = 1;
    }

    @Override
    public void onAsyncTaskOnSuccess(NetResult result)
    {
        switch (result.m_savedReqType)
        {
        case ReqType.AdList:
            onAsyncTaskAdList(result);
            break;
        }
    }

    @Override
    public void onNetEvent(NetResult result)
    {
        switch (result.m_savedReqType)
        {
        case ReqType.AdList:
            onNetEventAdList(result);
            break;
        }
    }

    public long m_lastRefreshMs;

    // parsed in onAsyncTaskAdList(), handed over in onNetEventAdList()
    protected ArrayList<LockScreenAd> m_savedAdList;

    public void reqAdList(boolean retry)
    {
        // A GET with no parameters; its type AdList routes both stages of the result.
        String url = NetUtils.getServerUrl(m_injectedContext) + "/ad/shelf/5/_search";

        m_injectedHttpUtilImpl.doGetAsync(hashCode(), ReqType.AdList, url, m_httpListenerProxy);
    }

    private void onAsyncTaskAdList(NetResult result)
    {
        try
        {
            // The whole body is decoded with the response's charset; null is passed as the target
            // and the parser's returned list is used.
            String jsonStr = new String(result.contentBaos.toByteArray(), result.contentCharset);
            ArrayList<LockScreenAd> list = ParserUtils.parseLockScreenAdOrThrow(null, jsonStr);

            // setup: m_savedAdList
            m_savedAdList = list;

            // Writing only after a successful parse means an invalid response never replaces the
            // cached list, and a write failure is absorbed inside writeOutJson without failing the
            // request.
            writeOutJson(m_injectedContext, result);

            for (LockScreenAd item : list)
            {
                // Image files are named by the hash of their URL, so an ad whose image is already
                // cached starts no download.
                File imgFile = new File(m_injectedContext.getCacheDir(), HashUtils.getHash(item.m_imgUrl));

                if (!imgFile.exists())
                {
                    // lazy loading
                    m_injectedHttpUtilImpl.doDownloadAsync(hashCode(), DownType.AdImg,
                            item.m_imgUrl, imgFile, m_downloadListenerProxy,
                            0, new DownloadControl());
                }
            }

        } catch (InvalidDataFail e)
        {
            // no list to hand on: the request failed
            result.m_success = false;
        } catch (IOException e)
        {
            // Clearing m_success makes onNetEventAdList skip the panel; if this happens after
            // parsing, m_savedAdList keeps the list, which is not handed on.
            result.m_success = false;
        }
    }

    private static void writeOutJson(Context injectedContext, NetResult result)
            throws IOException
    {
        // The same file loadListFromFILE reads.
        File datFILE = new File(injectedContext.getFilesDir(), "adList.dat");
        MyLog.d(TAG, "path: " + datFILE.getAbsolutePath());
        File parentDirFILE = datFILE.getParentFile();
        parentDirFILE.mkdirs();

        FileOutputStream fos = null;
        try
        {
            try
            {
                // The bytes are written exactly as received, while loadListFromFILE reads them
                // back as UTF-8.
                fos = new FileOutputStream(datFILE);
                result.contentBaos.writeTo(fos);
                fos.flush();

                SharedPreferences sp = injectedContext.getSharedPreferences("ad_list", Context.MODE_PRIVATE);
                // commit() runs synchronously, after the flush, so the timestamp is recorded only
                // for a completed write.
                sp.edit().putLong("last_refresh_ms", System.currentTimeMillis()).commit();

                MyLog.d(TAG, "write ok, exists: " + datFILE.exists());
            }
            catch (IOException ex)
            {
                // The partial file is removed and the error swallowed, leaving no cache and the
                // previous timestamp.
                ex.printStackTrace();
                datFILE.delete();
                return;
            }
        }
        finally
        {
            // Runs on both paths, including the early return above.
            IoUtils.closeSilent(fos);
        }
    }

    private void onNetEventAdList(NetResult result)
    {
        if (result.m_success)
        {
            // m_savedAdList ready: >> in onAsyncTaskAdList() >>
            m_interfaceRef.onAdListLoaded(m_savedAdList);

            m_savedAdList = null;
        }
        else
        {
        }
    }

    /**
     * Unlike the prefetch loop, this downloads even if the URL-hashed cache file already exists.
     */
    public void reqAdImg(String adImgUrl)
    {
        File imgFile = new File(m_injectedContext.getCacheDir(), HashUtils.getHash(adImgUrl));

        m_injectedHttpUtilImpl.doDownloadAsync(hashCode(), DownType.AdImg,
                adImgUrl, imgFile, m_downloadListenerProxy,
                0, new DownloadControl());
    }

    @Override
    public void onDownloadStart(DownInfo senderResult)
    {

    }

    @Override
    public void onProgressStart(DownInfo senderResult)
    {

    }

    @Override
    public void onProgressUpdate(DownInfo senderResult, float progress)
    {

    }

    /**
     * Completion status is not checked, so the panel gets the URL for every download of this type
     * that ends.
     */
    @Override
    public void onDownloadEnd(DownInfo result)
    {

        switch (result.m_savedReqType)
        {
        case DownType.AdImg:
            m_interfaceRef.onAdImgLoaded(result.m_savedReqUrl);
            break;
        }
    }
}
