package com.brilevex.atom2.filter;

import android.opengl.GLES20;

/**
 * Skin smoothing: each pixel is averaged with neighbours of a similar colour (edges stay sharp),
 * mixed in by beautyLevel, then lifted by brightLevel.
 */
public class BeautyFilter extends GPUImageFilter {
    public static final String BEAUTY_BODY = "" +
            "uniform vec2 singleStepOffset;\n" +
            "uniform float beautyLevel;\n" +
            "uniform float brightLevel;\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 centre = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 sum = centre.rgb;\n" +
            "    float weightSum = 1.0;\n" +
            "    for (int i = -2; i <= 2; i++) {\n" +
            "        for (int j = -2; j <= 2; j++) {\n" +
            "            vec2 offset = vec2(float(i), float(j)) * singleStepOffset * 2.0;\n" +
            "            vec3 near = texture2D(inputImageTexture, textureCoordinate + offset).rgb;\n" +
            "            float weight = 1.0 - min(distance(near, centre.rgb) * 4.0, 1.0);\n" +
            "            sum += near * weight;\n" +
            "            weightSum += weight;\n" +
            "        }\n" +
            "    }\n" +
            "    vec3 smoothed = mix(centre.rgb, sum / weightSum, beautyLevel);\n" +
            "    gl_FragColor = vec4(min(smoothed * (1.0 + brightLevel), vec3(1.0)), centre.a);\n" +
            "}";

    private int mSingleStepOffsetLocation;
    private int mBeautyLevelLocation;
    private int mBrightLevelLocation;
    private float mBeautyLevel;
    private float mBrightLevel;

    public BeautyFilter() {
        this(OES_HEADER + BEAUTY_BODY, 0.5f, 0.0f);
    }

    protected BeautyFilter(String fragmentShader, float beautyLevel, float brightLevel) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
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

    /**
     * 0 keeps the skin as it is, 1 smooths it fully.
     */
    public void setBeautyLevel(float beautyLevel) {
        mBeautyLevel = beautyLevel;
        setFloat(mBeautyLevelLocation, beautyLevel);
    }

    public void setBrightLevel(float brightLevel) {
        mBrightLevel = brightLevel;
        setFloat(mBrightLevelLocation, brightLevel);
    }
}
