/*
 * Downloads one URL into a file on an AsyncTask worker, resuming with an HTTP Range request when a
 * byte offset was set before execution. After connecting, the status code picks the write path:
 * 200 rewrites the file from byte 0, 206 seeks to the offset and continues, and 304 ends with
 * nothing written. m_downStep records the current stage, so a caught IOException maps to a
 * FailType, and reaching DownStep.Success is what isSuccess reports. The first listener gets
 * start, progress and end callbacks on the main thread; the second gets only the end.
 */
package com.code.common;

import android.os.AsyncTask;

import com.code.lockscreen.app.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class FileDownTask extends AsyncTask<Void/*ParamType*/, Float/*ProgressType*/, Void/*ResultType*/> {

    /**
     * Stages of a download, set in this order; the stage set just before a call decides which
     * FailType an IOException from that call becomes.
     */
    static interface DownStep {
        int InitUrl = 0;
        int ConnUrl = 1;
        int ReadStatusCode = 2;
        int GetSocketStream = 3;
        int EnsureToSaveDir = 4;
        int ReadSocketData = 5;
        int WriteOutData = 6;
        int Success = 7;
    }

    /**
     * Codes kept in m_failType; None (0) stays when the download succeeds or the server answers
     * 304.
     */
    static interface FailType {
        int None = 0;
        int InvalidUrl = 1;
        int ConnectErr = 2;
        int DownFileCreateErr = 3;
        int DownFileWriteErr = 4;
        int NetDataReadErr = 5;
        int NotSuccessStatusCode = 6;
        int CancelByUser = 7;
    }

    /**
     * onDownStart, onDownProgressStart and onDownProgress go only to the first listener, and
     * onDownEnd goes to both; AsyncTask runs all of them on the main thread.
     */
    public static interface Listener {
        void onDownStart(FileDownTask task);
        void onDownProgressStart(FileDownTask task);
        void onDownProgress(FileDownTask task, float percent);
        void onDownEnd(FileDownTask task);
    }

    /**
     * Runs on the worker thread right after a complete body was written, before the streams are
     * closed and before onDownEnd.
     */
    public static interface ToExecuteOnDownSuccess {
        void executeOnBackground(FileDownTask task);
    }

    /* ------------ data item ------------ */

    protected long m_haveDownBytes;
    protected int m_downStep;
    protected int m_failType;

    /**
     * Stays 0 when no response code was read, as after a bad URL or a failed connect.
     */
    protected int m_statusCode;
    /**
     * Set from Content-Length on 200 and from Content-Range on 206; -1 when the length is unknown.
     */
    protected long m_totalBytes;

    /**
     * volatile because cancelDown writes it on the caller thread while the read loop polls it on
     * the worker; the loop checks it once per 2048-byte chunk, so a cancel takes effect only
     * between reads.
     */
    protected volatile int m_userCancelFlag;     // 0(default) -> 1(do cancel) -> 2(on cancel;)

    /* ------------ param ------------ */

    protected long m_dataTag;
    protected String m_url;
    protected File m_toSavePathFILE;
    protected Listener m_listenerProxy1;
    protected Listener m_listenerProxy2OrNull;
    protected ToExecuteOnDownSuccess m_toExecuteOrNull;

    /**
     * listenerProxy1 is called without a null check, so it must be non-null; listenerProxy2OrNull
     * may be null.
     */
    public FileDownTask(long dataTag, String url, File toSavePathFILE,
                        Listener listenerProxy1, Listener listenerProxy2OrNull) {
        m_dataTag = dataTag;
        m_url = url;
        m_toSavePathFILE = toSavePathFILE;

        m_listenerProxy1 = listenerProxy1;
        m_listenerProxy2OrNull = listenerProxy2OrNull;
    }

    /**
     * Count of bytes already on disk; set it before execute. A value above 0 adds a Range header,
     * and on a 206 reply writing resumes at this offset; the read loops overwrite it with the
     * running count.
     */
    public void setupHaveDownBytes(long haveDownBytes) {
        m_haveDownBytes = haveDownBytes;
    }

    /**
     * Set before execute, since the hook is read on the worker thread when the download succeeds.
     */
    public void setupToExecuteOnDownSuccess(ToExecuteOnDownSuccess toExecute) {
        m_toExecuteOrNull = toExecute;
    }

    @Override
    protected void onPreExecute() {
        m_listenerProxy1.onDownStart(this);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        _downloadInBackground();
        return null;
    }

    /**
     * Sets m_downStep before each call that can throw, so the IOException handler below can tell
     * connect, read, directory and write failures apart; every exit disconnects in finally.
     */
    void _downloadInBackground() { // on background
        m_downStep = DownStep.InitUrl;
        URL url = null;
        HttpURLConnection urlConn = null;
        try {
            url = new URL(m_url);

            m_downStep = DownStep.ConnUrl;
            urlConn = (HttpURLConnection) url.openConnection();

            // config url conn
            HttpUtil.commonConfig(urlConn);
            // With 281821 bytes already saved this sends "Range: bytes=281821-", asking for the
            // rest of the file.
            if(m_haveDownBytes > 0){
                urlConn.setRequestProperty("Range", "bytes=" + m_haveDownBytes + "-");
            }

            // start http request
            urlConn.connect();

            m_downStep = DownStep.ReadStatusCode;
            int statusCode = urlConn.getResponseCode();
            m_statusCode = statusCode;

            // debug
            StringBuilder tmpLogBuilder = new StringBuilder();
            HttpUtil.debugDumpResponseHeaders(tmpLogBuilder, urlConn);
            HttpUtil.d(tmpLogBuilder.toString());

            // 304 returns with m_failType still None and m_downStep at ReadStatusCode, so
            // isSuccess is false; 206 resumes, 200 writes the whole body, and any other code is
            // logged and recorded as NotSuccessStatusCode.
            switch(statusCode){
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                    return;
                case HttpURLConnection.HTTP_PARTIAL:
                    _downFile_206(urlConn);
                    break;
                case HttpURLConnection.HTTP_OK:
                    _downFile_200(urlConn);
                    break;
                default:{
                    HttpUtil.e("statusCode: " + statusCode);
                }
                m_failType = FailType.NotSuccessStatusCode;
                break;
            }
        } catch(MalformedURLException e){
            e.printStackTrace();
            m_failType = FailType.InvalidUrl;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch(IOException e){
            e.printStackTrace();
            // GetSocketStream and ReadSocketData both become NetDataReadErr; a stage not listed
            // leaves m_failType unchanged.
            switch(m_downStep){
                case DownStep.ConnUrl:
                    m_failType = FailType.ConnectErr;
                    break;
                case DownStep.ReadStatusCode:
                case DownStep.GetSocketStream:
                case DownStep.ReadSocketData:
                    m_failType = FailType.NetDataReadErr;
                    break;
                case DownStep.EnsureToSaveDir:
                    m_failType = FailType.DownFileCreateErr;
                    break;
                case DownStep.WriteOutData:
                    m_failType = FailType.DownFileWriteErr;
                    break;
            }
        } finally{
            if(urlConn != null) {
                urlConn.disconnect();
            }
        }
    }

    /**
     * Writes the full body from byte 0: FileOutputStream truncates an existing file, so earlier
     * partial data is replaced, also when a Range was sent and the server answered 200.
     */
    void _downFile_200(HttpURLConnection urlConn) throws IOException {
        String contentEnc = urlConn.getContentEncoding();
        long contentLen = urlConn.getContentLength();

        InputStream is = null; // content
        FileOutputStream fos = null; // write out
        try {
            // read content
            m_downStep = DownStep.GetSocketStream;
            is = urlConn.getInputStream();
            // commonConfig asks for gzip explicitly, so a gzip body arrives still compressed and
            // must be unwrapped here.
            if ("gzip".equalsIgnoreCase(contentEnc)) {
                is = new GZIPInputStream(is);
            }

            // check save parent dir
            m_downStep = DownStep.EnsureToSaveDir;
            // Creates missing parent directories and the empty file; an IOException thrown here
            // becomes DownFileCreateErr through m_downStep.
            if (!m_toSavePathFILE.exists()) {
                File dirFILE = m_toSavePathFILE.getParentFile();
                if (!dirFILE.exists() && !dirFILE.mkdirs()) {
                    throw new IOException(dirFILE.getAbsolutePath() + " not exists, and create fail!");
                }
                if (!m_toSavePathFILE.createNewFile()) {
                    throw new IOException(m_toSavePathFILE.getAbsolutePath() + " not exists, and create fail!");
                }
            }
            fos = new FileOutputStream(m_toSavePathFILE);
            BufferedOutputStream bfos = new BufferedOutputStream(fos);
            BufferedInputStream bis = new BufferedInputStream(is);

            // read/write data
            long readedBytes = 0;
            // getContentLength returns an int and gives -1 when the server sends no length.
            m_totalBytes = contentLen;
            float progress = 0f;

            byte[] buffer = new byte[2048];
            int length;

            // progress start: type 0, progress 0
            publishProgress(0f, 0f);
            boolean breakAtCancelByUser = false;
            while (true) {
                // Taking the cancel sets the flag to 2, so cancelDown can no longer change it.
                if (1 == m_userCancelFlag) {
                    m_userCancelFlag = 2;
                    breakAtCancelByUser = true;
                    break;
                }

                // read data
                m_downStep = DownStep.ReadSocketData;
                length = bis.read(buffer);
                if (-1 == length) { // read to end
                    break;
                }
                readedBytes += length;
                m_haveDownBytes = readedBytes;

                // write out data
                m_downStep = DownStep.WriteOutData;
                bfos.write(buffer, 0, length);

                // Whole-percent value from long division, widened to float: 1500 of 4000 bytes
                // gives 150000 / 4000 = 37. The min caps it at 100 when more bytes arrive than the
                // declared length.
                float tmpPrg = (100L * readedBytes) / m_totalBytes;
                tmpPrg = Math.min(tmpPrg, 100f);
                if (tmpPrg - progress >= 2f) {
                    publishProgress(1f, tmpPrg);
                }
            }
            // Flushes the buffered stream, since closing only fos in finally would drop bytes
            // still held in bfos. This also runs on cancel, so partial data stays on disk. A
            // failure here is a write failure.
            m_downStep = DownStep.WriteOutData;
            bfos.flush();
            // Success is set before the hook runs, so isSuccess already reads true inside
            // executeOnBackground.
            if (!breakAtCancelByUser) {
                m_downStep = DownStep.Success;
                _toExecuteOnDownSuccess();
            } else {
                m_failType = FailType.CancelByUser;
            }
        } finally {
            IoUtils.closeSilent(is);
            IoUtils.closeSilent(fos);
        }
    }

    /**
     * Resumes a partial file: both the write position and the byte count start at m_haveDownBytes,
     * so progress and m_haveDownBytes cover the whole file, not just this response.
     */
    void _downFile_206(HttpURLConnection urlConn) throws IOException {
        String contentEnc = urlConn.getContentEncoding();

        InputStream is = null; // content
        RandomAccessFile writeOutFile = null; // write out
        try {
            // read content
            m_downStep = DownStep.GetSocketStream;
            is = urlConn.getInputStream();
            if ("gzip".equalsIgnoreCase(contentEnc)) {
                is = new GZIPInputStream(is);
            }

            // check save parent dir
            m_downStep = DownStep.EnsureToSaveDir;
            if (!m_toSavePathFILE.exists()) {
                File dirFILE = m_toSavePathFILE.getParentFile();
                if (!dirFILE.exists() && !dirFILE.mkdirs()) {
                    throw new IOException(dirFILE.getAbsolutePath() + " not exists, and create fail!");
                }
                if (!m_toSavePathFILE.createNewFile()) {
                    throw new IOException(m_toSavePathFILE.getAbsolutePath() + " not exists, and create fail!");
                }
            }
            // Mode "rw" keeps the bytes already on disk, and seek puts the next write right after
            // them; with 281821 bytes saved, the first chunk lands at offset 281821.
            writeOutFile = new RandomAccessFile(m_toSavePathFILE, "rw");
            writeOutFile.seek(m_haveDownBytes);
            BufferedInputStream bis = new BufferedInputStream(is);

            // read/write data
            long readedBytes = m_haveDownBytes;
            // Content-Range: bytes 281821-2672722/2672723
            {
                // The value after the slash is the full file size; parsing is left to
                // Utils.getTotalBytes with -1 as its fallback, and a missing header also gives -1.
                String contentRangeVal = urlConn.getHeaderField("Content-Range");
                if(contentRangeVal != null) {
                    m_totalBytes = Utils.getTotalBytes(contentRangeVal, -1L);
                } else {
                    m_totalBytes = -1L;
                }
            }
            // Starting percent of the part already on disk; with the header above, 28182100 /
            // 2672723 gives 10, so the first update comes at 12%.
            float progress = 100L * readedBytes / m_totalBytes;

            byte[] buffer = new byte[2048];
            int length;

            // progress start: type 0, progress 0
            publishProgress(0f, 0f);
            boolean breakAtCancelByUser = false;
            while (true) {
                if (1 == m_userCancelFlag) {
                    m_userCancelFlag = 2;
                    breakAtCancelByUser = true;
                    break;
                }

                // read data
                m_downStep = DownStep.ReadSocketData;
                length = bis.read(buffer);
                if (-1 == length) { // read to end
                    break;
                }
                readedBytes += length;
                m_haveDownBytes = readedBytes;

                // write out data
                m_downStep = DownStep.WriteOutData;
                // RandomAccessFile writes go straight to the file, so unlike the 200 path there is
                // no flush before close.
                writeOutFile.write(buffer, 0, length);

                float tmpPrg = (100L * readedBytes) / m_totalBytes;
                tmpPrg = Math.min(tmpPrg, 100f);
                if (tmpPrg - progress >= 2f) {
                    publishProgress(1f, tmpPrg);
                }
            }
            if (!breakAtCancelByUser) {
                m_downStep = DownStep.Success;
                _toExecuteOnDownSuccess();
            } else {
                m_failType = FailType.CancelByUser;
            }
        } finally {
            IoUtils.closeSilent(is);
            IoUtils.closeSilent(writeOutFile);
        }
    }

    @Override
    protected void onProgressUpdate(Float... params) {
        // params[0] is the kind (0 start, 1 progress) and params[1] the percent; both travel as
        // Float because AsyncTask has one progress type.
        float type = params[0];
        float progress = params[1];
        switch((int)type) {
            case 0:{ // progress start
                m_listenerProxy1.onDownProgressStart(this);
                break;
            }
            case 1: { // progress
                m_listenerProxy1.onDownProgress(this, progress);
                break;
            }
        }
    }

    /**
     * Called on the worker thread from both write paths; does nothing when no hook was set.
     */
    void _toExecuteOnDownSuccess() {
        if(m_toExecuteOrNull != null) {
            m_toExecuteOrNull.executeOnBackground(this);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the main thread after every outcome, user cancel and failures included, because
        // cancelDown only stops the read loop and does not cancel the AsyncTask; isSuccess and
        // getFailType are final here.
        m_listenerProxy1.onDownEnd(this);
        if(m_listenerProxy2OrNull != null) {
            m_listenerProxy2OrNull.onDownEnd(this);
        }
    }

    /* ------------ utils ------------ */

    public long getDataTag() {
        return m_dataTag;
    }

    public String getUrl() {
        return m_url;
    }

    public File getToSavePathFILE() {
        return m_toSavePathFILE;
    }

    public void cancelDown() {
        // Only moves the flag from 0 to 1, so repeated calls change nothing; a cancel made after
        // the read loop ended has no effect.
        if(m_userCancelFlag == 0) {
            m_userCancelFlag = 1;
        }
    }

    public int getStatusCode() {
        return m_statusCode;
    }

    public long getTotalBytes() {
        return m_totalBytes;
    }

    public boolean isSuccess() {
        // True only after the read loop reached end of stream without a cancel.
        return m_downStep == DownStep.Success;
    }

    public int getFailType() {
        return m_failType;
    }
}
