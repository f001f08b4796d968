/*
 * Plain data holder for one store resource; every String field starts as empty text, not null.
 */
package com.code.lockscreen.entity;

public class LockStoreItem
{
    public String m_id = "";

    public String m_name = "";

    // 资源文件地址
    public String m_fileUrl = "";

    // 资源文件校验值
    public String m_fileHash = "";

    // 资源文件大小， 单位：byte
    public long m_fileSize;

    // 资源缩略地址
    public String m_thumbUrl = "";

    // 资源类型
    public int m_resType;

}
