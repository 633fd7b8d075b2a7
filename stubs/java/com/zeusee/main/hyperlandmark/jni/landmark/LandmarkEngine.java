// Stands in for com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngine of the HyperLandmark
// face landmark library (no registry serves it). It keeps the faces the tracker puts in and hands
// them to the reshape filters, as the library does.
package com.zeusee.main.hyperlandmark.jni.landmark;

import android.util.SparseArray;

/**
 * The faces of the camera preview. LandmarkEngineImage and LandmarkEngineVideo hold those of a
 * still picture and of the recorded video.
 */
public class LandmarkEngine {

    private static final LandmarkEngine INSTANCE = new LandmarkEngine();

    private final SparseArray<OneFace> mFaceArrays = new SparseArray<>();
    private int mFaceSize;
    private int mOrientation;
    private boolean mNeedFlip;
    private int mCurrentDegrees;

    protected LandmarkEngine() {
    }

    public static LandmarkEngine getInstance() {
        return INSTANCE;
    }

    public synchronized void setFaceSize(int size) {
        mFaceSize = size;
    }

    public synchronized int getFaceSize() {
        return mFaceSize;
    }

    public synchronized boolean hasFace() {
        return mFaceSize > 0;
    }

    /**
     * The face kept at index, or a new one to fill in.
     */
    public synchronized OneFace getOneFace(int index) {
        OneFace face = mFaceArrays.get(index);
        if (face == null) {
            face = new OneFace();
        }
        return face;
    }

    public synchronized void putOneFace(int index, OneFace face) {
        mFaceArrays.put(index, face);
    }

    public synchronized SparseArray<OneFace> getFaceArrays() {
        return mFaceArrays;
    }

    public synchronized void clearAll() {
        mFaceArrays.clear();
        mFaceSize = 0;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setNeedFlip(boolean needFlip) {
        mNeedFlip = needFlip;
    }

    public boolean isNeedFlip() {
        return mNeedFlip;
    }

    public void setCurrentDegrees(int degrees) {
        mCurrentDegrees = degrees;
    }

    public int getCurrentDegrees() {
        return mCurrentDegrees;
    }

    /**
     * Copies face index's points into vertices (GL coordinates) and textureVertices (0 to 1), as
     * many as both hold. Returns false when there is no such face.
     */
    public synchronized boolean updateFaceAdjustPoints(float[] vertices, float[] textureVertices, int index) {
        OneFace face = mFaceArrays.get(index);
        if (index >= mFaceSize || face == null || face.vertexPoints == null) {
            return false;
        }
        int count = Math.min(face.vertexPoints.length, Math.min(vertices.length, textureVertices.length));
        for (int i = 0; i < count; i++) {
            float value = face.vertexPoints[i];
            if (mNeedFlip && i % 2 == 0) {
                value = -value;
            }
            vertices[i] = value;
            textureVertices[i] = value * 0.5f + 0.5f;
        }
        return true;
    }
}
