/*
 * Holds the app-wide constants and the mutable static state that the widget provider and the
 * viewer activity share. That state is the image count and first image ID, the index and bitmap of
 * the image shown now, and the mode the viewer opens in. decideView picks that mode at random and
 * may advance the URL index. The provider reads urlCount right after that call to choose the URL
 * it passes to the viewer.
 */
package jp.co.lanvador.wbc.basic;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

public class AppSetting {
	// アプリ設定
	public static final String APP_CODE                = "basic";
	/**
	 * 1000 ms × 60 × 1 = 60000 ms, the delay before the next widget alarm fires.
	 */
	public static final long   REFRESH_INTERVAL        = 1000 * 60 * 1; // ミリ秒単位
	public static final int    INDEX_MAX               = 1024 * 1024 * 1024;
	public static final boolean IS_GET_JPG_FROM_HTTP   = false;
	public static final int    JPG_MIN				   = R.drawable.z20111115130152yb_01x018;
	public static final int    JPG_MAX				   = R.drawable.z20111118102854yb_100722_01_a_1071;
	/**
	 * The widget index wraps modulo this value, so indexes run from 0 to 393.
	 */
	public static final int    JPG_NUM				   = 394;

	//表示中の画像番号
	public static int    tempCount			 	       = 0;
	public static Bitmap tempBitmap;

	// 画像表示設定
	public static final int    VIEW_WEB                = 0;//webViewモード
	public static final int    VIEW_LARGE_IMAGE    = 1;//大画像モード
	/**
	 * Chance out of 100 that decideView picks the web view mode.
	 */
	private static final int   VIEW_WEB_PERCENT        = 50;//webViewモードの表示割合
	public static int	       selectFlag				= VIEW_LARGE_IMAGE;//起動時は大画像モードを表示

	public static final String[] URLS = {
		"http://promo.sample-host.example/link_ausp/batterychecker.html",
		"http://promo.sample-host.example/link_ausp/batterychecker.html",
		"http://promo.sample-host.example/link_ausp/batterychecker.html"
	};
	/**
	 * Advanced only when decideView picks the web mode.
	 */
	public static int urlCount = 0;

	private static Random rand = new Random(Calendar.getInstance().getTime().getTime());


	public static String getThumbnailUrl(int index) {
		return "http://thumbs.sample-host.example/widget.rbs?app=" + APP_CODE + "&index=" + index;
	}

	public static String getOpenUrl(int index) {
		return "http://thumbs.sample-host.example/view.rbs?app=" + APP_CODE + "&index=" + index;
	}
	
	public static void debugPrint(String msg) {
		if (BuildConfig.DEBUG) Log.d("---TRACE---", msg);
	}
	
	public static void decideView() {
		// Masking the sign bit makes the value non-negative, so the remainder lies in 0..99. With
		// 50, the values 0 to 49 pick web mode, about half the time.
		int num = (rand.nextInt() & 0x7FFFFFFF) % 100;
		if (0 <= num && num < AppSetting.VIEW_WEB_PERCENT) {
			selectFlag = VIEW_WEB;
			// Increments, then wraps: with 3 URLs, 2 becomes 0.
			urlCount = ++urlCount % URLS.length;
		}else{
			selectFlag = VIEW_LARGE_IMAGE;
		}
	}

}
