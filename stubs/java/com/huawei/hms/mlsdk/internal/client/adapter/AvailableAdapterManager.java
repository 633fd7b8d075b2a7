// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// tells whether a module is there (its creator class can be loaded); nothing is downloaded.
package com.huawei.hms.mlsdk.internal.client.adapter;

import android.content.Context;

import com.huawei.hms.mlsdk.dynamic.IInitializer;

public class AvailableAdapterManager {
    private static final AvailableAdapterManager instance = new AvailableAdapterManager();

    public static AvailableAdapterManager getInstance() {
        return instance;
    }

    public boolean isAvailable(Context context, IInitializer initializer) {
        try {
            Class.forName(initializer.getCreatorClass());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public void notifyDownloadIfNeeded(Context context, IInitializer initializer) {
    }

    public void release(Context context) {
    }
}
