// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// the analytics recorder: timers and records stay in memory, nothing is reported anywhere.
package com.huawei.hms.mlkit.common.ha;

import android.content.Context;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HianalyticsLogProvider {
    private static final HianalyticsLogProvider instance = new HianalyticsLogProvider();
    private final Map<String, Long> timers = new ConcurrentHashMap<>();

    public static HianalyticsLogProvider getInstance() {
        return instance;
    }

    public void initTimer(String module) {
        timers.put(module, System.currentTimeMillis());
    }

    public void reportAndCancelTimer(String module) {
        timers.remove(module);
    }

    public HianalyticsLog logBegin(Context context, Bundle bundle) {
        return new HianalyticsLog();
    }

    public void logEnd(HianalyticsLog log) {
        if (log != null) {
            log.end = System.currentTimeMillis();
        }
    }
}
