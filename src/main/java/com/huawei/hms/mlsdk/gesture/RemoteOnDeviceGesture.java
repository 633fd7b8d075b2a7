/*
 * Process-wide bridge to the dynamically loaded gesture delegate, reached through
 * InstanceHolder.instance. prepare starts RemoteGestureInitializer and asks
 * AvailableAdapterManager to notify a download if needed. initialize sets up the delegate once,
 * detect forwards frames, and release destroys the delegate and frees the adapter. Every method
 * synchronizes on the single instance, so calls from analyseFrame and background tasks run one at
 * a time. Failures are logged and reported as -1 or an empty list instead of being thrown.
 */
package com.huawei.hms.mlsdk.gesture;

import android.content.Context;
import android.os.IInterface;

import com.huawei.hms.feature.dynamic.IObjectWrapper;
import com.huawei.hms.feature.dynamic.ObjectWrapper;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.gesture.common.GestureFrameParcel;
import com.huawei.hms.mlkit.gesture.common.GestureOptionsParcel;
import com.huawei.hms.mlkit.gesture.common.GestureParcel;
import com.huawei.hms.mlkit.gesture.common.IRemoteGestureDelegate;
import com.huawei.hms.mlsdk.dynamic.IInitializer;
import com.huawei.hms.mlsdk.internal.client.adapter.AvailableAdapterManager;

import java.util.ArrayList;
import java.util.List;

public class RemoteOnDeviceGesture {
    private static final String TAG = "Gesture_RemoteOnDeviceGesture";
    private static final String ML_GESTURE_VERSION = "[2.1.0.300]";
    /**
     * Set only after the delegate reports success and cleared by release; it keeps the delegate
     * from being initialized twice.
     */
    public boolean initialized = false;

    public RemoteOnDeviceGesture(RemoteGestureEngineMarker engineMarker) {
    }

    /**
     * Returns 0 when already initialized. Otherwise only an exact 0 from the delegate counts as
     * success: a positive code, a delegate of another type (ret stays -1), a null delegate or an
     * exception each give -1 and leave the flag false.
     */
    public synchronized int initialize(GestureOptionsParcel options) {
        if (this.initialized) {
            return 0;
        } else {
            SmartLog.i(TAG, "initialize|" + ML_GESTURE_VERSION);
            IInitializer initializer = RemoteGestureInitializer.getInstance();
            IInterface delegate = initializer.getDynamicDelegate();
            if (delegate == null) {
                SmartLog.e(TAG, "initialize|delegate is null!");
                return -1;
            } else {
                try {
                    IObjectWrapper contextWrapper = ObjectWrapper.wrap(initializer.getDynamicContext());
                    int ret = -1;
                    if (delegate instanceof IRemoteGestureDelegate) {
                        ret = ((IRemoteGestureDelegate)delegate).initialize(contextWrapper, options);
                    }

                    if (ret == 0) {
                        this.initialized = true;
                        SmartLog.i(TAG, "gestureInitialize|success!");
                        return ret;
                    } else {
                        SmartLog.e(TAG, "gestureInitialize|failure " + ret);
                        return -1;
                    }
                } catch (Exception e) {
                    SmartLog.e(TAG, "gestureInitialize|has exception: " + e);
                    return -1;
                }
            }
        }
    }

    /**
     * The delegate is destroyed only if it was initialized, but the adapter manager and
     * initializer are released in every case, including after a failed initialization.
     */
    public synchronized void release(Context context) {
        SmartLog.i(TAG, "release|Enter!");
        if (this.initialized) {
            this.destroy();
            this.initialized = false;
        }

        AvailableAdapterManager.getInstance().release(context);
        RemoteGestureInitializer.getInstance().release();
    }
    /**
     * Module availability is checked before initialization is attempted. Because initialize
     * returns 0 only on success, the >= 0 test accepts exactly that case. An unavailable module,
     * failed init, null or foreign delegate, or a remote exception each produce a new empty list;
     * otherwise the delegate's list is returned unchanged.
     */
    public synchronized List<GestureParcel> detect(Context context, GestureFrameParcel cameraFrame, GestureOptionsParcel options) {
        SmartLog.d(TAG, "detectFromRemote|Enter!");
        if (!AvailableAdapterManager.getInstance().isAvailable(context, RemoteGestureInitializer.getInstance())) {
            SmartLog.e(TAG, "detectFromRemote|APK is not available, return!");
            return new ArrayList();
        } else {
            IInterface delegate;
            // Initialize lazily if it has not been done yet
            if (!this.initialized && this.initialize(options) >= 0) {
                this.initialized = true;
            }

            if (!this.initialized) {
                SmartLog.e(TAG, "detectFromRemote|is not initialed, return!");
                return new ArrayList();
            } else {
                delegate = RemoteGestureInitializer.getInstance().getDynamicDelegate();
                if (delegate == null) {
                    SmartLog.e(TAG, "detectFromRemote|delegate is null, return!");
                    return new ArrayList();
                } else {
                    try {
                        if (delegate instanceof IRemoteGestureDelegate) {
                            return ((IRemoteGestureDelegate)delegate).detect(cameraFrame, options);
                        }
                    } catch (Exception e) {
                        SmartLog.e(TAG, "detectFromRemote|has exception: " + e);
                    }

                    return new ArrayList();
                }
            }
        }
    }
    /**
     * Errors are logged and swallowed, and the initialized flag is left for release to clear.
     */
    public synchronized void destroy() {
        SmartLog.i(TAG, "destroy|Enter!");
        IInterface delegate = RemoteGestureInitializer.getInstance().getDynamicDelegate();
        if (delegate == null) {
            SmartLog.e(TAG, "destroy|delegate is null, return!");
        } else {
            try {
                if (delegate instanceof IRemoteGestureDelegate) {
                    ((IRemoteGestureDelegate)delegate).destroy();
                }
            } catch (Exception e) {
                SmartLog.e(TAG, "destroy|has exception: " + e);
            }

        }
    }

    /**
     * MLGestureAnalyzer.create calls this on every create; the initializer's initial runs before
     * the download check, which uses the same initializer.
     */
    public synchronized void prepare(Context context) {
        RemoteGestureInitializer.getInstance().initial(context);
        AvailableAdapterManager.getInstance().notifyDownloadIfNeeded(context, RemoteGestureInitializer.getInstance());
    }

    /**
     * The JVM builds the instance on first access to this holder, with thread-safe class
     * initialization.
     */
    static final class InstanceHolder {
        public static final RemoteOnDeviceGesture instance = new RemoteOnDeviceGesture((RemoteGestureEngineMarker)null);

        private InstanceHolder() {
        }
    }
}
