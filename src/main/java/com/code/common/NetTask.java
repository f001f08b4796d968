/*
 * Runs one HTTP request on an AsyncTask worker thread and fills a NetResult with the status,
 * charset and full body. The request is a GET, or a form-encoded POST when post data is given. On
 * a 200 reply the body is buffered in memory, un-gzipped if the server marks it so, and
 * onAsyncTaskOnSuccess is called from the worker thread. onPostExecute then hands the same result
 * to onNetEvent on the main thread. On failure m_success stays false and failType names the stage
 * that failed.
 */
package com.code.common;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class NetTask extends AsyncTask<Void, Void, Void>  {
	/**
	 * Written in doInBackground on the worker thread and read in onPostExecute on the main thread.
	 */
	protected volatile NetResult m_result = new NetResult();
	protected String m_url;
	/**
	 * Null means GET; any non-null value, even an empty one, makes the request a POST.
	 */
	protected String m_postData;
	protected NetResult.Listener m_listenerProxy;

	NetTask(final int reqObjHashCode, final int reqType, final String url, final String postData, final long userDataTag, NetResult.Listener listenerProxy) {
		m_result.m_savedReqObjHashCode = reqObjHashCode;
		m_result.m_savedReqType = reqType;
		m_result.m_savedReqDataTag = userDataTag;
		// Starts as failed; only a fully read 200 body sets it to true.
		m_result.m_success = false;
		m_result.contentBaos = null;

		m_url = url;
		m_postData = postData;
		m_listenerProxy = listenerProxy;
	}

	@Override
	protected Void doInBackground(Void... params) {
		URL url = null;
		try {
			url = new URL(m_url);
		} catch (MalformedURLException e){
			e.printStackTrace();
			m_result.failType = NetResult.FailType.InvalidUrl;
			return null;
		}

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			HttpUtil.commonConfig(conn);
			byte[] writeBytes = null;
			if (null != m_postData) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// Content-Length counts UTF-8 bytes, not chars: "é=1" is 3 chars but 4 bytes.
				writeBytes = m_postData.getBytes("utf-8");
				conn.setRequestProperty("Content-Length", String.valueOf(writeBytes.length));
			}
			// All headers must be set before connect; the body is written afterwards through the
			// output stream.
			conn.connect();
			if (null != writeBytes) {
				OutputStream os = null;
				try {
					os = conn.getOutputStream();
					BufferedOutputStream bos = new BufferedOutputStream(os);
					bos.write(writeBytes);
					bos.flush();
				} finally {
					IoUtils.closeSilent(os);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e){
			e.printStackTrace();
			m_result.failType = NetResult.FailType.ConnectErr;
			if (null != conn) {
				conn.disconnect();
			}
			return null;
		}
		try {
			// Non-200 codes, including other 2xx codes such as 204, fall to the default branch and
			// are reported as NotSuccessStatusCode.
			int statusCode = conn.getResponseCode();
			m_result.m_statusCode = statusCode;
			StringBuilder sb = new StringBuilder();
			HttpUtil.debugDumpResponseHeaders(sb, conn);
			HttpUtil.d(sb.toString());
			switch (statusCode) {
				case HttpURLConnection.HTTP_OK: {
					String contentEnc = conn.getContentEncoding();
					String contentCharset = "utf-8";
					String contentType = conn.getContentType();
					// charset parsing is disabled; content is always decoded as utf-8
					if (false && null != contentType && contentType.length() > 0) {
						int beginIDX = 0;
						beginIDX = contentType.indexOf("charset=");
						if (-1 != beginIDX) {
							int i = beginIDX + "charset=".length();
							beginIDX = i;
							for (; i < contentType.length(); i++) {
								char chAtI = contentType.charAt(i);
								if (';' == chAtI || ' ' == chAtI) {
									break;
								}
							}
							contentCharset = contentType.substring(beginIDX, i);
						}
					}
					m_result.contentCharset = contentCharset;
					InputStream contentStream = null;
					try {
						contentStream = conn.getInputStream();
						// Only gzip is unwrapped; a body with any other Content-Encoding is kept
						// as raw bytes.
						if ("gzip".equalsIgnoreCase(contentEnc)) {
							contentStream = new GZIPInputStream(contentStream);
						}
						BufferedInputStream bis = new BufferedInputStream(contentStream);
						byte[] buffer = new byte[1024];
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// Reads the whole body into memory in 1 KB chunks until read returns -1.
						for (;;) {
							int length = bis.read(buffer);
							if (-1 != length) {
								baos.write(buffer, 0, length);
							} else {
								break;
							}
						}
						m_result.contentBaos = baos;
						m_result.m_success = true;
						HttpUtil.d("encoding: " + contentCharset);
						HttpUtil.d(baos.toString(contentCharset));
						// Runs on the worker thread, before onPostExecute, while the body buffer
						// is still open.
						m_listenerProxy.onAsyncTaskOnSuccess(m_result);
					} finally {
						IoUtils.closeSilent(contentStream);
					}
					break;
				}
				default:
					HttpUtil.e("statusCode: " + statusCode);
					m_result.failType = NetResult.FailType.NotSuccessStatusCode;
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
			m_result.failType = NetResult.FailType.ReadErr;
		} finally {
			if(null != conn) {
				conn.disconnect();
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		m_listenerProxy.onNetEvent(m_result);
		// The body buffer is closed only after onNetEvent returns, so the listener can read it
		// during the callback.
		IoUtils.closeSilent(m_result.contentBaos);
	}
}
