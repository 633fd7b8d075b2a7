/*
 * Process-wide bridge to the dynamically loaded hand-keypoint delegate, used by
 * HandKeypointCallable through InstanceHolder.instance. prepare starts
 * RemoteHandKeypointInitializer and asks AvailableAdapterManager to notify a download if needed.
 * initialize sets up the delegate once, detect forwards frames, and release destroys the delegate
 * and frees the adapter. Every method synchronizes on the single instance, so detections run one
 * at a time. Failures are logged and become -1 or an empty list rather than exceptions.
 */
package com.huawei.hms.mlsdk.gesture;

import android.content.Context;
import android.os.IInterface;

import com.huawei.hms.feature.dynamic.IObjectWrapper;
import com.huawei.hms.feature.dynamic.ObjectWrapper;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.handkeypoint.common.HandKeypointFrameParcel;
import com.huawei.hms.mlkit.handkeypoint.common.HandKeypointOptionsParcel;
import com.huawei.hms.mlkit.handkeypoint.common.HandKeypointParcel;
import com.huawei.hms.mlkit.handkeypoint.common.IRemoteHKPDelegate;
import com.huawei.hms.mlsdk.dynamic.IInitializer;
import com.huawei.hms.mlsdk.internal.client.adapter.AvailableAdapterManager;

import java.util.ArrayList;
import java.util.List;

public class RemoteOnDeviceHandKeypoint {
    private static final String TAG = "HandKeypoint_remoteOnDeviceHandKeypoint";
    private static final String ML_VERSION = "[2.1.0.300]";
    /**
     * Set after a successful delegate initialization and cleared by release; while true,
     * initialize returns 0 without calling the delegate.
     */
    public boolean initialized = false;


    public RemoteOnDeviceHandKeypoint(RemoteHandKeypointEngineMarker engineMarker) {
    }

    /**
     * The static block builds the single instance when the holder class is first used, with the
     * JVM's thread-safe class initialization.
     */
    public static final class InstanceHolder {
        public static final RemoteOnDeviceHandKeypoint instance;

        private InstanceHolder() {
        }

        static {
            instance = new RemoteOnDeviceHandKeypoint( null);
        }
    }


    /**
     * Unlike the gesture engine, any non-negative delegate code counts as success and is returned
     * unchanged. A delegate answer of 2 sets the flag and returns 2, while -3 is logged and mapped
     * to -1. A null delegate, a delegate of another type (ret stays -1) or an exception also give
     * -1.
     */
    public synchronized int initialize(HandKeypointOptionsParcel options) {
        if (this.initialized) {
            return 0;
        } else {
            SmartLog.i(TAG, "initialize|" + ML_VERSION);
            IInitializer initializer = RemoteHandKeypointInitializer.getInstance();
            IInterface delegate = initializer.getDynamicDelegate();
            if (delegate == null) {
                SmartLog.e(TAG, "initialize|delegate is null!");
                return -1;
            } else {
                try {
                    IObjectWrapper contextWrapper = ObjectWrapper.wrap(initializer.getDynamicContext());
                    int ret = -1;
                    if (delegate instanceof IRemoteHKPDelegate) {
                        ret = ((IRemoteHKPDelegate)delegate).initialize(contextWrapper, options);
                    }

                    if (ret >= 0) {
                        this.initialized = true;
                        SmartLog.i(TAG, "initialize|success!");
                        return ret;
                    } else {
                        SmartLog.e(TAG, "initialize|failure " + ret);
                        return -1;
                    }
                } catch (Exception e) {
                    SmartLog.e(TAG, "initialize|has exception: " + e);
                    return -1;
                }
            }
        }
    }

    /**
     * The delegate is destroyed only if it was initialized, but the adapter manager and
     * initializer are released in every case.
     */
    public synchronized void release(Context context) {
        SmartLog.i(TAG, "release|Enter!");
        if (this.initialized) {
            this.destroy();
            this.initialized = false;
        }

        AvailableAdapterManager.getInstance().release(context);
        RemoteHandKeypointInitializer.getInstance().release();
    }

    /**
     * Fetches the delegate again rather than caching it; errors are logged and swallowed, and the
     * initialized flag is left for release to reset.
     */
    public synchronized void destroy() {
        SmartLog.i(TAG, "destroy|Enter!");
        IInterface delegate = RemoteHandKeypointInitializer.getInstance().getDynamicDelegate();
        if (delegate == null) {
            SmartLog.e(TAG, "destroy|delegate is null, return!");
        } else {
            try {
                if (delegate instanceof IRemoteHKPDelegate) {
                    ((IRemoteHKPDelegate)delegate).destroy();
                }
            } catch (Exception e) {
                SmartLog.e(TAG, "destroy|has exception: " + e);
            }

        }
    }

    /**
     * The initializer's initial runs first, then the download check uses the same initializer
     * instance.
     */
    public synchronized void prepare(Context context) {
        RemoteHandKeypointInitializer.getInstance().initial(context);
        AvailableAdapterManager.getInstance().notifyDownloadIfNeeded(context, RemoteHandKeypointInitializer.getInstance());
    }

    /**
     * Module availability is checked before any initialization attempt. Since initialize returns a
     * non-negative code only on success, the >= 0 test marks exactly those cases initialized. An
     * unavailable module, failed init, null delegate, delegate of another type or remote exception
     * each give a new empty list; otherwise the delegate's list is returned as it is.
     */
    public synchronized List<HandKeypointParcel> detect(Context context, HandKeypointFrameParcel cameraFrame, HandKeypointOptionsParcel options) {
        if (!AvailableAdapterManager.getInstance().isAvailable(context, RemoteHandKeypointInitializer.getInstance())) {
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
                delegate = RemoteHandKeypointInitializer.getInstance().getDynamicDelegate();
                if (delegate == null) {
                    SmartLog.e(TAG, "detectFromRemote|delegate is null, return!");
                    return new ArrayList();
                } else {
                    try {
                        List<HandKeypointParcel> results;
                        if (delegate instanceof IRemoteHKPDelegate) {
                            results = ((IRemoteHKPDelegate)delegate).detect(cameraFrame, options);
                        }else {
                            return new ArrayList();
                        }
                        return results;
                    } catch (Exception e) {
                        SmartLog.e(TAG, "detectFromRemote|has exception: " + e);
                    }

                    return new ArrayList();
                }
            }
        }
    }


}
