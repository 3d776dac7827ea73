/*
 * Static exchange between the Bluetooth reading thread and the writing code, holding the received
 * frames and the last one.
 */
package com.dralero.packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The frames read from the mPOS reader, each with its 55 AA header, length field, body and CC 33
 * tail. The reading thread adds to packets; a write clears it.
 */
public class PacketBuffer {
	/**
	 * The synchronized wrapper makes each add or clear atomic, but iterating needs a lock on the
	 * list itself.
	 */
	public static List<byte[]> packets = Collections.synchronizedList(new ArrayList<byte[]>());
	public static byte[] lastPacket;
}
