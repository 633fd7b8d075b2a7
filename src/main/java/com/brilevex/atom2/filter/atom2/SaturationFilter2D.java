package com.brilevex.atom2.filter.atom2;

import android.opengl.GLES20;

import com.brilevex.atom2.filter.GPUImageFilter2D;

/**
 * Saturation: 0 gives grey, 1 leaves the picture as it is, 2 doubles the colour.
 */
public class SaturationFilter2D extends GPUImageFilter2D {
    public static final String SATURATION_FRAGMENT_SHADER = SAMPLER_2D_HEADER +
            "uniform lowp float saturation;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp float luminance = dot(color.rgb, vec3(0.2125, 0.7154, 0.0721));\n" +
            "    gl_FragColor = vec4(mix(vec3(luminance), color.rgb, saturation), color.a);\n" +
            "}";

    private int mSaturationLocation;
    private float mSaturation;

    public SaturationFilter2D() {
        this(1.0f);
    }

    public SaturationFilter2D(final float saturation) {
        super(NO_FILTER_VERTEX_SHADER, SATURATION_FRAGMENT_SHADER);
        mSaturation = saturation;
    }

    @Override
    public void onInit() {
        super.onInit();
        mSaturationLocation = GLES20.glGetUniformLocation(getProgram(), "saturation");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setSaturation(mSaturation);
    }

    public void setSaturation(final float saturation) {
        mSaturation = saturation;
        setFloat(mSaturationLocation, saturation);
    }
}
