// Stands in for com.zeusee.main.hyperlandmark.jni.engine.FaceTracker of the HyperLandmark face
// landmark library (no registry serves it). The library finds faces itself; here the landmarks
// come from the app's own detector (FaceLandMarkResult), and faceDetect turns them into the
// engine's faces as the library would.
package com.zeusee.main.hyperlandmark.jni.engine;

import android.content.Context;

import com.brilevex.common.utils.FaceLandMarkResult;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngine;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngineVideo;
import com.zeusee.main.hyperlandmark.jni.landmark.OneFace;
import com.zeusee.main.hyperlandmark.jni.listener.FaceTrackerCallback;

public class FaceTracker {
    /** Fewer points than this is not a whole face. */
    public static final int KEY_POINTS = 106;
    /** Faces the detector is less sure of are left out. */
    public static final float MIN_SCORE = 0.9f;

    private static final FaceTracker INSTANCE = new FaceTracker();

    private boolean mTracking;
    private boolean mTest;

    private FaceTracker() {
    }

    public static FaceTracker getInstance() {
        return INSTANCE;
    }

    public FaceTracker setFaceCallback(FaceTrackerCallback callback) {
        FaceTrackParam.getInstance().trackerCallback = callback;
        return this;
    }

    public FaceTracker previewTrack(boolean previewTrack) {
        FaceTrackParam.getInstance().previewTrack = previewTrack;
        return this;
    }

    public void initTracker() {
        mTracking = true;
    }

    public FaceTracker setBackCamera(boolean backCamera) {
        FaceTrackParam.getInstance().isBackCamera = backCamera;
        return this;
    }

    public void prepareFaceTracker(Context context, int orientation, int width, int height) {
        FaceTrackParam param = FaceTrackParam.getInstance();
        param.rotateAngle = orientation;
        param.previewWidth = width;
        param.previewHeight = height;
        mTracking = true;
    }

    public void setTest() {
        mTest = true;
    }

    public void destroyTracker() {
        mTracking = false;
    }

    public boolean isTracking() {
        return mTracking;
    }

    /**
     * Puts the faces of one frame into the engine (the video one for a recording): each whole,
     * sure face becomes a OneFace with its points in GL coordinates of a width x height frame, and
     * its roll from the nose tip (point 104) to the chin (point 105).
     */
    public synchronized void faceDetect(FaceLandMarkResult[] results, int width, int height, boolean isVideo) {
        LandmarkEngine engine = isVideo ? LandmarkEngineVideo.getInstance() : LandmarkEngine.getInstance();
        int count = 0;
        if (results != null && width > 0 && height > 0) {
            for (FaceLandMarkResult result : results) {
                if (result == null || result.keyPoints == null || result.keyPoints.length < KEY_POINTS
                        || result.faceInfo == null || result.faceInfo.score < MIN_SCORE) {
                    continue;
                }
                OneFace face = engine.getOneFace(count);
                face.confidence = result.faceInfo.score;
                face.pitch = 0;
                face.yaw = 0;
                face.roll = (float) (Math.atan2(result.keyPoints[105].y - result.keyPoints[104].y,
                        result.keyPoints[105].x - result.keyPoints[104].x) - Math.PI / 2);
                if (face.vertexPoints == null || face.vertexPoints.length != result.keyPoints.length * 2) {
                    face.vertexPoints = new float[result.keyPoints.length * 2];
                }
                for (int j = 0; j < result.keyPoints.length; j++) {
                    face.vertexPoints[j * 2] = result.keyPoints[j].x / width * 2 - 1;
                    face.vertexPoints[j * 2 + 1] = -(result.keyPoints[j].y / height * 2 - 1);
                }
                engine.putOneFace(count, face);
                count++;
            }
        }
        engine.setFaceSize(count);
        FaceTrackerCallback callback = FaceTrackParam.getInstance().trackerCallback;
        if (callback != null) {
            callback.onTrackingFinish();
        }
    }
}
