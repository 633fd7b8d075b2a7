// Stands in for com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngineImage of the HyperLandmark
// face landmark library (no registry serves it): the faces of a still picture.
package com.zeusee.main.hyperlandmark.jni.landmark;

public class LandmarkEngineImage extends LandmarkEngine {
    private static final LandmarkEngineImage INSTANCE = new LandmarkEngineImage();

    public static LandmarkEngineImage getInstance() {
        return INSTANCE;
    }
}
