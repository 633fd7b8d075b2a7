package com.brilevex.atom2.filter.makeup;

import android.content.Context;
import android.opengl.GLES20;

import com.brilevex.atom2.filter.GPUImageFaceReshapeFilter;
import com.brilevex.atom2.filter.atom2.BeautyParameter;
import com.brilevex.atom2.filter.atom2.IBeautify;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngine;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngineImage;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngineVideo;

import java.nio.FloatBuffer;

/**
 * GPUImageFaceReshapeFilter on the framebuffer chain: face beauty from the faces of the preview,
 * the still picture (setIsImage) or the video (setIsVideo).
 */
public class AtomFaceReshapeFilter extends AtomGPUImageFilter2D implements IBeautify {
    public static final String RESHAPE_FRAGMENT_SHADER = "" +
            "precision highp float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputTexture;\n" +
            GPUImageFaceReshapeFilter.RESHAPE_BODY.replace("inputImageTexture", "inputTexture");

    private static final int POINTS = GPUImageFaceReshapeFilter.FACE_POINTS.length;

    private final FloatBuffer mCartesianBuffer = FloatBuffer.allocate(POINTS * 2);
    private final float[] mCartesianPoints = new float[POINTS * 2];
    private int mCartesianPointsLocation;
    private int mTextureSizeLocation;
    private int mEnableReshapeLocation;
    private int mFaceNarrowLocation;
    private int mEyeEnlargeLocation;
    private int mNoseThinLocation;
    private int mBeautyLevelLocation;
    private int mBrightLevelLocation;
    private int mTexelOffsetLocation;
    private BeautyParameter mBeauty = new BeautyParameter();
    private float mBeautyValue = 0.0f;
    private float mBrightLevel = 0.0f;

    public AtomFaceReshapeFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, RESHAPE_FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        int program = getProgram();
        mCartesianPointsLocation = GLES20.glGetUniformLocation(program, "cartesianPoints");
        mTextureSizeLocation = GLES20.glGetUniformLocation(program, "textureSize");
        mEnableReshapeLocation = GLES20.glGetUniformLocation(program, "enableReshape");
        mFaceNarrowLocation = GLES20.glGetUniformLocation(program, "faceNarrow");
        mEyeEnlargeLocation = GLES20.glGetUniformLocation(program, "eyeEnlarge");
        mNoseThinLocation = GLES20.glGetUniformLocation(program, "noseThin");
        mBeautyLevelLocation = GLES20.glGetUniformLocation(program, "beautyLevel");
        mBrightLevelLocation = GLES20.glGetUniformLocation(program, "brightLevel");
        mTexelOffsetLocation = GLES20.glGetUniformLocation(program, "texelOffset");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        onBeauty(mBeauty);
        setBeautyValue(mBeautyValue);
        setBrightLevel(mBrightLevel);
        setFloat(mTexelOffsetLocation, 2.0f);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setFloatVec2(mTextureSizeLocation, new float[]{width, height});
    }

    @Override
    public void onBeauty(BeautyParameter parameter) {
        if (parameter == null) {
            return;
        }
        mBeauty = parameter;
        setFloat(mFaceNarrowLocation, parameter.faceNarrow);
        setFloat(mEyeEnlargeLocation, parameter.eyeEnlargeIntensity);
        setFloat(mNoseThinLocation, parameter.noseThinIntensity);
    }

    /**
     * Skin smoothing, 0 to 1.
     */
    public void setBeautyValue(float beautyValue) {
        mBeautyValue = beautyValue;
        setFloat(mBeautyLevelLocation, beautyValue);
    }

    /**
     * Skin brightening, 0 to 1.
     */
    public void setBrightLevel(float brightLevel) {
        mBrightLevel = brightLevel;
        setFloat(mBrightLevelLocation, brightLevel);
    }

    private LandmarkEngine engine() {
        if (isImage) {
            return LandmarkEngineImage.getInstance();
        }
        return isVideo ? LandmarkEngineVideo.getInstance() : LandmarkEngine.getInstance();
    }

    @Override
    public void onDrawFrameBegin() {
        boolean hasFace = GPUImageFaceReshapeFilter.facePoints(engine(), mOutputWidth, mOutputHeight, false, mCartesianPoints);
        if (hasFace) {
            mCartesianBuffer.clear();
            mCartesianBuffer.put(mCartesianPoints).position(0);
            setFloatVec2New(mCartesianPointsLocation, POINTS, mCartesianBuffer);
        }
        GLES20.glUniform1i(mEnableReshapeLocation, hasFace ? 1 : 0);
    }
}
