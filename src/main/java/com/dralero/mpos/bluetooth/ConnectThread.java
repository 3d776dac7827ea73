/*
 * Opens the RFCOMM socket for BluetoothController.connect on its own thread. The constructor
 * chooses how the socket is created from the secure flag and the SDK level. run stops discovery
 * and blocks in connect. On success it hands the socket to controller.connected; on failure it
 * closes the socket and reports STATE_DISCONNECT. cancel closes the socket from another thread.
 */
package com.dralero.mpos.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;

import com.dralero.mpos.util.Logger;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.UUID;

@SuppressLint("NewApi")
class ConnectThread extends Thread {
   private final BluetoothSocket socket;
   private final BluetoothDevice device;
   final BluetoothController controller;
   public ConnectThread(BluetoothController controller, BluetoothDevice device, boolean secure) {
       this.controller = controller;
       this.device = device;
       BluetoothSocket tmp = null;
       try { 
           // Without the secure flag, API levels up to HONEYCOMB get an insecure RFCOMM socket and
           // later ones the standard RFCOMM socket for the SPP UUID. With the flag, the non-public
           // BluetoothSocket constructor is called through reflection with fixed arguments.
           if (controller.getSdkVersion() <= Build.VERSION_CODES.HONEYCOMB && !secure) {
					tmp = device
							.createInsecureRfcommSocketToServiceRecord(UUID
									.fromString(BluetoothController.SPP_UUID));
					
				} else if (controller.getSdkVersion() > Build.VERSION_CODES.HONEYCOMB && !secure) {
					tmp = device.createRfcommSocketToServiceRecord(UUID
							.fromString(BluetoothController.SPP_UUID));
				} else {
					Constructor constructor = Class.forName(
							"android.bluetooth.BluetoothSocket")
							.getDeclaredConstructor(
									new Class[] { int.class, int.class,
											boolean.class, boolean.class,
											BluetoothDevice.class, int.class,
											ParcelUuid.class });
					constructor.setAccessible(true);
					tmp = (BluetoothSocket) constructor.newInstance(1,
							-1, true, true, device, 6, null);
				}
        } catch (Exception e) {
            Logger.error("BluetoothController", "Socket Type: " + "create() failed");
            controller.setState(BluetoothController.STATE_NONE);
        }
        socket = tmp;
   }

   @Override
   public void run() {
       Logger.debug("BluetoothController", "BEGIN mConnectThread ");
       setName("ConnectThread");
       // 停止搜索,（节省资源）;
       controller.stopDiscovery();
       // 建立链接
       try {
       	long s = System.currentTimeMillis();
           // Blocks until connected or failed; cancel from another thread closes the socket and
           // makes this throw.
           socket.connect();
           long e = System.currentTimeMillis();
           Logger.log(this.getClass(), "连接时间:" + (e-s));
       } catch (IOException e) { 
       	e.printStackTrace();
           try { 
               socket.close();
           } catch (IOException e2) {
               Logger.error("BluetoothController", "unable to close() socket during connection failure e2");
           }
           controller.setState(BluetoothController.STATE_DISCONNECT);
           return;
       }
       // Clearing the field first stops connected() from cancelling this thread, which would close
       // the socket it is about to hand over.
       synchronized (controller) {
           controller.connectThread = null;
       }
       controller.connected(socket, device);
   }

   public void cancel() {
       try {
           socket.close();
       } catch (IOException e) {
           Logger.error("BluetoothController", "close() of connect  socket failed"); 
       }
       
   }
}
