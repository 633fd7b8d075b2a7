package com.brilevex.atom2.filter;

import android.opengl.GLES20;

/**
 * BeautyFilter on a 2D texture.
 */
public class BeautyFilter2D extends GPUImageFilter2D {
    private int mSingleStepOffsetLocation;
    private int mBeautyLevelLocation;
    private int mBrightLevelLocation;
    private float mBeautyLevel;
    private float mBrightLevel;

    public BeautyFilter2D() {
        this(0.5f, 0.0f);
    }

    protected BeautyFilter2D(float beautyLevel, float brightLevel) {
        super(NO_FILTER_VERTEX_SHADER, SAMPLER_2D_HEADER + BeautyFilter.BEAUTY_BODY);
        mBeautyLevel = beautyLevel;
        mBrightLevel = brightLevel;
    }

    @Override
    public void onInit() {
        super.onInit();
        mSingleStepOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "singleStepOffset");
        mBeautyLevelLocation = GLES20.glGetUniformLocation(getProgram(), "beautyLevel");
        mBrightLevelLocation = GLES20.glGetUniformLocation(getProgram(), "brightLevel");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setBeautyLevel(mBeautyLevel);
        setBrightLevel(mBrightLevel);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setFloatVec2(mSingleStepOffsetLocation, new float[]{1.0f / width, 1.0f / height});
    }

    public void setBeautyLevel(float beautyLevel) {
        mBeautyLevel = beautyLevel;
        setFloat(mBeautyLevelLocation, beautyLevel);
    }

    public void setBrightLevel(float brightLevel) {
        mBrightLevel = brightLevel;
        setFloat(mBrightLevelLocation, brightLevel);
    }
}
