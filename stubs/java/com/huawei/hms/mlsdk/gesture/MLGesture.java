// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// one recognized gesture: its category (e.g. 4 an open palm, 13 OK), box and score.
package com.huawei.hms.mlsdk.gesture;

import android.graphics.Rect;

public class MLGesture {
    private final int category;
    private final Rect rect;
    private final float score;

    public MLGesture(int category, Rect rect, float score) {
        this.category = category;
        this.rect = rect;
        this.score = score;
    }

    public int getCategory() {
        return category;
    }

    public Rect getRect() {
        return rect;
    }

    public float getScore() {
        return score;
    }
}
