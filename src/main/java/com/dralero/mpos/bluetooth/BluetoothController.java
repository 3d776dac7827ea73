/*
 * Singleton that manages one Bluetooth link: it enables the adapter, scans through a
 * DiscoveryReceiver, opens an RFCOMM socket on a ConnectThread, and then reads from it on a
 * ConnectedThread that calls back into openRead. If the adapter is off, discovery and connect keep
 * their arguments in fields and return, and the receiver replays the call once the adapter reports
 * STATE_ON. Every state change goes through setState, which updates the static isBlueLost flag and
 * notifies the current StateListener. Frames read from the device collect in PacketBuffer.packets,
 * which write empties before each send.
 */
package com.dralero.mpos.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.dralero.packet.PacketBuffer;
import com.dralero.mpos.util.Logger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BluetoothController{
	private static BluetoothController instance = null;
	public static int INDEX_MPOS = 1;
	List<String> devices = new ArrayList<String>();
	
	public static final int STATE_DISCONNECT = 4;
	public static final int STATE_CONNECT_LOST = 5;
	
	public static final int STATE_NONE = 0; //蓝牙连接状态
	public static final int STATE_CONNECTING = 2; //连接中
	public static final int STATE_CONNECTED = 3; //已连接
	private int state = STATE_NONE;
	private final String tag = "BluetoothController";
	public final static String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
	
	private DiscoveryReceiver receiver;
	Context context;
	BluetoothAdapter adapter;
	StateListener stateListener;
	SearchListener searchListener;
	
	/**
	 * Tells DiscoveryReceiver which call to replay when the adapter turns on; index, address and
	 * secure hold that call's arguments.
	 */
	int mode = 0;
	static final int MODE_DISCOVERY= 1;//搜索模式
	static final int MODE_CONNECTION = 2;//连接模式
	
	int index = 0;
	String address;
	boolean secure;
	ConnectThread connectThread;
	private ConnectedThread connectedThread;
	public static boolean isBlueLost = false;//true:连接已断开
	
	private BluetoothController(){
		adapter = BluetoothAdapter.getDefaultAdapter();
		state = STATE_NONE;
	}
	
	/**
	 * Returns the one shared controller, creating it on the first call; the constructor binds the
	 * default adapter.
	 */
	public static BluetoothController getInstance(){
		if(instance==null){
			instance = new BluetoothController();
		}
		return instance;
	}
	
	/**
	 * 打开蓝牙设备
	 */
	public boolean openBluetooth(){
		// Returns false right after asking the adapter to enable, because enabling finishes
		// asynchronously.
		if(!adapter.isEnabled()) {
			adapter.enable();
			//由监听广播的STATE_ON 进行下一步操作
			return false;
		}
		return true;
		
	}
	
	/**
	 * 搜索
	 * @param index
	 * @param listener
	 */
	public void discovery(Context context, int index, SearchListener listener){
		this.searchListener = listener;
		this.mode = MODE_DISCOVERY;
		this.context = context;
		this.index = index;
		boolean ready = openBluetooth();
		if(!ready){
			// The receiver hears STATE_ON and replays this call.
			registerStateReceiver(context);
			return; 
		}
		// registerStateReceiver does nothing while a receiver exists, so the old one is dropped
		// first and the new one uses the context stored above.
		unregisterStateReceiver();
		registerStateReceiver(context);
		stop(); 
		devices.clear();
		adapter.startDiscovery();
		new Thread(new DiscoveryTask(this, index, listener)).start();
		return;
	}
	
	/**
	 * 连接
	 * @param address
	 * @param listener
	 * @param secure
	 */
	public synchronized void connect(String address, StateListener listener, boolean secure) {
		this.stateListener = listener;
		this.mode = MODE_CONNECTION;
		this.address = address;
		this.secure = secure;
		Logger.log(tag, "connect to: " + address);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if(device == null){
        	setState(STATE_DISCONNECT);
        	return;
        }
        Logger.log(tag, "mState: " + state);
        // Cancel any thread attempting to make a connection
        if (state == STATE_CONNECTING) {
            if (connectThread != null) {
            	connectThread.cancel(); 
            	connectThread = null;
            }
        }

        // Start the thread to connect with the given device
        connectThread = new ConnectThread(this, device, secure);
        connectThread.start();
        setState(STATE_CONNECTING);
    }
	
	/**
	 * States other than CONNECTED, DISCONNECT and CONNECT_LOST leave isBlueLost as it was; the
	 * listener is told of every call, even when the state does not change.
	 */
	synchronized void setState(int newState) {
		if(newState==STATE_CONNECTED) isBlueLost = false;
		if(newState==STATE_DISCONNECT||newState==STATE_CONNECT_LOST)
			isBlueLost = true;
		state = newState;
        if(stateListener != null){
        	stateListener.onStateChange(newState);
        }
        Logger.log(tag, "setState() " + state + " -> " + newState + ":" + state);
    }
	
	/**
	 * Called from ConnectThread once the socket is open; if ConnectedThread cannot get the socket
	 * streams, the state becomes CONNECT_LOST and no reader thread starts.
	 */
	public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		Logger.log(tag, "connected");
        if (connectThread != null) {connectThread.cancel(); connectThread = null;}
        ConnectedSocketManager.getInstance().setListener(stateListener);
        ConnectedSocketManager.getInstance().setSocket(socket);
        try {
            connectedThread = new ConnectedThread(this, socket);
        } catch (IOException e) {
            setState(STATE_CONNECT_LOST);
            return;
        }
        connectedThread.start();
        setState(STATE_CONNECTED);
    }
	
	/**
	 * 获取系统SDK版本
	 * @return
	 */
	final int getSdkVersion() {
		return Integer.parseInt(Build.VERSION.SDK);
	}
	
	public synchronized void stopDiscovery(){
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
			unregisterStateReceiver();
		}
	}
	
	public void closeBluetooth(){
		stop();
		if(adapter.isEnabled()) adapter.disable();
	}
	
	/**
	 * Registers on the context stored by discovery, not the argument; while a receiver is already
	 * registered nothing happens, and the filter built here goes unused.
	 */
	private void registerStateReceiver(Context context){
		IntentFilter filter = new IntentFilter(); 
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED); 
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		if(receiver==null){
			receiver = new DiscoveryReceiver(this);
			this.context.registerReceiver(receiver, filter);
		}
	}
	
	final void unregisterStateReceiver(){
		if(receiver != null){
			context.unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	/**
     * Stop all threads
     */
    public void stop() {
    	Logger.log(tag, "stop");
        if (connectThread != null) {connectThread.cancel(); connectThread = null;}
        ConnectedSocketManager.getInstance().stop();
        setState(STATE_NONE);
    }
    
    public int getState(){
    	return state;
    }
   
    /**
	 * 发送数据到蓝牙设备
	 * @param buffer
	 */
	public void write(byte[] buffer) {
	    // Create temporary object 
	    ConnectedThread r;
	    // Synchronize a copy of the ConnectedThread
	    synchronized (this) {
	        // The field is read under the lock and written outside it, so a slow send does not
	        // block connect, setState or the other synchronized methods.
	        r = connectedThread; 
	    }
	     if(PacketBuffer.packets != null){
			 PacketBuffer.packets.clear();
			 PacketBuffer.lastPacket = null;
        	}
	    // Perform the write unsynchronized
	    r.write(buffer);
	}
	
	/**
	 * Runs on the ConnectedThread and never returns normally: each complete frame is appended to
	 * PacketBuffer.packets and the scan starts over, while the first IOException, including end of
	 * stream, sets CONNECT_LOST and ends the thread.
	 */
	public void openRead(InputStream inputStream){
		Logger.debug(tag, "BEGIN mConnectedThread"); 
		// 读包头55AA,4字节长度域(后两字节为数据长度),数据长度+3个字节数据,包尾为CC 33
		while(true){
			
			//接收每一个分包
			while (true) {
				try {
					byte[] buffer = readFully(inputStream, 2);
					while (true) {
				        // Bytes are signed, so 0xAA needs the mask. 0x55 is positive and compares
				        // directly. The scan moves one byte at a time.
				        if (0x55 == buffer[0] && 0xaa == (buffer[1] & 0xff)) {
				        	break;
				        } 
				        buffer[0] = buffer[1];
				        buffer[1] = readFully(inputStream, 1)[0];
					}
			    	
					byte[] lenBuffer = readFully(inputStream,4);
					// The last two length bytes form a little-endian count, and 3 is added to it;
					// for example 00 00 05 00 gives 5, so 8 more bytes are read, and they form a
					// frame only if the last two are CC 33.
					int bodyLength = (lenBuffer[3] << 8 & 0xff00) | (lenBuffer[2] & 0xff);
					bodyLength +=3;
				    byte[] dataBuffer = readFully(inputStream,bodyLength);
				    // A frame whose trailer does not match is dropped without notice, and the
				    // search for 55 AA resumes after it.
				    if(0xcc == (dataBuffer[dataBuffer.length - 2] & 0xff)&& 0x33 == dataBuffer[dataBuffer.length - 1]){
				    	byte[] resultBuf = new byte[buffer.length + lenBuffer.length + dataBuffer.length];
						System.arraycopy(buffer, 0, resultBuf, 0, buffer.length);
						System.arraycopy(lenBuffer, 0, resultBuf, buffer.length, lenBuffer.length);
						System.arraycopy(dataBuffer, 0, resultBuf, buffer.length + lenBuffer.length, dataBuffer.length);
						PacketBuffer.packets.add(resultBuf);
						break;
				    }    
		        } catch (IOException e) {
		        	if(Logger.getLogLevel()!=2)
		        		e.printStackTrace();
		        	setState(STATE_CONNECT_LOST);
		        	return;
		        }
			}
		}
		
	}
	
	/**
	 * 保证读出指定个数的数据
	 * @param inputStream
	 * @param length
	 * @return
	 * @throws IOException
	 */
	private byte[] readFully(InputStream inputStream, int length) throws IOException {
		// A read may return fewer bytes than asked, so reading repeats with a buffer sized to the
		// remainder until length bytes are copied; a length of 0 returns an empty array without
		// reading.
		int offset = 0;
		int size = length;
		byte[] result = new byte[length];
		byte[] buffer = new byte[size];
		
		while (size != 0) {
          int read = inputStream.read(buffer);
          if (read < 0) {
              throw new EOFException();
          }
          size = size - read;
          System.arraycopy(buffer, 0, result, offset, read);
          offset += read;
          buffer = new byte[size];
          
		}
		return result;
	}
}
