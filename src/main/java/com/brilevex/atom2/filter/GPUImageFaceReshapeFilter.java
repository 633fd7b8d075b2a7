package com.brilevex.atom2.filter;

import android.content.Context;
import android.opengl.GLES20;

import com.brilevex.atom2.filter.atom2.BeautyParameter;
import com.brilevex.atom2.filter.atom2.IBeautify;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngine;
import com.zeusee.main.hyperlandmark.jni.landmark.OneFace;

import java.nio.FloatBuffer;

/**
 * Face beauty on the camera picture: with a face in the landmark engine, the cheeks are pulled
 * in (faceNarrow), the eyes enlarged and the nose wings pulled in; then the skin is smoothed
 * (beautyLevel), brightened (brightLevel) and warmed (toneLevel).
 */
public class GPUImageFaceReshapeFilter extends GPUImageFilter implements IBeautify {

    /**
     * Points of the 106-point face layout the shader uses: left cheek, right cheek, chin, left eye,
     * right eye, nose tip, left and right nose wing.
     */
    public static final int[] FACE_POINTS = {4, 28, 16, 74, 77, 46, 82, 83};

    public static final String RESHAPE_BODY = "" +
            "uniform vec2 cartesianPoints[8];\n" +
            "uniform vec2 textureSize;\n" +
            "uniform int enableReshape;\n" +
            "uniform float faceNarrow;\n" +
            "uniform float eyeEnlarge;\n" +
            "uniform float noseThin;\n" +
            "uniform float beautyLevel;\n" +
            "uniform float brightLevel;\n" +
            "uniform float toneLevel;\n" +
            "uniform float texelOffset;\n" +
            "vec2 pull(vec2 p, vec2 from, vec2 to, float radius)\n" +
            "{\n" +
            "    float d = distance(p, from);\n" +
            "    if (d >= radius) return p;\n" +
            "    float w = 1.0 - d / radius;\n" +
            "    return p - (to - from) * w * w;\n" +
            "}\n" +
            "vec2 enlarge(vec2 p, vec2 centre, float radius, float strength)\n" +
            "{\n" +
            "    float d = distance(p, centre);\n" +
            "    if (d >= radius) return p;\n" +
            "    return centre + (p - centre) * (1.0 - strength * (1.0 - smoothstep(0.0, 1.0, d / radius)));\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "    vec2 p = textureCoordinate * textureSize;\n" +
            "    if (enableReshape == 1) {\n" +
            "        float faceWidth = distance(cartesianPoints[0], cartesianPoints[1]);\n" +
            "        vec2 nose = cartesianPoints[5];\n" +
            "        p = pull(p, cartesianPoints[0], mix(cartesianPoints[0], nose, 0.1 * faceNarrow), faceWidth * 0.4);\n" +
            "        p = pull(p, cartesianPoints[1], mix(cartesianPoints[1], nose, 0.1 * faceNarrow), faceWidth * 0.4);\n" +
            "        float eyes = distance(cartesianPoints[3], cartesianPoints[4]);\n" +
            "        p = enlarge(p, cartesianPoints[3], eyes * 0.4, eyeEnlarge * 0.3);\n" +
            "        p = enlarge(p, cartesianPoints[4], eyes * 0.4, eyeEnlarge * 0.3);\n" +
            "        p = pull(p, cartesianPoints[6], mix(cartesianPoints[6], nose, 0.3 * noseThin), eyes * 0.25);\n" +
            "        p = pull(p, cartesianPoints[7], mix(cartesianPoints[7], nose, 0.3 * noseThin), eyes * 0.25);\n" +
            "    }\n" +
            "    vec2 coordinate = p / textureSize;\n" +
            "    vec4 centre = texture2D(inputImageTexture, coordinate);\n" +
            "    vec2 stepSize = texelOffset / textureSize;\n" +
            "    vec3 sum = centre.rgb;\n" +
            "    float weightSum = 1.0;\n" +
            "    for (int i = -2; i <= 2; i++) {\n" +
            "        for (int j = -2; j <= 2; j++) {\n" +
            "            vec3 near = texture2D(inputImageTexture, coordinate + vec2(float(i), float(j)) * stepSize).rgb;\n" +
            "            float weight = 1.0 - min(distance(near, centre.rgb) * 4.0, 1.0);\n" +
            "            sum += near * weight;\n" +
            "            weightSum += weight;\n" +
            "        }\n" +
            "    }\n" +
            "    vec3 color = mix(centre.rgb, sum / weightSum, beautyLevel);\n" +
            "    color = min(color * (1.0 + brightLevel), vec3(1.0));\n" +
            "    color = mix(color, color * vec3(1.05, 1.0, 0.95), toneLevel);\n" +
            "    gl_FragColor = vec4(color, centre.a);\n" +
            "}";

    private final FloatBuffer mCartesianBuffer = FloatBuffer.allocate(FACE_POINTS.length * 2);
    private final float[] mCartesianPoints = new float[FACE_POINTS.length * 2];
    private int mCartesianPointsLocation;
    private int mTextureSizeLocation;
    private int mEnableReshapeLocation;
    private int mFaceNarrowLocation;
    private int mEyeEnlargeLocation;
    private int mNoseThinLocation;
    private int mBeautyLevelLocation;
    private int mBrightLevelLocation;
    private int mToneLevelLocation;
    private int mTexelOffsetLocation;
    private BeautyParameter mBeauty = new BeautyParameter();
    private float mBeautyLevel = 0.5f;
    private float mBrightLevel = 0.0f;
    private float mToneLevel = 0.0f;
    private float mTexelOffset = 2.0f;
    private boolean mMirrorY;

    public GPUImageFaceReshapeFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, OES_HEADER + RESHAPE_BODY);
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
        mToneLevelLocation = GLES20.glGetUniformLocation(program, "toneLevel");
        mTexelOffsetLocation = GLES20.glGetUniformLocation(program, "texelOffset");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        onBeauty(mBeauty);
        setBeautyLevel(mBeautyLevel);
        setBrightLevel(mBrightLevel);
        setToneLevel(mToneLevel);
        setTexelOffset(mTexelOffset);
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

    public void setBeautyLevel(float beautyLevel) {
        mBeautyLevel = beautyLevel;
        setFloat(mBeautyLevelLocation, beautyLevel);
    }

    public void setBrightLevel(float brightLevel) {
        mBrightLevel = brightLevel;
        setFloat(mBrightLevelLocation, brightLevel);
    }

    public void setToneLevel(float toneLevel) {
        mToneLevel = toneLevel;
        setFloat(mToneLevelLocation, toneLevel);
    }

    /**
     * Distance in pixels between the samples the skin smoothing averages.
     */
    public void setTexelOffset(float texelOffset) {
        mTexelOffset = texelOffset;
        setFloat(mTexelOffsetLocation, texelOffset);
    }

    /**
     * The face points are upside down relative to the picture.
     */
    public void mirrorY(boolean mirrorY) {
        mMirrorY = mirrorY;
    }

    @Override
    protected void onDrawArraysPre() {
        boolean hasFace = facePoints(LandmarkEngine.getInstance(), mOutputWidth, mOutputHeight, mMirrorY, mCartesianPoints);
        if (hasFace) {
            mCartesianBuffer.clear();
            mCartesianBuffer.put(mCartesianPoints).position(0);
            GLES20.glUniform2fv(mCartesianPointsLocation, FACE_POINTS.length, mCartesianBuffer);
        }
        GLES20.glUniform1i(mEnableReshapeLocation, hasFace ? 1 : 0);
    }

    /**
     * Fills out with the FACE_POINTS of the engine's first face in pixels of a width x height
     * picture. False when the engine has no whole face.
     */
    public static boolean facePoints(LandmarkEngine engine, int width, int height, boolean flipY, float[] out) {
        if (!engine.hasFace()) {
            return false;
        }
        OneFace face = engine.getOneFace(0);
        if (face.vertexPoints == null || face.vertexPoints.length < 2 * 106) {
            return false;
        }
        for (int i = 0; i < FACE_POINTS.length; i++) {
            float x = face.vertexPoints[FACE_POINTS[i] * 2];
            float y = face.vertexPoints[FACE_POINTS[i] * 2 + 1];
            out[i * 2] = (x * 0.5f + 0.5f) * width;
            out[i * 2 + 1] = ((flipY ? -y : y) * 0.5f + 0.5f) * height;
        }
        return true;
    }
}
