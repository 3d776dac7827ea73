package com.dralero.mpos.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 蓝牙广播接收器
 */
class DiscoveryReceiver extends BroadcastReceiver {
	final BluetoothController controller;
	DiscoveryReceiver(BluetoothController controller){
		this.controller = controller;
	}
	public void onReceive(Context context, Intent intent) {
		// When the adapter comes on, the call cut short by openBluetooth is replayed with the
		// values stored on the controller.
		if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
			int state = controller.adapter.getState();
			if(state==BluetoothAdapter.STATE_ON){//需要监听是否启动成功
				if(controller.mode==BluetoothController.MODE_DISCOVERY){//搜索模式
					controller.discovery(controller.context, controller.index, controller.searchListener);
				}
				if(controller.mode==BluetoothController.MODE_CONNECTION){//连接模式
					controller.connect(controller.address, controller.stateListener, controller.secure);
				}
			}
		}
		//获取蓝牙设备对象
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		// A found device carries the device extra; the end of a scan carries none.
		if(device!=null || intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)){ 
			if(intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
				BluetoothDeviceInfo deviceInfo = new BluetoothDeviceInfo();
				deviceInfo.setAddress(device.getAddress());
				deviceInfo.setName(device.getName());
				// The name can be null for a device whose name is not yet known.
				controller.searchListener.onSearchDevice(deviceInfo);
			} else if(intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)){
				controller.unregisterStateReceiver();
				// 一次扫描周期结束
			}
		} 
	}
}
