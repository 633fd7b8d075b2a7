// Stands in for com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngineWaist of the HyperLandmark
// landmark library (no registry serves it): it keeps the bodies the pose tracker puts in, per
// channel (0 preview, 1 still picture, 2 video), for the waist filters.
package com.zeusee.main.hyperlandmark.jni.landmark;

import android.util.SparseArray;

public class LandmarkEngineWaist {
    private static final int CHANNELS = 3;
    private static final LandmarkEngineWaist INSTANCE = new LandmarkEngineWaist();

    private final SparseArray<OneFace>[] mObjectArrays;
    private final int[] mObjectSizes = new int[CHANNELS];

    @SuppressWarnings("unchecked")
    private LandmarkEngineWaist() {
        mObjectArrays = new SparseArray[CHANNELS];
        for (int i = 0; i < CHANNELS; i++) {
            mObjectArrays[i] = new SparseArray<>();
        }
    }

    public static LandmarkEngineWaist getInstance() {
        return INSTANCE;
    }

    public synchronized void setObjectSize(int size, int type) {
        mObjectSizes[type] = size;
    }

    public synchronized int getObjectSize(int type) {
        return mObjectSizes[type];
    }

    public synchronized boolean hasObject(int type) {
        return mObjectSizes[type] > 0;
    }

    /**
     * The body kept at index in the channel, or a new one to fill in.
     */
    public synchronized OneFace getOneFace(int index, int type) {
        OneFace face = mObjectArrays[type].get(index);
        return face != null ? face : new OneFace();
    }

    public synchronized void putOneFace(int index, OneFace face, int type) {
        mObjectArrays[type].put(index, face);
    }

    public synchronized SparseArray<OneFace> getFaceArrays(int type) {
        return mObjectArrays[type];
    }

    /**
     * Copies body index's points (GL coordinates) into points, as many as it holds.
     */
    public synchronized void calculateObjectPoints(float[] points, int index, int type) {
        OneFace face = mObjectArrays[type].get(index);
        if (face == null || face.vertexPoints == null) {
            return;
        }
        System.arraycopy(face.vertexPoints, 0, points, 0, Math.min(points.length, face.vertexPoints.length));
    }

    /**
     * Copies body index's points into vertices (GL coordinates) and textureVertices (0 to 1).
     */
    public synchronized void updateObjectAdjustPoints(float[] vertices, float[] textureVertices, int index, int type) {
        OneFace face = mObjectArrays[type].get(index);
        if (face == null || face.vertexPoints == null) {
            return;
        }
        int count = Math.min(face.vertexPoints.length, Math.min(vertices.length, textureVertices.length));
        for (int i = 0; i < count; i++) {
            vertices[i] = face.vertexPoints[i];
            textureVertices[i] = face.vertexPoints[i] * 0.5f + 0.5f;
        }
    }
}
