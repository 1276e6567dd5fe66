/*
 * Robolectric tests that drive ConfigActivity's spinner, SSID and password fields, Add button and
 * menu, and check the UDP packets that a Lamps socket on port 30977 catches. Packets are told
 * apart by their second byte: E1 and E5 carry Wi-Fi profiles, E4 is a reset and E6 a short closing
 * command. setUp builds Lamps first, so the socket is bound and the DhcpInfo set before the
 * activity exists. It then writes the preferences and only then starts the activity, so the
 * activity reads them when it is created. tearDown destroys the activity before it frees the port
 * for the next test.
 */
package com.example.dimmer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
	/**
	 * Holds UDP port 30977 for one test, so tearDown must close it or the next test's bind fails.
	 */
	private Lamps lamps;
	private ActivityController<ConfigActivity> controller;
	private ConfigActivity activity;

	/** Three stored lamps, and the profile packets pointed at this machine. */
	@Before
	public void setUp() throws IOException {
		lamps = new Lamps();
		// The "Dimmer" store with mode 0 (MODE_PRIVATE); commit writes it at once, before start()
		// below.
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Dimmer", 0);
		prefs.edit().putString("broadcast", "127.255.255.255").putInt("LampNum", 3)
				.putInt("ID0", 513).putInt("ID1", 514).putInt("ID2", 515)
				.putString("SSID0", "Lamp1").putString("SSID1", "Lamp2").putString("SSID2", "Lamp3")
				.commit();
		start();
	}

	@After
	public void tearDown() {
		// Destroys the activity first and then closes the socket, so nothing the activity sends at
		// shutdown finds a closed port.
		controller.pause().stop().destroy();
		lamps.close();
	}

	private void start() {
		// setup() runs create, start and resume, so the stored lamps are read here.
		controller = Robolectric.buildActivity(ConfigActivity.class).setup();
		activity = controller.get();
	}

	private EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	/** Chooses a spinner entry and presses Add with that SSID and password. */
	private void add(int select, String ssid, String password) {
		((Spinner) activity.findViewById(R.id.spinner1)).setSelection(select);
		// Runs the spinner's posted selection callback now, so it is done before the SSID and
		// password are typed in.
		shadowOf(Looper.getMainLooper()).idle();
		field(R.id.editText2).setText(ssid);
		field(R.id.editText3).setText(password);
		activity.findViewById(R.id.addNet).performClick();
	}

	/** A zero-padded text field of a packet. */
	private static String text(byte[] packet, int at, int max) {
		int end = at;
		while (end < at + max && packet[end] != 0)
			end++;
		return new String(packet, at, end - at);
	}

	@Test
	public void showsStoredLampsAndSavedProfile() {
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner1);
		// Three stored lamps plus the "All" entry at position 3.
		assertEquals(4, spinner.getCount());
		assertEquals("Lamp2", spinner.getItemAtPosition(1));
		assertEquals("All", spinner.getItemAtPosition(3));
		assertEquals("", field(R.id.editText2).getText().toString());
		assertEquals("88888888", field(R.id.editText3).getText().toString());
	}

	@Test
	public void addSendsTheProfileToTheChosenLamp() throws IOException {
		add(1, "Home", "secret");
		// Waits up to 3 s for two E1 packets, so the profile is expected twice. Each is 102 bytes:
		// SSID at 2 to 33, password at 34 to 97, lamp id at 98.
		List<byte[]> sent = lamps.all(0xE1, 3000, 2);
		assertEquals(2, sent.size());
		byte[] packet = sent.get(0);
		assertEquals(102, packet.length);
		assertEquals("Home", text(packet, 2, 32));
		assertEquals("secret", text(packet, 34, 64));
		// Position 1 chose ID1, which is 514.
		assertEquals(514, Lamps.id(packet, 98));
		// A lamp past position 127 of a longer list.
		SharedPreferences.Editor more = RuntimeEnvironment.getApplication()
				.getSharedPreferences("Dimmer", 0).edit().putInt("LampNum", 130);
		// Gives IDs 516 to 642, so position 129 should send 513 + 129 = 642. 129 is past 127, the
		// largest signed byte.
		for (int i = 3; i < 130; i++)
			more.putInt("ID" + i, 513 + i);
		more.commit();
		// A new activity is needed to read the longer list of 130 lamps.
		controller.pause().stop().destroy();
		start();
		add(129, "Home", "secret");
		assertEquals(642, Lamps.id(lamps.next(0xE1), 98));
	}

	@Test
	public void addToAllNumbersTheSsids() throws IOException {
		// Position 3 is "All". The first lamp, 513, gets the SSID as typed in an E1 packet. The
		// next lamps get the trailing number counted up: Lamp6 for 514 and Lamp7 for 515.
		add(3, "Lamp5", "secret");
		byte[] first = lamps.next(0xE1);
		assertEquals("Lamp5", text(first, 2, 32));
		assertEquals(513, Lamps.id(first, 98));
		// Each E5 packet is 202 bytes with a second 102-byte record at offset 100, so its fields
		// sit 100 bytes further on. Index 0 holds 514 and index 2 holds 515.
		List<byte[]> pairs = lamps.all(0xE5, 3000, 4);
		assertEquals(4, pairs.size());
		assertEquals(202, pairs.get(0).length);
		assertEquals("Lamp6", text(pairs.get(0), 102, 32));
		assertEquals("secret", text(pairs.get(0), 134, 64));
		assertEquals(514, Lamps.id(pairs.get(0), 198));
		assertEquals("Lamp7", text(pairs.get(2), 102, 32));
		assertEquals(515, Lamps.id(pairs.get(2), 198));
		assertArrayEquals(new byte[] { (byte) 0xFB, (byte) 0xE6, (byte) 0xAA, (byte) 0xDD },
				lamps.next(0xE6));
		// The activity keeps the last SSID it sent.
		assertEquals("Lamp7", activity.ssid);
		// With no trailing digits, the numbers start at 1.
		add(3, "Home", "secret");
		assertEquals("Home1", text(lamps.next(0xE1), 2, 32));
		assertEquals("Home2", text(lamps.next(0xE5), 102, 32));
	}

	@Test
	public void defaultMenuItemResetsTheLamps() throws IOException {
		// Menu item 1 is expected to send eight E4 resets within 5 s, the last one FB E4 AA BB,
		// and then two E6 packets.
		shadowOf(activity).clickMenuItem(1);
		List<byte[]> resets = lamps.all(0xE4, 5000, 8);
		assertEquals(8, resets.size());
		assertArrayEquals(new byte[] { (byte) 0xFB, (byte) 0xE4, (byte) 0xAA, (byte) 0xBB },
				resets.get(7));
		assertEquals(2, lamps.all(0xE6, 3000, 2).size());
	}

	@Test
	public void leavingSavesTheProfileAndMenuOpensWifiSettings() throws IOException {
		add(0, "Home", "secret");
		// Waits up to 5 s until the profile packet has actually been sent, before the activity is
		// torn down.
		lamps.next(0xE1);
		controller.pause().stop().destroy();
		start();
		// The new activity shows the profile that the old one saved when it left.
		assertEquals("Home", field(R.id.editText2).getText().toString());
		assertEquals("secret", field(R.id.editText3).getText().toString());
		shadowOf(activity).clickMenuItem(2);
		assertEquals("android.settings.WIFI_SETTINGS",
				shadowOf(activity).getNextStartedActivity().getAction());
	}
}
