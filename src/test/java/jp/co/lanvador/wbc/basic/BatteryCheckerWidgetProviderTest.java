/*
 * Tests the widget provider end to end through HomeScreen's steps: placing the widget, letting
 * queued picture loads finish, firing the alarm, sending boot, unlock and battery broadcasts,
 * tapping, and removal. Each test checks only what the home screen would see: the picture's size
 * and colour, the text, the scheduled alarm and the activity a tap starts. The saved
 * "RequestIndex" and "BatteryText" preferences are read back to follow the provider's state
 * between steps.
 */
package jp.co.lanvador.wbc.basic;

import static jp.co.lanvador.wbc.basic.HomeScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreen.WidgetManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BatteryCheckerWidgetProviderTest {
	/**
	 * JUnit makes a new instance for each test, so this reads the preferences of that test's own
	 * fresh app.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

	@Before
	public void newProcess() {
		// Robolectric keeps loaded classes between tests, so without this reset a picture or
		// battery registration left by an earlier test would leak into this one.
		ReflectionHelpers.setStaticField(BatteryCheckerWidgetProvider.class, "bitmap_", null);
		ReflectionHelpers.setStaticField(BatteryCheckerWidgetProvider.class, "isBatteryRegistered_", false);
	}

	/**
	 * A picture is told by its size and top-left colour, since each bundled picture is drawn in
	 * one colour; "225x300" is the upright default and "300x225" a loaded picture.
	 */
	private static void assertShows(int drawable, int width, int height) {
		Bitmap shown = bitmap(picture());
		assertEquals(width + "x" + height, shown.getWidth() + "x" + shown.getHeight());
		assertEquals(colourOf(drawable), shown.getPixel(0, 0));
	}

	@Test
	public void placedWidgetShowsDefaultPictureThenTheFirstWithAnAlarmAMinuteAhead() {
		long now = System.currentTimeMillis();
		place();
		// Loads wait in HomeScreen's queue, so right after placing only the default is shown, and
		// it takes no taps yet.
		assertShows(R.drawable.default_thumbnail, 225, 300);
		assertFalse(picture().hasOnClickListeners());
		ScheduledAlarm alarm = shadowOf(alarms()).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		// The alarm must fall 60000 ms after placing, give or take 1000 ms for the time the test
		// itself takes.
		assertEquals(now + 60000, alarm.triggerAtTime, 1000);

		finishLoads();
		assertShows(AppSetting.JPG_MIN, 300, 225);
		assertTrue(picture().hasOnClickListeners());
	}

	@Test
	public void alarmBootAndUnlockEachShowTheNextPictureFromTheSavedIndex() throws Exception {
		// A saved 392 shows JPG_MAX and leaves 393; the alarm then wraps round to JPG_MIN and
		// stores 0.
		prefs.edit().putInt("RequestIndex", 392).commit();
		place();
		finishLoads();
		assertShows(AppSetting.JPG_MAX, 300, 225);
		assertEquals(393, prefs.getInt("RequestIndex", -1));

		fireAlarm();
		assertShows(AppSetting.JPG_MIN, 300, 225);
		assertEquals(0, prefs.getInt("RequestIndex", -1));
		assertNotNull(shadowOf(alarms()).peekNextScheduledAlarm());

		// The boot's load stays queued until finishLoads(), unlike fireAlarm(), which runs the
		// loads itself.
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		finishLoads();
		assertShows(R.drawable.z20111115130152yb_01x022, 300, 225);
		send(new Intent(Intent.ACTION_USER_PRESENT));
		finishLoads();
		assertEquals(2, prefs.getInt("RequestIndex", -1));
	}

	@Test
	public void batteryChangeShowsChargingFullPercentOrDashesAndKeepsTheText() throws Exception {
		place();
		String[] shown = new String[4];
		// Each row is status, level, scale: charging and full show words whatever the level; 45 of
		// 50 gives 90%; a scale of 0 gives "--".
		int[][] changes = {{BatteryManager.BATTERY_STATUS_CHARGING, 10, 100}, {BatteryManager.BATTERY_STATUS_FULL, 100, 100},
				{BatteryManager.BATTERY_STATUS_DISCHARGING, 45, 50}, {BatteryManager.BATTERY_STATUS_DISCHARGING, 45, 0}};
		for (int i = 0; i < changes.length; i++) {
			send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", changes[i][0])
					.putExtra("level", changes[i][1]).putExtra("scale", changes[i][2]));
			shown[i] = text().getText().toString();
		}
		assertArrayEquals(new String[] {"CHARGING", "FULL", "90%", "--"}, shown);

		// The alarm's redraw takes its text from the saved preference, not from the last
		// broadcast, so the 77% written here is what appears.
		prefs.edit().putString("BatteryText", "77%").commit();
		fireAlarm();
		assertEquals("77%", text().getText().toString());
		// After placing, four battery changes and an alarm there is still exactly one battery
		// receiver, so redraws never register a second one.
		assertEquals(1, shadowOf(app()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size());
	}

	@Test
	public void tapOnTheLoadedPictureOpensViewActivityWithAUrl() {
		place();
		finishLoads();
		// The click handler is attached only once a picture has loaded, so the tap must come after
		// finishLoads().
		tap();
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(ViewActivity.class.getName(), opened.getComponent().getClassName());
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue(java.util.Arrays.asList(AppSetting.URLS).contains(opened.getStringExtra("url")));
	}

	@Test
	public void removedWidgetLeavesNoAlarm() {
		place();
		assertFalse(shadowOf(alarms()).getScheduledAlarms().isEmpty());
		// Android sends DISABLED when the last widget of a provider is removed; the provider must
		// then cancel its alarm.
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(PROVIDER));
		assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
	}
}
