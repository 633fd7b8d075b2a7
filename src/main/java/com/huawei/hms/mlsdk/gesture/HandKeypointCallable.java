/*
 * Background job that runs one hand-keypoint detection for a frame through the shared
 * RemoteOnDeviceHandKeypoint engine. It copies the analyzer's application bundle, tags it with the
 * vision service name and wraps it with the analyzer's scene type and maximum hand count. The
 * frame is packed by MLHandKeypointAnalyzer.toFrameParcel, and the engine's parcels are mapped
 * back with MLHandKeypointAnalyzer.convert.
 */
package com.huawei.hms.mlsdk.gesture;

import android.os.Bundle;

import com.huawei.hms.ml.common.utils.SmartLog;
import com.huawei.hms.mlkit.handkeypoint.common.HandKeypointOptionsParcel;
import com.huawei.hms.mlsdk.common.MLFrame;
import com.huawei.hms.mlsdk.handkeypoint.MLHandKeypointAnalyzer;
import com.huawei.hms.mlsdk.handkeypoint.MLHandKeypoints;

import java.util.List;
import java.util.concurrent.Callable;

public class HandKeypointCallable implements Callable {
    public final MLFrame frame;
    public final MLHandKeypointAnalyzer analyzer;

    public HandKeypointCallable(MLHandKeypointAnalyzer analyzer, MLFrame frame) {
        this.analyzer = analyzer;
        this.frame = frame;
    }

    public List<MLHandKeypoints> call() throws Exception {
        Bundle optionsBundle = this.analyzer.app.toBundle();
        optionsBundle.putString("com.huawei.hms.client.service.name:ml-computer-vision",
                "ml-computer-vision-handkeypoint:2.1.0.300");
        HandKeypointOptionsParcel options = new HandKeypointOptionsParcel(optionsBundle,
                this.analyzer.setting.getSceneType(),
                this.analyzer.setting.getMaxHandResults());
        List<MLHandKeypoints> results = MLHandKeypointAnalyzer.convert(RemoteOnDeviceHandKeypoint.InstanceHolder.instance.detect(this.analyzer.app.getAppContext(), MLHandKeypointAnalyzer.toFrameParcel(this.analyzer, this.frame), options));
        // Empty results are logged but returned as they are; the engine also returns an empty list
        // when the module is unavailable, initialization fails or the remote call throws.
        if (results.isEmpty()) {
            SmartLog.e("HandKeypoint_MLHandKeypointAnalyzer", "asyncAnalyseFrame|results is empty!");
        }

        return results;
    }
}
