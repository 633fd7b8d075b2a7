/*
 * initView requests full-sensor orientation, so the screen follows device rotation; subclasses
 * keep this by calling super.initView.
 */
package com.brilevex.common.base;

import android.content.pm.ActivityInfo;

public abstract class LandscapeActivity extends BaseActivity {

    @Override
    protected void initView() {
        setOrientationLandscape();
    }

    public void setOrientationLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

}
