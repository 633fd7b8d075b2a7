/*
 * Shows the web page named by the "weburl" extra in a WebView with JavaScript, DOM storage and
 * file access enabled. With no active network it shows refresh_view instead, and the refresh
 * button retries the load. File inputs on the page open a system chooser, and onActivityResult
 * hands the picked URIs back through the stored callback. Downloads are passed to an external
 * ACTION_VIEW activity, and a JavaScript object named "atom" lets the page close this activity.
 */
package com.brilevex.snoppaeditor.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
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

import com.brilevex.snoppaeditor.R;
import com.brilevex.atom2.utils.AndroidBug5497Workaround;

public class WebViewAcitivity extends BasicAcitivityNoSensor{

    private WebView webView;
    private String url;
    private Button refresh;
    private View refresh_view;
    private static final String TAG = "WebViewAcitivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webviewactivity);
        AndroidBug5497Workaround.assistActivity(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        webView = findViewById(R.id.webview);
        refresh = findViewById(R.id.refresh);
        refresh_view = findViewById(R.id.refresh_view);
        // May be null; the lifecycle methods skip the WebView calls when it is.
        url = getIntent().getStringExtra("weburl");
        initData();
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rechecks connectivity on each tap, so refresh_view stays visible until a load is
                // actually attempted.
                if(isNetworkConnected(WebViewAcitivity.this)) {
                    webView.loadUrl(url);
                    refresh_view.setVisibility(View.GONE);
                }else{
                    refresh_view.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pausing and resuming the WebView with the activity stops page timers and media from
        // running in the background.
        if(webView!=null&&url !=null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(webView!=null&&url !=null) {
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(webView!=null&&url !=null) {
            // Clears history and cache, including disk files since the argument is true, then
            // detaches the view from its parent before destroy.
            webView.clearHistory();
            webView.clearCache(true);
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
    }

    private void  initData() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSupportMultipleWindows(false); // one window: a link or window.open() for a new window loads in this page (no onCreateWindow)
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setWebChromeClient(new WebChromeClient()
                                   {
                                   // For Android  > 5.0
                                   @Override
                                   public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                                       // WebView expects every file-chooser callback to be
                                       // answered, so an older pending one is answered with null
                                       // before it is replaced.
                                       if (null != mUploadMessage5) {
                                           mUploadMessage5.onReceiveValue(null);
                                           mUploadMessage5 = null;
                                       }
                                       mUploadMessage5 = filePathCallback;
                                       Intent intent = fileChooserParams.createIntent();
                                       try {
                                           // The request code links the chooser result back to
                                           // this callback in onActivityResult.
                                           startActivityForResult(intent, FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
                                       } catch (ActivityNotFoundException e) {
                                           // Returning false tells WebView the callback will not
                                           // be called, so the stored reference is dropped.
                                           mUploadMessage5 = null;
                                           return false;
                                       }
                                       return true;
                                   }
                               }
        );

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String s, String s1, String s2, String s3, long l) {
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.addCategory(Intent.CATEGORY_BROWSABLE);
                intent2.setData(Uri.parse(s));
                try {
                    startActivity(intent2);   //里面是跳转到外部浏览器的代码
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "onDownloadStart: no activity to handle " + s);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
        // Same connectivity check as the refresh button: load when connected, otherwise show the
        // refresh view.
        if(isNetworkConnected(this)) {
            webView.loadUrl(url);
            refresh_view.setVisibility(View.GONE);
        }else{
            refresh_view.setVisibility(View.VISIBLE);
        }
        // Exposes WebAppInterface to page scripts as window.atom.
        webView.addJavascriptInterface(new WebAppInterface(this), "atom");
    }
    /**
     * Returns false when there is no ConnectivityManager or no active network; otherwise it
     * reports whether the active network is available.
     */
    private boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (null != networkInfo) {
            return networkInfo.isAvailable();
        }
        return false;
    }
    /**
     * Request code for the file chooser started in onShowFileChooser.
     */
    public static  final  int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 5174;

    /**
     * Pending file-chooser callback. It is set while a chooser is open and cleared once answered.
     */
    private ValueCallback<Uri[]> mUploadMessage5;
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
            if (null == mUploadMessage5)
                return;
            if (resultCode == Activity.RESULT_OK && mUploadMessage5 != null) {
                // A single pick arrives as getData. Clip data, used for multiple selection,
                // replaces it when present, so three picked items give an array of three. A result
                // with neither delivers null.
                Uri[] paths = intent == null || intent.getData() == null ? null : new Uri[]{intent.getData()};
                if (intent != null && intent.getClipData() != null) {
                    paths = new Uri[intent.getClipData().getItemCount()];
                    for (int i = 0; i < paths.length; i++) {
                        paths[i] = intent.getClipData().getItemAt(i).getUri();
                    }
                }
                if (mUploadMessage5 != null) {
                    mUploadMessage5.onReceiveValue(paths);
                    mUploadMessage5 = null;
                }
            }
            else if(resultCode != Activity.RESULT_OK && mUploadMessage5 != null){
                // Cancel or failure answers the page with null, so the file input is released and
                // can be used again.
                mUploadMessage5.onReceiveValue(null);
                mUploadMessage5 = null;
            }
        }
    }

    private class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Closes this page when called from the web page */
        @JavascriptInterface
        public void EnterDevice() {
            // Scripts call atom.EnterDevice() to close this WebView screen.
            WebViewAcitivity.this.finish();
        }
    }
}
