// Stands in for com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngineVideo of the HyperLandmark
// face landmark library (no registry serves it): the faces of the recorded video.
package com.zeusee.main.hyperlandmark.jni.landmark;

public class LandmarkEngineVideo extends LandmarkEngine {
    private static final LandmarkEngineVideo INSTANCE = new LandmarkEngineVideo();

    public static LandmarkEngineVideo getInstance() {
        return INSTANCE;
    }
}
