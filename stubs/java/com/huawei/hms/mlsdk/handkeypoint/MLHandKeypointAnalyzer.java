// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// the hand keypoint analyzer, with the members HandKeypointCallable uses (it calls the frame-to-parcel
// conversion by the name toFrameParcel).
package com.huawei.hms.mlsdk.handkeypoint;

import com.huawei.hms.mlkit.handkeypoint.common.HandKeypointFrameParcel;
import com.huawei.hms.mlkit.handkeypoint.common.HandKeypointParcel;
import com.huawei.hms.mlsdk.common.MLApplication;
import com.huawei.hms.mlsdk.common.MLFrame;

import java.util.ArrayList;
import java.util.List;

public class MLHandKeypointAnalyzer {
    public final MLApplication app;
    public final MLHandKeypointAnalyzerSetting setting;

    public MLHandKeypointAnalyzer(MLApplication app, MLHandKeypointAnalyzerSetting setting) {
        this.app = app;
        this.setting = setting;
    }

    public static List<MLHandKeypoints> convert(List<HandKeypointParcel> parcels) {
        List<MLHandKeypoints> result = new ArrayList<>();
        if (parcels != null) {
            for (HandKeypointParcel p : parcels) {
                result.add(new MLHandKeypoints(p.handJoins, p.score, p.rect));
            }
        }
        return result;
    }

    public static HandKeypointFrameParcel toFrameParcel(MLHandKeypointAnalyzer analyzer, MLFrame frame) {
        frame.initialize();
        MLFrame.Property property = frame.acquireProperty();
        return new HandKeypointFrameParcel(frame.getByteBuffer() == null ? null : frame.getByteBuffer().array(),
                property.getWidth(), property.getHeight(), property.getQuadrant(), property.getFormatType(), frame.readBitmap());
    }
}
