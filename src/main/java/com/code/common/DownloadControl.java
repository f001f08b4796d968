package com.code.common;

public class DownloadControl {
    /**
     * Checked before each read, and cleared once the loop pauses.
     */
    boolean m_pendingToStop;

    public void stop() {
        this.m_pendingToStop = true;
    }
}
