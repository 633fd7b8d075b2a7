/*
 * Shows a quick-start web page in a WebView, or a failure layout with a title bar when there is no
 * network. initData picks between the two. When online, checkPageUpdate sends a HEAD request and,
 * depending on the reply, either clears the WebView cache and loads fresh or loads with the cache
 * preferred, always appending the device language to the query. The refresh button repeats the
 * check and shows the WebView again. initView has to run before initData, checkPageUpdate and
 * showFailedUI, since they use the views it looks up.
 */
package com.brilevex.snoppam1.activity;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brilevex.common.base.BaseActivity;
import com.brilevex.common.utils.NetworkUtil;
import com.brilevex.common.utils.OkHttpUtils;
import com.brilevex.snoppam1.R;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class QuickStartActivity extends BaseActivity implements View.OnClickListener {
	
	private static final String TAG = "QSA";

	private Button btn_back, btn_refresh;
	private WebView quickStartView;
	private LinearLayout containerLayout;
	private RelativeLayout titleLayout;
	/**
	 * Set from the HEAD reply and read in the runnable posted to the WebView; onResponse only ever
	 * sets it to true, and only a failure or exception sets it back to false.
	 */
	private boolean update_flag = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hideBottomUIMenu();
	}

	@Override
	protected int setContentResID() {
		return R.layout.activity_quick_start;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void initView() {
		quickStartView = findViewById(R.id.quickstart_page);
		titleLayout = findViewById(R.id.rl_title);
		containerLayout =findViewById(R.id.ll_container);
		btn_back = (Button)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(this);
		btn_refresh =(Button)findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(this);
		WebSettings webSetting=quickStartView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setAllowContentAccess(true);
		webSetting.setAllowFileAccess(true);
		webSetting.setLoadsImagesAutomatically(true);
		webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
		webSetting.setDomStorageEnabled(true);
		webSetting.setDatabaseEnabled(true);
		webSetting.setSupportMultipleWindows(false); // one window: a link for a new window loads in this page (no onCreateWindow)
		// Compatibility mode lets a secure page load some insecure sub-resources, following
		// WebView's own rules.
		webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
	}

	@Override
	public void initData() {
		if(NetworkUtil.checkedNetWork(this)){
			showFailedUI(false);
			checkPageUpdate();
		}else{
			showFailedUI(true);
		}
	}

	@Override
	protected void initEvent() {

	}

	@Override
	public void onAppBackgroundListener(boolean isBackground) {

	}
	
	protected void hideBottomUIMenu() {
	    // Hide the navigation keys and go full screen
	    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
	        View v = this.getWindow().getDecorView();
	        v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_FULLSCREEN);
	    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        //for new api versions.
	        View decorView = getWindow().getDecorView();
	        // Sticky immersive mode lets an edge swipe show the bars briefly, after which they
	        // hide again by themselves.
	        int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
	                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_FULLSCREEN;
	        decorView.setSystemUiVisibility(uiOptions);
	    }
	}

	@Override
	public void onClick(View arg0) {
		if (arg0.getId() == R.id.btn_back) {
			Log.i("image", "back to pre activity");
			finish();
			// Called right after finish, so the closing uses the slide animations instead of the
			// default ones.
			overridePendingTransition(R.anim.move_in_left,R.anim.move_out_right);
		}else if(arg0.getId() == R.id.btn_refresh){
			// Refresh does not re-test the network: the WebView is shown at once, and if the HEAD
			// request fails the page falls back to a cached copy.
			checkPageUpdate();
			showFailedUI(false);
		}
	}
	
	private void checkPageUpdate(){
		final String lan = Locale.getDefault().getLanguage();
		try {
			// The HEAD reply only decides the cache mode; the WebView then loads the page itself.
			OkHttpUtils.head("https://service.vendor.example/static/quickstart.html", new Callback() {
				@Override
				public void onFailure(Call call, IOException e) {
					Log.w(TAG, "check quickstart page update failure");
					update_flag = false;
					// WebView calls are posted to the WebView's own thread rather than made from
					// the callback's thread.
					quickStartView.post(new Runnable() {
						@Override
						public void run() {
							// On failure a cached copy is used when one exists, otherwise the
							// network.
							quickStartView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);;
							quickStartView.loadUrl("https://service.vendor.example/static/quickstart.html?language=" + lan);
						}
					});
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// Any value of this custom header marks the page as changed, and its content
					// is not read.
					if(response.header("Brilevex-Static-Flush", null) != null){
						update_flag = true;
					}
					Log.i(TAG, "check quickstart update:" + update_flag);
					quickStartView.post(new Runnable() {
						@Override
						public void run() {
							if(update_flag){
								// clearCache(true) also removes cached files on disk, and
								// LOAD_NO_CACHE makes this load come from the network.
								quickStartView.clearCache(true);
								quickStartView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
							}else{
								quickStartView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
							}
							quickStartView.loadUrl("https://service.vendor.example/static/quickstart.html?language=" + lan);
						}
					});
				}
			});
		} catch (Exception e) {
			// If starting the request throws, the page is still loaded cache-first, just as in
			// onFailure.
			e.printStackTrace();
			update_flag = false;
			Log.i(TAG, "check quickstart update:" + update_flag);
			quickStartView.post(new Runnable() {
				@Override
				public void run() {
					quickStartView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
					quickStartView.loadUrl("https://service.vendor.example/static/quickstart.html?language=" + lan);
				}
			});
		}
	}

	private void showFailedUI(boolean failed){
		// true hides the WebView and shows the failure container and title, and false does the
		// reverse.
		if(failed){
			quickStartView.setVisibility(View.GONE);
			containerLayout.setVisibility(View.VISIBLE);
			titleLayout.setVisibility(View.VISIBLE);
		}else {
			quickStartView.setVisibility(View.VISIBLE);
			containerLayout.setVisibility(View.GONE);
			titleLayout.setVisibility(View.GONE);
		}
	}
}
