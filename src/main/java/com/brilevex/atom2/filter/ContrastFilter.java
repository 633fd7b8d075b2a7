package com.brilevex.atom2.filter;

import android.opengl.GLES20;

/**
 * Contrast around mid grey: 1.0 leaves the picture as it is, 0.0 makes it flat grey.
 */
public class ContrastFilter extends GPUImageFilter {
    public static final String CONTRAST_BODY = "" +
            "uniform lowp float contrast;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4((color.rgb - vec3(0.5)) * contrast + vec3(0.5), color.a);\n" +
            "}";

    private int mContrastLocation;
    private float mContrast;

    public ContrastFilter() {
        this(1.0f);
    }

    public ContrastFilter(float contrast) {
        super(NO_FILTER_VERTEX_SHADER, OES_HEADER + CONTRAST_BODY);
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
