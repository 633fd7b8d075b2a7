package com.brilevex.atom2.filter;

import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngine;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngineImage;

/**
 * GPUImageFacePointsFilter for the picture editor: with setImage(true) the faces of the still
 * picture are drawn.
 */
public class GPUImageFacePointsFilter2D extends GPUImageFacePointsFilter {
    private boolean mImage;

    public void setImage(boolean image) {
        mImage = image;
    }

    @Override
    protected LandmarkEngine getEngine() {
        return mImage ? LandmarkEngineImage.getInstance() : super.getEngine();
    }
}
