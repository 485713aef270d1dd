/*
 * Drives a home screen widget that shows one bundled image and a battery status text, and opens
 * the viewer when the image is tapped. Every broadcast first reloads the saved image index and
 * battery text from the default shared preferences. Boot, unlock and the alarm each register the
 * battery listener once, schedule a one-shot alarm REFRESH_INTERVAL ahead, and start decoding the
 * next image in the background. Battery broadcasts rebuild the text, save it and redraw. A
 * finished decode stores the bitmap, saves the new index and redraws. Static fields carry the
 * bitmap and flags between receiver instances within one process.
 */
package jp.co.lanvador.wbc.basic;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

public class BatteryCheckerWidgetProvider extends AppWidgetProvider {
	
	/**
	 * The alarm intent carries this action back to this class, where onReceive matches it.
	 */
	private static final String ACTION_ALARM = "jp.co.lanvador.wbc." + AppSetting.APP_CODE + ".ACTION_ALARM";
	/**
	 * The tap intent set in updateView carries this action, and onReceive routes it to onClick.
	 */
	private static final String ACTION_CLICK = "jp.co.lanvador.wbc." + AppSetting.APP_CODE + ".ACTION_CLICK";
	private static final String KEY_REQUESTINDEX = "RequestIndex";
	private static final String KEY_BATTERYTEXT = "BatteryText";
	
	/**
	 * Index of the last image loaded. It is -1 when nothing is saved, so the first load picks
	 * index 0.
	 */
	private static int    requestIndex_;
	/**
	 * Kept only in memory and never saved, so after a process restart updateView shows the default
	 * image until a load finishes.
	 */
	private static Bitmap bitmap_;
	private static String batteryText_;
	/**
	 * True while the default image is shown; in that state updateView attaches no tap action.
	 */
	private static boolean isDefault_;
	private static boolean isBatteryRegistered_;
    
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	    super.onUpdate(context, appWidgetManager, appWidgetIds);
	    Log.d("BatteryCheckerWidgetProvider", "onUpdate");
	    // load must run before onTime, which derives the next index from requestIndex_.
	    load(context);// xml保存されたデータを呼び出す。
	    setBatteryChanged(context);// バッテリーの残量(パーセンテージ)を更新される
	    setAlarm(context);// AlarmManagerを設定(定期的にALARM のrecieverを呼び出し)
	    // Draws the current state at once (the default image if nothing is loaded); the background
	    // load redraws again when it finishes.
	    updateView(context);//大元の　main.xml(R.layout.main)を更新(読み込んだイメージがあればそのイメージが設定される)
	    onTime(context);//次の画像を読み込む
	    }

	@Override
	public void onDisabled(Context context) {
	    Log.d("BatteryCheckerWidgetProvider", "onDisabled");
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    PendingIntent pendingIntent = getPendingAlarmIntent(context);
	    // Cancels the pending alarm, because getPendingAlarmIntent builds an equal intent with the
	    // same component, action and request code 0.
	    alarmManager.cancel(pendingIntent);
	    super.onDisabled(context);
	    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
	    // Reloaded on every broadcast because a new receiver object or a new process may see the
	    // static fields empty.
	    load(context);// xml保存されたデータを呼び出す。
	    String action = intent.getAction();
	    Log.d("onReceive", action);
	    if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {// スマホの起動直後にRecieve呼び出し
	        setBatteryChanged(context);// バッテリーの残量(パーセンテージ)を更新される
	        setAlarm(context);//AlarmManagerを設定(定期的にALARM のrecieverを呼び出し)
	        onTime(context);
	        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {// ロック解除の直後にRecieve呼び出し
	        setBatteryChanged(context);
	        setAlarm(context);
	        onTime(context);
	        } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {// バッテリーの残量(パーセンテージ)を更新される
	        // Missing extras read as 0; a scale of 0 makes getBatteryText return "--".
	        int status = intent.getIntExtra("status", 0);
	        int level  = intent.getIntExtra("level", 0);
	        int scale  = intent.getIntExtra("scale", 0);
	        batteryText_ = getBatteryText(status, level, scale);
	        save(context);
	        updateView(context);
	        } else if (action.equals(ACTION_ALARM)) {//AlarmManagerで定期的にALARM のrecieverを呼び出し
	        setBatteryChanged(context);
	        setAlarm(context);
	        onTime(context);
	        } else if (action.equals(ACTION_CLICK)) {
	        onClick(context);
	        }
	    // The base class dispatches the standard widget broadcasts, such as update and disabled,
	    // to onUpdate and onDisabled.
	    super.onReceive(context, intent);
	    }
	    
	private void onTime(Context context) {
	    // For example, a saved -1 gives 0, and 393 wraps to 0 with 394 images.
	    int index = (requestIndex_ + 1) % AppSetting.JPG_NUM;//表示画像切替(1増える)　AppSetting.JPG_NUMは画像の数。
		// The background decode reads this shared value, and the viewer later uses it to show the
		// same image.
		AppSetting.tempCount = index;
	    AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
	        @Override
	        protected Bitmap doInBackground(String... urls) {
	            /*
	             * リソース内の画像を呼び出す(AppSetting.JPG_MINは先頭画像のリソースID)
	             */
	            AppSetting.debugPrint("TRY GET LOCAL IMAGE!!!!!!!!!!!!!!"+AppSetting.tempCount);
	            // The ID is the first image's ID plus the index, so the images need consecutive
	            // IDs in display order.
	            return BitmapFactory.decodeResource(context.getResources(), AppSetting.JPG_MIN + AppSetting.tempCount, getBitmapOptions());
	        }
	        @Override
	        protected void onPostExecute(Bitmap result) {
	            // On a null result the index is not advanced, so the next alarm tries the same
	            // index again.
	            if (result != null) {
	                bitmap_ = result;
	                // onPostExecute runs on the main thread, so the index and bitmap change only
	                // after a successful decode.
	                requestIndex_ = index;
	                isDefault_ = false;
	                save(context);
	                updateView(context);//大元の　main.xml(R.layout.main)を更新(読み込んだイメージがあればそのイメージが設定される
	                }
	            }
	        };
	    task.execute(AppSetting.getThumbnailUrl(index));
	    }
	
	private void onClick(Context context) {
	    // decideView may advance urlCount before it is read below; ViewActivity reads the
	    // selectFlag it sets.
	    AppSetting.decideView();
	    Intent intent = new Intent(context, ViewActivity.class);
	    // Required because the activity is started from a receiver context rather than an
	    // activity.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    intent.putExtra("url", AppSetting.URLS[AppSetting.urlCount]);
	    context.startActivity(intent);
	    }
	    
	private void setBatteryChanged(Context context) {
	    // Registered on the application context so it outlives this call. Battery updates then
	    // come back through onReceive as ACTION_BATTERY_CHANGED. Only the first call in a process
	    // registers, so that one receiver gets them.
	    if (!isBatteryRegistered_) {
	        isBatteryRegistered_ = true;
	        context.getApplicationContext().registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));// バッテリの状態が変化されたときにONRECIEVEを呼び出す
	        }
	    }

	private void setAlarm(Context context) {// AlarmManager setメソッドの第一引数　RTCは絶対時間で指定したブロードキャストを送る
	    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    // RTC does not wake the device. The alarm fires once and is re-armed in each handler,
	    // which makes the refresh repeat about every minute.
	    long afterTime = System.currentTimeMillis() + AppSetting.REFRESH_INTERVAL;
	    PendingIntent pendingIntent = getPendingAlarmIntent(context);
	    alarmManager.set(AlarmManager.RTC, afterTime, pendingIntent);// AppSetting.REFRESH_INTERVAL 後に更新
	    }

	private PendingIntent getPendingAlarmIntent(Context context) {
	    Intent intent = new Intent(context, BatteryCheckerWidgetProvider.class);
	    intent.setAction(ACTION_ALARM);
	    // Request code 0 and flags 0 return the same PendingIntent each time, so a new set
	    // replaces the pending alarm instead of adding another.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0, intent, 0);
	    return pendingIntent;
	    }

	/**
	 * Scales uniformly by the smaller of the two ratios so the image fits inside 300×300. For
	 * example, 600×400 gives 0.5 and 0.75, so 0.5 is used, giving 300×200. An image of 150×100
	 * gives 2 and 3, so it is enlarged by 2 to 300×200.
	 */
	private static Bitmap resizeBitmap(Bitmap src) {
	    int srcWidth = src.getWidth();
	    int srcHeight = src.getHeight();
	    AppSetting.debugPrint("srcWidth = " + srcWidth + " px, srcHeight = " + srcHeight + " px");
	    Matrix matrix = new Matrix();
	    float screenWidth = 300;
	    float screenHeight = 300;
	    AppSetting.debugPrint("screenWidth = " + screenWidth + " px, screenHeight = " + screenHeight + " px");
	    float widthScale = screenWidth / srcWidth;// 幅の拡大率
	    float heightScale = screenHeight / srcHeight;// 高さの拡大率
	    AppSetting.debugPrint("widthScale = " + widthScale + ", heightScale = " + heightScale);
	    if (widthScale > heightScale) {// 拡大率の小さい、縦横の比率を変えない方(縦or横の大きくから画面に入る率)にあわせた比率を設定
	        matrix.postScale(heightScale, heightScale);
	        } else {
	        matrix.postScale(widthScale, widthScale);
	        }
	    Bitmap dst = Bitmap.createBitmap(src, 0, 0, srcWidth, srcHeight, matrix, true);
	    int dstWidth = dst.getWidth();
	    int dstHeight = dst.getHeight();
	    AppSetting.debugPrint("dstWidth = " + dstWidth + " px, dstHeight = " + dstHeight + " px");
	    return dst;
	    }
	
	/**
	 * bitmap_ is replaced by its resized copy on each redraw. A bitmap that already fits, such as
	 * 300×200, gets scale 1.0 and keeps its size.
	 */
	private static void updateView(Context context) {
	    if (bitmap_ == null) {// 画像未読込の場合はデフォルト画像を使う
	        AppSetting.tempBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_thumbnail, getBitmapOptions());
	        bitmap_ = resizeBitmap(AppSetting.tempBitmap);//拡大率の調節
	        isDefault_ = true;
	        } else {
	        // Copies into RGB_565 before scaling, so the resize works on a 16-bit copy.
	        AppSetting.tempBitmap = bitmap_.copy(Bitmap.Config.RGB_565, true);
	        bitmap_ = resizeBitmap(AppSetting.tempBitmap);//拡大率の調節
	        }
	    RemoteViews remoteViews = new RemoteViews(context.getPackageName(),R.layout.main);
	    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
	    // Targets the provider component, so every placed instance of this widget gets the same
	    // views.
	    ComponentName thisWidget = new ComponentName(context,BatteryCheckerWidgetProvider.class);
	    remoteViews.setImageViewBitmap(R.id.ImageView, bitmap_);// BatteryCheckerWidgetProviderが持ってるbitmap_をremoteViewsに渡す
	    // Stays "" (the default in load) until the first battery broadcast arrives.
	    remoteViews.setTextViewText(R.id.TextView, batteryText_);
	    if (!isDefault_) {//デフォルト画像であればここは飛ばす
	        Intent intent = new Intent(context, BatteryCheckerWidgetProvider.class);
	        intent.setAction(ACTION_CLICK);
	        // Same request code as the alarm but a different action, so the two PendingIntents
	        // stay distinct.
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0, intent, 0);
	        remoteViews.setOnClickPendingIntent(R.id.ImageView, pendingIntent);
	        }
	    appWidgetManager.updateAppWidget(thisWidget, remoteViews);
	    }
	
	/**
	 * Charging and full show words. Any other status shows the percent using integer division:
	 * level 45 and scale 100 give 45%, and level 3 and scale 7 give 42%.
	 */
	private static String getBatteryText(int status, int level, int scale) {
	    String text;
	    switch (status) {
	        case BatteryManager.BATTERY_STATUS_CHARGING:
	            text = "CHARGING";
	            break;
	        case BatteryManager.BATTERY_STATUS_FULL:
	            text = "FULL";
	            break;
	        default:
	            text = (scale == 0) ? "--" : ((level * 100) / scale) + "%";
	            break;
	        }
	    return text;
	    }
	
	/*
	 * MEMO：
	 * BitmapFactory.Options：Bitmapのデコードオプションクラス
	 */
	private static BitmapFactory.Options getBitmapOptions() {
	    BitmapFactory.Options opt = new BitmapFactory.Options();
	    // RGB_565 uses 2 bytes per pixel and has no alpha channel.
	    opt.inPreferredConfig = Bitmap.Config.RGB_565;
	    return opt;
	    }
	
	private static void save(Context context) {
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor e = pref.edit();
	    e.putInt(KEY_REQUESTINDEX, requestIndex_);
	    e.putString(KEY_BATTERYTEXT, batteryText_);
	    // commit writes synchronously, so the values are stored before the receiver returns.
	    e.commit();
	    }

	private static void load(Context context) {
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
	    // The -1 default makes the first index (-1 + 1) % 394 = 0.
	    requestIndex_ = pref.getInt(KEY_REQUESTINDEX, -1);
	    batteryText_  = pref.getString(KEY_BATTERYTEXT, "");
	    }
	}
