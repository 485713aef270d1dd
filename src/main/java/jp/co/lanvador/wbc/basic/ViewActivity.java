/*
 * Shows the full-screen viewer opened by a widget tap, in the mode stored in
 * AppSetting.selectFlag. Large image mode shows the bundled image at tempCount with a banner ad
 * over it. Web mode loads the "url" extra in a WebView, shows load progress in the title bar and
 * adds a banner ad, and its skip button switches to image mode. onResume redraws the image in
 * image mode so it follows the widget's current index.
 */
package jp.co.lanvador.wbc.basic;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class ViewActivity extends Activity {
	public  FrameLayout layout;
	public    AdView adView2;
	public    ImageView view2;
	public    FrameLayout.LayoutParams mParams;
	private static final int REQUEST_GALLERY = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Must come before setContentView, which each branch calls after it.
			requestWindowFeature(Window.FEATURE_PROGRESS);
			// Any other flag value leaves the activity with no content set.
			if(AppSetting.selectFlag == AppSetting.VIEW_LARGE_IMAGE)
	    	    {
				viewFullScreenImage();
	    	    }else if (AppSetting.selectFlag == AppSetting.VIEW_WEB){
	    	    	setContentView(R.layout.view);
	    	    	// インテントから取得
	    	    	String url = getIntent().getStringExtra("url");
	    	    	// Without the extra, only a toast is shown and the web layout stays without a
	    	    	// page.
	    	    	if (url == null) {
	    	    		Toast.makeText(this, "no url", Toast.LENGTH_LONG).show();
	    	    	} else {
	    	    		WebView view = (WebView) findViewById(R.id.WebView);
	    	    		// キャッシュを使用しない
	    	    			view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

	    	    		// スクロールバーをコンテンツに重ねて表示
	    	    		view.setVerticalScrollbarOverlay(true);

	    	    		// ズーム表示をON
	    	    			view.getSettings().setBuiltInZoomControls(true);

	    	    		final Activity activity = this;
	    	    		WebSettings settings = view.getSettings();
	    	    		settings.setAppCacheEnabled(false);
	    	    		settings.setJavaScriptEnabled(true);
	    	    		settings.setLoadWithOverviewMode(true);
	    	    		settings.setUseWideViewPort(true);

	    	    		view.setWebChromeClient(new WebChromeClient(){
	    	    		  public void onProgressChanged(WebView view, int progress){
	    	    		    // WebView progress runs from 0 to 100 and the window progress bar from
	    	    		    // 0 to 10000, so 50 maps to 5000.
	    	    		    activity.setProgress(progress*100);
	    	    		  }
	    	    		});

	    	    		setProgressBarVisibility(true);
	    	    		settings.setLoadsImagesAutomatically(true);

	    	    		// ウェブビューの設定項目
	    	    		WebSettings webSettings = view.getSettings();
	    	    		webSettings.setBuiltInZoomControls(true);
	    	    		webSettings.setUseWideViewPort(true);
	    	    		// Together with wide viewport and overview mode, a scale of 1 opens the
	    	    		// page zoomed out to fit the width.
	    	    		view.setInitialScale(1);

	    	    		// URLをロードしてWebページを表示
	    	    		view.loadUrl(url);

	    	    		// スキップボタン
	    	    		Button skipButton = (Button)findViewById(R.id.skip_button);

	    	    		// ボタンのクリックイベント
	    	    		skipButton.setOnClickListener(new View.OnClickListener(){
	    	    			public void onClick(View v){
	    	    				// 大画像表示へ
	    	    				AppSetting.selectFlag = AppSetting.VIEW_LARGE_IMAGE;
	    	    		    	// Replaces the web layout with a new frame, discarding the
	    	    		    	// WebView.
	    	    		    	viewFullScreenImage();
	    	    			}
	    	    		});

	    	    		//バナー広告
	    	    		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
	    	    		LinearLayout layout = (LinearLayout)findViewById(R.id.adview_layout);
	    	    		layout.addView(adView);
	    	    		AdRequest adRequest = new AdRequest();
	    	    		adView.loadAd(adRequest);

	    			}
	    			
	    	    	}

	}

	public void viewFullScreenImage(){
		// Each call builds fresh views; the fields let onResume reach the image view.
		view2 = new ImageView(this);
		mParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		mParams.gravity = Gravity.TOP;
		// Margins are left 100, top 0, right 200 and bottom 100 pixels; top gravity places the
		// banner at the top of the frame.
		mParams.setMargins(100, 0, 200, 100);
    	FrameLayout layout = new FrameLayout(this);
		//バナー広告
		adView2 = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

		// Decode errors are swallowed, which leaves the image view empty.
		try {
			// AppSetting.JPG_MINは先頭画像のリソースID
			view2.setImageBitmap(BitmapFactory.decodeResource(getResources(),AppSetting.JPG_MIN + AppSetting.tempCount));
		} catch (Exception e) {
		}
		// The image is added before the ad, so the ad draws on top of it.
		layout.addView(view2);

		adView2.loadAd(new AdRequest());
		layout.addView(adView2,mParams);

		setContentView(layout,new ViewGroup.LayoutParams(
    			     android.view.ViewGroup.LayoutParams.WRAP_CONTENT
    			, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));

	}
	@Override
	public void onResume() {
		super.onResume();
		// In web mode view2 is never created, so this check also keeps the null field from being
		// touched.
		if(AppSetting.selectFlag == AppSetting.VIEW_LARGE_IMAGE){
			try {
				// Decodes again with the current tempCount, so a change the widget made while the
				// viewer was paused shows up on return.
				view2.setImageBitmap(BitmapFactory.decodeResource(getResources(),AppSetting.JPG_MIN + AppSetting.tempCount));
			} catch (Exception e) {
			}
		}
	}	

}
