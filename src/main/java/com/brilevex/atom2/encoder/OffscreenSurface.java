package com.brilevex.atom2.encoder;

/**
 * Off-screen EGL surface.
 */
public class OffscreenSurface extends EglSurfaceBase {
    /**
     * Creates an off-screen surface with the specified width and height.
     */
    public OffscreenSurface(EglCore eglCore, int width, int height) {
        // Only this surface is released; the EglCore stays owned by the caller.
        super(eglCore);
        createOffscreenSurface(width, height);
    }

    /**
     * Releases the EGL surface.
     */
    public void release() {
        releaseEglSurface();
    }
}
