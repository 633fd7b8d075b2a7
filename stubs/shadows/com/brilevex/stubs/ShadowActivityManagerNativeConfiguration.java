// Stands in for the system's activity manager as ActivityManagerNative.getDefault() hands it out
// (Robolectric's answers null to everything): getConfiguration() gives the system configuration
// (the app's, which Robolectric keeps in step with it), as the M2 camera screen reads the font scale
// from there; other calls answer their type's default.
package com.brilevex.stubs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;

@Implements(className = "android.app.ActivityManagerNative", isInAndroidSdk = false)
public class ShadowActivityManagerNativeConfiguration {

    @Implementation
    protected static Object getDefault() throws ClassNotFoundException {
        Class<?> manager = Class.forName("android.app.IActivityManager");
        return Proxy.newProxyInstance(manager.getClassLoader(), new Class<?>[]{manager}, (proxy, method, args) -> {
            if ("getConfiguration".equals(method.getName())) {
                return RuntimeEnvironment.getApplication().getResources().getConfiguration();
            }
            Class<?> type = method.getReturnType();
            if (type == boolean.class) {
                return false;
            } else if (type == void.class || !type.isPrimitive()) {
                return null;
            } else if (type == long.class) {
                return 0L;
            } else if (type == float.class) {
                return 0f;
            } else if (type == double.class) {
                return 0d;
            } else if (type == char.class) {
                return (char) 0;
            } else if (type == byte.class) {
                return (byte) 0;
            } else if (type == short.class) {
                return (short) 0;
            }
            return 0;
        });
    }
}
