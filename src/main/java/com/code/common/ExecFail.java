/*
 * A checked exception that carries an int code naming the failed step; the code stays zero until
 * setCode is called.
 */
package com.code.common;

/**
 * A failed operation, with a code telling which step failed.
 */
public class ExecFail extends Exception {

    protected int m_code;

    public ExecFail() {
    }

    public ExecFail(String msg) {
        super(msg);
    }

    public void setCode(int code) {
        m_code = code;
    }
}
