package com.brilevex.atom2.filter.makeup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.filter.atom2.IFImageLookupFilter;

/**
 * Colour lookup (a 512x512 table of 64 squares) on the framebuffer chain, mixed with the original
 * by intensity.
 */
public class AtomIFImageLookupFilter extends AtomGPUImageFilter2D {
    public static final String LOOKUP_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputTexture;\n" +
            IFImageLookupFilter.LOOKUP_BODY;

    private final Context mContext;
    private final int mLookupResId;
    private float mIntensity;
    private int mIntensityLocation;
    private int mLookupTextureLocation;
    private int mLookupTexture = OpenGLUtils.NO_TEXTURE;

    public AtomIFImageLookupFilter(Context context, float intensity, int lookupResId) {
        super(NO_FILTER_VERTEX_SHADER, LOOKUP_FRAGMENT_SHADER);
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
