package com.brilevex.snoppaeditor.activity;

import android.os.Bundle;

import com.brilevex.common.utils.UrlUtils;

/**
 * First-run guide of the M2 camera screen: the quick start page in the web view.
 */
public class GuideActivity extends WebViewAcitivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("weburl", UrlUtils.ATOM_QUICK_START);
        super.onCreate(savedInstanceState);
    }
}
