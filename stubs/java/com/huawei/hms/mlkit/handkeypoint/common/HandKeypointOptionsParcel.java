// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// the options handed to the hand keypoint module.
package com.huawei.hms.mlkit.handkeypoint.common;

import android.os.Bundle;

public class HandKeypointOptionsParcel {
    public Bundle bundle;
    public int sceneType;
    public int maxHandResults;

    public HandKeypointOptionsParcel(Bundle bundle, int sceneType, int maxHandResults) {
        this.bundle = bundle;
        this.sceneType = sceneType;
        this.maxHandResults = maxHandResults;
    }
}
