// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// the hand keypoint detector's native bridge. The model is a plain stand-in: it loads nothing and
// finds no hands.
package com.huawei.hms.mlkit.handkeypoint;

import android.content.res.AssetManager;

import com.huawei.hms.mlkit.handkeypoint.data.HandKeypoints;
import com.huawei.hms.mlkit.handkeypoint.data.ImageData;

import java.util.List;

public class HandKeypointDetectionJNI {
    private boolean initialized;

    public void loadLibrary() {
    }

    /** 0 once both model paths are given. */
    public int initialize(AssetManager assets, String detectModelPath, String keyPointModelPath, int sceneType) {
        initialized = detectModelPath != null && keyPointModelPath != null;
        return initialized ? 0 : -1;
    }

    /** Adds the hands found in the image to results (none); 0, or -1 before initialize. */
    public int handkeypointDetect(ImageData image, List<HandKeypoints> results, int sceneType, int maxHandResults) {
        return initialized && image != null ? 0 : -1;
    }

    public void destroyInstance() {
        initialized = false;
    }
}
