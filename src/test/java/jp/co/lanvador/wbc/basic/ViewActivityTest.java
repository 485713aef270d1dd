/*
 * Checks ViewActivity as a widget tap opens it: selectFlag chooses web or large-picture mode and
 * tempCount chooses which picture is shown. The large picture must share its parent with the
 * banner, the web mode must load the passed URL, and the skip button turns web mode into picture
 * mode.
 */
package jp.co.lanvador.wbc.basic;

import static jp.co.lanvador.wbc.basic.HomeScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewActivityTest {
	/** ViewActivity as the widget's tap opens it, in the given mode. */
	private static ActivityController<ViewActivity> open(int mode, String url) {
		// selectFlag is a static field, so the mode is set before the activity is built and stays
		// set for later tests.
		AppSetting.selectFlag = mode;
		Intent tap = new Intent(app(), ViewActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// With no URL the extra is left out entirely, as webScreenWithoutUrlSaysSo needs.
		return Robolectric.buildActivity(ViewActivity.class, url == null ? tap : tap.putExtra("url", url)).setup();
	}

	private static void assertShowsPicture(ViewActivity activity, int drawable) {
		Bitmap shown = bitmap(activity.view2);
		// Every picture in this screen is 120x90.
		assertEquals("120x90", shown.getWidth() + "x" + shown.getHeight());
		assertEquals(colourOf(drawable), shown.getPixel(0, 0));
		assertSame(activity.view2.getParent(), activity.adView2.getParent());
	}

	@Test
	public void largePictureScreenShowsTheCurrentPictureWithABannerAndTheNewOneOnResume() {
		// tempCount 1 shows the 01x022 picture; changing it to 393 shows JPG_MAX only after pause
		// and resume redraw the screen.
		AppSetting.tempCount = 1;
		ActivityController<ViewActivity> screen = open(AppSetting.VIEW_LARGE_IMAGE, AppSetting.URLS[0]);
		assertShowsPicture(screen.get(), R.drawable.z20111115130152yb_01x022);

		AppSetting.tempCount = 393;
		screen.pause().resume();
		assertShowsPicture(screen.get(), AppSetting.JPG_MAX);
	}

	@Test
	public void webScreenLoadsTheUrlWithABannerAndSkipsToTheLargePicture() {
		AppSetting.tempCount = 0;
		ViewActivity activity = open(AppSetting.VIEW_WEB, AppSetting.URLS[1]).get();
		WebView web = activity.findViewById(R.id.WebView);
		assertEquals(AppSetting.URLS[1], shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		LinearLayout banner = activity.findViewById(R.id.adview_layout);
		assertTrue(banner.getChildAt(0) instanceof AdView);

		// Skipping must switch selectFlag to large-picture mode and remove the web view, showing
		// JPG_MIN for tempCount 0.
		activity.findViewById(R.id.skip_button).performClick();
		assertEquals(AppSetting.VIEW_LARGE_IMAGE, AppSetting.selectFlag);
		assertShowsPicture(activity, AppSetting.JPG_MIN);
		assertNull(activity.findViewById(R.id.WebView));
	}

	@Test
	public void webScreenWithoutUrlSaysSo() {
		open(AppSetting.VIEW_WEB, null);
		assertEquals("no url", ShadowToast.getTextOfLatestToast());
	}
}
