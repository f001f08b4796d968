package com.code.common;

public class DownloadControl {
    /**
     * Checked before each read, and cleared once the loop pauses. Set from the UI thread while
     * the loop runs on another, hence volatile.
     */
    volatile boolean m_pendingToStop;

    public void stop() {
        this.m_pendingToStop = true;
    }
}
