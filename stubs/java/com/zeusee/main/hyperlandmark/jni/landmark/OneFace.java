// Stands in for com.zeusee.main.hyperlandmark.jni.landmark.OneFace of the HyperLandmark face
// landmark library (no registry serves it): one tracked face or body.
package com.zeusee.main.hyperlandmark.jni.landmark;

/**
 * One face (or body): its key points as x,y pairs in GL coordinates (-1 to 1, y up), and its pose.
 */
public class OneFace implements Cloneable {
    public float confidence;
    public float pitch;
    public float yaw;
    public float roll;
    public float[] vertexPoints;

    @Override
    public OneFace clone() {
        OneFace copy = new OneFace();
        copy.confidence = confidence;
        copy.pitch = pitch;
        copy.yaw = yaw;
        copy.roll = roll;
        copy.vertexPoints = vertexPoints == null ? null : vertexPoints.clone();
        return copy;
    }
}
