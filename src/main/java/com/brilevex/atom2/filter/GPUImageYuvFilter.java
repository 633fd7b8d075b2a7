package com.brilevex.atom2.filter;

/**
 * Draws a window of the camera texture into the encoder's surface: formatTextureBuffer picks the
 * window.
 */
public class GPUImageYuvFilter extends GPUImageFilter {

    /**
     * The window starts at (left, top) in texture coordinates and is size wide and high.
     */
    public void formatTextureBuffer(float left, float top, float size) {
        mGLTextureBuffer = OpenGLUtils.createFloatBuffer(new float[]{
                left, top + size,
                left + size, top + size,
                left, top,
                left + size, top,
        });
    }
}
