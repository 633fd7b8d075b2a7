// Stands in for com.zeusee.main.hyperlandmark.jni.listener.FaceTrackerCallback of the HyperLandmark
// face landmark library (no registry serves it).
package com.zeusee.main.hyperlandmark.jni.listener;

/**
 * Told when the faces of a frame have been put into the landmark engine.
 */
public interface FaceTrackerCallback {
    void onTrackingFinish();
}
