/*
 * Groups a device's basic info, status and setting. The constructor creates all three, keying the
 * basic info by the given MAC. Setters can replace any part afterwards.
 */
package com.welvovik.smartled2.device;

public class DeviceProperty {
	private DeviceBasicInfo basicInfo;
	private DeviceStatus status;
	private DeviceSetting setting;
	
	public DeviceProperty(String mac) {
		basicInfo = new DeviceBasicInfo(mac);
		status = new DeviceStatus();
		setting = new DeviceSetting();
	}
	
	public DeviceBasicInfo getBasicInfo() {
		return basicInfo;
	}
	public void setBasicInfo(DeviceBasicInfo basicInfo) {
		this.basicInfo = basicInfo;
	}
	public DeviceStatus getStatus() {
		return status;
	}
	public void setStatus(DeviceStatus status) {
		this.status = status;
	}
	public DeviceSetting getSetting() {
		return setting;
	}
	public void setSetting(DeviceSetting setting) {
		this.setting = setting;
	}
}
