/*
 * An EGL surface of a given size with no window, for offscreen drawing; release frees only this
 * surface, so the EglCore is released separately.
 */
package com.brilevex.snoppaeditor.encoder;

import com.brilevex.atom2.encoder.EglCore;
import com.brilevex.atom2.encoder.EglSurfaceBase;

/**
 * 离屏渲染的EGL surface
 */

public class OffscreenSurface extends EglSurfaceBase {

    public OffscreenSurface(EglCore eglCore, int width, int height) {
        super(eglCore);
        createOffscreenSurface(width, height);
    }

    public void release() {
        releaseEglSurface();
    }
}
