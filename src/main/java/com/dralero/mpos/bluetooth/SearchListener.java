/*
 * Callbacks for discovery results, one onSearchDevice per found device.
 */
package com.dralero.mpos.bluetooth;

public interface SearchListener {
	/**
	 * 搜索设备
	 * @param deviceInfo
	 */
	public void onSearchDevice(BluetoothDeviceInfo deviceInfo);
	
	/**
	 * 停止搜索
	 */
	public void onStopSearch();
}
