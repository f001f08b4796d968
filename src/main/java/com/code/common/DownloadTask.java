/*
 * Runs one HTTP download as an AsyncTask. onPreExecute registers it, and doInBackground streams
 * the response body into the target file through downloadInBackground. That method reports
 * progress back through this task's DownloadClient methods, which publish it to the UI thread for
 * the listener. The outcome is written onto the shared DownInfo (m_statusCode, failType,
 * m_success, m_haveDownBytes) rather than returned. A DownloadControl flag lets another thread
 * pause the loop, and a later task can resume from m_haveDownBytes.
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
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

public class DownloadTask extends AsyncTask<Void, Float, Void> implements DownloadClient {
	
	/**
	 * Keyed by request URL. A second task for the same URL replaces the earlier entry.
	 */
	public static HashMap<String, DownInfo> s_downInfoMap = new HashMap<String, DownInfo>();
	protected volatile DownInfo m_downInfo = new DownInfo();
	protected DownInfo.Listener m_listenerProxy;
	protected DownloadControl m_downControl;
	/**
	 * Raised in onPreExecute and lowered in onPostExecute, both of which AsyncTask runs on the
	 * main thread.
	 */
	public static int s_downCount;

	/**
	 * Takes a DownInfo whose URL, file and resume offset are already set. On return, failType is
	 * null and m_success is true for a finished or resumed body. UserPaused marks a stop request.
	 * Any other failType names the stage that failed.
	 */
	public static void downloadInBackground(DownInfo downInfo,
			DownloadClient downloadClient, DownloadControl downControl) {

		downInfo.m_status  = DownInfo.Status.Downloading;
		HttpURLConnection conn = null;
		try {

			// Records how far the request got, so the IOException handler can map the failure to a
			// FailType.
			int curStep = 0;
			try {
				URL url = new URL(downInfo.m_savedReqUrl);
				curStep = 1;
				conn = (HttpURLConnection) url.openConnection();
				HttpUtil.commonConfig(conn);

				// Asks the server to resume from the saved offset. For example, 4096 bytes already
				// saved sends "bytes=4096-". A server that ignores it answers 200 and the file is
				// rewritten from the start.
				if (downInfo.m_haveDownBytes > 0) {
					conn.setRequestProperty("Range", "bytes="
							+ downInfo.m_haveDownBytes + "-");
				}

				conn.connect();

				curStep = 2;
				int statusCode = conn.getResponseCode();
				downInfo.m_statusCode = statusCode;

				StringBuilder sbRspHeaders = new StringBuilder();
				HttpUtil.debugDumpResponseHeaders(sbRspHeaders, conn);
				HttpUtil.d(sbRspHeaders.toString());

				switch (statusCode) {
				// A 304 sets neither failType nor m_success.
				case HttpURLConnection.HTTP_NOT_MODIFIED:
					break;
				// Full body. The file is opened with FileOutputStream, which truncates it, and the
				// byte count restarts at 0 even if a resume was requested.
				case HttpURLConnection.HTTP_OK:
					String contentEncoding = conn.getContentEncoding();
					// On sending "Content-Encoding", "gzip": Use
					// GzipInputStream
					// to unzip

					long totalBytes = conn.getContentLength();
					InputStream is = null;
					FileOutputStream outStream = null;
					curStep = 3;
					try {
						is = conn.getInputStream();

						if ("gzip".equalsIgnoreCase(contentEncoding)) {
							is = new GZIPInputStream(is);
						}

						curStep = 4;
						if (downInfo.m_savedWriteOutFILE.exists() != true) {
							File dirFILE = downInfo.m_savedWriteOutFILE
									.getParentFile();
							if (dirFILE.exists() != true && dirFILE.mkdirs() != true) {
								downInfo.failType = DownInfo.FailType.DownloadFileCreateErr;
							}

							if (downInfo.m_savedWriteOutFILE.createNewFile() != true) {
								downInfo.failType = DownInfo.FailType.DownloadFileCreateErr;
							}
						}

						outStream = new FileOutputStream(downInfo.m_savedWriteOutFILE);
						BufferedOutputStream outStreamBuffered = new BufferedOutputStream(
								outStream);

						curStep = 5;

						// Runs at most once. The break skips the transfer when the file could not
						// be created, leaving m_success false.
						do {
							if (downInfo.failType != null) {
								break;
							}

							InputStream isBfr = new BufferedInputStream(is);

							long readedBytes = 0;
							downInfo.m_totalBytes = totalBytes;
							float progress = 0;
							final int kBuffSize = 2048;
							byte[] bs = new byte[kBuffSize];
							downInfo.m_totalBytes = totalBytes;
							downloadClient.onProgressStart(downInfo);
							do {
								// Checked before every read. The flag is cleared so the same
								// control can drive the next download. m_haveDownBytes keeps the
								// offset for resuming.
								if (downControl.m_pendingToStop) {
									downInfo.failType = DownInfo.FailType.UserPaused;
									// Reset the control's state, ready for next
									// operation.
									downControl.m_pendingToStop = false;
									break;
								}

								int nReadedBytes = 0;
								curStep = 6;
								if (-1 != (nReadedBytes = isBfr.read(bs))) {
									readedBytes += nReadedBytes;
									downInfo.m_haveDownBytes = readedBytes;
									curStep = 7;
									outStreamBuffered.write(bs, 0,
											nReadedBytes);
									// Uses long division before the float conversion, so 1000 of
									// 4000 bytes gives 25. Updates are published only when
									// progress has risen by at least 2 points. Starting from 0, a
									// value of 1 is skipped and 2 is sent.
									float tmpPrg = readedBytes * 100 / totalBytes;
									tmpPrg = Math.min(tmpPrg, 100);

									if (tmpPrg - progress >= 2.0f) {
										progress = tmpPrg;
										downloadClient.onProgressUpdate(
												downInfo, progress);
									}

								} else {
									break;
								}
							} while (true);

							// The finally closes only outStream, so bytes still held by the buffer
							// must be flushed here. A failure here is a write failure.
							curStep = 7;
							outStreamBuffered.flush();
							if (downInfo.failType != DownInfo.FailType.UserPaused) {
								downInfo.m_success = true;
							}

						} while (false);
					} finally {
						IoUtils.closeSilent(is);
						IoUtils.closeSilent(outStream);
					}
					break;
				// Resumed body. Writing continues at the saved offset, and the count starts from
				// m_haveDownBytes instead of 0.
				case HttpURLConnection.HTTP_PARTIAL:
					contentEncoding = conn.getContentEncoding();
					// On sending "Content-Encoding", "gzip": Use
					// GzipInputStream
					// to unzip

					InputStream is2 = null;
					RandomAccessFile writeOutFile = null;
					curStep = 3;
					try {
						is2 = conn.getInputStream();
						if ("gzip".equalsIgnoreCase(contentEncoding)) {
							is2 = new GZIPInputStream(is2);
						}

						curStep = 4;
						if (downInfo.m_savedWriteOutFILE.exists() != true) {
							File dirFILE = downInfo.m_savedWriteOutFILE
									.getParentFile();
							if (dirFILE.exists() != true && dirFILE.mkdirs() != true) {
								downInfo.failType = DownInfo.FailType.DownloadFileCreateErr;
							}

							if (downInfo.m_savedWriteOutFILE.createNewFile() != true) {
								downInfo.failType = DownInfo.FailType.DownloadFileCreateErr;
							}
						}

						writeOutFile = new RandomAccessFile(
								downInfo.m_savedWriteOutFILE, "rw");
						writeOutFile.seek(downInfo.m_haveDownBytes);

						curStep = 5;

						do {
							if (downInfo.failType != null) {
								break;
							}

							InputStream isBfr = new BufferedInputStream(is2);

							long readedBytes = downInfo.m_haveDownBytes;
							String rawContentRange = conn.getHeaderField("Content-Range");
							// The total comes from Content-Range. -1 is used when the header is
							// absent and is also passed to Utils.getTotalBytes.
							long rangeTotalBytes = rawContentRange != null ? Utils
									.getTotalBytes(rawContentRange, -1L) : -1L;
							downInfo.m_totalBytes = rangeTotalBytes;
							float progress = (readedBytes * 100)
									/ rangeTotalBytes;
							final int kBuffSize = 2048;
							byte[] bs = new byte[kBuffSize];
							downInfo.m_totalBytes = rangeTotalBytes;
							downloadClient.onProgressStart(downInfo);
							do {
								if (downControl.m_pendingToStop) {
									downInfo.failType = DownInfo.FailType.UserPaused;
									// Reset the control's state, ready for next
									// operation.
									downControl.m_pendingToStop = false;
									break;
								}
								
								int nReadedBytes = 0;
								curStep = 6;
								if (-1 != (nReadedBytes = isBfr.read(bs))) {
									readedBytes += nReadedBytes;
									downInfo.m_haveDownBytes = readedBytes;
									curStep = 7;
									writeOutFile.write(bs, 0, nReadedBytes);
									float tmpPrg = (readedBytes * 100) / rangeTotalBytes;
									tmpPrg = Math.min(tmpPrg, 100);

									if (tmpPrg - progress >= 2.0f) {
										progress = tmpPrg;
										downloadClient.onProgressUpdate(
												downInfo, progress);
									}

								} else {
									break;
								}
							} while (true);

							// A body read to its end counts as success. A pause does not.
							if (downInfo.failType != DownInfo.FailType.UserPaused) {
								downInfo.m_success = true;
							}
						} while (false);
					} finally {
						IoUtils.closeSilent(is2);
						IoUtils.closeSilent(writeOutFile);
					}

					break;
				default:
					HttpUtil.e("statusCode: " + statusCode);
					downInfo.failType = DownInfo.FailType.NotSuccessStatusCode;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				downInfo.failType = DownInfo.FailType.InvalidUrl;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// Step 1 is the connection and 2–6 are reads, except step 4, file creation. Step 7
				// is writing to the file.
				switch (curStep) {
				case 1:
					downInfo.failType = DownInfo.FailType.ConnectErr;
					break;
				case 2:
				case 3:
				case 5:
				case 6:
					downInfo.failType = DownInfo.FailType.ReadErr;
					break;
				case 4:
					downInfo.failType = DownInfo.FailType.DownloadFileCreateErr;
					break;
				case 7:
					downInfo.failType = DownInfo.FailType.DownloadFileWriteErr;
					break;
				default:
					break;
				}
			}
		} finally {
			// Runs on every path, including pause and failure.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Copies the request into a fresh DownInfo. haveDownBytes is the resume offset; a value of 0
	 * or below sends no Range header.
	 */
	public DownloadTask(int reqObjHashCode, int reqType, String url,
			long dataTag, File writeOutFILE,
			DownInfo.Listener listenerProxy, long haveDownBytes, DownloadControl downControl) {
		this.m_downInfo.m_savedReqObjHashCode = reqObjHashCode;
		this.m_downInfo.m_savedReqType = reqType;
		this.m_downInfo.m_savedReqDataTag = dataTag;
		this.m_downInfo.m_success = false;
		this.m_downInfo.m_savedWriteOutFILE = writeOutFILE;
		this.m_downInfo.m_savedReqUrl = url;
		this.m_downInfo.m_haveDownBytes = haveDownBytes;

		this.m_listenerProxy = listenerProxy;
		this.m_downControl = downControl;

	}

	@Override
	protected void onPreExecute() {
		
		// Registering here, on the main thread, makes the DownInfo visible through the map before
		// the background work starts.
		s_downCount++;
		s_downInfoMap.put(m_downInfo.m_savedReqUrl, m_downInfo);
		m_listenerProxy.onDownloadStart(m_downInfo);
	}

	@Override
	protected Void doInBackground(Void... params) {
		downloadInBackground(m_downInfo, this, m_downControl);
		return null;
	}

	// values[0]: 0 为开始, 1 为进度更新; values[1]: 进度
	@Override
	protected void onProgressUpdate(Float... values) {
		// 用于界面的更新操作
		Float type = values[0];
		Float progress = values[1];
		// The first value selects the callback: 0 maps to a start and 1 to an update. Other codes
		// are ignored.
		switch (type.intValue()) {
		case 0:
			m_listenerProxy.onProgressStart(m_downInfo);
			break;
		case 1:
			m_listenerProxy.onProgressUpdate(m_downInfo, progress);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onPostExecute(Void result) {
		s_downCount--;
		// Set whether the download succeeded, failed or paused. The listener must inspect failType
		// and m_success.
		m_downInfo.m_status = DownInfo.Status.DownEnd;
		m_listenerProxy.onDownloadEnd(m_downInfo);
	}

	@Override
	public void onProgressStart(DownInfo downInfo) {
		// Called from the background thread. publishProgress hands the value to onProgressUpdate
		// on the main thread.
		publishProgress(0.0f, 0.0f);
	}

	@Override
	public void onProgressUpdate(DownInfo downInfo, float progress) {
		publishProgress(1.0f, progress);
	}
	
	
	
}
