/*
 * Holds the state of one download: URL, target file, byte counts, status and failure reason, on
 * top of the fields inherited from ResponseResult. A Listener receives the lifecycle callbacks,
 * and ListenerProxy can sit between the caller and the real receiver.
 */
package com.code.common;

import java.io.File;

public class DownInfo extends ResponseResult {
	private static final String TAG = DownInfo.class.getSimpleName();

	/**
	 * Forwards each callback to the wrapped receiver if one is set. Without a receiver, the
	 * callback is dropped.
	 */
	public static class ListenerProxy implements Listener {
		protected Listener m_receiverRef;

		public ListenerProxy() {
		}

		public ListenerProxy(Listener l) {
			this.m_receiverRef = l;
		}

		@Override
		public void onDownloadStart(DownInfo downInfo) {
			if (m_receiverRef != null) {
				m_receiverRef.onDownloadStart(downInfo);
			}
		}

		@Override
		public void onProgressStart(DownInfo downInfo) {
			if (m_receiverRef != null) {
				m_receiverRef.onProgressStart(downInfo);
			}
		}

		@Override
		public void onProgressUpdate(DownInfo downInfo, float progress) {
			if (m_receiverRef != null) {
				m_receiverRef.onProgressUpdate(downInfo, progress);
			}
		}

		@Override
		public void onDownloadEnd(DownInfo downInfo) {
			if (m_receiverRef != null) {
				m_receiverRef.onDownloadEnd(downInfo);
			}
		}

		/**
		 * After this call, later callbacks are ignored rather than delivered to the old receiver.
		 */
		public void clearReceiverRef() {
			m_receiverRef = null;
		}
	}

	public interface Listener {
		public void onDownloadStart(DownInfo downInfo);

		void onProgressStart(DownInfo downInfo);

		void onProgressUpdate(DownInfo downInfo, float progress);

		void onDownloadEnd(DownInfo downInfo);
	}

	public enum FailType {
		InvalidUrl, ConnectErr, DownloadFileCreateErr, DownloadFileWriteErr, ReadErr, NotSuccessStatusCode, UserPaused
	}

	public interface Status {
		int WaitDown = 1;
		int Downloading = 2;
		int WaitPause = 3;
		int DownEnd = 4;
	}

	// / <summary>
	// / 应用下载
	// / </summary>
	public long m_totalBytes = -1;
	/**
	 * Starts at -1 so that getPercent reports 0 until a count is known.
	 */
	public long m_haveDownBytes = -1;
	public File m_savedWriteOutFILE;// 保存的下载文件
	public String m_savedReqUrl;// 请求的URL
	public FailType failType;
	public int m_status = Status.WaitDown;// 下载的状态

	/**
	 * Uses integer percent with truncation. For example, 512 of 2048 bytes gives 25. It returns 0
	 * while the total is unknown (-1 or 0) or the downloaded count is still negative.
	 */
	public int getPercent() {
		int percent = 0;
		if (m_haveDownBytes >= 0 && m_totalBytes > 0) {
			percent = (int) (m_haveDownBytes * 100 / m_totalBytes);
		}
		return percent;
	}
}
