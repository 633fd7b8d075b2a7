// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// one gesture the module found: its category, box and score.
package com.huawei.hms.mlkit.gesture.common;

import android.graphics.Rect;

public class GestureParcel {
    public int category;
    public Rect rect;
    public float score;

    public GestureParcel(int category, Rect rect, float score) {
        this.category = category;
        this.rect = rect;
        this.score = score;
    }
}
