/*
 * Shows the privacy policy page in a WebView, with caching off and JavaScript on. initView finds
 * the view, sets it up and loads the page. Both focus changes and configuration changes repeat
 * those steps, so each one reloads the page. The system back action and the back icon both finish
 * with a slide-right animation.
 */
package com.brilevex.snoppam1.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilevex.common.base.SimpleTitleActivity;
import com.brilevex.snoppam1.R;

/**
 * 隐私政策
 */

public class PolicyActivity extends SimpleTitleActivity implements View.OnClickListener {
    private WebView policy_webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int setContentResID() {
        return R.layout.activity_policy;
    }

    @Override
    protected void initView() {
        super.initView();
        // Must come after super.initView so the layout and policy_webview exist.
        // initViewAfterLayout assigns the view that initDataAfterLayout then uses.
        initViewAfterLayout();
        initDataAfterLayout();
    }


    private void initViewAfterLayout(){
        setViewText(getString(R.string.policy));
        policy_webview = (WebView) findViewById(R.id.policy_webview);
        //设置缓存模式
        policy_webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    private void initDataAfterLayout(){
        //开启JavaScript支持
        policy_webview.getSettings().setJavaScriptEnabled(true);
        // 设置Web视图
        policy_webview.setWebViewClient(new WebViewClient());
        // With LOAD_NO_CACHE set, every load fetches the page from the network.
        policy_webview.loadUrl("https://service.example/static/privacy.html");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i("privacy","on window focus change.......");
        super.onWindowFocusChanged(hasFocus);
        // Runs on both gaining and losing focus, and each time reloads the page.
        initViewAfterLayout();
        initDataAfterLayout();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        initViewAfterLayout();
        initDataAfterLayout();
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initEvent() {
    }

    @Override
    public void onAppBackgroundListener(boolean isInBackGround) {

    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // The slide animation is applied after finishing, so the screen leaves toward the right.
        overridePendingTransition(R.anim.move_in_left, R.anim.move_out_right);
    }

    @Override
    public void onClick(View view) {
        // Only clicks from the back icon are handled; other views are ignored.
        if (view.getId() == R.id.iv_setting_back) {
            finish();
            overridePendingTransition(R.anim.move_in_left, R.anim.move_out_right);
        }
    }
}
