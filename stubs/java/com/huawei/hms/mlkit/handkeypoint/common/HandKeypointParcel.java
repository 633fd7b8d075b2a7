// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// one hand the module found: its keypoints, score and box.
package com.huawei.hms.mlkit.handkeypoint.common;

import android.graphics.Rect;

import java.util.List;

public class HandKeypointParcel {
    public List<HandJoinParcel> handJoins;
    public float score;
    public Rect rect;

    public HandKeypointParcel(List<HandJoinParcel> handJoins, float score, Rect rect) {
        this.handJoins = handJoins;
        this.score = score;
        this.rect = rect;
    }
}
