package com.brilevex.atom2.filter.atom2;

import android.opengl.GLES20;

import com.brilevex.atom2.filter.GPUImageFilter;

/**
 * Turns every colour's hue by the given degrees (0 or 360 leave the picture as it is).
 */
public class GPUImageHueFilter extends GPUImageFilter {
    public static final String HUE_BODY = "" +
            "uniform mediump float hueAdjust;\n" +
            "const highp vec4 kRGBToYPrime = vec4(0.299, 0.587, 0.114, 0.0);\n" +
            "const highp vec4 kRGBToI = vec4(0.595716, -0.274453, -0.321263, 0.0);\n" +
            "const highp vec4 kRGBToQ = vec4(0.211456, -0.522591, 0.31135, 0.0);\n" +
            "const highp vec4 kYIQToR = vec4(1.0, 0.9563, 0.6210, 0.0);\n" +
            "const highp vec4 kYIQToG = vec4(1.0, -0.2721, -0.6474, 0.0);\n" +
            "const highp vec4 kYIQToB = vec4(1.0, -1.1070, 1.7046, 0.0);\n" +
            "void main()\n" +
            "{\n" +
            "    highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    highp float y = dot(color, kRGBToYPrime);\n" +
            "    highp float i = dot(color, kRGBToI);\n" +
            "    highp float q = dot(color, kRGBToQ);\n" +
            "    highp float hue = atan(q, i) + hueAdjust;\n" +
            "    highp float chroma = sqrt(i * i + q * q);\n" +
            "    highp vec4 yiq = vec4(y, chroma * cos(hue), chroma * sin(hue), 0.0);\n" +
            "    gl_FragColor = vec4(dot(yiq, kYIQToR), dot(yiq, kYIQToG), dot(yiq, kYIQToB), color.a);\n" +
            "}";

    private int mHueLocation;
    private float mHue;

    public GPUImageHueFilter() {
        this(90.0f);
    }

    public GPUImageHueFilter(final float hue) {
        super(NO_FILTER_VERTEX_SHADER, OES_HEADER + HUE_BODY);
        mHue = hue;
    }

    @Override
    public void onInit() {
        super.onInit();
        mHueLocation = GLES20.glGetUniformLocation(getProgram(), "hueAdjust");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setHue(mHue);
    }

    /**
     * Degrees; the shader takes radians.
     */
    public void setHue(final float hue) {
        mHue = hue;
        setFloat(mHueLocation, (float) Math.toRadians(hue % 360.0f));
    }
}
