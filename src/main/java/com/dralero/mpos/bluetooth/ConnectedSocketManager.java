/*
 * A lazily made, process-wide singleton that keeps the current Bluetooth socket so that any code
 * can close it through stop.
 */
package com.dralero.mpos.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.dralero.mpos.util.Logger;

import java.io.IOException;

/**
 * The one holder of the connected socket and of the listener of that link; stop() closes the
 * socket, which ends the reading thread.
 */
public class ConnectedSocketManager {
	private static ConnectedSocketManager instance;
	private StateListener listener;
	private BluetoothSocket socket;

	/**
	 * Synchronized on the class, so two threads never make two instances.
	 */
	public static synchronized ConnectedSocketManager getInstance() {
		if (instance == null) {
			instance = new ConnectedSocketManager();
		}
		return instance;
	}

	/**
	 * The setters and stop lock the same instance, so a stop and a setSocket on different threads
	 * run one after the other.
	 */
	public synchronized void setListener(StateListener listener) {
		this.listener = listener;
	}

	public synchronized void setSocket(BluetoothSocket socket) {
		this.socket = socket;
	}

	/**
	 * A failed close is logged and the socket is still dropped; a second stop finds null and does
	 * nothing.
	 */
	public synchronized void stop() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Logger.error("ConnectedSocketManager", "close() of connected socket failed");
			}
			socket = null;
		}
	}
}
