// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// what loads a module and hands out its delegate.
package com.huawei.hms.mlsdk.dynamic;

import android.content.Context;
import android.os.IInterface;

public interface IInitializer {
    IInterface getDynamicDelegate();

    Context getDynamicContext();

    String getCreatorClass();

    String getModuleName();

    int getMinApkVersion();

    void release();
}
