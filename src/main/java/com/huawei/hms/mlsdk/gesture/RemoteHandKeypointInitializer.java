/*
 * Gives the AbstractInitializer base the hand-keypoint module's creator class, module name and
 * minimum APK version, and turns the module's binder into a hand-keypoint delegate.
 * RemoteOnDeviceHandKeypoint reaches the lazily built singleton through getInstance to get the
 * delegate and dynamic context.
 */
package com.huawei.hms.mlsdk.gesture;

import android.os.IBinder;
import android.os.IInterface;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.handkeypoint.common.IRemoteHKPCreator;
import com.huawei.hms.mlsdk.dynamic.AbstractInitializer;

public class RemoteHandKeypointInitializer extends AbstractInitializer {
    private static final String TAG = "HandKeypoint_RemoteHandKeypointInitializer";

    public static RemoteHandKeypointInitializer getInstance() {
        return RemoteHandKeypointInitializer.InstanceHolder.instance;
    }

    public RemoteHandKeypointInitializer(RemoteHandKeypointInitMarker marker) {
    }

    /**
     * Wraps the binder as a creator stub and asks it for a new hand-keypoint delegate; remote
     * failures propagate as exceptions.
     */
    public IInterface generateDynamicDelegateBridge(IBinder iBinder) throws Exception {
        SmartLog.i(TAG, "generateDynamicDelegateBridge|Enter!");
        return IRemoteHKPCreator.Stub.asInterface(iBinder).newRemoteHandKeypointDelegate();
    }

    public synchronized IInterface getDynamicDelegate() {
        return super.getDynamicDelegate();
    }

    public String getCreatorClass() {
        return "com.huawei.hms.mlkit.handkeypoint.HandKeypointCreator";
    }

    public String getModuleName() {
        return "huawei_module_mlkit_handkeypoint";
    }

    public int getMinApkVersion() {
        return 10000300;
    }

    /**
     * Only logs; the delegate is torn down earlier by RemoteOnDeviceHandKeypoint.destroy inside
     * its release.
     */
    public void release() {
        SmartLog.i(TAG, "release|Enter!");
    }

    private static final class InstanceHolder {
        private static final RemoteHandKeypointInitializer instance = new RemoteHandKeypointInitializer(null);

        private InstanceHolder() {
        }
    }
}
