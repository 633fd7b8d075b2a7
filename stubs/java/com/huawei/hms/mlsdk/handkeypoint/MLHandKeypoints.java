// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// one hand: its keypoints, score and box.
package com.huawei.hms.mlsdk.handkeypoint;

import android.graphics.Rect;

import com.huawei.hms.mlkit.handkeypoint.common.HandJoinParcel;

import java.util.List;

public class MLHandKeypoints {
    private final List<HandJoinParcel> keypoints;
    private final float score;
    private final Rect rect;

    public MLHandKeypoints(List<HandJoinParcel> keypoints, float score, Rect rect) {
        this.keypoints = keypoints;
        this.score = score;
        this.rect = rect;
    }

    public List<HandJoinParcel> getHandKeypoints() {
        return keypoints;
    }

    public float getScore() {
        return score;
    }

    public Rect getRect() {
        return rect;
    }
}
