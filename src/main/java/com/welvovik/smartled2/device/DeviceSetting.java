/*
 * Holds the LED mode, RGB colour and alarm minute that make up a device setting. getBinData packs
 * them into a fixed six-byte array in field order. The copy constructor duplicates all five
 * fields, so one setting can be edited without changing the other.
 */
package com.welvovik.smartled2.device;

public class DeviceSetting {
	public static final int LED_MODE_ON = 0x00;
	public static final int LED_MODE_COLORFUL = 0x01;
	public static final int LED_MODE_BREATH = 0x02;
	public static final int LED_MODE_HORSE = 0x03;
	public static final int LED_MODE_FLASH = 0x04;
	public static final int LED_MODE_FLASH_COLORFUL = 0x05;
	public static final int LED_MODE_DJ = 0x06;
	public static final int LED_MODE_MUSIC = 0x07;
	
	/**
	 * Matches the six bytes that getBinData writes: mode, red, green, blue, alarm high byte, alarm
	 * low byte.
	 */
	private static final int BIN_DATA_SIZE = 6;
	
	private byte ledMode;
	private byte red;
	private byte green;
	private byte blue;
	/**
	 * Only the low 16 bits are serialised, so values above 0xFFFF lose their upper bits.
	 */
	private int  alarmMinute;
	
	public DeviceSetting() {
		
	}
	
	public DeviceSetting(DeviceSetting deviceSetting) {
		ledMode = deviceSetting.ledMode;
		red = deviceSetting.red;
		green = deviceSetting.green;
		blue = deviceSetting.blue;
		alarmMinute = deviceSetting.alarmMinute;
	}
	
	public byte getLedMode() {
		return ledMode;
	}
	public void setLedMode(byte ledMode) {
		this.ledMode = ledMode;
	}
	public byte getRed() {
		return red;
	}

	public void setRed(byte red) {
		this.red = red;
	}

	public byte getGreen() {
		return green;
	}

	public void setGreen(byte green) {
		this.green = green;
	}

	public byte getBlue() {
		return blue;
	}

	public void setBlue(byte blue) {
		this.blue = blue;
	}

	public int getAlarmMinute() {
		return alarmMinute;
	}

	public void setAlarmMinute(int alarmMinute) {
		this.alarmMinute = alarmMinute;
	}
	
	public byte[] getBinData() {
		byte[] data = new byte[BIN_DATA_SIZE];
		int index = 0;
		data[index++] = ledMode;
		data[index++] = red;
		data[index++] = green;
		data[index++] = blue;
		// The value is written big-endian. For example, 300 is 0x012C, which is written as 0x01
		// followed by 0x2C.
		data[index++] = (byte) ((alarmMinute & 0xFF00) >> 8);
		data[index++] = (byte) ((alarmMinute & 0x00FF) >> 0);
		return data;
	}
}
