/*
 * Background job that runs one gesture detection for MLGestureAnalyzer.asyncAnalyseFrame, which
 * submits it through Tasks.callInBackground. It builds options from the analyzer's application
 * bundle plus the service-name metadata, converts the frame with the analyzer's convert, calls the
 * shared RemoteOnDeviceGesture engine and maps the returned parcels to MLGesture objects.
 */
package com.huawei.hms.mlsdk.gesture;

import android.os.Bundle;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.gesture.common.GestureOptionsParcel;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.util.List;
import java.util.concurrent.Callable;

public class AsyncAnalyseFrameTask implements Callable {
    public final MLFrame frame;
    public final MLGestureAnalyzer analyzer;

    public AsyncAnalyseFrameTask(MLGestureAnalyzer analyzer, MLFrame frame) {
        this.analyzer = analyzer;
        this.frame = frame;
    }

    public List<MLGesture> call() throws Exception {
        Bundle optionsBundle = this.analyzer.app.toBundle();
        optionsBundle.putString(MLGestureAnalyzer.METADATA_NAME, MLGestureAnalyzer.METADATA_VALUE);
        GestureOptionsParcel options = new GestureOptionsParcel(optionsBundle);
        List<MLGesture> results = MLGestureAnalyzer.convert(RemoteOnDeviceGesture.InstanceHolder.instance.detect(this.analyzer.app.getAppContext(), this.analyzer.convert(this.frame), options));
        // An empty list is logged but still returned; the engine also yields one when the module
        // is unavailable, uninitialized or the remote call throws.
        if (results.isEmpty()) {
            SmartLog.e(MLGestureAnalyzer.TAG, "asyncAnalyseFrame|results is empty!");
        }

        return results;
    }
}
