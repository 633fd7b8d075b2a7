/*
 * Stand-in for the GPU behind android.opengl.GLSurfaceView (Robolectric has none): setRenderer
 * starts a render thread that calls the renderer as Android's GL thread does, onSurfaceCreated,
 * onSurfaceChanged with the view's (or else the display's) size, then onDrawFrame about 60 times a
 * second until the view is paused. GL calls go to Robolectric's no-op GLES; the GL10 handed to the
 * renderer does nothing either (glReadPixels leaves the buffer as it is, as a blank frame).
 */
package com.brilevex.stubs;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends org.robolectric.shadows.ShadowSurfaceView {
    @RealObject
    private GLSurfaceView realView;
    private volatile GLSurfaceView.Renderer renderer;
    private volatile boolean paused;
    private Thread thread;
    private static final GL10 NO_OP_GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[]{GL10.class}, (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                if (type == float.class) return 0f;
                return type == String.class ? "GL10 stand-in" : null;
            });
    /** Bumped when a test ends, so render threads of that test's views stop. */
    private static volatile int generation;

    @Resetter
    public static void reset() {
        generation++;
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        start();
    }

    @Implementation
    protected void setEGLContextClientVersion(int version) {
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
    }

    @Implementation
    protected void requestRender() {
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        r.run();
    }

    @Implementation
    protected void onPause() {
        paused = true;
    }

    @Implementation
    protected void onResume() {
        paused = false;
        start();
    }

    private synchronized void start() {
        if (renderer == null || (thread != null && thread.isAlive())) return;
        thread = new Thread(this::render, "GLThread stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void render() {
        DisplayMetrics dm = realView.getResources().getDisplayMetrics();
        int width = realView.getWidth() > 0 ? realView.getWidth() : dm.widthPixels;
        int height = realView.getHeight() > 0 ? realView.getHeight() : dm.heightPixels;
        GLSurfaceView.Renderer r = renderer;
        int started = generation;
        GL10 gl = NO_OP_GL;
        r.onSurfaceCreated(gl, null);
        r.onSurfaceChanged(gl, width, height);
        while (!paused && renderer == r && generation == started) {
            r.onDrawFrame(gl);
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
