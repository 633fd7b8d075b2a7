package com.brilevex.atom2.filter.atom2;

import android.opengl.GLES20;

import com.brilevex.atom2.filter.GPUImageFilter2D;

/**
 * White balance: temperature in kelvin (5000 leaves the picture as it is, lower is bluer, higher
 * warmer) and tint (-200 greener to 200 more magenta).
 */
public class WhiteBalanceFilter2D extends GPUImageFilter2D {
    public static final String WHITE_BALANCE_FRAGMENT_SHADER = SAMPLER_2D_HEADER +
            "uniform lowp float temperature;\n" +
            "uniform lowp float tint;\n" +
            "const lowp vec3 warmFilter = vec3(0.93, 0.54, 0.0);\n" +
            "const mediump mat3 RGBtoYIQ = mat3(0.299, 0.587, 0.114, 0.596, -0.274, -0.322, 0.212, -0.523, 0.311);\n" +
            "const mediump mat3 YIQtoRGB = mat3(1.0, 0.956, 0.621, 1.0, -0.272, -0.647, 1.0, -1.105, 1.702);\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 source = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    mediump vec3 yiq = RGBtoYIQ * source.rgb;\n" +
            "    yiq.b = clamp(yiq.b + tint * 0.5226 * 0.1, -0.5226, 0.5226);\n" +
            "    lowp vec3 rgb = YIQtoRGB * yiq;\n" +
            "    lowp vec3 processed = vec3(\n" +
            "        (rgb.r < 0.5 ? (2.0 * rgb.r * warmFilter.r) : (1.0 - 2.0 * (1.0 - rgb.r) * (1.0 - warmFilter.r))),\n" +
            "        (rgb.g < 0.5 ? (2.0 * rgb.g * warmFilter.g) : (1.0 - 2.0 * (1.0 - rgb.g) * (1.0 - warmFilter.g))),\n" +
            "        (rgb.b < 0.5 ? (2.0 * rgb.b * warmFilter.b) : (1.0 - 2.0 * (1.0 - rgb.b) * (1.0 - warmFilter.b))));\n" +
            "    gl_FragColor = vec4(mix(rgb, processed, temperature), source.a);\n" +
            "}";

    private int mTemperatureLocation;
    private int mTintLocation;
    private float mTemperature;
    private float mTint;

    public WhiteBalanceFilter2D() {
        this(5000.0f, 0.0f);
    }

    public WhiteBalanceFilter2D(final float temperature, final float tint) {
        super(NO_FILTER_VERTEX_SHADER, WHITE_BALANCE_FRAGMENT_SHADER);
        mTemperature = temperature;
        mTint = tint;
    }

    @Override
    public void onInit() {
        super.onInit();
        mTemperatureLocation = GLES20.glGetUniformLocation(getProgram(), "temperature");
        mTintLocation = GLES20.glGetUniformLocation(getProgram(), "tint");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setTemperature(mTemperature);
        setTint(mTint);
    }

    /**
     * The shader takes the mix toward warm: (kelvin - 5000) / 5000 below 5000, / 15000 above.
     */
    public void setTemperature(final float temperature) {
        mTemperature = temperature;
        setFloat(mTemperatureLocation, temperature < 5000 ? (float) (0.0004 * (temperature - 5000.0))
                : (float) (0.00006 * (temperature - 5000.0)));
    }

    public void setTint(final float tint) {
        mTint = tint;
        setFloat(mTintLocation, (float) (tint / 100.0));
    }
}
