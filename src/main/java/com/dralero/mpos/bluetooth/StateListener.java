/*
 * Callback for changes of the Bluetooth link's state, given as an int code.
 */
package com.dralero.mpos.bluetooth;

/**
 * Hears the link's state: one of BluetoothController's STATE_ constants.
 */
public interface StateListener {
	public void onStateChange(int state);
}
