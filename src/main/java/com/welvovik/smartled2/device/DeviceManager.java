/*
 * Tracks the connected devices in a list keyed by MAC, plus one current device, through a lazily
 * created shared instance. Connect and disconnect callbacks keep both in step. Disconnecting the
 * current device clears it, and a connect always makes the new device current.
 */
package com.welvovik.smartled2.device;

import java.util.ArrayList;
import java.util.List;

public class DeviceManager {
	
	public final static String DEVICE_PROP_UPDATE = "com.welvovik.fishfinder.device.DEVICE_PROP_UPDATE";
	
	private static DeviceManager mInstance;
	
	private List<Device> mDevices = new ArrayList<Device>();
	private Device mCurDevice;
	
	private DeviceManager() {
		
	}
	
	public static DeviceManager getInstance() {
		if (mInstance == null) 
			mInstance = new DeviceManager();
		return mInstance;
	}
	
	/**
	 * The current device is always replaced by a fresh Device. If the MAC is already listed, the
	 * list keeps its older entry, so the two objects differ.
	 */
	public void onNewDeviceConnected(String mac, String name) {
		mCurDevice = new Device(mac, name);
		//check if device with the same mac already exist
		for (Device d : mDevices) {
			if (d.getMac().equals(mac)) {
				return;
			}
		}
		//not exist
		mDevices.add(mCurDevice);
	}
	
	public void onDeviceDisconnected(String mac) {
		for (Device d : mDevices) {
			if (d.getMac().equals(mac)) {
				if (mCurDevice != null && mCurDevice.getMac().equals(mac)) {
					mCurDevice = null;
				}
				// Removal happens inside the for-each loop, so the break that follows is needed to
				// avoid a ConcurrentModificationException.
				mDevices.remove(d);
				break;
			}
		}
	}
	
	public void onCurDeviceChange(Device d) {
		mCurDevice = d;
	}
	
	public Device getCurDevice() {
		return mCurDevice;
	}
	
	/**
	 * Returns the list itself, so callers see later connects and disconnects.
	 */
	public List<Device> getConnectedDevices() {
		return mDevices;
	}
	
	public int getConnectedDevCount() {
		return mDevices.size();
	}
	
}
