package com.brilevex.atom2.filter.atom2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.brilevex.atom2.filter.GPUImageFilter2D;
import com.brilevex.atom2.filter.OpenGLUtils;

/**
 * Colour lookup: each colour is replaced by its entry in a 512x512 table of 64 squares (a
 * drawable), mixed with the original by intensity.
 */
public class IFImageLookupFilter extends GPUImageFilter2D {
    public static final String LOOKUP_BODY = "" +
            "uniform sampler2D lookupTexture;\n" +
            "uniform lowp float intensity;\n" +
            "void main()\n" +
            "{\n" +
            "    highp vec4 color = texture2D(inputTexture, textureCoordinate);\n" +
            "    highp float blue = color.b * 63.0;\n" +
            "    highp vec2 quad1;\n" +
            "    quad1.y = floor(floor(blue) / 8.0);\n" +
            "    quad1.x = floor(blue) - quad1.y * 8.0;\n" +
            "    highp vec2 quad2;\n" +
            "    quad2.y = floor(ceil(blue) / 8.0);\n" +
            "    quad2.x = ceil(blue) - quad2.y * 8.0;\n" +
            "    highp vec2 cell = 0.5 / 512.0 + (0.125 - 1.0 / 512.0) * color.rg;\n" +
            "    lowp vec4 new1 = texture2D(lookupTexture, quad1 * 0.125 + cell);\n" +
            "    lowp vec4 new2 = texture2D(lookupTexture, quad2 * 0.125 + cell);\n" +
            "    lowp vec4 looked = mix(new1, new2, fract(blue));\n" +
            "    gl_FragColor = mix(color, vec4(looked.rgb, color.a), intensity);\n" +
            "}";

    private final Context mContext;
    private final int mLookupResId;
    private float mIntensity;
    private int mIntensityLocation;
    private int mLookupTextureLocation;
    private int mLookupTexture = OpenGLUtils.NO_TEXTURE;

    public IFImageLookupFilter(Context context, int lookupResId) {
        this(context, 1.0f, lookupResId);
    }

    public IFImageLookupFilter(Context context, float intensity, int lookupResId) {
        super(NO_FILTER_VERTEX_SHADER, SAMPLER_2D_HEADER + LOOKUP_BODY.replace("inputTexture,", "inputImageTexture,"));
        mContext = context;
        mIntensity = intensity;
        mLookupResId = lookupResId;
    }

    @Override
    public void onInit() {
        super.onInit();
        mIntensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
        mLookupTextureLocation = GLES20.glGetUniformLocation(getProgram(), "lookupTexture");
        Bitmap lookup = BitmapFactory.decodeResource(mContext.getResources(), mLookupResId);
        mLookupTexture = OpenGLUtils.loadTexture(lookup, OpenGLUtils.NO_TEXTURE, true);
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        setIntensity(mIntensity);
    }

    /**
     * 0 shows the original colours, 1 the table's colours.
     */
    public void setIntensity(float intensity) {
        mIntensity = intensity;
        setFloat(mIntensityLocation, intensity);
    }

    public float getIntensity() {
        return mIntensity;
    }

    public int getLookupResId() {
        return mLookupResId;
    }

    @Override
    protected void onDrawArraysPre() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLookupTexture);
        GLES20.glUniform1i(mLookupTextureLocation, 3);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{mLookupTexture}, 0);
        mLookupTexture = OpenGLUtils.NO_TEXTURE;
    }
}
