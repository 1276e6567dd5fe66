package com.example.dimmer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: Robolectric is the app's host here. It does the host's part and no more, and is run
 * by `mvn -B test -Dtest=Launcher` (a plain `mvn -B test` leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void run() throws Exception {
		// The setting that points the app at this machine: it then broadcasts to 127.0.0.255.
		DhcpInfo dhcpInfo = new DhcpInfo();
		// Same little-endian encoding as in Lamps: 127.0.0.1.
		dhcpInfo.ipAddress = 0x0100007f;
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setDhcpInfo(dhcpInfo);

		ActivityController<MainActivity> controller = Robolectric
				.buildActivity(MainActivity.class).setup();
		// The main looper runs for about 5 seconds while the app talks to the lamps.
		for (int i = 0; i < 50; i++) {
			// The real sleep gives UDP replies time to arrive. idleFor then moves Robolectric's
			// paused clock and runs the main-looper tasks that have come due. 50 rounds of 100 ms
			// make about 5 s.
			Thread.sleep(100);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		View window = controller.get().getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		// The path is relative to the working directory, which under Maven is the project's base.
		// FileOutputStream does not create the target folder.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		controller.pause().stop().destroy();
	}
}
