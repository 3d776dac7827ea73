/*
 * Serializable holder of a found device's name and address, filled by DiscoveryReceiver for each
 * ACTION_FOUND broadcast.
 */
package com.dralero.mpos.bluetooth;

import java.io.Serializable;

public class BluetoothDeviceInfo implements Serializable{
	private String name;
	private String address;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	
}
