/*
 * Stands in for the hardware drawing behind TextureView (Robolectric draws without it, so a
 * TextureView never gets its SurfaceTexture): when the view is laid out at a size, it gets a
 * SurfaceTexture of that size and its listener's onSurfaceTextureAvailable is called, as a phone's
 * first hardware draw does. Size changes and the release on detach are TextureView's own code.
 */
package com.brilevex.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ShadowTextureViewStandIn extends ShadowTextureView {
    @RealObject
    private TextureView view;

    @Implementation
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        reflector(TextureViewReflector.class, view).onSizeChanged(w, h, oldw, oldh);
        if (view.getSurfaceTexture() == null && w > 0 && h > 0) {
            SurfaceTexture surface = new SurfaceTexture(false);
            surface.setDefaultBufferSize(w, h);
            ReflectionHelpers.setField(TextureView.class, view, "mSurface", surface);
            TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
            if (listener != null) {
                listener.onSurfaceTextureAvailable(surface, w, h);
            }
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
