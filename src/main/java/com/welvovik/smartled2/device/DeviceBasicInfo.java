/*
 * Describes a device: its MAC, product ID, and MCU and Bluetooth firmware versions. The
 * constructor sets only the MAC. The three int fields read 0 until their setters are called.
 * DeviceProperty creates one of these for each device.
 */
package com.welvovik.smartled2.device;

public class DeviceBasicInfo {
	private String mac;
	private int productId;
	private int mcuFirmwareVer;
	private int btFirmwareVer;
	
	public DeviceBasicInfo(String mac) {
		this.mac = mac;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public int getMcuFirmwareVer() {
		return mcuFirmwareVer;
	}

	public void setMcuFirmwareVer(int mcuFirmwareVer) {
		this.mcuFirmwareVer = mcuFirmwareVer;
	}

	public int getBtFirmwareVer() {
		return btFirmwareVer;
	}

	public void setBtFirmwareVer(int btFirmwareVer) {
		this.btFirmwareVer = btFirmwareVer;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}
}
