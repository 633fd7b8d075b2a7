/*
 * Shows a web-hosted guide page, or a fallback layout when there is no network, and returns
 * RESULT_OK with code "guide" to the caller once the user finishes, either by the Next button or
 * from the page's own script. updateUi does the work: it reads the IsShow extra, hides the title
 * bar when it is true, and either loads the page into a JavaScript-enabled WebView or shows the
 * offline container. The page calls back through the object registered as kylin.
 */
package com.brilevex.kylin.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brilevex.common.KylinBluetooth.KyAccount;
import com.brilevex.common.base.BaseActivity;
import com.brilevex.common.utils.NetworkUtil;
import com.brilevex.kylin.R;

public class guideWebActivity extends BaseActivity {
    WebView webView;
    RelativeLayout titleLayout;
    LinearLayout containerLayout;
    ImageView btnBack;
    Button btnBreak, btnNext;
    String url = "https://guide.example/static/kylinguide.html";
    /**
     * Copied from the IsShow intent extra on each updateUi call, and read again when the page
     * finishes loading.
     */
    boolean IsShow = false;
    @Override
    protected int setContentResID() {
        return R.layout.acrivity_guide_web;
    }

    @Override
    protected void initData() {
        updateUi();
    }

    @Override
    protected void initView() {
        webView = findViewById(R.id.webview);
        titleLayout = findViewById(R.id.rl_title);
        containerLayout = findViewById(R.id.ll_container);
        btnBack = findViewById(R.id.btn_back);
        btnBreak = findViewById(R.id.btn_break);
        btnNext = findViewById(R.id.btn_next);
    }

    @Override
    protected void initEvent() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnBreak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts as a retry: updateUi re-checks the network and loads the page if it is now
                // reachable.
                updateUi();
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes true here, whereas the page's EnterDevice path passes false; apart from
                // that both paths return the same result.
                KyAccount.getInstance().updataAppIsStartNum(true);
                Intent intent = new Intent();
                intent.putExtra("code", "guide");
                setResult(RESULT_OK, intent);
                finish();

            }
        });
    }

    public void updateUi() {
        IsShow= getIntent().getBooleanExtra("IsShow",false);
        if(IsShow){
            titleLayout.setVisibility(View.GONE);
        }else{
            titleLayout.setVisibility(View.VISIBLE);
        }

        if (NetworkUtil.checkedNetWork(guideWebActivity.this)) {
            containerLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            // When IsShow is true, the page's window.showa function is run after each load
            // finishes.
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if(IsShow){
                        webView.loadUrl("javascript:window.showa()");
                    }
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setVerticalScrollBarEnabled(false);
            // Exposes WebAppInterface to page scripts as window.kylin; only methods marked
            // JavascriptInterface, here EnterDevice, are callable from the page.
            webView.addJavascriptInterface(new WebAppInterface(this), "kylin");
            webView.getSettings().setDomStorageEnabled(true);
            webView.loadUrl(url);
        } else {
            containerLayout.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
        }
    }

    private class WebAppInterface {
        Context mContext;

        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface  //js里面可以调用这个方法
        public void EnterDevice() {
            KyAccount.getInstance().updataAppIsStartNum(false);
            Intent intent = new Intent();
            intent.putExtra("code", "guide");
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is detached from its parent before destroy(), and the field is cleared so
        // this teardown runs at most once.
        if (webView != null) {
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onAppBackgroundListener(boolean isRunForegroud) {

    }
}
