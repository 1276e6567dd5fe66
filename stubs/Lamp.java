/*
 * Stand-in for the Wi-Fi LED lamps: a small replacement device, not the real lamp firmware.
 * Run as `java stubs/Lamp.java 513:Lamp1 514:Lamp2`, one lamp for each id:SSID argument. It listens
 * on UDP port 30977, answers checks with a broadcast to 127.255.255.255:30978 (the system property
 * lamp.reply names another address) and prints what the app asks of the lamps.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Lamp {

	public static void main(String[] args) throws Exception {
		Map<Integer, String> started = new LinkedHashMap<>();
		for (String arg : args) {
			String[] idSsid = arg.split(":", 2);
			started.put(Integer.parseInt(idSsid[0]), idSsid[1]);
		}
		Map<Integer, String> ssids = new LinkedHashMap<>(started);
		InetAddress reply = InetAddress.getByName(System.getProperty("lamp.reply", "127.255.255.255"));
		DatagramSocket socket = new DatagramSocket(30977);
		socket.setBroadcast(true);
		byte[] buf = new byte[1024];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		System.out.println("Lamps " + ssids + " on UDP port 30977");
		while (true) {
			packet.setLength(buf.length);
			socket.receive(packet);
			int len = packet.getLength();
			if (len < 2 || buf[0] != (byte) 0xFB)
				continue;
			switch (buf[1] & 0xff) {
			case 0xE9:
				System.out.println("check " + Arrays.toString(ids(buf, len)));
				for (Map.Entry<Integer, String> lamp : ssids.entrySet()) {
					byte[] ssid = lamp.getValue().getBytes(StandardCharsets.UTF_8);
					byte[] out = new byte[9 + ssid.length];
					out[0] = (byte) 0xFA;
					out[1] = (byte) 0xEA;
					put(out, 4, lamp.getKey());
					out[8] = (byte) ssid.length;
					System.arraycopy(ssid, 0, out, 9, ssid.length);
					socket.send(new DatagramPacket(out, out.length, reply, 30978));
				}
				break;
			case 0xEB:
				for (int id : ids(buf, len))
					System.out.println("lamp " + id + " colour " + (buf[2] & 0xff) + " " + (buf[3] & 0xff)
							+ " " + (buf[4] & 0xff) + " " + (buf[5] & 0xff) + " " + (buf[6] & 0xff));
				break;
			case 0xEC:
				for (int id : ids(buf, len))
					System.out.println("lamp " + id + " effect " + (buf[2] & 0xff) + " speed " + (buf[3] & 0xff));
				break;
			case 0xE1:
				profile(ssids, buf, 0, len);
				break;
			case 0xE5:
				profile(ssids, buf, 100, len);
				break;
			case 0xE4:
				ssids.putAll(started);
				System.out.println("default " + ssids);
				break;
			case 0xE6:
				System.out.println("E6 " + Integer.toHexString(buf[2] & 0xff) + " " + Integer.toHexString(buf[3] & 0xff));
				break;
			}
		}
	}

	/** An E1 record at off: SSID at 2 to 33, password at 34 to 97, lamp id at 98 to 101. */
	static void profile(Map<Integer, String> ssids, byte[] buf, int off, int len) {
		if (len < off + 102)
			return;
		int id = get(buf, off + 98);
		String ssid = text(buf, off + 2, 32);
		if (ssids.containsKey(id)) {
			ssids.put(id, ssid);
			System.out.println("lamp " + id + " profile " + ssid + " " + text(buf, off + 34, 64));
		}
	}

	static int[] ids(byte[] buf, int len) {
		int[] ids = new int[Math.max(0, (len - 7) / 4)];
		for (int i = 0; i < ids.length; i++)
			ids[i] = get(buf, 7 + 4 * i);
		return ids;
	}

	static int get(byte[] buf, int at) {
		return (buf[at] & 0xff) | (buf[at + 1] & 0xff) << 8 | (buf[at + 2] & 0xff) << 16 | (buf[at + 3] & 0xff) << 24;
	}

	static void put(byte[] buf, int at, int value) {
		for (int i = 0; i < 4; i++)
			buf[at + i] = (byte) (value >> 8 * i);
	}

	static String text(byte[] buf, int at, int max) {
		int end = at;
		while (end < at + max && buf[end] != 0)
			end++;
		return new String(buf, at, end - at, StandardCharsets.UTF_8);
	}
}
