/*
 * Abstract receiver for the outcome of a sent message (response, timeout or interruption), with a
 * destroy flag that, once set, never clears.
 */
package com.welvovik.smartled2.bt;

public abstract class BtMsgSendCallback {
    private boolean destroy;

    public boolean isDestroy() {
        return  destroy;
    }

    public void destroy() {
        destroy = true;
    }

    public abstract void onSendFinish(boolean responseValid, byte[] data);
    public abstract void onSendTimeout();
    public abstract void onSendInterrupted();
}
