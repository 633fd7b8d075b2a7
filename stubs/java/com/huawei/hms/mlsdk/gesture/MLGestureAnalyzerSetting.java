// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// the gesture analyzer's setting (no options; all settings are equal).
package com.huawei.hms.mlsdk.gesture;

public class MLGestureAnalyzerSetting {
    @Override
    public boolean equals(Object o) {
        return o instanceof MLGestureAnalyzerSetting;
    }

    @Override
    public int hashCode() {
        return 1;
    }
}
