package com.brilevex.atom2.filter;

import android.opengl.GLES20;

/**
 * ContrastFilter on a 2D texture.
 */
public class ContrastFilter2D extends GPUImageFilter2D {
    private int mContrastLocation;
    private float mContrast;

    public ContrastFilter2D() {
        this(1.0f);
    }

    public ContrastFilter2D(float contrast) {
        super(NO_FILTER_VERTEX_SHADER, SAMPLER_2D_HEADER + ContrastFilter.CONTRAST_BODY);
        mContrast = contrast;
    }

    @Override
    public void onInit() {
        super.onInit();
        mContrastLocation = GLES20.glGetUniformLocation(getProgram(), "contrast");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setContrast(mContrast);
    }

    public void setContrast(final float contrast) {
        mContrast = contrast;
        setFloat(mContrastLocation, mContrast);
    }
}
