// Stands in for com.zeusee.main.hyperlandmark.jni.engine.FaceTrackParam of the HyperLandmark face
// landmark library (no registry serves it): the tracker's settings.
package com.zeusee.main.hyperlandmark.jni.engine;

import com.zeusee.main.hyperlandmark.jni.listener.FaceTrackerCallback;

public class FaceTrackParam {
    private static final FaceTrackParam INSTANCE = new FaceTrackParam();

    /** Tracking the camera preview (true) or still pictures (false). */
    public boolean previewTrack = true;
    public boolean isBackCamera = true;
    /** Rotation of the camera picture, in degrees. */
    public int rotateAngle;
    public int previewWidth;
    public int previewHeight;
    public FaceTrackerCallback trackerCallback;

    private FaceTrackParam() {
    }

    public static FaceTrackParam getInstance() {
        return INSTANCE;
    }
}
