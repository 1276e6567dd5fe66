package com.example.dimmer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * The lamps' side of the network in the tests: a socket on UDP port 30977 catches the app's
 * packets, and replies are broadcast to 127.255.255.255:30978.
 */
class Lamps {
	/**
	 * Bound to 30977 for the object's life, so only one Lamps can be open at a time.
	 */
	final DatagramSocket socket;

	Lamps() throws IOException {
		// Wi-Fi at 127.0.0.1, so MainActivity sends to 127.0.0.255:30977.
		DhcpInfo dhcpInfo = new DhcpInfo();
		// DhcpInfo keeps the first octet in the low byte, so 7f 00 00 01 reads as 127.0.0.1.
		dhcpInfo.ipAddress = 0x0100007f;
		shadowOf((WifiManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcpInfo);
		socket = new DatagramSocket(30977);
		socket.setBroadcast(true);
	}

	/** The next packet FB type, skipping others; fails after 5 s. */
	byte[] next(int type) throws IOException {
		List<byte[]> packets = all(type, 5000, 1);
		if (packets.isEmpty())
			throw new AssertionError("no packet FB " + Integer.toHexString(type));
		return packets.get(0);
	}

	/** The packets FB type that arrive within ms, at most max of them. */
	List<byte[]> all(int type, long ms, int max) throws IOException {
		List<byte[]> packets = new ArrayList<>();
		long end = System.currentTimeMillis() + ms;
		byte[] buf = new byte[1024];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		while (packets.size() < max && System.currentTimeMillis() < end) {
			// Waits only for the time left, and at least 1 ms, because a timeout of 0 would mean
			// waiting forever.
			socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
			// receive shrinks the packet's length to the last datagram it got, so without this
			// reset a longer packet later would be cut short.
			packet.setLength(buf.length);
			try {
				socket.receive(packet);
			} catch (SocketTimeoutException e) {
				// A timeout ends the wait quietly, and the caller gets whatever has arrived so
				// far, which may be nothing.
				break;
			}
			// Packets of other types are read and lost here. Matches are copied because buf is
			// reused for the next receive.
			if (buf[0] == (byte) 0xFB && buf[1] == (byte) type)
				packets.add(Arrays.copyOf(buf, packet.getLength()));
		}
		return packets;
	}

	/** The lamp ids that a packet lists after byte 7, 4 bytes each, low first. */
	static int[] ids(byte[] packet) {
		// Bytes left over that don't fill 4 are ignored. For example a 15-byte packet gives ids at
		// 7 and 11.
		int[] ids = new int[(packet.length - 7) / 4];
		for (int i = 0; i < ids.length; i++)
			ids[i] = id(packet, 7 + 4 * i);
		return ids;
	}

	/** A lamp id at a packet's byte at, low byte first. */
	static int id(byte[] packet, int at) {
		// Little-endian: 513 is the bytes 01 02 00 00.
		return (packet[at] & 0xff) | (packet[at + 1] & 0xff) << 8 | (packet[at + 2] & 0xff) << 16
				| (packet[at + 3] & 0xff) << 24;
	}

	/** A lamp's answer: FA EA 00 00, its id low byte first, SSID length, SSID. */
	void reply(int id, String ssid) throws IOException {
		// 4 header bytes (bytes 2 and 3 stay 0), 4 for the id and 1 for the length. The size
		// counts chars, so it only matches the bytes copied when each char encodes to one byte.
		byte[] answer = new byte[9 + ssid.length()];
		answer[0] = (byte) 0xFA;
		answer[1] = (byte) 0xEA;
		for (int i = 0; i < 4; i++)
			answer[4 + i] = (byte) (id >> 8 * i);
		// 0 for an empty SSID, as reply(515, "") sends.
		answer[8] = (byte) ssid.length();
		System.arraycopy(ssid.getBytes(), 0, answer, 9, ssid.length());
		send(answer);
	}

	void send(byte[] data) throws IOException {
		socket.send(new DatagramPacket(data, data.length,
				InetAddress.getByName("127.255.255.255"), 30978));
	}

	void close() {
		socket.close();
	}
}
