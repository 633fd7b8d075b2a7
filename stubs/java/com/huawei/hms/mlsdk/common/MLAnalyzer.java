// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// the base of its analyzers.
package com.huawei.hms.mlsdk.common;

import android.util.SparseArray;

public abstract class MLAnalyzer<T> {
    public abstract SparseArray<T> analyseFrame(MLFrame frame);
}
