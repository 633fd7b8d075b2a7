/*
 * Shows an about page with a justified text view and two contact buttons, only one of which is
 * visible at a time depending on screen orientation. initView finds the views, sets the title and
 * wires both buttons to onClick. The orientation check runs whenever window focus changes and on
 * each configuration change, so the right button shows on first display and after rotation.
 * Tapping either button opens a web page, chosen by device language, through an ACTION_VIEW
 * intent.
 */
package com.brilevex.snoppam1.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.brilevex.common.base.SimpleTitleActivity;
import com.brilevex.snoppam1.R;

import java.util.Locale;

import me.biubiubiu.justifytext.library.JustifyTextView;

public class SettingAboutBrilevex extends SimpleTitleActivity implements View.OnClickListener {
    private JustifyTextView mTvAboutUsContent;
    private Button mBtnContactUsLand;
    private Button mBtnContactUsPort;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected int setContentResID() {
        return R.layout.activity_about_brilevex;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        super.initView();
        // The order matters: the event step attaches listeners to the buttons that the view step
        // finds, so swapping them would dereference null fields.
        initViewAfterLayout();
        initDataAfterLayout();
        initEventAfterLayout();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The current orientation is read here because onConfigurationChanged fires only on a
        // change, so first display needs this check. Any orientation other than landscape or
        // portrait leaves visibility as it is.
        Configuration config = getResources().getConfiguration();
        switch (config.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                mBtnContactUsLand.setVisibility(View.VISIBLE);
                mBtnContactUsPort.setVisibility(View.GONE);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                mBtnContactUsLand.setVisibility(View.GONE);
                mBtnContactUsPort.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Same switch as onWindowFocusChanged, but driven by the new configuration, so the swap
        // happens as soon as rotation is reported.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                mBtnContactUsLand.setVisibility(View.VISIBLE);
                mBtnContactUsPort.setVisibility(View.GONE);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                mBtnContactUsLand.setVisibility(View.GONE);
                mBtnContactUsPort.setVisibility(View.VISIBLE);
                break;
        }
    }


    private void initViewAfterLayout() {
        mBtnContactUsPort = (Button) findViewById(R.id.btn_contacts_us_port);
        mBtnContactUsLand = (Button) findViewById(R.id.btn_contacts_us_land);
        mTvAboutUsContent = (JustifyTextView) findViewById(R.id.tv_about_us_content);
    }

    private void initDataAfterLayout() {
        setViewText(getString(R.string.sp_about_brilevex));
    }

    private void initEventAfterLayout() {
        mBtnContactUsPort.setOnClickListener(this);
        mBtnContactUsLand.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the language code is compared, so "de" from any region gets the German page and
        // every other language gets the other page.
        String language = Locale.getDefault().getLanguage();
        // Both buttons lead to the same action; orientation only decides which one is visible.
        if (id == R.id.btn_contacts_us_land || id == R.id.btn_contacts_us_port) {
            Uri url = null;
            if ("de".equals(language)){
                url = Uri.parse("http://de.maker.example/about.html");
            }else{
                url = Uri.parse("http://m.maker.example/about.html");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, url);
            startActivity(intent);
        } else if (id == R.id.iv_setting_back) {
            // Closing uses the same left-to-right slide pair as onBackPressed, so both exits look
            // alike.
            finish();
            overridePendingTransition(R.anim.move_in_left, R.anim.move_out_right);
        }
    }

    @Override
    public void onAppBackgroundListener(boolean isLeave) {

    }

    @Override
    protected void initEvent() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.move_in_left, R.anim.move_out_right);
    }
}
