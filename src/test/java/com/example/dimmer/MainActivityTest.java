/*
 * Robolectric tests of MainActivity against a Lamps socket. Each test may store two lamps in the
 * "Dimmer" preferences and then starts the activity. It drives wheel touches, spinners, seek bars,
 * menu items and Back, and checks the E9 check, EB colour and EC effect packets, along with the
 * views and the stored preferences. Two clocks are in play. The main looper's paused clock moves
 * only through idle(), which is what timed behaviour such as the Back window and the wheel toggle
 * depends on. Waits on the socket use real time.
 */
package com.example.dimmer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Lamps lamps;
	/**
	 * Set to null by stop() so that tearDown does not destroy the same activity twice.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws IOException {
		lamps = new Lamps();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Dimmer", 0);
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
		lamps.close();
	}

	/** Two stored lamps, 513 checked and 514 not, with white levels 7 and 9. */
	private void storeLamps() {
		// White1 and White2 are the fourth and fifth levels of a colour packet, as the 7 and 9 in
		// the wheel test show, not values for each lamp. Select1 false keeps 514 out of packets
		// sent to the checked lamps.
		prefs.edit().putInt("LampNum", 2).putInt("ID0", 513).putInt("ID1", 514)
				.putBoolean("Select0", true).putBoolean("Select1", false)
				.putString("Lamps0", "Lamp1").putString("Lamps1", "Lamp2")
				.putInt("White1", 7).putInt("White2", 9).commit();
	}

	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Moves the clock past the first 1500 ms, in which a Back press would exit.
		idle(2000);
	}

	private void stop() {
		controller.pause().stop().destroy();
		controller = null;
	}

	private void idle(long ms) {
		// Moves the main looper's paused clock forward by ms and runs every task that has come
		// due.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void back() {
		// Calls onKeyDown directly instead of dispatching the key through the window.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(100);
	}

	private void touch(View view, int x, int y) {
		// Sends only ACTION_DOWN, with x and y in the view's own coordinates and no matching
		// ACTION_UP.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	private static int[] levels(byte[] packet) {
		// The five level bytes at 2 to 6. The first is red, as the colour bar test shows.
		int[] levels = new int[5];
		for (int i = 0; i < 5; i++)
			levels[i] = packet[2 + i] & 0xff;
		return levels;
	}

	/** The effect commands for one effect that arrive within 1.5 s. */
	private List<byte[]> effects(int effect) throws IOException {
		// Collects up to 50 EC packets over 1.5 s and keeps those whose byte 2 is the effect. Byte
		// 3 is the speed. The byte comparison holds only for effects below 128.
		List<byte[]> sent = lamps.all(0xEC, 1500, 50);
		sent.removeIf(packet -> packet[2] != effect);
		return sent;
	}

	@Test
	public void findsLampsThatAnswerChecks() throws Exception {
		start();
		// The first check lists no lamps yet.
		assertEquals(0, Lamps.ids(lamps.next(0xE9)).length);
		// Under 8 bytes, and another header: neither adds a lamp.
		lamps.send(new byte[] { (byte) 0xFA, (byte) 0xEA, 0, 0, 1, 2, 0 });
		lamps.send(new byte[] { (byte) 0xFA, (byte) 0xEB, 0, 0, 1, 3, 0, 0, 1, 'x' });
		lamps.reply(513, "Desk");
		lamps.reply(514, "Hall");
		lamps.reply(515, "");
		int[] ids;
		// Each next waits up to 5 s. The loop goes on until one check lists all three lamps, and
		// fails if checks stop arriving.
		do
			ids = Lamps.ids(lamps.next(0xE9));
		while (ids.length < 3);
		assertArrayEquals(new int[] { 513, 514, 515 }, ids);
		assertEquals(3, activity.lampsNum);
		// Lamps found with nothing stored are named Lamp1, Lamp2 and so on in the order they
		// answered, and are checked.
		assertEquals("Lamp1", activity.lamps[0]);
		assertEquals("Lamp2", activity.lamps[1]);
		assertTrue(activity.selected[0] && activity.selected[1]);
		assertEquals(514, activity.lampIds[1]);
		assertEquals("Desk", activity.ssid[0]);
		assertEquals("Hall", activity.ssid[1]);
		// An SSID length of 0 keeps one byte.
		assertEquals(1, activity.ssid[2].length());
	}

	@Test
	public void wheelTouchSendsColourAndCentreTogglesLamps() throws Exception {
		storeLamps();
		start();
		DimmerView wheel = (DimmerView) activity.findViewById(R.id.dimmerView1);
		touch(wheel, 60, 160);
		byte[] colour = lamps.next(0xEB);
		// The point (60, 160) gives red 255, green 128 and third level 0, followed by the stored
		// whites 7 and 9. Only 513 is listed because it is the only checked lamp.
		assertArrayEquals(new int[] { 255, 128, 0, 7, 9 }, levels(colour));
		assertArrayEquals(new int[] { 513 }, Lamps.ids(colour));
		// Drains any further colour packets, so the empty check below sees only what the corner
		// touch sends.
		lamps.all(0xEB, 500, 10);
		// A transparent corner does nothing.
		touch(wheel, 2, 2);
		assertTrue(lamps.all(0xEB, 1000, 1).isEmpty());
		// The centre square turns the lamps off, and again 500 ms later on.
		touch(wheel, 160, 160);
		assertArrayEquals(new int[5], levels(lamps.next(0xEB)));
		lamps.all(0xEB, 500, 10);
		// 600 ms on the looper clock passes the 500 ms after which the centre toggles back.
		idle(600);
		touch(wheel, 160, 160);
		assertArrayEquals(new int[] { 255, 128, 0, 7, 9 }, levels(lamps.next(0xEB)));
	}

	@Test
	public void effectAndLampSpinnersChooseWhatAndWhichLamps() throws Exception {
		storeLamps();
		start();
		Spinner effect = (Spinner) activity.findViewById(R.id.spinner1);
		Spinner lamp = (Spinner) activity.findViewById(R.id.spinner2);
		effect.setSelection(3);
		idle(100);
		// Effect 3 is expected twice, with speed 20 when none is stored.
		List<byte[]> sent = effects(3);
		assertEquals(2, sent.size());
		assertEquals(20, sent.get(0)[3]);
		assertArrayEquals(new int[] { 513 }, Lamps.ids(sent.get(0)));
		// One lamp chosen: only that lamp, even unchecked.
		lamp.setSelection(2);
		idle(100);
		effect.setSelection(4);
		idle(100);
		assertArrayEquals(new int[] { 514 }, Lamps.ids(effects(4).get(0)));
		// Multi select: the checked lamps again.
		lamp.setSelection(0);
		idle(100);
		effect.setSelection(5);
		idle(100);
		assertArrayEquals(new int[] { 513 }, Lamps.ids(effects(5).get(0)));
	}

	@Test
	public void colourBarsShowAndSendLevelsAndSpeed() throws Exception {
		storeLamps();
		start();
		// Menu item 1 opens the colour bars. The colour packets sent on opening are drained first.
		shadowOf(activity).clickMenuItem(1);
		lamps.all(0xEB, 500, 10);
		((SeekBar) activity.findViewById(R.id.seekBar1)).setProgress(200);
		assertEquals("200", ((TextView) activity.findViewById(R.id.Red)).getText().toString());
		assertArrayEquals(new int[] { 200, 0, 0, 7, 9 }, levels(lamps.next(0xEB)));
		// Speed 0 shows and sends 1: the wheel's spinner queues the effect command on return.
		((SeekBar) activity.findViewById(R.id.seekBar6)).setProgress(0);
		assertEquals("1", ((TextView) activity.findViewById(R.id.Speed)).getText().toString());
		back();
		List<byte[]> sent = effects(0);
		// Only the last effect packet is checked for the speed of 1.
		assertEquals(1, sent.get(sent.size() - 1)[3]);
	}

	@Test
	public void lampListShowsLampsAndKeepsEdits() throws Exception {
		storeLamps();
		start();
		lamps.reply(514, "Hall");
		// Repeats until a check lists lamp 514, the lamp that answered.
		while (Lamps.ids(lamps.next(0xE9)).length == 0)
			;
		// Menu item 2 opens the lamp list, with one row per stored lamp.
		shadowOf(activity).clickMenuItem(2);
		idle(100);
		ListView list = (ListView) activity.findViewById(R.id.listView1);
		assertEquals(2, list.getChildCount());
		View first = list.getChildAt(0), second = list.getChildAt(1);
		// lamp_close for lamp 513, which has not answered, and lamp_open for 514.
		assertEquals(Color.rgb(96, 96, 96), pixel(first));
		assertEquals(Color.rgb(255, 220, 0), pixel(second));
		((CheckBox) first.findViewById(R.id.checkBox1)).setChecked(false);
		((EditText) second.findViewById(R.id.title)).setText("Desk");
		// Back leaves the list for panel 0, and the lamp spinner shows the new name at once.
		back();
		assertEquals(0, activity.panel);
		assertEquals("Desk", ((Spinner) activity.findViewById(R.id.spinner2)).getItemAtPosition(2));
		stop();
		// Checked only after stop(), by which time the edits from the list are in the preferences.
		assertEquals("Desk", prefs.getString("Lamps1", ""));
		assertFalse(prefs.getBoolean("Select0", true));
	}

	private static int pixel(View row) {
		ImageView img = (ImageView) row.findViewById(R.id.img);
		// Expects the row's image background to be a BitmapDrawable at least 17 pixels on each
		// side.
		return ((BitmapDrawable) img.getBackground()).getBitmap().getPixel(16, 16);
	}

	@Test
	public void preferencesComeBackInANewActivity() throws Exception {
		start();
		// With no stored lamps, 513 becomes Lamp1 once it answers a check.
		lamps.reply(513, "Hall");
		while (Lamps.ids(lamps.next(0xE9)).length == 0)
			;
		// In the colour panel, seekBar1 is stored as ledValues[1], seekBar5 as ledValues[5] and
		// seekBar6 as speed. Effect 6 on spinner1 becomes ctrlType.
		shadowOf(activity).clickMenuItem(1);
		((SeekBar) activity.findViewById(R.id.seekBar1)).setProgress(10);
		((SeekBar) activity.findViewById(R.id.seekBar5)).setProgress(20);
		((SeekBar) activity.findViewById(R.id.seekBar6)).setProgress(30);
		back();
		((Spinner) activity.findViewById(R.id.spinner1)).setSelection(6);
		idle(100);
		stop();
		start();
		assertEquals(10, activity.ledValues[1].shortValue());
		assertEquals(20, activity.ledValues[5].shortValue());
		assertEquals(30, activity.speed);
		assertEquals(6, activity.ctrlType);
		assertEquals(1, activity.lampsNum);
		assertEquals("Lamp1", activity.lamps[0]);
		assertEquals(513, activity.lampIds[0]);
		assertEquals("Hall", activity.ssid[0]);
		stop();
		// A stored count over 200 falls back to one lamp.
		prefs.edit().putInt("LampNum", 500).commit();
		start();
		assertEquals(1, activity.lampsNum);
	}

	@Test
	public void wifiOffAsksToOpenItAndSendsNothing() throws Exception {
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
				.setWifiEnabled(false);
		start();
		assertEquals("Please open WIFI!", ShadowToast.getTextOfLatestToast());
		assertEquals("android.settings.WIFI_SETTINGS",
				shadowOf(activity).getNextStartedActivity().getAction());
		assertTrue(lamps.all(0xE9, 1000, 1).isEmpty());
	}

	@Test
	public void backOnTheWheelAsksForASecondPress() {
		start();
		// start() has already moved past the first 1500 ms, so this first press only warns.
		back();
		assertEquals("Press again to exit!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuOpensProfileRouterAndWifiSettings() {
		start();
		ShadowActivity shadow = shadowOf(activity);
		// Menu item 5 starts ConfigActivity, 4 starts Router and 6 opens the Wi-Fi settings.
		shadow.clickMenuItem(5);
		assertEquals(ConfigActivity.class.getName(),
				shadow.getNextStartedActivity().getComponent().getClassName());
		shadow.clickMenuItem(4);
		Intent router = shadow.getNextStartedActivity();
		assertEquals(Router.class.getName(), router.getComponent().getClassName());
		shadow.clickMenuItem(6);
		assertEquals("android.settings.WIFI_SETTINGS", shadow.getNextStartedActivity().getAction());
		// The router screen shows the DhcpInfo that WifiManager has.
		Router screen = Robolectric.buildActivity(Router.class, router).setup().get();
		WifiManager wifi = (WifiManager) screen.getSystemService(Context.WIFI_SERVICE);
		assertEquals(wifi.getDhcpInfo().toString(),
				((TextView) screen.findViewById(R.id.netWork)).getText().toString());
	}
}
