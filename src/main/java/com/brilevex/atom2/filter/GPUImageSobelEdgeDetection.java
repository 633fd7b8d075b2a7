package com.brilevex.atom2.filter;

import android.opengl.GLES20;

/**
 * Sobel edge detection: edges come out white on black.
 */
public class GPUImageSobelEdgeDetection extends GPUImageFilter {
    public static final String SOBEL_BODY = "" +
            "uniform vec2 texelSize;\n" +
            "float lum(vec2 offset)\n" +
            "{\n" +
            "    return dot(texture2D(inputImageTexture, textureCoordinate + offset * texelSize).rgb,\n" +
            "               vec3(0.299, 0.587, 0.114));\n" +
            "}\n" +
            "void main()\n" +
            "{\n" +
            "    float tl = lum(vec2(-1.0, -1.0)); float t = lum(vec2(0.0, -1.0)); float tr = lum(vec2(1.0, -1.0));\n" +
            "    float l = lum(vec2(-1.0, 0.0)); float r = lum(vec2(1.0, 0.0));\n" +
            "    float bl = lum(vec2(-1.0, 1.0)); float b = lum(vec2(0.0, 1.0)); float br = lum(vec2(1.0, 1.0));\n" +
            "    float h = -tl - 2.0 * t - tr + bl + 2.0 * b + br;\n" +
            "    float v = -bl - 2.0 * l - tl + br + 2.0 * r + tr;\n" +
            "    gl_FragColor = vec4(vec3(length(vec2(h, v))), 1.0);\n" +
            "}";

    private int mTexelSizeLocation;

    public GPUImageSobelEdgeDetection() {
        super(NO_FILTER_VERTEX_SHADER, OES_HEADER + SOBEL_BODY);
    }

    @Override
    public void onInit() {
        super.onInit();
        mTexelSizeLocation = GLES20.glGetUniformLocation(getProgram(), "texelSize");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setFloatVec2(mTexelSizeLocation, new float[]{1.0f / width, 1.0f / height});
    }
}
