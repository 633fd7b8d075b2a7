package com.brilevex.snoppam1.activity.newactivity;

/**
 * The common BaseActivity for the media library screens, which also (re)load their data in
 * InData.
 */
public abstract class BaseActivity extends com.brilevex.common.base.BaseActivity {

    public abstract void InData();
}
