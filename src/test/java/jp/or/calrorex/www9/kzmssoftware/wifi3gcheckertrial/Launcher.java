package jp.or.calrorex.www9.kzmssoftware.wifi3gcheckertrial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: Robolectric stands in for the device, and this class does the launcher's part and no
 * more. It places the widget, hands each started service intent to WidgetService, shows which
 * icon the widget draws and taps it. Run with {@code mvn -q test -Dtest=Launcher}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Launcher.WidgetManager.class)
public class Launcher {

	/**
	 * Hands an update by provider to each of that provider's widgets, as the launcher does, and
	 * leaves removed widgets out.
	 */
	@Implements(AppWidgetManager.class)
	public static class WidgetManager extends ShadowAppWidgetManager {
		/**
		 * Removal only marks the id here. The widget's view stays in the shadow, so icon() and
		 * iconName() still work on a removed id.
		 */
		final Set<Integer> removed = new HashSet<>();

		@Implementation
		protected int[] getAppWidgetIds(ComponentName provider) {
			return IntStream.of(super.getAppWidgetIds(provider)).filter(id -> !removed.contains(id)).toArray();
		}

		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// An update by provider goes only to ids that getAppWidgetIds still returns, so a
			// removed widget is never redrawn.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	static ServiceController<WiFi3GCheckerTrial.WidgetService> service;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static WidgetManager widgets() {
		return (WidgetManager) shadowOf(AppWidgetManager.getInstance(app()));
	}

	/** Places one widget and runs what its provider starts; returns the widget id. */
	static int place() {
		int id = widgets().createWidget(WiFi3GCheckerTrial.class, R.layout.main);
		runServices();
		return id;
	}

	/**
	 * Hands started intents to the one WidgetService and stops it when asked to; returns whether
	 * anything was started.
	 */
	static boolean runServices() {
		// Runs the work posted to the main looper, such as broadcasts and clicks, so that the
		// services they start are queued before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		boolean started = false;
		// Drains every queued start; started turns true only after at least one intent has been
		// handled.
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; started = true) {
			// Only one service instance is built, from the first intent, and later starts reuse
			// it. create() therefore runs once per start-to-stop span.
			if (service == null) {
				service = Robolectric.buildService(WiFi3GCheckerTrial.WidgetService.class, intent).create();
			}
			// Every start uses flags 0 and start id 1.
			service.withIntent(intent).startCommand(0, 1);
		}
		// A single stop request destroys the service and clears the field, so the next start
		// builds a fresh one.
		if (shadowOf(app()).getNextStoppedService() != null && service != null) {
			service.destroy();
			service = null;
		}
		return started;
	}

	/** Removes a widget: the manager drops it, then its provider hears of it. */
	static void remove(int id) {
		// The id is marked before the DELETED broadcast, so any update the provider sends while
		// handling it already skips this widget.
		widgets().removed.add(id);
		widgets().getAppWidgetProviderFor(id).onReceive(app(),
				new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		runServices();
	}

	static ImageView icon(int id) {
		return widgets().getViewFor(id).findViewById(R.id.imageview1);
	}

	/** The entry name of the drawable that the widget shows. */
	static String iconName(int id) {
		return app().getResources().getResourceEntryName(
				shadowOf(icon(id).getDrawable()).getCreatedFromResId());
	}

	/** Taps the widget and runs what the tap starts; returns the started activity, if any. */
	static Intent tap(int id) {
		icon(id).performClick();
		runServices();
		// This is null when the tap started no activity.
		return shadowOf(app()).getNextStartedActivity();
	}

	@Test
	public void run() {
		int id = place();
		System.out.println("Widget " + id + " shows " + iconName(id));
		Intent activity = tap(id);
		System.out.println("Tap starts " + (activity == null ? "no activity" : activity.getAction())
				+ "; widget shows " + iconName(id));
	}
}
