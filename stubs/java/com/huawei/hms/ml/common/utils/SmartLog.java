// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// its logger, on android.util.Log.
package com.huawei.hms.ml.common.utils;

import android.util.Log;

public final class SmartLog {
    private SmartLog() {
    }

    private static String join(String msg, Object... more) {
        StringBuilder sb = new StringBuilder(String.valueOf(msg));
        for (Object o : more) {
            sb.append(o);
        }
        return sb.toString();
    }

    public static void d(String tag, String msg, Object... more) {
        Log.d(tag, join(msg, more));
    }

    public static void i(String tag, String msg, Object... more) {
        Log.i(tag, join(msg, more));
    }

    public static void w(String tag, String msg, Object... more) {
        Log.w(tag, join(msg, more));
    }

    public static void e(String tag, String msg, Object... more) {
        Log.e(tag, join(msg, more));
    }
}
