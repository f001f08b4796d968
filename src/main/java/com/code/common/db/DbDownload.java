/*
 * Opens download.db at schema version 1 and creates the download table when the file is first
 * created; onUpgrade does nothing, so raising DB_VER leaves existing tables unchanged.
 */
package com.code.common.db;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbDownload extends SQLiteOpenHelper  {
    private static final int DB_VER = 1;
    private static final String TAG = DbDownload.class.getSimpleName();
    private static String DB_NAME = "download.db";

    public DbDownload(Context context, DatabaseErrorHandler handler) {
        super(context, DB_NAME, null, DB_VER, handler);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DaoDownload.initTableOrThrow(db);
        return;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        return;
    }
}
