/*
 * Owns the streams of an open socket: run hands the input stream to BluetoothController.openRead,
 * which reads frames until the link fails, and write sends bytes from the caller's thread and
 * reports CONNECT_LOST on failure.
 */
package com.dralero.mpos.bluetooth;

import android.bluetooth.BluetoothSocket;

import com.dralero.mpos.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class ConnectedThread extends Thread {
    private InputStream inputStream;
    private OutputStream outputStream;
    BluetoothController controller;

    /**
     * Stream failures propagate, so connected() can report CONNECT_LOST instead of starting the
     * thread.
     */
    ConnectedThread(BluetoothController controller, BluetoothSocket socket) throws IOException {
        this.controller = controller;
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }
    
    @Override
    public void run() {
    	controller.openRead(inputStream);
    } 
    /** 
     * Write to the connected OutStream.
     * @param buffer  The bytes to write
     */
    public void write(byte[] buffer) {
        try {
            outputStream.write(buffer);
            outputStream.flush();
        } catch (IOException e) {
            Logger.error("BluetoothController", "Exception during write" + "\n" + e);
            controller.setState(BluetoothController.STATE_CONNECT_LOST);
        }
    }
}
