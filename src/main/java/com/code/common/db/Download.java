package com.code.common.db;

/**
 * One row of the download table.
 */
public class Download {
    public long m_id; // _id integer primary key autoincrement
    public String m_url = "";
    public long m_haveDownBytes;
    public long m_totalBytes;
    public boolean m_finished;
}
