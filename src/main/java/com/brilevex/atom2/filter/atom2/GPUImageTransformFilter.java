package com.brilevex.atom2.filter.atom2;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.brilevex.atom2.filter.GPUImageFilter;

/**
 * Draws the camera picture through a 4x4 transform (identity: the picture as it is).
 */
public class GPUImageTransformFilter extends GPUImageFilter {
    private int mTransformMatrixLocation;
    private float[] mTransform3D;

    public GPUImageTransformFilter() {
        this(NO_FILTER_FRAGMENT_SHADER);
    }

    protected GPUImageTransformFilter(String fragmentShader) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
        mTransform3D = new float[16];
        Matrix.setIdentityM(mTransform3D, 0);
    }

    @Override
    public void onInit() {
        super.onInit();
        mTransformMatrixLocation = GLES20.glGetUniformLocation(getProgram(), "transformMatrix");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setTransform3D(mTransform3D);
    }

    public void setTransform3D(float[] transform3D) {
        mTransform3D = transform3D;
        setUniformMatrix4f(mTransformMatrixLocation, transform3D);
    }

    public float[] getTransform3D() {
        return mTransform3D;
    }
}
