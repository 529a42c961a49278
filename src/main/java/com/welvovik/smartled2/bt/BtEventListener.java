/*
 * Callbacks BtManager fires for each matching advertisement and when a timed scan expires.
 */
package com.welvovik.smartled2.bt;

public interface BtEventListener {
    /**
     * 扫描到新设备
     * @param scanResult
     */
    public abstract void onDeviceFound(BtScanResult scanResult);

    public abstract void onScanFinish();
}
