/*
 * Stand-in for EGL window surfaces drawn into a MediaCodec's input surface (Robolectric's EGL14
 * draws nowhere): remembers which Surface each EGL window surface was made on, and on
 * eglSwapBuffers hands the codec behind it one frame with the time set by
 * EGLExt.eglPresentationTimeANDROID (ShadowEGLExtStandIn); the swap fails once that codec is
 * stopped or released. Other surfaces swap as before.
 */
package com.brilevex.stubs;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

@Implements(EGL14.class)
public class ShadowEGLStandIn extends ShadowEGL14 {
    private static final Map<EGLSurface, Object> WINDOWS = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final Map<EGLSurface, Long> PRESENTATION_NS = Collections.synchronizedMap(new IdentityHashMap<>());

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object win,
                                                       int[] attribs, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, win, attribs, offset);
        WINDOWS.put(surface, win);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Object win = WINDOWS.get(surface);
        ShadowSurfaceCodec codec = win == null ? null : ShadowSurfaceCodec.forInputSurface(win);
        if (codec != null) {
            Long ns = PRESENTATION_NS.get(surface);
            try {
                codec.queueFrame(ns == null ? System.nanoTime() / 1000 : ns / 1000, false);
            } catch (IllegalStateException e) {
                // the codec behind the surface is stopped or released: the surface is gone
                return false;
            }
        }
        return true;
    }

    static void setPresentationTime(EGLSurface surface, long nsecs) {
        PRESENTATION_NS.put(surface, nsecs);
    }
}
