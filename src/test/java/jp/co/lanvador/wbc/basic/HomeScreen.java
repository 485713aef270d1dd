/*
 * Plays the home screen for the provider: broadcasts go through the app and the main looper is
 * idled so receivers have run before anything is checked. Picture loads started as AsyncTasks are
 * caught in a static queue instead of running, which lets a test look at the widget before and
 * after they finish. The shadow widget manager turns the RemoteViews the provider sends into real
 * views, which picture() and text() find by id. place() must come first, since it binds the widget
 * id and sets up the load queue that the other steps use.
 */
package jp.co.lanvador.wbc.basic;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: Android's home screen, played under Robolectric (mvn -q test -Dtest=HomeScreen).
 * It places the widget, lets the picture load, fires the alarm, sends a battery change and taps
 * the picture, printing what the widget shows after each step. The tests use its steps too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HomeScreen.WidgetManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreen {
	/** The home screen's part: updateAppWidget(ComponentName, RemoteViews) reaches the provider's widgets. */
	@Implements(AppWidgetManager.class)
	public static class WidgetManager extends ShadowAppWidgetManager {
		/**
		 * Forwards to the id-array overload with every id bound to the provider, so views sent by
		 * component reach the view that getViewFor() returns; with no id bound, no view changes.
		 */
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * The only widget ever placed, bound in place() and read back in widget().
	 */
	static final int WIDGET_ID = 1;
	/**
	 * An explicit component, so the update and disable broadcasts reach only this provider.
	 */
	static final ComponentName PROVIDER = new ComponentName("jp.co.lanvador.wbc.basic", BatteryCheckerWidgetProvider.class.getName());

	/** The app of the current test: Robolectric makes a new one for each. */
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Picture loads wait here until finishLoads() runs them, as a slow disk would. */
	static final List<Runnable> loads = new ArrayList<>();

	static void send(Intent intent) {
		app().sendBroadcast(intent);
		// Robolectric queues broadcast delivery on the main looper, so idling it runs the
		// receivers before send() returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void place() {
		// The list is static and outlives a test, so loads left over from an earlier one are
		// dropped here.
		loads.clear();
		// Every AsyncTask executed from now on has its work added to loads rather than run.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		// Binding comes before the update broadcast, or the update would find no widget id to
		// draw.
		shadowOf(AppWidgetManager.getInstance(app())).bindAppWidgetId(WIDGET_ID, PROVIDER);
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(PROVIDER)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET_ID}));
	}

	static void finishLoads() {
		while (!loads.isEmpty()) loads.remove(0).run();
		// An AsyncTask's result is delivered on the main looper, so it must be idled before the
		// picture changes.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlarmManager alarms() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	static void fireAlarm() throws Exception {
		// Unlike peek, getNextScheduledAlarm() takes the alarm off the list, so a later check sees
		// only alarms the provider set again; with none scheduled this throws a
		// NullPointerException.
		shadowOf(alarms()).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		finishLoads();
	}

	static void tap() {
		picture().performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The widget as the home screen shows it. */
	static View widget() {
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(WIDGET_ID);
	}

	static ImageView picture() {
		return widget().findViewById(R.id.ImageView);
	}

	static Bitmap bitmap(ImageView view) {
		// Holds only while the ImageView's drawable is a BitmapDrawable; any other drawable makes
		// the cast throw.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** The colour that a bundled picture is drawn in. */
	static int colourOf(int drawable) {
		return BitmapFactory.decodeResource(app().getResources(), drawable).getPixel(0, 0);
	}

	static TextView text() {
		return widget().findViewById(R.id.TextView);
	}

	static String describe(ImageView view) {
		Bitmap b = bitmap(view);
		// The mask drops the alpha byte so six hex digits remain, e.g. 0xFF00FF00 prints as
		// #00FF00.
		return String.format("picture %dx%d of colour #%06X", b.getWidth(), b.getHeight(), b.getPixel(0, 0) & 0xFFFFFF);
	}

	static String shows() {
		return "text \"" + text().getText() + "\", " + describe(picture());
	}

	@Test
	public void run() throws Exception {
		place();
		System.out.println("placed:  " + shows());
		finishLoads();
		System.out.println("loaded:  " + shows());
		fireAlarm();
		System.out.println("alarm:   " + shows());
		send(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", BatteryManager.BATTERY_STATUS_DISCHARGING).putExtra("level", 45).putExtra("scale", 50));
		System.out.println("battery: " + shows());
		tap();
		Intent opened = shadowOf(app()).getNextStartedActivity();
		System.out.println("tapped:  " + opened.getComponent().getClassName() + " with url " + opened.getStringExtra("url"));
		ViewActivity screen = Robolectric.buildActivity(ViewActivity.class, opened).setup().get();
		WebView web = screen.findViewById(R.id.WebView);
		// selectFlag decides the screen: a WebView in web mode, otherwise the large picture in
		// view2.
		System.out.println("screen:  " + (web != null ? "web page " + shadowOf(web).getLastLoadedUrl() : "large " + describe(screen.view2)));
	}
}
