/*
 * Shows a localized welcome image while two checks run: whether a remote promo page should be
 * shown, and, on first launch only, a timed GL rendering pass. After both, the app moves on to
 * BrilevexActivity. initView sets up the WebView and then starts initCameraParameter and
 * checkShowPromote. Their network callbacks, the GL callback and the JavaScript bridge share the
 * loadError, loadFinish and initCamera flags, which decide when mHandler gets MSG_START_MAIN or
 * MSG_START_WEBVIEW_TIMEOUT. Both messages end in startMain, which runs at most once and finishes
 * this activity.
 */
package com.brilevex.Brilevex.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilevex.Brilevex.R;
import com.brilevex.Brilevex.utils.GLRenderer;
import com.brilevex.common.control.PermissionsManager;
import com.brilevex.common.utils.OkHttpUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WelcomeActivity extends Activity {
    private static final String TAG = "WelcomeActivitydebug";
    private static final int MSG_START_MAIN = 1;
    /**
     * Holds the permissions PermissionsManager reports as not granted; startMain forwards them to
     * the next activity under the key "permissions".
     */
    private String[] permissions;
    /**
     * Real display size in pixels, filled by initCameraParameter on first launch only;
     * resetSurface sizes the GL view from these.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    private GLSurfaceView glSurfaceView;
    private GLRenderer glRenderer;

    private WebView webview;
    private ImageView welcomeImage;

    /**
     * Base address of the promo page; the locale language code is appended both for the HEAD check
     * and for the page load.
     */
    private String myurl = "https://service.promo.example/static/landing.html?language=";

    private String language = "zh";
    /**
     * True once the promo page is known not to be shown: no network, a failed or negative HEAD
     * check, a WebView error, or EnterDevice before calibration ends.
     */
    private boolean loadError;
    /**
     * Set at start when there is no network, otherwise only when the WebView finishes a page;
     * open() refuses to launch a browser until it is true.
     */
    private boolean loadFinish;
    /**
     * True once the pixel-format value is stored in SharedPreferences, either from an earlier
     * launch or after the GL callback; until then no path schedules MSG_START_MAIN.
     */
    private boolean initCamera;
    /**
     * Set when the page opened an external browser; onResume then moves on as soon as the user
     * returns.
     */
    private boolean hasOpenExplorer;

    private SharedPreferences sharedPreferences;
    private boolean isEnterDevice;//防止连续点击
    /**
     * Value of the "show" response header; "-1" is only the value before any response arrives.
     */
    private String dataString = "-1";

    /**
     * Mirrors the last state requested from setWebViewVisible, so repeated calls with the same
     * value start no animation.
     */
    private boolean webViewVisible; // webview透明图层是否可见

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // The reflection helper runs only on API 28 and above; below that it is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            closeAndroidPDialog();
        }


        initView();
        // Permissions are read after initView, but every path to startMain goes through a posted
        // handler message, so this array is set before it is used.
        permissions = PermissionsManager.haveNoPermissions(this);
        autoHideVirtualButtons();
        Log.e(TAG, "onCreate: getAllPermission");
    }
    private void autoHideVirtualButtons(){
        // Hides the navigation bar once; the listener below hides the system bars again each time
        // they reappear.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // On API 19 and above the sticky immersive flag keeps the bars hidden after a
                // swipe; older releases fall back to low-profile mode with the same layout flags.
                final int SYSTEM_UI_FULL = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        : View.SYSTEM_UI_FLAG_LOW_PROFILE |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                getWindow().getDecorView().setSystemUiVisibility(SYSTEM_UI_FULL);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The GL view is made visible only during the first-launch calibration, so on other
        // launches it is never resumed or paused.
        if(glSurfaceView != null && glSurfaceView.getVisibility() == View.VISIBLE){
            glSurfaceView.onResume();
        }
        // The user is returning from the browser that open() launched, so the main screen starts
        // at once instead of waiting for the page.
        if (hasOpenExplorer) {
            mHandler.sendEmptyMessage(MSG_START_MAIN);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (glSurfaceView != null && glSurfaceView.getVisibility() == View.VISIBLE) {
            glSurfaceView.onPause();
        }
        Log.e(TAG, "onPause: adfadfad" );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(null != glRenderer){
            glRenderer.close();
        }
        if (webview != null) {
            webview.clearHistory();
            webview.clearCache(true);
            ((ViewGroup) webview.getParent()).removeView(webview);
            webview.destroy();
            webview = null;
        }
        // Pending start or timeout messages are dropped so a destroyed activity cannot launch
        // BrilevexActivity.
        mHandler.removeMessages(MSG_START_MAIN);
        mHandler.removeMessages(MSG_START_WEBVIEW_TIMEOUT);
    }

    @Override
    public void onBackPressed() {
        // super finishes this activity; the pending delayed start is then cancelled so the app
        // does not open the main screen after the user backs out.
        super.onBackPressed();
        msgControl(false);
    }

    /**
     * Uses reflection on framework internals and swallows every failure, so startup goes on
     * whatever these classes look like.
     */
    private void closeAndroidPDialog() {
        try {
            // The first block only gets the PackageParser$Package constructor that takes a String
            // and makes it accessible; it never calls it.
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            // currentActivityThread is static, so it is called with a null receiver; the returned
            // object is the one whose private mHiddenApiWarningShown field is set to true.
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
        }
    }

    //start main activity
    private void startMain(String[] permissions){
        // Both pending messages are removed first, so whichever of them triggered this call cannot
        // fire again after it.
        mHandler.removeMessages(MSG_START_MAIN);
        mHandler.removeMessages(MSG_START_WEBVIEW_TIMEOUT);
        // isEnterDevice makes this run once even if EnterDevice, the timeout and the delayed start
        // all fire close together.
        if(isEnterDevice){
            return;
        }
        isEnterDevice = true;
        Intent mainIntent = new Intent(WelcomeActivity.this, BrilevexActivity.class);
        Bundle bundle = new Bundle();
        bundle.putStringArray("permissions", permissions);
        mainIntent.putExtras(bundle);
        startActivity(mainIntent);
        finish();
    }

    private void initView() {
        welcomeImage = (ImageView) findViewById(R.id.activity_welcome_view);
        glSurfaceView = (GLSurfaceView) findViewById(R.id.surface_view);
        webview = (WebView) findViewById(R.id.webview);
        String localeLanguage =  Locale.getDefault().getLanguage();
        Log.d(TAG, "localeLanguage=="+localeLanguage);
        // Chooses the welcome image from the default locale: Chinese and German have their own
        // image, and English and every other language use the English one.
        if("zh".equals(localeLanguage)){
            welcomeImage.setImageResource(R.mipmap.brilevex_welcome);
        }else if("en".equals(localeLanguage)){
            welcomeImage.setImageResource(R.mipmap.welcome_en);
        }else if("de".equals(localeLanguage)){
            welcomeImage.setImageResource(R.mipmap.welcome_de);
        }else{
            welcomeImage.setImageResource(R.mipmap.welcome_en);
        }
        initCamera = false;
        // When there is no network at all, the page counts as already finished and failed, so the
        // main screen follows as soon as calibration allows.
        if(isNetworkConnected(this)){
            loadError = false;
            loadFinish = false;

        }else{
            loadError = true;
            loadFinish = true;
        }
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true); //打开webview js

        webSettings.setAllowContentAccess(true);   //设置允许访问文件数据
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadsImagesAutomatically(true); //支持自动加载图片
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);      //js可以打开window
        webSettings.setDomStorageEnabled(true);                         //设置适应Html5的一些方法
        webSettings.setDatabaseEnabled(true);                           //设置数据库可用
        webSettings.setSupportMultipleWindows(false);                     //one window: a link for a new window loads in this page (no onCreateWindow)
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); //HTTPS页面只加载图片等被动HTTP混合内容
        // The flag is set to true before hiding so setWebViewVisible sees a change and runs the
        // fade that sets the WebView to alpha 0 and the image to alpha 1.
        webViewVisible = true;
        setWebViewVisible(false);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e(TAG, "adfadf onPageStarted: " );
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // A page that finishes in time cancels the 8-second timeout that checkShowPromote
                // scheduled.
                mHandler.removeMessages(MSG_START_WEBVIEW_TIMEOUT);
                loadFinish = true;
                // An error reported before the finish keeps the page hidden, even though loading
                // counts as finished.
                if(!loadError) {
                    setWebViewVisible(true);
                }
                Log.d(TAG, "adfadf onPageFinished:  " );
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                setWebViewVisible(false);
                loadError = true;
                // If calibration is already done, the main screen is scheduled one second later;
                // otherwise the GL callback sees loadError and schedules it.
                if(initCamera){
                    msgControl(true);
                }
                Log.d(TAG, "adfadf onReceivedError: " );
            }
        });
        // The page reaches WebAppInterface under the JavaScript name "atom".
        webview.addJavascriptInterface(new WebAppInterface(this), "atom");
        // Calibration starts before the promo check, so on later launches initCamera is already
        // true when the check's callbacks run.
        initCameraParameter();
        checkShowPromote();
    }

    /**
     * On API 23 and above, returns true only if the active network has the validated capability.
     * Any exception, such as when there is no active network, counts as unusable. Below API 23 it
     * always returns true.
     */
    private boolean isNetSystemUsable(Context context) {
        boolean isNetSystemUsable = false;
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                NetworkCapabilities networkCapabilities = conn.getNetworkCapabilities(conn.getActiveNetwork());
                isNetSystemUsable = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            } catch (Exception e) {
                isNetSystemUsable = false;
            }
        }else{
            isNetSystemUsable = true;
        }
        return isNetSystemUsable;
    }

    private void checkShowPromote(){
        if(!isNetSystemUsable(this)){
            setWebViewVisible(false);
            loadError = true;
            if(initCamera){
                msgControl(true);
            }
            return;
        }
        // Connect and read timeouts of one second each, with no retry, keep the HEAD check short
        // on slow networks.
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(1000, TimeUnit.MILLISECONDS)
                .readTimeout(1000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .build();
        try {
            // The language comes from the resource configuration here, while initView used the
            // default locale; for example "de" asks for the page with language=de.
            language = getResources().getConfiguration().locale.getLanguage();
            Log.e(TAG, "checkShowPromote: language =" + language);
            Request request = new Request.Builder()
                    .head()
                    .url((myurl+language))
                    .build();
            // OkHttp runs the callbacks on a background thread, so each branch posts its changes
            // to views and flags through runOnUiThread.
            client.newCall(OkHttpUtils.serviceRequest(request)).enqueue(new okhttp3.Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "onFailure: IOException =" + e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setWebViewVisible(false);
                            loadError = true;
                            if(initCamera){
                                msgControl(true);
                            }
                        }
                    });
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A missing "show" header becomes "0", so only a header with another value
                    // loads the page.
                    dataString = response.header("show", "0");
                    Log.e(TAG, "onResponse: dataString =" + dataString);
                    if (dataString == null || dataString.trim().equals("0")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setWebViewVisible(false);
                                loadError = true;
                                if (initCamera) {
                                    // The "not shown" answer moves on after 200 ms, faster than
                                    // the one-second delay that errors use in msgControl.
                                    mHandler.sendEmptyMessageDelayed(MSG_START_MAIN, 200);

                                }
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (null != webview) {
                                    webview.loadUrl(myurl+language);
                                    // If the page has not finished within 8000 ms, the timeout
                                    // message moves on to the main screen anyway.
                                    mHandler.sendEmptyMessageDelayed(MSG_START_WEBVIEW_TIMEOUT, 8000);
                                }
                            }
                        });
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "checkShowPromote: onResponse Exception =" + e);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setWebViewVisible(false);
                    loadError = true;
                    if (initCamera) {
                        msgControl(true);
                    }
                }
            });
        }
    }



    private final int MSG_START_WEBVIEW_TIMEOUT = 2;
    /**
     * Both messages end in startMain; each case first removes the other message so only one
     * pending path remains.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, "handleMessagess: msg.what =" + msg.what);
            switch (msg.what) {
                case MSG_START_MAIN:
                    mHandler.removeMessages(MSG_START_WEBVIEW_TIMEOUT);
                    startMain(permissions);
                    break;
                case MSG_START_WEBVIEW_TIMEOUT:
                    mHandler.removeMessages(MSG_START_MAIN);
                    startMain(permissions);
                    break;
            }
        }
    };
    /**
     * Checks only that an active network exists and is available, not that it reaches the
     * internet; isNetSystemUsable makes that stricter check.
     */
    private boolean isNetworkConnected(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if(mConnectivityManager == null) {
            return false;
        }
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            return mNetworkInfo.isAvailable();
        }
        return false;
    }
    private void initCameraParameter(){
        // The "pixels" entry holds -1 until the GL callback stores a pixel format, so the
        // calibration below runs only on the first launch.
        sharedPreferences = getSharedPreferences("welcome",MODE_PRIVATE);
        int storedFormat = sharedPreferences.getInt("pixels",-1);
        Log.d(TAG, "initView: "+storedFormat);
        if(storedFormat == -1){
            // Any start already scheduled is cancelled while the GL pass runs; onSave schedules it
            // again.
            msgControl(false);
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics metrics = new DisplayMetrics();
            if(wm != null  && wm.getDefaultDisplay() != null) {
                wm.getDefaultDisplay().getRealMetrics(metrics);
                surfaceWidth = metrics.widthPixels;
                surfaceHeight = metrics.heightPixels;
                Log.d(TAG, "play: " + surfaceWidth + " , " + surfaceHeight);
                glSurfaceView.setVisibility(View.VISIBLE);
                glSurfaceView.setEGLContextClientVersion(2);
                glRenderer = new GLRenderer(this);
                glRenderer.setOnSurfaceChangeListener(new GLRenderer.OnSurfaceChangeListener() {
                    @Override
                    public void onSave(long averageReadNanos) {
                        if(null != sharedPreferences) {
                            // A limit of 100000000 ns (0.1 s) per read: for example, an average of
                            // 150 ms stores GL_RGB and 40 ms stores GL_RGBA.
                            if(averageReadNanos > 100000000) {
                                sharedPreferences.edit().putInt("pixels",GLES20.GL_RGB).apply();
                            }else{
                                sharedPreferences.edit().putInt("pixels",GLES20.GL_RGBA).apply();
                            }
                            glRenderer.close();
                            initCamera = true;
                            // With the promo page failed or not shown, the main screen follows in
                            // one second. If the page is still loading or showing, any pending
                            // start is cancelled and the page decides through EnterDevice or the
                            // timeout.
                            if(loadError){
                                msgControl(true);
                            }else {
                                msgControl(false);
                            }
                        }
                    }
                });
                glSurfaceView.setRenderer(glRenderer);
                glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                // Sets the GL view's layout size after the renderer is attached.
                resetSurface();
            }else{
                Log.e(TAG, "wm.getDefaultDisplay() == null");
            }
        }else{
            // On later launches calibration counts as done at once; with no network the one-second
            // start is scheduled right here.
            initCamera = true;
            if(loadError){
                msgControl(true);
            }else {
                msgControl(false);
            }
        }
    }

    /**
     * true replaces any pending MSG_START_MAIN with a new one due in 1000 ms; false only cancels
     * it. The timeout message is left untouched either way.
     */
    private void msgControl(boolean isSend) {
        Log.d(TAG, "msgControl: send =" + isSend +",loadError ="+ loadError+",loadFinish ="+ loadFinish+",initCamera ="+ initCamera);
        if(isSend){
            mHandler.removeMessages(MSG_START_MAIN);
            mHandler.sendEmptyMessageDelayed(MSG_START_MAIN,1000);
        }else{
            mHandler.removeMessages(MSG_START_MAIN);
        }
    }

    /**
     * Cross-fades the WebView and the welcome image in opposite directions over 10 ms. Both
     * animators run together, and nothing is animated when the requested state equals the current
     * one.
     */
    private void setWebViewVisible(boolean isVisible) {
        Log.e(TAG, "setWebViewVisible: visible =" + isVisible +",webViewVisible ="+ webViewVisible);
        AnimatorSet animatorSet = new AnimatorSet();
        if (isVisible) {
            animatorSet.playTogether(ObjectAnimator.ofFloat(webview, "Alpha", 0, 1));
            animatorSet.playTogether(ObjectAnimator.ofFloat(welcomeImage, "Alpha", 1, 0));
        } else {
            animatorSet.playTogether(ObjectAnimator.ofFloat(webview, "Alpha", 1, 0));
            animatorSet.playTogether(ObjectAnimator.ofFloat(welcomeImage, "Alpha", 0, 1));
        }
        if(isVisible != webViewVisible) {
            animatorSet.setDuration(10).start();
        }
        webViewVisible = isVisible;
    }

    //修改surface的尺寸
    private void resetSurface(){
        int width;
        int height;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) glSurfaceView.getLayoutParams();
        // Fits a 1080 by 1920 (9:16) frame into the screen. For example, 1080x2400 gives
        // 1080x1920; 1200x1800 gives 1012x1800 after integer division; 720x1600 gives 720x1280;
        // 1440x3200 gives 1080x1920.
        if(surfaceWidth <=1080 && surfaceHeight >= 1920 ){
            width = surfaceWidth;
            height = width *1920/1080;
        }
        else if(surfaceHeight <= 1920 && surfaceWidth >= 1080){
            height = surfaceHeight;
            width = height *1080/1920;
        }
        else if(surfaceWidth <1080 || surfaceHeight <1920){
            width = surfaceWidth;
            height = width *1920/1080;
            // If the height from the width does not fit, the height is capped and the width is
            // derived from it instead.
            if(height >= surfaceHeight){
                height = surfaceHeight;
                width = height *1080/1920;
            }
        }
        else {
            width = 1080;
            height = 1920;
        }
        params.width = width;
        params.height = height;
        // The size is written into the existing layout params object and the view is centered in
        // its RelativeLayout.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
    }

    /**
     * Methods called from the page's JavaScript; WebView calls them on a background thread, so
     * view changes are posted to the UI thread.
     */
    private class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void EnterDevice() {
            // After calibration the page can start the main screen at once, unless it has already
            // sent the user to a browser; onResume handles that case.
            if(initCamera){
                mHandler.removeMessages(MSG_START_MAIN);
                mHandler.removeMessages(MSG_START_WEBVIEW_TIMEOUT);
                if(!hasOpenExplorer) {
                    mHandler.sendEmptyMessage(MSG_START_MAIN);
                }

            }else{
                // Before calibration ends the page is marked failed and hidden, so the GL callback
                // schedules the main screen when it completes.
                loadError = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setWebViewVisible(false);
                    }
                });
            }
        }

        @JavascriptInterface
        public void open(String url) {
            Log.d(TAG, "openurl: url =" + url);
            // Browser links are honoured only from a page that finished loading without error.
            if (loadFinish && !loadError) {
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                    // Pending starts are cancelled so the app waits in the background; onResume
                    // moves on when the user comes back.
                    hasOpenExplorer = true;
                    mHandler.removeMessages(MSG_START_MAIN);
                    mHandler.removeMessages(MSG_START_WEBVIEW_TIMEOUT);
                } catch (Exception e) {
                    Log.e(TAG, "open: Exception e =" + e);
                }
            }

        }
    }
}
