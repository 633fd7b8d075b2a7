package com.brilevex.atom2.filter;

import android.opengl.GLES20;

/**
 * Multiplies each pixel's colour by a 4x4 colour matrix and mixes the result with the original
 * by intensity.
 */
public class GPUImageColorMatrixFilter extends GPUImageFilter {
    public static final String COLOR_MATRIX_BODY = "" +
            "uniform lowp mat4 colorMatrix;\n" +
            "uniform lowp float intensity;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp vec4 outputColor = color * colorMatrix;\n" +
            "    gl_FragColor = (intensity * outputColor) + ((1.0 - intensity) * color);\n" +
            "}";

    protected float mIntensity;
    protected float[] mColorMatrix;
    private int mColorMatrixLocation;
    private int mIntensityLocation;

    public GPUImageColorMatrixFilter() {
        this(1.0f, new float[]{
                1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f
        });
    }

    public GPUImageColorMatrixFilter(final float intensity, final float[] colorMatrix) {
        this(OES_HEADER + COLOR_MATRIX_BODY, intensity, colorMatrix);
    }

    public GPUImageColorMatrixFilter(String fragmentShader, final float intensity, final float[] colorMatrix) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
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
