/*
 * Shows the web page from the "weburl" extra full screen in a transparent WebView and rotates the
 * WebView in 90-degree steps to follow the device angle. Page scripts call back through an object
 * named "atom". Exit closes the screen, and Enter posts msg_enter, which stops orientation
 * tracking and sets the WebView upright at full size. While the screen exists, AppControlModel's
 * needReturnPreviewView flag is set. A "record_key" broadcast closes it.
 */
package com.brilevex.snoppaeditor.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.brilevex.common.utils.CameraParametersUtils;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.helper.AppControlModel;

public class M2PushMessageActivity extends Activity {
    private View pushmessageactivity_view;
    private WebView pushmessagewebview;

    private OrientationEventListener mOrientationListener;
    /**
     * Last angle applied by the listener; it starts at 0, so a first reading near 0 changes
     * nothing.
     */
    private int olddeletion;
    /**
     * Angle snapped from the latest sensor reading: 0, 90, 180 or 270.
     */
    private int degress;
    //change UI
    private static final int msg_enter = 0x000000001;
    /**
     * JavascriptInterface methods are not called on the UI thread, so Enter posts here to change
     * the WebView on the main thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == msg_enter) {
                // Tracking stops first, so no later sensor reading rotates the page again.
                if (mOrientationListener != null) {
                    mOrientationListener.disable();
                }
                // Angle 0 removes the rotation and restores full size.
                changeOrientation(0, pushmessagewebview);
                RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) pushmessagewebview
                        .getLayoutParams();
                mLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                mLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                pushmessagewebview.setLayoutParams(mLayoutParams);
            }
        }
    };

    private void SetOrientationListener() {
        mOrientationListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int i) {
                // Each band spans 10 degrees either side of a right angle, bounds excluded: 95
                // gives 90, while 10 and 45 are ignored and keep the last angle.
                if (i == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }

                if (i > 350 || i < 10) {
                    degress = 0;
                } else if (i > 80 && i < 100) {
                    degress = 90;
                } else if (i > 170 && i < 190) {
                    degress = 180;
                } else if (i > 260 && i < 280) {
                    degress = 270;
                } else {
                    return;
                }
                // Only a change of snapped angle moves the view, so tilts within one band do
                // nothing.
                if (olddeletion != degress) {
                    changeOrientation(degress, pushmessagewebview);
                    olddeletion = degress;
                }
            }
        };
        // 手机支持可探测方向变化的 sensor 时使用 OrientationEventListener
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }
    }

    /**
     * For 90 or 270 the WebView is sized from the screen width: a width of 1080 makes it 864 wide
     * and 1026 high. Other angles restore MATCH_PARENT. The cast needs the WebView's parent to be
     * a RelativeLayout.
     */
    private void changeOrientation(int degres, View parentView) {
        if (null == parentView) {
            return;
        }
        RelativeLayout.LayoutParams mLayoutParams = (RelativeLayout.LayoutParams) pushmessagewebview.getLayoutParams();
        if (degres == 90 || degres == 270) {
            float size = CameraParametersUtils
                    .getIntance().getScreenSize().getWidth();
            mLayoutParams.height = (int) (size * 0.95f);
            mLayoutParams.width = (int) (size * 0.8f);
        } else {

            mLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        pushmessagewebview.setLayoutParams(mLayoutParams);

        AnimatorSet animatorSet = new AnimatorSet();
        // Rotates the view opposite to the device angle; with duration 0 the end value is applied
        // at once.
        ObjectAnimator animator = ObjectAnimator.ofFloat(parentView, "rotation", 0f, -degres);
        animatorSet.playTogether(animator);
        animatorSet.setDuration(0);
        animatorSet.start();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Called before setContentView; it also reapplies the hidden-bar flags whenever the system
        // shows them again.
        SystemUiGone();
        setContentView(R.layout.m2pushmessagelayout);
        pushmessageactivity_view = findViewById(R.id.pushmessageactivity_view);
        pushmessagewebview = findViewById(R.id.pushmessagewebview);
        pushmessagewebview.setBackgroundColor(Color.TRANSPARENT);
        SetOrientationListener();
        // Registered before the null-URL exit, so onDestroy has a receiver to unregister in both
        // paths.
        registerReceiver();

        // Cleared again in onDestroy.
        AppControlModel
                .getInstance().needReturnPreviewView = true;
        // Settings and the "atom" bridge are in place before loadUrl, so the first page already
        // has them.
        initData();
        String url = getIntent().getStringExtra("weburl");
        if (url == null) {
            finish();
            return;
        }
        // Broadcast only when a URL is present.
        Intent intentFinish = new Intent("settingsactivity_finish");
        sendBroadcast(intentFinish);

        pushmessagewebview.loadUrl(url);

    }

    private void initData() {
        WebSettings webSettings = pushmessagewebview.getSettings();
        webSettings.setJavaScriptEnabled(true);//设置与Js交互的权限
        webSettings.setAllowContentAccess(false); // 是否可访问Content Provider的资源，默认值 true
        webSettings.setAllowFileAccess(false);    // 是否可访问本地文件，默认值 true

        webSettings.setLoadsImagesAutomatically(true);  //支持自动加载图片
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // 开启 DOM storage API 功能
        webSettings.setDomStorageEnabled(true);
        // 开启 database storage API 功能
        webSettings.setDatabaseEnabled(true);

        // One window: a link or window.open() for a new window loads in this page (no onCreateWindow)
        webSettings.setSupportMultipleWindows(false);

        // Compatibility mode lets an HTTPS page load some HTTP subresources, such as images.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // With a WebViewClient set, links load inside this WebView instead of being handed to
        // another app; onPageFinished only calls through.
        pushmessagewebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });

        pushmessagewebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        // Page scripts reach Exit and Enter through the global "atom" object; only methods marked
        // @JavascriptInterface are exposed.
        pushmessagewebview.addJavascriptInterface(new WebAppInterface(this), "atom");

    }

    private class WebAppInterface {
        Context mContext;

        @JavascriptInterface
        public void Exit() {
            finish();
        }

        //画面跳转完毕，翻转成竖屏
        @JavascriptInterface
        public void Enter() {
            handler.sendEmptyMessage(msg_enter);
        }

        WebAppInterface(Context c) {
            mContext = c;
        }
    }

    /**
     * Hides the navigation bar, then sets full-screen flags again on every system UI visibility
     * change: immersive sticky on API 19 and up, low profile below.
     */
    private void SystemUiGone() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                int uiOptions;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                } else {
                    uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE;
                }
                getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pushmessagewebview != null) {
            pushmessagewebview.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pushmessagewebview != null) {
            pushmessagewebview.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The WebView is detached from its parent before destroy, and the field is cleared
        // afterwards.
        if (pushmessagewebview != null) {
            pushmessagewebview.clearHistory();
            pushmessagewebview.clearCache(true);
            ((ViewGroup) pushmessagewebview.getParent()).removeView(pushmessagewebview);
            pushmessagewebview.destroy();
            pushmessagewebview = null;
        }

        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }

        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(myReceiver);

        AppControlModel
                .getInstance().needReturnPreviewView = false;
    }

    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals("record_key")) {
                finish();
            }
        }
    };

    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("record_key");
        registerReceiver(myReceiver, intentFilter);
    }

}
