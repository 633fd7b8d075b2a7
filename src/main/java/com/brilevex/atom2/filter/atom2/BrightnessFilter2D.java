package com.brilevex.atom2.filter.atom2;

import android.opengl.GLES20;

import com.brilevex.atom2.filter.GPUImageFilter2D;

/**
 * Adds brightness (-1 to 1, 0 leaves the picture as it is) to every colour.
 */
public class BrightnessFilter2D extends GPUImageFilter2D {
    public static final String BRIGHTNESS_FRAGMENT_SHADER = SAMPLER_2D_HEADER +
            "uniform lowp float brightness;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(color.rgb + vec3(brightness), color.a);\n" +
            "}";

    private int mBrightnessLocation;
    private float mBrightness;

    public BrightnessFilter2D() {
        this(0.0f);
    }

    public BrightnessFilter2D(float brightness) {
        super(NO_FILTER_VERTEX_SHADER, BRIGHTNESS_FRAGMENT_SHADER);
        mBrightness = brightness;
    }

    @Override
    public void onInit() {
        super.onInit();
        mBrightnessLocation = GLES20.glGetUniformLocation(getProgram(), "brightness");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setBrightness(mBrightness);
    }

    public void setBrightness(final float brightness) {
        mBrightness = brightness;
        setFloat(mBrightnessLocation, brightness);
    }
}
