package com.brilevex.atom2.filter;

import android.opengl.GLES20;

/**
 * GPUImageColorMatrixFilter on a 2D texture.
 */
public class GPUImageColorMatrixFilter2D extends GPUImageFilter2D {

    protected float mIntensity;
    protected float[] mColorMatrix;
    private int mColorMatrixLocation;
    private int mIntensityLocation;

    public GPUImageColorMatrixFilter2D() {
        this(1.0f, new float[]{
                1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f
        });
    }

    public GPUImageColorMatrixFilter2D(final float intensity, final float[] colorMatrix) {
        super(NO_FILTER_VERTEX_SHADER, SAMPLER_2D_HEADER + GPUImageColorMatrixFilter.COLOR_MATRIX_BODY);
        mIntensity = intensity;
        mColorMatrix = colorMatrix;
    }

    @Override
    public void onInit() {
        super.onInit();
        mColorMatrixLocation = GLES20.glGetUniformLocation(getProgram(), "colorMatrix");
        mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setIntensity(mIntensity);
        setColorMatrix(mColorMatrix);
    }

    public void setIntensity(final float intensity) {
        mIntensity = intensity;
        setFloat(mIntensityLocation, intensity);
    }

    public void setColorMatrix(final float[] colorMatrix) {
        mColorMatrix = colorMatrix;
        setUniformMatrix4f(mColorMatrixLocation, colorMatrix);
    }
}
