/*
 * Holds a charging flag and an integer power value, which default to false and 0.
 */
package com.welvovik.smartled2.device;

public class DeviceStatus {
	private boolean isCharging;
	private int power;
	
	public boolean isCharging() {
		return isCharging;
	}
	public void setCharging(boolean isCharging) {
		this.isCharging = isCharging;
	}
	public int getPower() {
		return power;
	}
	public void setPower(int power) {
		this.power = power;
	}
}
