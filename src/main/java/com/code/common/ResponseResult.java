/*
 * Plain holder for a request's saved identifiers, data tag, success flag and HTTP status code.
 */
package com.code.common;

public class ResponseResult {
    public int m_savedReqObjHashCode;
    public int m_savedReqType;
    public long m_savedReqDataTag;
    public boolean m_success;
    public int m_statusCode;
}
