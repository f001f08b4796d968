/*
 * Shows a fixed list of five downloads, each row with download, redownload and pause buttons, a
 * progress bar and a status line. A download tap reads the stored byte count for the row's URL
 * from the download table (inserting a row when none exists), picks a file under external storage
 * and starts an async HTTP download that reports through m_downListenerProxy and is stopped
 * through the row's own control object. The listener callbacks write progress and success back to
 * the table and, when the affected row lies in the range the scroll listener last recorded, hand a
 * refresh to m_handler, whose interface is onRefresUi. Each row's state is read from
 * DownloadTask.s_downInfoMap by URL at bind time. onCreate must run before any callback arrives,
 * since it creates the table access object, the adapter and the handler those callbacks use.
 */
package com.code.lockscreen;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.code.common.DownInfo;
import com.code.common.DownloadControl;
import com.code.common.DownloadTask;
import com.code.common.HashUtils;
import com.code.common.HttpUtil;
import com.code.common.MyLog;
import com.code.common.db.DaoDownload;
import com.code.common.db.DbDownload;
import com.code.common.db.Download;
import com.code.lockscreen.app.UpdateDownUiHandler;
import com.code.lockscreen.app.Utils;

import java.io.File;
import java.util.ArrayList;

public
class TestDownloadActivity extends AppCompatActivity implements
    View.OnClickListener, DownInfo.Listener, UpdateDownUiHandler.Interface
{
    private static final String TAG = TestDownloadActivity.class.getSimpleName();

    /**
     * Built around this activity; every download started by download() gets this proxy as its
     * listener, and onDestroy clears its receiver.
     */
    private DownInfo.ListenerProxy m_downListenerProxy = new DownInfo.ListenerProxy(this);
    /**
     * One instance shared by all rows; each call passes its own URL, file, start offset and
     * control.
     */
    HttpUtil m_httpUtil = new HttpUtil();
    /**
     * Set in onCreate; keeps per URL the bytes already downloaded and a finished flag, and
     * download() reads the byte count back as the resume offset.
     */
    DaoDownload m_daoDownload;
    UpdateDownUiHandler m_handler;
    /**
     * Holds the visible row range the three download callbacks compare against before asking for a
     * refresh.
     */
    MyScrollListener m_scrollListener = new MyScrollListener();

    MyAdapter m_adapter;

    @Override
    protected
    void onCreate(Bundle in)
    {
        super.onCreate(in);

        Context context = getApplicationContext();
        DbDownload dbDown = new DbDownload(context, null);
        m_daoDownload = new DaoDownload(dbDown);
        setContentView(R.layout.activity_test_download);

        ListView listview = (ListView)findViewById(R.id.list);
        m_adapter = new MyAdapter();
        listview.setAdapter(m_adapter);
        listview.setOnScrollListener(m_scrollListener);

        // Made here, since a row that starts off screen reports progress once scrolled into view.
        m_handler = new UpdateDownUiHandler();
        m_handler.setInterface(this);
    }

    @Override
    public
    void finish()
    {
        MyLog.d(TAG, "finish");
        // Only a request; the runtime may run the collection later or not at all.
        System.gc();
        super.finish();
    }

    @Override
    protected
    void onDestroy()
    {
        super.onDestroy();
        // Detach from the proxy and the handler, because downloads started here still hold the
        // proxy after the activity goes away, finished or recreated.
        m_downListenerProxy.clearReceiverRef();
        if (m_handler != null) {
            m_handler.setInterface(null);
        }
    }

    @Override
    public
    void onRefresUi(UpdateDownUiHandler sender)
    {
        // Rebinds the shown rows, so each one reads its current state from s_downInfoMap again in
        // getView.
        m_adapter.notifyDataSetChanged();
    }

    //////////////////////////////////////////////////////////////////////////
    // Implements view.OnClick

    @Override
    public void onClick(View view)
    {
    }

    //////////////////////////////////////////////////////////////////////////
    // Implements DownInfo.Listener
    @Override
    public
    void onDownloadStart(DownInfo senderResult)
    {
        // urlToPos gives -1 for a URL not in the list, and -1 is below any first visible index, so
        // such a callback never triggers a refresh.
        final int pos = m_adapter.urlToPos(senderResult.m_savedReqUrl);
        if (pos >= m_scrollListener.m_firstVisibleIdx && pos
            <= m_scrollListener.m_lastVisibleIdx) {
            m_handler.checkToStart();
        }
    }

    @Override
    public
    void onProgressStart(DownInfo senderResult)
    {

    }

    @Override
    public
    void onProgressUpdate(DownInfo senderResult, float percent)
    {
        // Saved before the visibility check so rows that are off screen still keep a resume offset
        // for the next download() call.
        m_daoDownload.updateHaveDownBytesOrDefault(senderResult.m_savedReqUrl, senderResult.m_haveDownBytes);
        final int pos = m_adapter.urlToPos(senderResult.m_savedReqUrl);
        if (pos >= m_scrollListener.m_firstVisibleIdx && pos
            <= m_scrollListener.m_lastVisibleIdx) {
            m_handler.checkToStart();
        }
    }

    @Override
    public
    void onDownloadEnd(DownInfo result)
    {
        MyLog.d(TAG, "onDownloadEnd: ");
        // Only success marks the URL finished; a pause or failure leaves the stored byte count, so
        // a later tap on either button resumes from it.
        if (result.m_success) {
            m_daoDownload.updateFinishedOrDefault(result.m_savedReqUrl, true);
        }
        final int pos = m_adapter.urlToPos(result.m_savedReqUrl);
        // The upper bound is one past the last shown row, so with rows 2 to 4 shown, positions 2
        // through 5 pass.
        if (pos >= m_scrollListener.m_firstVisibleIdx && pos
            <= m_scrollListener.m_lastVisibleIdx) {
            // Logged only for rows in the recorded range.
            if (result.m_success)
                MyLog.d(TAG, "ok");
            else
                MyLog.d(TAG, "fail: " + result.failType);

            m_handler.checkToStart();
        }
    }

    //////////////////////////////////////////////////////////////////////////
    static
    class DownData
    {
        public String m_text;
        public String m_url;
        /**
         * One per row, reused by every download of that row: download() hands it to
         * doDownloadAsync and the pause button calls stop() on it.
         */
        public DownloadControl m_downControl = new DownloadControl();

        public
        DownData(String text, String url)
        {
            m_text = text;
            m_url = url;
        }
    }

    //////////////////////////////////////////////////////////////////////////

    class MyAdapter extends BaseAdapter implements View.OnClickListener
    {
        /**
         * Filled once in the constructor and never changed, so positions stored in button tags
         * stay valid indexes.
         */
        ArrayList<DownData> m_toShowList = new ArrayList<DownData>();

        /**
         * Five fixed entries with labels "1" to "5"; a label is only shown as row text, while the
         * URL keys the map, the table and urlToPos.
         */
        public
        MyAdapter()
        {
            String url = "http://cdn2.down.apk.gfan.com/asdf/Pfiles/2015/11/24/1085035_6b47db44-e4e5-4a29-8383-f0a1700d4f66.apk";
            m_toShowList.add(new DownData("1", url));

            url = "http://hz.yun.ftn.qq.com/ftn_handler/39bc25d30544a0a7daec7c7b9511705e0fba67e90e271a71fac8278b37df0502/?fname=1973_James%20Blunt_All%20The%20Lost%20Souls.mp3&from=30111&version=2.0.0.2&uin=123456789";
            m_toShowList.add(new DownData("2", url));
            url = "http://szmail.yun.ftn.qq.com/ftn_handler/947993a2dbdc8e0d44d55602c8e2f6f33eff4f28f7e7830986da1e340b9fadc9/?fname=%e6%9c%80%e7%82%ab%e6%b0%91%e6%97%8f%e9%a3%8e_%e5%87%a4%e5%87%b0%e4%bc%a0%e5%a5%87_%e6%88%91%e4%bb%8e%e8%8d%89%e5%8e%9f%e6%9d%a5.mp3&from=30111&version=2.0.0.2&uin=123456789";
            m_toShowList.add(new DownData("3", url));
            url = "http://tj-btfs-yun-ftn.weiyun.com/ftn_handler/f648716b285cb1f7430034dc810ac3d210a1c43717cf25535c4807084be93b2d79bcbaa021bb074f59076ceb30a72400dfb1ad7d427dfb50ba986841e2753ccb/?fname=%e6%8a%93%e7%8b%82_%e4%ba%94%e6%9c%88%e5%a4%a9_%e7%a6%bb%e5%bc%80%e5%9c%b0%e7%90%83%e8%a1%a8%e9%9d%a2%20Jump.mp3&from=30013&version=2.0.0.2&uin=123456789";
            m_toShowList.add(new DownData("4", url));
            url = "http://xa.yun.ftn.qq.com/ftn_handler/8dc478790361f78ab4242142d11e170997ce89769eb0090e9e9a7c1e1357c84e/?fname=%e5%bc%a0%e9%9f%b6%e6%b6%b5%20-%20%e5%af%93%e8%a8%80.mp3&from=30111&version=2.0.0.2&uin=123456789";
            m_toShowList.add(new DownData("5", url));
        }

        @Override
        public
        int getCount()
        {
            return m_toShowList.size();
        }

        @Override
        public
        Object getItem(int position)
        {
            return m_toShowList.get(position);
        }

        @Override
        public
        long getItemId(int position)
        {
            // Rows are fixed, so the position serves as a stable id.
            return position;
        }

        @Override
        public
        View getView(int position, View convertView, ViewGroup parent)
        {
            // Listeners are attached only when a row is inflated, since the adapter itself handles
            // all three buttons and finds the row from the view's tag set at the end of getView.
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.view_down, null);
                convertView.findViewById(R.id.down).setOnClickListener(this);
                convertView.findViewById(R.id.redown).setOnClickListener(this);
                convertView.findViewById(R.id.pause).setOnClickListener(this);
            }
            DownData downData = m_toShowList.get(position);
            // No map entry for this URL is shown the same as status 0: only the download button
            // and no status text.
            DownInfo downInfo = DownloadTask.s_downInfoMap
                    .get(downData.m_url);

            View view = convertView.findViewById(R.id.text);
            TextView txtView = (TextView)view;
            txtView.setText(downData.m_text);

            if (downInfo == null) {
                convertView.findViewById(R.id.down).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.redown)
                        .setVisibility(View.GONE);
                convertView.findViewById(R.id.pause)
                        .setVisibility(View.GONE);
                ((TextView)convertView.findViewById(R.id.status_text))
                        .setText("");
            } else {
                // Status codes: 0 idle, 1 waiting, 2 downloading, 3 stopping, 4 ended. Only 2
                // shows pause.
                switch (downInfo.m_status) {
                    case 0:
                        convertView.findViewById(R.id.down).setVisibility(View.VISIBLE);
                        convertView.findViewById(R.id.redown)
                                .setVisibility(View.GONE);
                        convertView.findViewById(R.id.pause)
                                .setVisibility(View.GONE);
                        ((TextView)convertView.findViewById(R.id.status_text))
                                .setText("");
                        break;
                    case DownInfo.Status.WaitDown:
                        convertView.findViewById(R.id.down)
                                .setVisibility(View.GONE);
                        convertView.findViewById(R.id.redown)
                                .setVisibility(View.GONE);
                        convertView.findViewById(R.id.pause)
                                .setVisibility(View.GONE);
                        ((TextView)convertView.findViewById(R.id.status_text))
                                .setText("等待下载...");
                        break;
                    case DownInfo.Status.Downloading:
                        convertView.findViewById(R.id.down)
                                .setVisibility(View.GONE);
                        convertView.findViewById(R.id.redown)
                                .setVisibility(View.GONE);
                        convertView.findViewById(R.id.pause)
                                .setVisibility(View.VISIBLE);
                        ((TextView)convertView.findViewById(R.id.status_text))
                                .setText("下载中...");
                        break;
                    case DownInfo.Status.WaitPause:
                        convertView.findViewById(R.id.down)
                                .setVisibility(View.GONE);
                        convertView.findViewById(R.id.redown)
                                .setVisibility(View.GONE);
                        convertView.findViewById(R.id.pause)
                                .setVisibility(View.GONE);
                        ((TextView)convertView.findViewById(R.id.status_text))
                                .setText("正在暂停...");
                        break;
                    case DownInfo.Status.DownEnd:
                        // An ended download with no failType counts as success and shows no
                        // buttons; otherwise UserPaused shows the download button again and any
                        // other failType shows redownload, both of which go through download() and
                        // resume from the stored bytes.
                        if (downInfo.failType == null) {
                            convertView.findViewById(R.id.down)
                                    .setVisibility(View.GONE);
                            convertView.findViewById(R.id.redown)
                                    .setVisibility(View.GONE);
                            convertView.findViewById(R.id.pause)
                                    .setVisibility(View.GONE);
                            ((TextView)convertView
                                    .findViewById(R.id.status_text))
                                    .setText("下载成功");
                        } else {
                            switch (downInfo.failType) {
                                case UserPaused:
                                    convertView
                                            .findViewById(R.id.down)
                                            .setVisibility(View.VISIBLE);
                                    convertView
                                            .findViewById(R.id.redown)
                                            .setVisibility(View.GONE);
                                    convertView
                                            .findViewById(R.id.pause)
                                            .setVisibility(View.GONE);
                                    ((TextView)convertView
                                            .findViewById(R.id.status_text))
                                            .setText("");
                                    break;
                                default:
                                    convertView
                                            .findViewById(R.id.down)
                                            .setVisibility(View.GONE);
                                    convertView
                                            .findViewById(R.id.redown)
                                            .setVisibility(View.VISIBLE);
                                    convertView
                                            .findViewById(R.id.pause)
                                            .setVisibility(View.GONE);
                                    ((TextView)convertView
                                            .findViewById(R.id.status_text))
                                            .setText("下载失败...");
                                    break;
                            }
                        }
                        break;
                }
            }
            // Set on every bind, since a recycled row still shows the bar of the row it held.
            ProgressBar progress = (ProgressBar)convertView.findViewById(R.id.prg1);
            progress.setProgress(downInfo == null ? 0 : downInfo.getPercent());
            // Rewritten on every bind because a recycled row's buttons still carry the position of
            // the row they showed before.
            convertView.findViewById(R.id.down).setTag(position);
            convertView.findViewById(R.id.redown).setTag(position);
            convertView.findViewById(R.id.pause).setTag(position);
            return convertView;
        }

        @Override
        public
        void onClick(View view)
        {
            int viewID = view.getId();
            switch (viewID) {
                case R.id.down:
                case R.id.redown:
                    // Download and redownload share one path; resuming versus starting over
                    // depends only on what download() finds in the table.
                    int pos = (Integer)view.getTag();
                    download(pos);
                    break;
                case R.id.pause:
                    pos = (Integer)view.getTag();
                    // The pause button is shown only in the Downloading branch, which needs a map
                    // entry for this URL.
                    DownData downData = m_toShowList.get(pos);
                    downData.m_downControl.stop();
                    DownInfo downInfo = DownloadTask.s_downInfoMap
                            .get(downData.m_url);
                    // Marked as stopping at once so the row shows the stopping text until the
                    // download ends and reports through onDownloadEnd.
                    downInfo.m_status = DownInfo.Status.WaitPause;
                    m_adapter.notifyDataSetChanged();
                    break;
            }
        }

        /**
         * Starts or resumes the download for row pos, using the table row for its URL as the start
         * offset and creating that row on first use.
         */
        void download(int pos)
        {
            DownData downData = m_toShowList.get(pos);
            String fileName = Utils
                    .getUrlFileNameOrEmpty(downData.m_url);
            Download download = m_daoDownload
                    .queryItemByUrlOrNull(downData.m_url);
            long haveDownBytes = 0;
            // A URL with no table row starts at byte 0 and gets a row, which later progress
            // updates fill in.
            if (download == null)
                m_daoDownload.insertByUrlOrDefault(downData.m_url);
            else
                haveDownBytes = download.m_haveDownBytes;

            // With no file name in the URL, the URL's hash names the file, so repeated taps for
            // one URL use the same path the stored byte count refers to.
            if (fileName.isEmpty())
                fileName = HashUtils.getHash(downData.m_url);
            File outFile = new File(Environment.getExternalStorageDirectory(),
                    fileName);
            m_httpUtil.doDownloadAsync(0, 1, downData.m_url,
                    outFile, m_downListenerProxy,
                    haveDownBytes, downData.m_downControl);
            // Rebinds rows so this one shows whatever s_downInfoMap now holds for its URL.
            m_adapter.notifyDataSetChanged();
        }

        /**
         * Linear scan by exact URL match; the first matching position wins and -1 means no row.
         */
        public
        int urlToPos(String url)
        {
            int count = m_toShowList.size();
            for (int i = 0; i < count; ++i) {
                DownData idata = m_toShowList.get(i);
                if (idata.m_url.equals(url))
                    return i;
            }
            return -1;
        }
    }

    static
    class MyScrollListener implements AbsListView.OnScrollListener
    {
        /**
         * Both stay 0 until onScroll first reports, so only position 0 passes the callbacks' range
         * check.
         */
        public int m_firstVisibleIdx;
        public int m_lastVisibleIdx;

        @Override
        public
        void onScrollStateChanged(AbsListView view, int scrollState)
        {

        }

        @Override
        public
        void onScroll(
                AbsListView view, int firstVisibleItem, int
                visibleItemCount, int totalItemCount
        )
        {
            m_firstVisibleIdx = firstVisibleItem;
            // First index plus visible count, one past the last shown row: 2 and 3 visible gives
            // 5.
            m_lastVisibleIdx = m_firstVisibleIdx + visibleItemCount;
        }
    }

}
