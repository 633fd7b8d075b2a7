// Stands in for xUtils' (com.lidroid.xutils, not served by any registry) LogUtils: logs under the
// caller's class name.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {
    private static String tag() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String cls = stack.length > 2 ? stack[2].getClassName() : "xUtils";
        return cls.substring(cls.lastIndexOf('.') + 1);
    }

    public static void d(String content) {
        Log.d(tag(), content);
    }

    public static void i(String content) {
        Log.i(tag(), content);
    }

    public static void w(String content) {
        Log.w(tag(), content);
    }

    public static void e(String content) {
        Log.e(tag(), content);
    }
}
