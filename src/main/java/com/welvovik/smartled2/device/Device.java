/*
 * Holds a connected device's MAC and name, plus a DeviceProperty that is built from the same MAC.
 */
package com.welvovik.smartled2.device;

public class Device {
	private String mMac;
	private String mName;
	private DeviceProperty mDeviceProperty;
	
	public Device(String mac, String name) {
		mMac = mac;
		mName = name;
		
		mDeviceProperty = new DeviceProperty(mac);
	}
	
	public DeviceProperty getProperty() {
		return mDeviceProperty;
	}
	
	public String getMac() {
		return mMac;
	}
	
	public String getName() {
		return mName;
	}
}
