/*
 * Receives transfer progress: one start call, then percentage updates.
 */
package com.code.common;

public interface DownloadClient {

	void onProgressStart(DownInfo downInfo);

	void onProgressUpdate(DownInfo downInfo, float progress);
}
