/*
 * Holds shared constants for this package: a service UUID string, a scan time, a low battery level
 * and a sync flag. It also maps a signal strength in dBm to a level from 0 to 4.
 */
package com.welvovik.smartled2.comm;

import android.content.Context;

public class Config {
	
	public static final String UUID_NRF_UART  = "6E400001-B5A3-F393-E0A9-E50E24DCCA9E";	//nrf51822的UART服务

	public static final int BT_SCAN_TIME = 5000;
	
	public static final int LOW_BATTERY_LEVEL = 5;
	public static final boolean SYNC_CONTROL_ENABLE = true;		//多灯光同步控制使能
	
	private static Context mContext = null;
	
	/**
	 * Stores the given context in a static field; no other shown code reads it.
	 */
	public static void init(Context context) {
		mContext = context;
	}
	
	/**
	 * 获取信号强度等级
	 * @param rssi	信号强度dbm
	 * @return		信号强度等级
	 */
	public static int getRssiLevel(int rssi) {
		int rssiLevel = 0;
		// Each threshold is strict, so -70 itself gives level 3, and -75 passes the second test,
		// which also gives 3. Anything at -94 or lower gives 0.
		if (rssi > -70) {
			rssiLevel = 4;
        } else if (rssi > -78) {
        	rssiLevel = 3;
        } else if (rssi > -86) {
        	rssiLevel = 2;
        } else if (rssi > -94) {
        	rssiLevel = 1;
        } else {
        	rssiLevel = 0;
        }
		return rssiLevel;
	}
}
