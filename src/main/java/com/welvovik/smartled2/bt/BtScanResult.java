/*
 * Holds one received advertisement: the device, its signal strength and the raw scan record, of
 * which only the device can be read back.
 */
package com.welvovik.smartled2.bt;

import android.bluetooth.BluetoothDevice;

/**
 * 一次扫描到的广播：设备、信号强度与广播数据
 */
public class BtScanResult {
    private BluetoothDevice mDevice;
    private int             mRssi;
    private byte[]          mScanRecord;

    public BtScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        mDevice = device;
        mRssi = rssi;
        mScanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }
}
