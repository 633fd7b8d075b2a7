package com.brilevex.snoppaeditor.fragment;

/*
*夜景延时
* */
public class NightExposureFragment extends BaseFragmnet {
}
