/*
 * Reads and writes rows of the download table, one row per unique URL, holding bytes downloaded so
 * far, total size and a finished flag. Each method gets its database from the shared DbDownload
 * helper, prints caught database errors and falls back to doing nothing, null or an empty list. A
 * row must first exist through insertByUrlOrDefault before the update methods can change it.
 * _cursorToEntity turns result rows into Download objects and depends on the fixed column order of
 * both select statements.
 */
package com.code.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.code.common.IoUtils;
import com.code.common.MyLog;
import com.code.lockscreen.app.Utils;

import java.util.ArrayList;

public class DaoDownload {
    private static final String TAG = DaoDownload.class.getSimpleName();

    /**
     * Helper supplied by the caller; each call fetches the writable database from it.
     */
    protected DbDownload m_sharedDBRef;

    /**
     * "if not exists" lets this run against an existing table. The defaults 0, -1 and 0 give a new
     * row no progress, an unknown total and an unfinished state.
     */
    public static void initTableOrThrow(SQLiteDatabase writeDatabase) throws SQLiteException {
        String sql = "create table if not exists download(" +
                "_id integer primary key autoincrement, url text unique, haveDownBytes integer default 0, totalBytes integer default -1, finished integer default 0" +
                ");";
        writeDatabase.execSQL(sql);
    }

    public DaoDownload(DbDownload ref) {
        m_sharedDBRef = ref;
    }

    public void insertByUrlOrDefault(String url) {
        try {
            SQLiteDatabase db = m_sharedDBRef.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("url", url);
            // CONFLICT_REPLACE deletes an existing row with the same url before inserting, so a
            // second call for a known URL resets haveDownBytes to 0, totalBytes to -1 and finished
            // to 0, and gives the row a new, larger _id.
            db.insertWithOnConflict("download", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (final SQLiteException ex) {
            ex.printStackTrace();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps every column except _id, so the values suit an insert or an update keyed by url.
     */
    ContentValues _entityToValues(Download entity) {
        ContentValues values = new ContentValues();
        values.put("url", entity.m_url);
        values.put("haveDownBytes", entity.m_haveDownBytes);
        values.put("totalBytes", entity.m_totalBytes);
        values.put("finished", entity.m_finished);
        return values;
    }

    /**
     * Only an existing row changes; for an unknown url nothing is inserted and the logged count is
     * 0.
     */
    public void updateHaveDownBytesOrDefault(String url, long haveDownBytes) {
        SQLiteStatement stmt = null;
        try {
            SQLiteDatabase db = m_sharedDBRef.getWritableDatabase();
            String dmlSQL = "update download set haveDownBytes=? where url=?";
            stmt = db.compileStatement(dmlSQL);
            stmt.bindLong(1, haveDownBytes);
            stmt.bindString(2, url);
            int affectedRowCount = stmt.executeUpdateDelete();
            MyLog.d(TAG, "db: affected rows: " + affectedRowCount);
        } catch (final SQLiteException ex) {
            ex.printStackTrace();
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            IoUtils.closeSilent(stmt);
        }
    }

    public void updateFinishedOrDefault(String url, boolean finished) {
        SQLiteStatement stmt = null;
        try {
            SQLiteDatabase db = m_sharedDBRef.getWritableDatabase();
            String dmlSQL = "update download set finished=? where url=?";
            stmt = db.compileStatement(dmlSQL);
            // Stored as integer 1 or 0, matching the == 1 test in _cursorToEntity.
            stmt.bindLong(1, finished ? 1 : 0);
            stmt.bindString(2, url);
            int affectedRowCount = stmt.executeUpdateDelete();
            MyLog.d(TAG, "db: affected rows: " + affectedRowCount);
        } catch (final SQLiteException ex) {
            ex.printStackTrace();
        } catch (final Exception ex) {
            ex.printStackTrace();
        } finally {
            IoUtils.closeSilent(stmt);
        }
    }

    public Download queryItemByUrlOrNull(String url) {
        Cursor c = null;
        try {
            SQLiteDatabase db = m_sharedDBRef.getWritableDatabase();
            String[] argValues = {url};
            final String querySQL =
                    "select _id, url, haveDownBytes, totalBytes, finished from download where url=?;";
            c = db.rawQuery(querySQL, argValues);
            if (null == c) {
                return null;
            }

            // An empty result yields null; because url is unique, at most one row can match.
            if (!c.moveToFirst()) {
                return null;
            }
            return _cursorToEntity(c);
        } catch (final SQLiteException ex) {
            ex.printStackTrace();
        } finally {
            Utils.checkToCloseCursor(c);
        }
        return null;
    }

    public ArrayList<Download> queryAllOrDefault() {
        ArrayList<Download> list = new ArrayList<>();
        Cursor c = null;
        try {
            SQLiteDatabase db = m_sharedDBRef.getWritableDatabase();
            String[] argValues = {};
            final String querySQL =
                    "select _id, url, haveDownBytes, totalBytes, finished from download order by _id desc;";
            c = db.rawQuery(querySQL, argValues);
            if (null == c) {
                return list;
            }

            if (!c.moveToFirst()) {
                return list;
            }
            int count = c.getCount();
            if (count <= 0) {
                return list;
            }
            do {
                Download entity = _cursorToEntity(c);
                list.add(entity);
            } while (c.moveToNext());
            return list;
        } catch (final SQLiteException ex) {
            ex.printStackTrace();
            return list;
        } catch (final Exception ex) {
            ex.printStackTrace();
            return list;
        } finally {
            Utils.checkToCloseCursor(c);
        }
    }

    /**
     * Indexes 0 to 4 follow the column order of both select lists; reordering those columns breaks
     * this mapping. Any finished value other than 1 becomes false.
     */
    Download _cursorToEntity(Cursor c) {
        Download entity = new Download();
        entity.m_id = c.getInt(0);
        entity.m_url = c.getString(1);
        entity.m_haveDownBytes = c.getLong(2);
        entity.m_totalBytes = c.getLong(3);
        entity.m_finished = c.getInt(4) == 1 ? true : false;
        return entity;
    }
}
