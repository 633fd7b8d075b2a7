/*
 * Turns MLFrames into MLGesture lists by calling the process-wide RemoteOnDeviceGesture engine.
 * create caches one analyzer per application key and setting, then prepares and initializes the
 * engine. analyseFrame detects synchronously, while asyncAnalyseFrame hands the work to
 * AsyncAnalyseFrameTask. Each detection sends an options bundle built from the application plus
 * the service-name metadata, and the static convert maps the returned parcels to MLGesture
 * objects. stop releases the shared engine, which affects every analyzer.
 */
package com.huawei.hms.mlsdk.gesture;

import android.os.Bundle;
import android.util.SparseArray;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.gesture.common.GestureFrameParcel;
import com.huawei.hms.mlkit.gesture.common.GestureOptionsParcel;
import com.huawei.hms.mlkit.gesture.common.GestureParcel;
import com.huawei.hms.mlsdk.common.AppSettingHolder;
import com.huawei.hms.mlsdk.common.MLAnalyzer;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MLGestureAnalyzer extends MLAnalyzer<MLGesture>{
    public static final String TAG = "Gesture_MLGestureAnalyzer";

    public static final String METADATA_VALUE = "ml-computer-vision-handkeypoint:2.1.0.300";

    public static final String METADATA_NAME = "com.huawei.hms.client.service.name:ml-computer-vision";

    /**
     * Analyzers keyed by application unique key plus setting; lookups depend on AppSettingHolder's
     * equals and hashCode. create is the only writer and stop does not clear it, so the same pair
     * keeps getting the same instance.
     */
    public static Map<AppSettingHolder<MLGestureAnalyzerSetting>, MLGestureAnalyzer> appSettingGestureMap = new HashMap();
    public MLApplication app;

    public MLGestureAnalyzer(MLApplication app, MLGestureAnalyzerSetting setting) {
        this.app = app;
    }

    /**
     * Synchronized on the class so concurrent creates with one key cannot insert twice. Each call,
     * even on a cache hit, runs prepare and initialize on the shared engine, and initialize
     * returns 0 at once when already initialized. A negative result is only logged: the analyzer
     * is still returned and detect retries initialization lazily.
     */
    public static synchronized MLGestureAnalyzer create(MLApplication app, MLGestureAnalyzerSetting setting) {
        SmartLog.i(TAG, "create|Enter!");
        AppSettingHolder<MLGestureAnalyzerSetting> holder = AppSettingHolder.create( app.getUniqueKey(), setting);
        MLGestureAnalyzer gestureAnalyzer = (MLGestureAnalyzer)appSettingGestureMap.get(holder);
        if (gestureAnalyzer == null) {
            gestureAnalyzer = new MLGestureAnalyzer( app, setting);
            appSettingGestureMap.put(holder, gestureAnalyzer);
        }
        RemoteOnDeviceGesture.InstanceHolder.instance.prepare(app.getAppContext());
        Bundle optionsBundle = app.toBundle();
        optionsBundle.putString(METADATA_NAME, METADATA_VALUE);
        GestureOptionsParcel options = new GestureOptionsParcel(optionsBundle);

        if (RemoteOnDeviceGesture.InstanceHolder.instance.initialize(options)<0) {
            SmartLog.e(TAG, "create|Initial failed.");
        }

        return gestureAnalyzer;
    }
    /**
     * A null frame throws IllegalArgumentException; otherwise the frame is initialized and the
     * copy from getFrame is sent to the engine. Each result is stored under its list index, so two
     * gestures land at keys 0 and 1, and no results give an empty array.
     */
    @Override
    public SparseArray<MLGesture> analyseFrame(MLFrame frame) {
        SmartLog.d(TAG, "analyseFrame|Enter!");
        if (frame == null) {
            SmartLog.e(TAG, "analyseFrame|frame is null!");
            throw new IllegalArgumentException("Missing frame.");
        } else {
            frame.initialize();
            MLFrame data = frame.getFrame(false, true);
            SparseArray<MLGesture> sparseArray = new SparseArray();
            Bundle optionsBundle = this.app.toBundle();
            optionsBundle.putString(METADATA_NAME, METADATA_VALUE);
            GestureOptionsParcel options = new GestureOptionsParcel(optionsBundle);

            List<MLGesture> results = convert(RemoteOnDeviceGesture.InstanceHolder.instance.detect(this.app.getAppContext(), this.convert(data), options));
            if (results.isEmpty()) {
                SmartLog.e(TAG, "gestureAnalyseFrame|results is empty!");
            }

            for(int i = 0; i < results.size(); ++i) {
                sparseArray.put(i, (MLGesture)results.get(i));
            }

            return sparseArray;
        }
    }

    /**
     * Packs a frame for the engine: the array backing its ByteBuffer plus width, height, quadrant,
     * format type and bitmap. Package-private so AsyncAnalyseFrameTask can reuse it.
     */
    GestureFrameParcel convert(MLFrame frame) {
        MLFrame.Property property = frame.acquireProperty();
        byte[] data = frame.getByteBuffer() != null ? frame.getByteBuffer().array() : null;
        assert data != null;

        return new GestureFrameParcel(data, property.getWidth(), property.getHeight(), property.getQuadrant(), property.getFormatType(), frame.readBitmap());
    }
    /**
     * The null check and frame initialization run on the calling thread, so a missing frame fails
     * here rather than inside the Task.
     */
    public Task<List<MLGesture>> asyncAnalyseFrame(MLFrame frame) {
        if (frame == null) {
            SmartLog.e(TAG, "asyncAnalyseFrame|frame is null!");
            throw new IllegalArgumentException("Missing frame.");
        } else {
            frame.initialize();
            return Tasks.callInBackground(new AsyncAnalyseFrameTask(this, frame));
        }
    }
    /**
     * Releases the singleton engine and resets its initialized flag, so the next detect from any
     * analyzer re-initializes it.
     */
    public void stop() {
        SmartLog.i(TAG, "gestureStop|Enter!");
        RemoteOnDeviceGesture.InstanceHolder.instance.release(this.app.getAppContext());
    }
    /**
     * Null input gives an empty list; otherwise each parcel's category, rect and score become one
     * MLGesture, in the same order.
     */
    public static final List<MLGesture> convert(List<GestureParcel> result) {
        if (result == null) {
            SmartLog.w(TAG, "convert|result is null!");
            return new ArrayList();
        } else {
            ArrayList res = new ArrayList();
            Iterator iterator = result.iterator();

            while(iterator.hasNext()) {
                GestureParcel item = (GestureParcel)iterator.next();
                res.add(new MLGesture(item.category, item.rect, item.score));
            }

            return res;
        }
    }
}
