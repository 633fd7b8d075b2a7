/*
 * Gives the AbstractInitializer base the gesture module's creator class, module name and minimum
 * APK version, and turns the module's binder into a gesture delegate. RemoteOnDeviceGesture
 * reaches the lazily built singleton through getInstance to get the delegate and dynamic context.
 */
package com.huawei.hms.mlsdk.gesture;

import android.os.IBinder;
import android.os.IInterface;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.gesture.common.IRemoteGestureCreator;
import com.huawei.hms.mlsdk.dynamic.AbstractInitializer;

public class RemoteGestureInitializer extends AbstractInitializer {
    private static final String TAG = "Gesture_RemoteGestureInitializer";

    public static RemoteGestureInitializer getInstance() {
        return RemoteGestureInitializer.InstanceHolder.instance;
    }

    public RemoteGestureInitializer(RemoteGestureInitMarker marker) {
    }

    /**
     * Wraps the binder as a creator stub and asks it for a new gesture delegate; remote failures
     * propagate as exceptions to the caller.
     */
    public IInterface generateDynamicDelegateBridge(IBinder iBinder) throws Exception {
        SmartLog.i(TAG, "gestureGenerateDynamicDelegateBridge|Enter!");
        return IRemoteGestureCreator.Stub.asInterface(iBinder).newRemoteGestureDelegate();
    }


    public synchronized IInterface getDynamicDelegate() {
        SmartLog.i(TAG, "gestureGetDynamicDelegate|Enter!");
        return super.getDynamicDelegate();
    }

    public String getCreatorClass() {
        return "com.huawei.hms.mlkit.gesture.GestureCreator";
    }

    public String getModuleName() {
        return "huawei_module_mlkit_gesture";
    }

    public int getMinApkVersion() {
        return 10000300;
    }

    /**
     * Only logs; the delegate itself is torn down earlier by RemoteOnDeviceGesture.destroy inside
     * its release.
     */
    public void release() {
        SmartLog.i(TAG, "gestureRelease|Enter!");
    }

    private static final class InstanceHolder {
        private static final RemoteGestureInitializer instance = new RemoteGestureInitializer(null);

        private InstanceHolder() {
        }
    }
}
