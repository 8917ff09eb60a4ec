/*
 * Robolectric tests that drive the WiFi3GCheckerTrial widget through Launcher's helpers. Each test
 * sets the phone clock and active network, places a widget, then sends broadcasts or taps it. It
 * then checks the icon's drawable name, the vibration, the registered receivers or the started
 * activity. Hour 21 is used as inside the trial hours and hour 23 as outside them.
 */
package jp.or.calrorex.www9.kzmssoftware.wifi3gcheckertrial;

import static jp.or.calrorex.www9.kzmssoftware.wifi3gcheckertrial.Launcher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.provider.Settings;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.WidgetManager.class)
public class WiFi3GCheckerTrialTest {
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreClockAndStopService() {
		TimeZone.setDefault(zone);
		// Launcher keeps the service controller in a static field, so it must be cleared here or
		// the next test would reuse one built for this test's application.
		service = null;
	}

	/** Sets the phone's clock to half past the given hour, as a time zone would. */
	private static void clockAt(int hour) {
		// Offset that puts local time at half past the hour. For example, at 10:00 UTC with hour
		// 21, the target 77,400,000 ms minus the current 36,000,000 ms into the day gives
		// 41,400,000 ms, which is +11.5 h.
		long d = Math.floorMod(hour * 3600000L + 1800000 - System.currentTimeMillis(), 86400000L);
		// Offsets above 12 h wrap to negative, so 50,400,000 ms (14 h) becomes -36,000,000 ms (-10
		// h), keeping the zone within ±12 h.
		TimeZone.setDefault(new SimpleTimeZone((int) (d > 43200000 ? d - 86400000 : d), "test"));
	}

	private static void network(boolean up) {
		// A null active network is how the test says there is no connection.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Broadcasts a network change; returns whether it started WidgetService. */
	private static boolean networkChanges(boolean up) {
		network(up);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return runServices();
	}

	@Test
	public void placingInsideTrialHoursShowsConnection() {
		clockAt(21);
		network(true);
		assertEquals("icon_3g_trial_on", iconName(place()));
		network(false);
		assertEquals("icon_3g_trial_off", iconName(place()));
	}

	@Test
	public void placingOutsideTrialHoursShowsNotInUse() {
		clockAt(23);
		network(true);
		assertEquals("icon_3g_trial_not_use", iconName(place()));
	}

	@Test
	public void screenOnVibratesOnlyWhileConnected() {
		clockAt(21);
		network(false);
		place();
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		runServices();
		Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
		assertFalse(shadowOf(vibrator).isVibrating());
		network(true);
		place();
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		runServices();
		// Once connected, screen-on must play this exact pattern, and a repeat of -1 means it
		// plays only once.
		assertArrayEquals(new long[] {100, 150, 100, 500, 100, 150, 100, 500}, shadowOf(vibrator).getPattern());
		assertEquals(-1, shadowOf(vibrator).getRepeat());
	}

	@Test
	public void removingWidgetStopsServiceAndItsReceiver() {
		clockAt(21);
		int id = place();
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		assertTrue(shadowOf(app()).hasReceiverForIntent(change));
		remove(id);
		assertFalse(shadowOf(app()).hasReceiverForIntent(change));
	}

	@Test
	public void networkChangesFlipIcon() {
		clockAt(21);
		network(true);
		int id = place();
		assertTrue(networkChanges(false));
		assertEquals("icon_3g_trial_off", iconName(id));
		assertTrue(networkChanges(true));
		assertEquals("icon_3g_trial_on", iconName(id));
		// A broadcast that leaves the network up, as it already was, is expected to start no
		// service.
		assertFalse(networkChanges(true));
		clockAt(23);
		networkChanges(false);
		assertEquals("icon_3g_trial_not_use", iconName(id));
	}

	@Test
	public void tapOpensWirelessSettingsOnlyInTrialHours() {
		clockAt(21);
		network(true);
		int id = place();
		Intent settings = tap(id);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, settings.getAction());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, settings.getFlags());
		// Rebuilds the view from the last RemoteViews it got, so the icon must survive without a
		// new update.
		widgets().reconstructWidgetViewAsIfPhoneWasRotated(id);
		assertEquals("icon_3g_trial_on", iconName(id));
		clockAt(23);
		// Out of trial hours, the tap starts no activity but still redraws the icon.
		assertNull(tap(id));
		assertEquals("icon_3g_trial_not_use", iconName(id));
	}
}
