// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// one keypoint of a hand as the detector gives it.
package com.huawei.hms.mlkit.handkeypoint.data;

public class HandKeypoint {
    public float pointX;
    public float pointY;
    public float score;
    public int type;
}
