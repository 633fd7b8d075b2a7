// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// one hand as the detector gives it.
package com.huawei.hms.mlkit.handkeypoint.data;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class HandKeypoints {
    public List<HandKeypoint> handKeypoints = new ArrayList<>();
    public float score;
    public Rect rect;
}
