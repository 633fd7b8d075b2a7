/*
 * Shows a small settings screen with two actions: a button that writes false under the "islogin"
 * preference key, and a back arrow that closes the screen with a slide animation. Setup runs
 * directly in onCreate after the base call, in the order lookup, text, listeners. The base
 * initView, initData and initEvent hooks are left empty.
 */
package com.brilevex.snoppam1.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.common.base.BaseActivity;
import com.brilevex.common.utils.PreferenceUtils;
import com.brilevex.snoppam1.R;

public class SettingUserInforActivity extends BaseActivity implements View.OnClickListener {
    private Button mBtnQuite;
    private TextView mTvSetTitle;
    private ImageView mIvBackOff;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener step needs the views that the lookup step finds, so this order must stay.
        initViewAfterLayout();
        initDataAfterLayout();
        initEventAfterLayout();
    }

    @Override
    protected int setContentResID() {
        return R.layout.activity_set_userinfor;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initEvent() {

    }

    @Override
    protected void initView() {

    }

    private void initViewAfterLayout() {
        // The button reuses the btn_contacts_us_port id, and onClick matches on that same id.
        mBtnQuite = (Button) findViewById(R.id.btn_contacts_us_port);
        mTvSetTitle = (TextView) findViewById(R.id.tv_setting_title);
        mIvBackOff = (ImageView) findViewById(R.id.iv_setting_back);
    }

    private void initDataAfterLayout() {
        // The title is a literal string rather than a resource, so it does not follow the device
        // language.
        mTvSetTitle.setText("设置");
    }

    private void initEventAfterLayout() {
        mBtnQuite.setOnClickListener(this);
        mIvBackOff.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_contacts_us_port) {
            // Only the stored flag changes; the screen stays open.
            PreferenceUtils.putBoolean(SettingUserInforActivity.this, "islogin", false);
        } else if (id == R.id.iv_setting_back) {
            finish();
            overridePendingTransition(R.anim.move_in_left, R.anim.move_out_right);
        }
    }

    @Override
    public void onAppBackgroundListener(boolean isLeave) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same slide pair as the back arrow, so both exits look alike.
        finish();
        overridePendingTransition(R.anim.move_in_left, R.anim.move_out_right);
    }
}
