/*
 * Tests the BluetoothController singleton on Robolectric's shadow adapter. Connecting must report
 * CONNECTING then CONNECTED, and written bytes must reach the socket. Frames fed into the socket's
 * input must land whole in PacketBuffer.packets, with a frame of the wrong tail dropped and a
 * split frame joined. Closing the input must report CONNECT_LOST. Discovery must wait for the
 * adapter, report found devices, release its receiver and call onStopSearch. Listeners are called
 * from other threads, so the tests collect into synchronized lists and poll.
 */
package com.dralero.mpos.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.dralero.packet.PacketBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothControllerTest {
	private Application app;
	private BluetoothAdapter adapter;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Both permissions are needed on API 31 and later before the adapter can connect or scan.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		adapter = BluetoothAdapter.getDefaultAdapter();
		// The controller is a singleton that outlives the default adapter that each test gets.
		BluetoothController.getInstance().adapter = adapter;
	}

	/**
	 * Layout: 0x55 0xAA, four bytes with the data length at index 4, the data from index 6, then
	 * 0x00 0xCC and the tail. For example, frame(0x33, 0x10, 0x20) gives 11 bytes: 55 AA 00 00 02
	 * 00 10 20 00 CC 33.
	 */
	private static byte[] frame(int tail, int... data) {
		byte[] frame = new byte[2 + 4 + data.length + 3];
		frame[0] = 0x55;
		frame[1] = (byte) 0xaa;
		frame[4] = (byte) data.length;
		for (int i = 0; i < data.length; i++)
			frame[6 + i] = (byte) data[i];
		frame[frame.length - 3] = 0x00;
		frame[frame.length - 2] = (byte) 0xcc;
		frame[frame.length - 1] = (byte) tail;
		return frame;
	}

	/**
	 * Polls up to 250 × 20 ms, about 5 s, and returns silently, so the caller's assertion reports
	 * a state that never came.
	 */
	private static void await(List<Integer> states, int state) throws InterruptedException {
		for (int i = 0; i < 250 && !states.contains(state); i++)
			Thread.sleep(20);
	}

	@Test
	public void connectsWritesReadsFramesAndReportsALostStream() throws Exception {
		shadowOf(adapter).setEnabled(true);
		String address = "00:11:22:33:44:55";
		final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
		BluetoothController controller = BluetoothController.getInstance();
		controller.connect(address, new StateListener() {
			@Override
			public void onStateChange(int state) {
				states.add(state);
			}
		}, false);
		await(states, BluetoothController.STATE_CONNECTED);
		assertEquals(Arrays.asList(BluetoothController.STATE_CONNECTING, BluetoothController.STATE_CONNECTED), states);
		assertEquals(BluetoothController.STATE_CONNECTED, controller.getState());

		// Asks for a socket to the same address and SPP UUID, to reach the shadow streams of the
		// connection.
		BluetoothSocket socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.fromString(BluetoothController.SPP_UUID));
		controller.write(new byte[] { 1, 2, 3 });
		InputStream device = shadowOf(socket).getOutputStreamSink();
		assertArrayEquals(new byte[] { 1, 2, 3 }, new byte[] { (byte) device.read(), (byte) device.read(), (byte) device.read() });

		byte[] first = frame(0x33, 0x10, 0x20);
		// Ends in 0x34 instead of 0x33 and is expected to be dropped.
		byte[] bad = frame(0x34, 0x01);
		byte[] second = frame(0x33, 0x30, 0x31, 0x32);
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		feeder.write(first);
		feeder.write(bad);
		// Only the first 5 of second's 12 bytes. The rest follow 100 ms later, so the reader must
		// join one frame across two reads.
		feeder.write(second, 0, 5);
		feeder.flush();
		Thread.sleep(100);
		feeder.write(second, 5, second.length - 5);
		feeder.flush();
		for (int i = 0; i < 250 && PacketBuffer.packets.size() < 2; i++)
			Thread.sleep(20);
		// An extra pause after two packets appear, so a third, wrongly parsed packet would be
		// counted.
		Thread.sleep(100);
		assertEquals(2, PacketBuffer.packets.size());
		assertArrayEquals(first, PacketBuffer.packets.get(0));
		assertArrayEquals(second, PacketBuffer.packets.get(1));

		// Ending the input stream must make the controller report the lost connection.
		feeder.close();
		await(states, BluetoothController.STATE_CONNECT_LOST);
		assertEquals(BluetoothController.STATE_CONNECT_LOST, controller.getState());
		controller.stop();
		controller.closeBluetooth();
		// closeBluetooth must switch the adapter off.
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void discoveryWaitsForTheAdapterThenReportsDevicesAndStops() throws Exception {
		shadowOf(adapter).setEnabled(false);
		final List<BluetoothDeviceInfo> found = Collections.synchronizedList(new ArrayList<BluetoothDeviceInfo>());
		final CountDownLatch stopped = new CountDownLatch(1);
		BluetoothController controller = BluetoothController.getInstance();
		controller.discovery(app, BluetoothController.INDEX_MPOS, new SearchListener() {
			@Override
			public void onSearchDevice(BluetoothDeviceInfo deviceInfo) {
				found.add(deviceInfo);
			}

			@Override
			public void onStopSearch() {
				stopped.countDown();
			}
		});
		// With the adapter off, discovery is held back until it comes on.
		assertFalse(adapter.isDiscovering());
		// the adapter comes on: the call is replayed
		shadowOf(adapter).setEnabled(true);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(adapter.isDiscovering());

		String[] addresses = { "00:11:22:33:44:01", "00:11:22:33:44:02" };
		for (String address : addresses) {
			BluetoothDevice device = adapter.getRemoteDevice(address);
			// substring(15) of "00:11:22:33:44:02" is "02", giving the name "mPOS 02".
			shadowOf(device).setName("mPOS " + address.substring(15));
			app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, found.size());
		assertEquals("00:11:22:33:44:02", found.get(1).getAddress());
		assertEquals("mPOS 02", found.get(1).getName());
		// a scan that ends by itself lets go of the receiver
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(Looper.getMainLooper()).idle();
		// No receiver may still be registered for found devices.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());

		// onStopSearch can come as late as the search time, so the wait adds 5 s of slack.
		assertTrue(stopped.await(DiscoveryTask.SEARCH_TIME_MS + 5000, TimeUnit.MILLISECONDS));
		assertFalse(adapter.isDiscovering());
	}
}
