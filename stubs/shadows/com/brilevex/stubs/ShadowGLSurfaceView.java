/*
 * Stand-in for the GPU behind android.opengl.GLSurfaceView (Robolectric has none): setRenderer
 * starts a render thread that calls the renderer as Android's GL thread does, onSurfaceCreated,
 * onSurfaceChanged with the view's (or else the display's) size, then onDrawFrame about 60 times a
 * second until the view is paused or detached from its window (attached again, a new thread starts).
 * While the view's activity is stopped its surface is gone (Android hides the window at onStop), so
 * no frame is drawn; the stop waits for a frame in progress, as GLSurfaceView.surfaceDestroyed does.
 * When a test ends, the render threads still running are ended and waited for. GL calls go to
 * Robolectric's no-op GLES; the GL10 handed to the renderer does nothing either (glReadPixels leaves
 * the buffer as it is, as a blank frame).
 */
package com.brilevex.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.microedition.khronos.opengles.GL10;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends org.robolectric.shadows.ShadowSurfaceView {
    @RealObject
    private GLSurfaceView realView;
    private volatile GLSurfaceView.Renderer renderer;
    private volatile boolean paused;
    private boolean detached;
    /** The activity is stopped: the view has no surface. */
    private volatile boolean stopped;
    private volatile GLThread thread;
    private static final GL10 NO_OP_GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[]{GL10.class}, (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                if (type == float.class) return 0f;
                return type == String.class ? "GL10 stand-in" : null;
            });
    private static final long WAIT_MS = 5000;
    /** Render threads not yet ended, of every view. */
    private static final Set<GLThread> LIVE = ConcurrentHashMap.newKeySet();

    /** A test's end: its render threads stop calling their renderers before the next test starts. */
    @Resetter
    public static void reset() {
        for (GLThread t : LIVE) {
            t.exitAndWait();
        }
    }

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        Activity activity = activityOf(realView.getContext());
        if (activity != null) {
            activity.registerActivityLifecycleCallbacks(new SurfaceOfActivity());
        }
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

    @Implementation
    protected void onAttachedToWindow() {
        super.onAttachedToWindow(); // SurfaceView's (GLSurfaceView's own part restarts a thread, as below)
        if (detached) {
            detached = false;
            start();
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        GLThread t;
        synchronized (this) {
            detached = true;
            t = thread;
        }
        if (t != null) {
            t.exitAndWait();
        }
        reflector(GLSurfaceViewReflector.class, realView).onDetachedFromWindow();
    }

    private synchronized void start() {
        if (renderer == null || detached || (thread != null && thread.isAlive())) return;
        thread = new GLThread(!stopped);
        LIVE.add(thread);
        thread.start();
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The view's surface: gone while its activity is stopped, back when it starts again. */
    private class SurfaceOfActivity implements android.app.Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            stopped = false;
            GLThread t = thread;
            if (t != null) t.setSurface(true);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            stopped = true;
            GLThread t = thread;
            if (t != null) t.setSurface(false);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    private class GLThread extends Thread {
        private boolean exit;
        private boolean hasSurface;
        private boolean drawing;

        GLThread(boolean hasSurface) {
            super("GLThread stand-in");
            this.hasSurface = hasSurface;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                render();
            } catch (InterruptedException e) {
                // ended while waiting
            } finally {
                LIVE.remove(this);
            }
        }

        private void render() throws InterruptedException {
            DisplayMetrics dm = realView.getResources().getDisplayMetrics();
            int width = realView.getWidth() > 0 ? realView.getWidth() : dm.widthPixels;
            int height = realView.getHeight() > 0 ? realView.getHeight() : dm.heightPixels;
            GLSurfaceView.Renderer r = renderer;
            GL10 gl = NO_OP_GL;
            if (!nextFrame()) return;
            try {
                r.onSurfaceCreated(gl, null);
                r.onSurfaceChanged(gl, width, height);
            } finally {
                frameDone();
            }
            while (!paused && nextFrame()) {
                try {
                    r.onDrawFrame(gl);
                } finally {
                    frameDone();
                }
                synchronized (this) {
                    if (!exit) wait(16);
                }
            }
        }

        /** Waits for a surface; false once the thread is to end. */
        private synchronized boolean nextFrame() throws InterruptedException {
            while (!exit && !hasSurface) wait();
            drawing = !exit;
            return drawing;
        }

        private synchronized void frameDone() {
            drawing = false;
            notifyAll();
        }

        /** Sets whether the surface exists; taking it away waits until no frame is being drawn. */
        synchronized void setSurface(boolean has) {
            hasSurface = has;
            notifyAll();
            long end = System.currentTimeMillis() + WAIT_MS;
            long left;
            while (drawing && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }

        /** Asks the thread to end and waits for it (bounded; interrupted if it doesn't end). */
        void exitAndWait() {
            synchronized (this) {
                exit = true;
                notifyAll();
            }
            if (this == Thread.currentThread()) return;
            try {
                join(WAIT_MS);
                if (isAlive()) {
                    interrupt();
                    join(WAIT_MS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @ForType(GLSurfaceView.class)
    interface GLSurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();
    }
}
