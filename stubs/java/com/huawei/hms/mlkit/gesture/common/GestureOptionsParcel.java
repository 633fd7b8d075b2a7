// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// the options handed to the gesture module.
package com.huawei.hms.mlkit.gesture.common;

import android.os.Bundle;

public class GestureOptionsParcel {
    public Bundle bundle;

    public GestureOptionsParcel(Bundle bundle) {
        this.bundle = bundle;
    }
}
