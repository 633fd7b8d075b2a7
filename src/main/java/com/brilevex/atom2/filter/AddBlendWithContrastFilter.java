/*
 * Blends two textures in one fragment pass. The first input is sampled from an external OES
 * texture and has its contrast stretched around mid-grey. Each RGBA channel of the result then
 * takes the larger of that value and the second input. The contrast value lives in a field, its
 * uniform location is looked up once the program exists, and the stored value is pushed to the
 * shader again after initialisation.
 */
package com.brilevex.atom2.filter;

import android.opengl.GLES20;

public class AddBlendWithContrastFilter extends GPUImageTwoInputFilter {
    /**
     * Contrast scales each colour channel's distance from 0.5, and alpha passes through unchanged.
     * For example, base 0.8 with contrast 1.5 gives (0.3 × 1.5) + 0.5 = 0.95. The channels are
     * then combined by max, so an overlay channel of 0.6 against 0.95 yields 0.95.
     */
    public static final String ADD_BLEND_FRAGMENT_SHADER_MAX =
            "#extension GL_OES_EGL_image_external : require\n"
            + " varying highp vec2 textureCoordinate;\n" +
            " varying highp vec2 textureCoordinate2;\n" +
            "\n" +
            " uniform samplerExternalOES inputImageTexture;\n"+
            " uniform sampler2D inputImageTexture2;\n" +
            " uniform lowp float contrast;\n" +
            " \n" +
            " void main()\n" +
            " {\n" +
                "   lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "   lowp vec4 overlay = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "   lowp vec4 texture = vec4(((base.rgb - vec3(0.5)) * contrast + vec3(0.5)), base.w);\n" +
            "   mediump float r = max(overlay.r,texture.r);\n" +
            "\n" +
            "   mediump float g = max(overlay.g,texture.g);\n" +
            "\n" +
            "   mediump float b = max(overlay.b,texture.b);\n" +
            "\n" +
            "   mediump float a = max(overlay.a,texture.a);\n" +

            "   \n" +
            "   gl_FragColor = vec4(r, g, b, a);\n" +
            " }";

    private int mContrastLocation;
    private float mContrast;

    public AddBlendWithContrastFilter() {
        this(ADD_BLEND_FRAGMENT_SHADER_MAX);
        mContrast = 1.0f;
    }

    public AddBlendWithContrastFilter(float contrast) {
        super(ADD_BLEND_FRAGMENT_SHADER_MAX);
        mContrast = contrast;
    }

    public AddBlendWithContrastFilter(String fragmentShader) {
        super(fragmentShader);
        mContrast = 1.0f;
    }

    @Override
    public void onInit() {
        super.onInit();
        // The location can only be found after super.onInit has built the program that getProgram
        // returns.
        mContrastLocation = GLES20.glGetUniformLocation(getProgram(), "contrast");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Reapplies the contrast chosen in a constructor or an earlier setContrast call, using the
        // location found in onInit.
        setContrast(mContrast);
    }

    public void setContrast(final float contrast) {
        mContrast = contrast;
        setFloat(mContrastLocation, mContrast);
    }
}
