/*
 * Reacts to DownloadManager broadcasts for finished downloads and clicked download notifications
 * by opening the downloaded file, but only when its id is recorded as a key in the download
 * preferences file. Each id goes through checkIsMyId. APK files open with the package-installer
 * MIME type, and other files open with the media type DownloadManager reports. The intent starts a
 * new task because a receiver has no activity of its own. Any failure in that check is printed and
 * swallowed.
 */
package com.code.lockscreen.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

public class DownloadReceiver extends BroadcastReceiver {

	private static final String TAG = DownloadReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
			// A missing extra yields 0, which is then looked up like any other id.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			checkIsMyId(id, context);
        } else if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
		    long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
		    // A notification click may cover several downloads, and each is checked on its own.
		    for (long id : ids) {
		    	checkIsMyId(id, context);
		    }
		}
	}
	
	private void checkIsMyId(long id, Context context) {
		try {
			SharedPreferences sp = context.getSharedPreferences(ConstsSpDownload.SP_NAME, Context.MODE_PRIVATE);
			// The key is the decimal id string: download 42 matches key "42". Only the key's
			// presence matters, not its value.
			if (sp.contains(id+"")) {
				DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				Uri downloadFileUri = dManager.getUriForDownloadedFile(id);
				// --------------------------------------------------------------------------------
				if (downloadFileUri.getPath().toLowerCase().endsWith(".apk")) {
					Intent it = new Intent(Intent.ACTION_VIEW);
					it.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(it);
				} else {
					// Falls back to the media type recorded for this download. The cursor is
					// closed in finally even if the query throws.
					String mimeType = null;
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(id);
					Cursor c = null;
					try {
			            c = dManager.query(query);
			            if (c != null && c.moveToFirst()) {
			            	mimeType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
			            }
			        } finally {
			            Utils.checkToCloseCursor(c);
			        }
					// ----------------------------------------------------------------------------
					if (mimeType != null && mimeType.length() > 0) {
						Intent it = new Intent(Intent.ACTION_VIEW);
						it.setDataAndType(downloadFileUri, mimeType);
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(it);
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
}
