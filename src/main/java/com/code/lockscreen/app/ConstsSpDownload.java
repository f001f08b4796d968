/*
 * Non-instantiable holder of the preferences file name DownloadReceiver checks ids against.
 */
package com.code.lockscreen.app;

public class ConstsSpDownload {

	public static final String SP_NAME = "download";
	
	private ConstsSpDownload() {
	}
	
}
