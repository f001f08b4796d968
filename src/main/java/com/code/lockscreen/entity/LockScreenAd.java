/*
 * Plain data holder for one ad; m_apkHash alone starts null, the other strings empty.
 */
package com.code.lockscreen.entity;

public class LockScreenAd
{
    // 广告唯一标识
    public String m_id = "";

    public String m_imgUrl = "";

    public String m_apkUrl = "";

    public String m_apkHash;

    // 广告展示开始时间
    public long m_startMsUtc;
}
