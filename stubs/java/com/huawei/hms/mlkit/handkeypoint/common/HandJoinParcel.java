// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// one hand keypoint handed back by the module.
package com.huawei.hms.mlkit.handkeypoint.common;

public class HandJoinParcel {
    public float pointX;
    public float pointY;
    public float score;
    public int type;

    public HandJoinParcel(float pointX, float pointY, float score, int type) {
        this.pointX = pointX;
        this.pointY = pointY;
        this.score = score;
        this.type = type;
    }
}
