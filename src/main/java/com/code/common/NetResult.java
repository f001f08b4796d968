/*
 * Result holder for a network request, plus a listener proxy that forwards both callbacks to a
 * receiver until its reference is cleared.
 */
package com.code.common;

import java.io.ByteArrayOutputStream;

public class NetResult extends ResponseResult {

    public static enum FailType {
        InvalidUrl,
        ConnectErr,
        ReadErr,
        NotSuccessStatusCode
    }

    /**
     * Sits between a running task and the receiver, so the receiver can detach by clearing the
     * reference instead of replacing the task's listener.
     */
    public static class ListenerProxy implements Listener {
        protected Listener m_receiverRef;

        public ListenerProxy(Listener receiverRef) {
            m_receiverRef = receiverRef;
        }

        /* implements */

        @Override
        public void onAsyncTaskOnSuccess(NetResult result) {
            // Read once: clearReceiverRef may run on the main thread while this runs on the worker.
            Listener receiver = m_receiverRef;
            if(receiver != null) {
                receiver.onAsyncTaskOnSuccess(result);
            }
        }

        @Override
        public void onNetEvent(NetResult result) {
            Listener receiver = m_receiverRef;
            if(receiver != null) {
                receiver.onNetEvent(result);
            }
        }

        /**
         * After this both forwarding methods drop their calls silently.
         */
        public void clearReceiverRef() {
            m_receiverRef = null;
        }
    }

    // not all valid. 下面这些值, 不代表都是有效的
    public ByteArrayOutputStream contentBaos;
    public String contentCharset;
    public FailType failType;
    public int asyncTaskDataTag;

    public static interface Listener {

        void onAsyncTaskOnSuccess(NetResult result);

        void onNetEvent(NetResult result);
    }
}
