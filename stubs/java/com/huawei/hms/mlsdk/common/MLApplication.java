// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// the app's ML Kit settings.
package com.huawei.hms.mlsdk.common;

import android.content.Context;
import android.os.Bundle;

public class MLApplication {
    private static MLApplication instance;
    private final Context context;

    private MLApplication(Context context) {
        this.context = context;
    }

    public static synchronized MLApplication initialize(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new MLApplication(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized MLApplication getInstance() {
        if (instance == null) {
            throw new IllegalStateException("MLApplication is not initialized");
        }
        return instance;
    }

    public Context getAppContext() {
        return context;
    }

    public String getUniqueKey() {
        return context.getPackageName();
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("packageName", context.getPackageName());
        return bundle;
    }
}
