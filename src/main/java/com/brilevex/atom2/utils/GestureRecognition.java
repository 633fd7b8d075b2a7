package com.brilevex.atom2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;

import com.brilevex.common.BrilevexApp;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.gesture.MLGesture;
import com.huawei.hms.mlsdk.gesture.MLGestureAnalyzer;
import com.huawei.hms.mlsdk.gesture.MLGestureAnalyzerSetting;

/**
 * 手势识别：把一帧交给 MLGestureAnalyzer，返回得分最高的手势编号（与 GesturesHelper 一致：4 手掌，13 OK），
 * 没有手时返回 -1。
 */
public class GestureRecognition {
    private static final String TAG = "GestureRecognition";
    private MLGestureAnalyzer mAnalyzer;

    /**
     * 创建识别器（重复调用不会重复创建）
     */
    public void init() {
        if (mAnalyzer != null) {
            return;
        }
        Context context = BrilevexApp.getContext();
        if (context == null) {
            Log.e(TAG, "init: no application context");
            return;
        }
        mAnalyzer = MLGestureAnalyzer.create(MLApplication.initialize(context), new MLGestureAnalyzerSetting());
    }

    /**
     * 识别一帧，返回手势编号，没有识别到手势（或未初始化）返回 -1
     */
    public int Recognition(Bitmap bitmap) {
        if (mAnalyzer == null || bitmap == null || bitmap.isRecycled()) {
            return -1;
        }
        SparseArray<MLGesture> gestures = mAnalyzer.analyseFrame(MLFrame.fromBitmap(bitmap));
        int result = -1;
        float bestScore = -1;
        for (int i = 0; i < gestures.size(); i++) {
            MLGesture gesture = gestures.valueAt(i);
            if (gesture.getScore() > bestScore) {
                bestScore = gesture.getScore();
                result = gesture.getCategory();
            }
        }
        return result;
    }

    /**
     * 释放识别器，之后需要重新 init
     */
    public void release() {
        if (mAnalyzer != null) {
            mAnalyzer.stop();
            mAnalyzer = null;
        }
    }
}
