// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// the gesture module's detector. The gesture model is a plain stand-in: it reports the gesture
// it is shown with show() (over the whole frame), or none.
package com.huawei.hms.mlkit.gesture;

import android.graphics.Rect;

import com.huawei.hms.feature.dynamic.IObjectWrapper;
import com.huawei.hms.mlkit.gesture.common.GestureFrameParcel;
import com.huawei.hms.mlkit.gesture.common.GestureOptionsParcel;
import com.huawei.hms.mlkit.gesture.common.GestureParcel;
import com.huawei.hms.mlkit.gesture.common.IRemoteGestureDelegate;

import java.util.ArrayList;
import java.util.List;

public class GestureImpl extends IRemoteGestureDelegate.Stub {
    private static final GestureImpl instance = new GestureImpl();
    private static volatile int shownCategory = -1;
    private boolean initialized;

    public static GestureImpl getInstance() {
        return instance;
    }

    /** The gesture the camera sees from now on; -1 for none. */
    public static void show(int category) {
        shownCategory = category;
    }

    @Override
    public int initialize(IObjectWrapper context, GestureOptionsParcel options) {
        initialized = true;
        return 0;
    }

    @Override
    public List<GestureParcel> detect(GestureFrameParcel frame, GestureOptionsParcel options) {
        List<GestureParcel> results = new ArrayList<>();
        int category = shownCategory;
        if (initialized && frame != null && category >= 0) {
            results.add(new GestureParcel(category, new Rect(0, 0, frame.width, frame.height), 1f));
        }
        return results;
    }

    @Override
    public int destroy() {
        initialized = false;
        return 0;
    }
}
