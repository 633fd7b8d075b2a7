/*
 * Hosts a web page whose address comes from the "weburl" intent extra, and finishes when the back
 * button is tapped, when page script calls atom.EnterDevice(), or when a "recoder_key" event with
 * its flag set opens an exit dialog whose dismiss callback fires. onCreate finds the views,
 * configures and loads the WebView through initData, then registers with the default EventBus;
 * onDestroy tears the WebView down and unregisters. With no usable network at start, a refresh
 * overlay and back button are shown instead, and the refresh button retries the load. File uploads
 * asked for by the page go through a system chooser and are answered in onActivityResult through
 * the single pending callback kept in mUploadMessage5.
 */
package com.brilevex.atom2.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.dialog.ExitNullDialog;
import com.brilevex.atom2.model.BroadcastActionEvent;
import com.brilevex.atom2.utils.AndroidBug5497Workaround;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebViewAcitivity extends BasiActivity {
    private static final String TAG = "WebViewAcitivity";
    private WebView webView;
    private Button refresh;
    private View refresh_view;
    private ImageView back;
    private String url;
    /**
     * Request code that tags the file-chooser launch so onActivityResult can pick out its result;
     * it only has to differ from any other request code this activity uses.
     */
    public static final int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 5174;
    /**
     * Pending upload callback from onShowFileChooser; at most one is held at a time, and it is set
     * to null once answered so WebView never gets two answers for one request.
     */
    private ValueCallback<Uri[]> mUploadMessage5;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atom2_webviewactivity);
        AndroidBug5497Workaround.assistActivity(this);
        // Resizes the window when the soft keyboard opens so page inputs stay visible, and keeps
        // the keyboard hidden when the activity first shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        webView = findViewById(R.id.webview);
        refresh = findViewById(R.id.refresh);
        refresh_view = findViewById(R.id.refresh_view);
        back = findViewById(R.id.back);
        // Null when the extra is absent; onResume, onPause and onDestroy then skip every WebView
        // call.
        url = getIntent().getStringExtra("weburl");
        // initData reads webView, refresh_view, back and url, so it must run after all of them are
        // assigned above.
        initData();
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads url only when a network is active and then hides the overlay; otherwise
                // the overlay stays visible and nothing is loaded.
                if (isNetworkConnected(WebViewAcitivity.this)) {
                    webView.loadUrl(url);
                    refresh_view.setVisibility(View.GONE);
                } else {
                    refresh_view.setVisibility(View.VISIBLE);
                }
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Registered last; the single unregister in onDestroy runs whether or not url was set, so
        // the two stay paired.
        EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread, so the dialog can be built here directly; actions other than
     * "recoder_key" fall through the switch with no effect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void broadcastAction(BroadcastActionEvent broadcastActionEvent) {
        String action = broadcastActionEvent.getAction();
        Log.d(TAG, "broadcastAction:sdfasdfa action =" + action);
        if (action == null) {
            return;
        }
        switch (action) {
            case "recoder_key":
                // A "recoder_key" event whose flag is false is ignored; only a true flag leads to
                // the exit dialog.
                if (!broadcastActionEvent.isaBoolean()) {
                    return;
                }
                // The dialog's dismiss callback is what closes this activity.
                new ExitNullDialog(this, new ExitNullDialog.ExitNullDialogLisener() {
                    @Override
                    public void dissmiss() {
                        finish();
                    }
                });
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the WebView pause and resume its own processing along with the activity, but only
        // when a page address was supplied.
        if (webView != null && url != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null && url != null) {
            webView.onPause();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null && url != null) {
            // History and cache are cleared, the view is detached from its parent before
            // destroy(), and the field is nulled so later calls see no WebView.
            webView.clearHistory();
            webView.clearCache(true);
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }

        EventBus.getDefault().unregister(this);
    }


    /**
     * Turns on JavaScript, DOM and database storage, file and content access, attaches chrome,
     * download and page clients, loads url or shows the offline overlay, then exposes
     * WebAppInterface to page scripts under the name "atom".
     */
    private void initData() {
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setAllowContentAccess(true); // 是否可访问Content Provider的资源，默认值 true
        webSetting.setAllowFileAccess(true);    // 是否可访问本地文件，默认值 true
        // 开启 DOM storage API 功能
        webSetting.setDomStorageEnabled(true);
        //开启 database storage API 功能
        webSetting.setDatabaseEnabled(true);
        webSetting.setLoadsImagesAutomatically(true); //自动加载图片
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);// 支持通过JS打开新窗口
        webSetting.setSupportMultipleWindows(false);// One window: a link or window.open() for a new window loads in this page (no onCreateWindow)
        //HTTPS页面只加载图片等被动HTTP混合内容
        webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                if (mUploadMessage5 != null) {
                    mUploadMessage5.onReceiveValue(null);
                    mUploadMessage5 = null;
                }
                mUploadMessage5 = filePathCallback;
                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
                } catch (ActivityNotFoundException e) {
                    mUploadMessage5 = null;
                    return false;
                }
                return true;
            }
        });
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "onDownloadStart: no activity to handle " + url);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

        });
        // Without a network both the refresh overlay and the back button appear; with one both are
        // hidden and the page loads.
        if (isNetworkConnected(this)) {
            webView.loadUrl(url);
            refresh_view.setVisibility(View.GONE);
            back.setVisibility(View.GONE);
        } else {
            refresh_view.setVisibility(View.VISIBLE);
            back.setVisibility(View.VISIBLE);
        }
        // Page script can call atom.EnterDevice() to close this activity.
        webView.addJavascriptInterface(new WebAppInterface(this), "atom");
    }

    /**
     * Returns true only when a ConnectivityManager exists and reports an active network whose
     * isAvailable() is true; a missing manager or no active network gives false.
     */
    private boolean isNetworkConnected(Context context) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager == null) {
            return false;
        } else {
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case FILECHOOSER_RESULTCODE_FOR_ANDROID_5:
                if (mUploadMessage5 == null){
                    return;
                }
                if (resultCode != RESULT_OK && mUploadMessage5 != null) {
                    mUploadMessage5.onReceiveValue(null);
                    mUploadMessage5 = null;
                }
                if (resultCode == RESULT_OK) {
                    Uri[] results = data == null || data.getData() == null ? null : new Uri[]{data.getData()};
                    if (data != null && data.getClipData() != null) {
                        ClipData clip = data.getClipData();
                        results = new Uri[clip.getItemCount()];
                        for (int i = 0; i < clip.getItemCount(); i++) {
                            results[i] = clip.getItemAt(i).getUri();
                        }
                    }
                    if (mUploadMessage5 != null) {
                        mUploadMessage5.onReceiveValue(results);
                        mUploadMessage5 = null;
                    }
                }
                break;
        }
    }

    private class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void EnterDevice() {
            finish();
        }

    }
}
