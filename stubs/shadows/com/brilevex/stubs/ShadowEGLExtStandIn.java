/*
 * Stand-in for EGLExt.eglPresentationTimeANDROID (native, no-op under Robolectric): keeps the time
 * for ShadowEGLStandIn to stamp the next frame swapped into a codec's input surface.
 */
package com.brilevex.stubs;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLExt.class)
public class ShadowEGLExtStandIn {

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs) {
        ShadowEGLStandIn.setPresentationTime(surface, nsecs);
        return true;
    }
}
