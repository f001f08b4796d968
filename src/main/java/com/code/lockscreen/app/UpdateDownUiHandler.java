/*
 * Coalesces UI refresh requests during downloads into at most one callback per second.
 * checkToStart marks a refresh pending and, if idle, refreshes at once and schedules message 1.
 * Each tick delivers any pending refresh and reschedules while a listener is set and
 * DownloadTask.s_downCount is nonzero; otherwise it clears m_running so the next checkToStart
 * restarts.
 */
package com.code.lockscreen.app;

import android.os.Handler;
import android.os.Message;

import com.code.common.DownloadTask;
import com.code.common.MyLog;

public class UpdateDownUiHandler extends Handler
{
    private static final String TAG = UpdateDownUiHandler.class.getSimpleName();

    public Interface m_interfaceRef;

    public boolean m_running;

    public boolean m_toUpdateUi;

    public interface Interface
    {
        void onRefresUi(UpdateDownUiHandler sender);
    }

    /**
     * The no-argument Handler constructor binds to the creating thread's Looper, so onRefresUi
     * runs on that thread.
     */
    public UpdateDownUiHandler()
    {

    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what)
        {
        case 1:
            MyLog.d(TAG, "handleMessage");
            _checkToUpdateUi();

            if (m_interfaceRef != null && DownloadTask.s_downCount != 0)
            {
                sendEmptyMessageDelayed(1, 1000);
            }
            else
            {
                MyLog.d(TAG, "=== stop");
                m_running = false;
            }
            break;
        default:
            super.handleMessage(msg);
            break;
        }
    }

    void _checkToUpdateUi()
    {
        if (m_toUpdateUi)
        {
            _tellRefresuUi();
            m_toUpdateUi = false;
        }
    }

    void _start()
    {
        m_running = true;
        _checkToUpdateUi();
        sendEmptyMessageDelayed(1, 1000);
    }

    public void checkToStart()
    {
        // Example: three calls within one second give one immediate refresh and one at the next
        // tick.
        m_toUpdateUi = true;
        if (!m_running)
            _start();
    }

    public void setInterface(Interface owner)
    {
        m_interfaceRef = owner;
    }

    void _tellRefresuUi()
    {
        if (m_interfaceRef != null)
            m_interfaceRef.onRefresUi(this);
    }
}
