/*
 * Gives a decoder a Surface whose frames land in a GL texture, runs them through a filter and
 * renders them into a window surface that feeds an encoder. Two EGL cores share one context: an
 * offscreen surface used for setup and a window surface wrapping the given Surface. Per frame,
 * awaitImg blocks until onFrameAvailable fires and latches the image, onDraw runs queued GL tasks
 * and draws the texture, setTimesEglSurfaceTimestamp stamps the frame and swapBuffers submits it.
 * The caller chooses the target with the make...Current methods, and the GL calls must run on the
 * thread holding that context.
 */
package com.brilevex.atom2.squeeze.codec;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import com.brilevex.atom2.encoder.EglCore;
import com.brilevex.atom2.encoder.OffscreenSurface;
import com.brilevex.atom2.encoder.WindowSurface;
import com.brilevex.atom2.filter.GPUImageFilter;
import com.brilevex.atom2.filter.GPUImageFilterGroup;
import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.filter.Rotation;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class EglCodecOutputSurface implements SurfaceTexture.OnFrameAvailableListener {

    private EglCore eglCore;
    private EglCore eglCoreEncode;
    private OffscreenSurface mEGLSurface;
    private WindowSurface mEncodeEGLSurface;
    private static final String TAG = "ECOS";

    private Surface mOutputSurface;

    private GPUImageFilter mFilter;
    private SurfaceTexture mSurfacetexture;
    /**
     * mFrameAvailable is set by onFrameAvailable on the SurfaceTexture callback thread and cleared
     * by awaitImg on the drawing thread, always under this lock.
     */
    private Object mFrameSyncObject = new Object();     // guards mFrameAvailable
    private boolean mFrameAvailable;

    private int textureId;
    private IntBuffer mIntBuffer;

    private int mWidth, mHeight;

    private List<GPUImageFilterGroup> filterGroups;

    protected FloatBuffer mGLCubeBuffer;
    protected FloatBuffer mGLTextureBuffer;

    /**
     * A context must be current before setup, because the texture and the filter's GL objects are
     * created in it; a null rotation falls back to NORMAL.
     */
    public EglCodecOutputSurface(EGLContext eglContext, Surface surface, int width, int height, final Rotation rotation) {
        mWidth = width;
        mHeight = height;
        Log.d(TAG, "EglCodecOutputSurface: " + mWidth + " , " + mHeight + " , rotation = " + rotation);
        mRunOnDraw = new LinkedList<>();

        eglSetup(eglContext, surface);
        mEGLSurface.makeCurrent();
        setup();


        mGLCubeBuffer = OpenGLUtils.getCubeBuffer();
        if (rotation != null) {
            mGLTextureBuffer = OpenGLUtils.getTextureFloatBuffer(rotation);
        } else {
            mGLTextureBuffer = OpenGLUtils.getTextureFloatBuffer(Rotation.NORMAL);
        }

        filterGroups = new ArrayList<>();
    }


    /**
     * Without a shared context the render core is created without FLAG_RECORDABLE. The encode core
     * shares the render core's context, so the decoder texture created under the offscreen surface
     * can be drawn to the encode window surface.
     */
    public void eglSetup(EGLContext context, Surface surface) {
        if (context == null) {
            eglCore = new EglCore();
        } else {
            eglCore = new EglCore(context, EglCore.FLAG_RECORDABLE);
        }
        mEGLSurface = new OffscreenSurface(eglCore, mWidth, mHeight);
        eglCoreEncode = new EglCore(eglCore.getEGLContext(), EglCore.FLAG_RECORDABLE);
        mEncodeEGLSurface = new WindowSurface(eglCoreEncode, surface, false);

    }

    /**
     * The new texture coordinates are applied on the GL thread at the next onDraw, not
     * immediately.
     */
    public void onModelChanged(final Rotation rotation) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (rotation != null) {
                    mGLTextureBuffer = OpenGLUtils.getTextureFloatBuffer(rotation);
                } else {
                    mGLTextureBuffer = OpenGLUtils.getTextureFloatBuffer(Rotation.NORMAL);
                }
                mFilter.onOutputSizeChanged(mWidth, mHeight);
            }
        });

    }

    /**
     * mOutputSurface wraps the SurfaceTexture bound to textureId; whatever a decoder renders into
     * it raises onFrameAvailable here.
     */
    private void setup() {
        textureId = OpenGLUtils.createTextureObj();
        mSurfacetexture = new SurfaceTexture(textureId);
        mOutputSurface = new Surface(mSurfacetexture);
        mSurfacetexture.setOnFrameAvailableListener(this);
        mFilter = new GPUImageFilter();
        mFilter.init();
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                mFilter.onOutputSizeChanged(mWidth, mHeight);
            }
        });
    }

    /**
     * Filled from any thread by runOnDraw and drained by onDraw under the same lock, in FIFO
     * order.
     */
    private final Queue<Runnable> mRunOnDraw;

    /**
     * Runs tasks while holding the queue lock, so a task queued from another thread during the
     * drain waits and then runs in the same pass.
     */
    private void runAll(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    private void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.add(runnable);
        }
    }

    public Surface getmOutputSurface() {
        return mOutputSurface;
    }

    public void swapBuffers() {
        mEncodeEGLSurface.swapBuffers();
    }

    public void makeRenderSurfaceCurrent() {
        mEGLSurface.makeCurrent();
    }

    public void makeEncodeSurfaceCurrent() {
        mEncodeEGLSurface.makeCurrent();
    }

    /**
     * Each wait lasts up to 2500 ms and a missed frame throws instead of retrying. The flag is
     * cleared before updateTexImage, which runs outside the lock and needs the texture's context
     * current on this thread.
     */
    public void awaitImg() {
        // Latch the next frame from the video decoder into the texture.
        synchronized (mFrameSyncObject) {
            while (!mFrameAvailable) {
                try {
                    // Wait for onFrameAvailable() to signal us.  Use a timeout to avoid
                    // stalling if it doesn't arrive.
                    mFrameSyncObject.wait(2500);
                    if (!mFrameAvailable) {
                        // TODO: if "spurious wakeup", continue while loop
                        throw new RuntimeException("frame wait timed out");
                    }
                } catch (InterruptedException ie) {
                    // shouldn't happen
                    throw new RuntimeException(ie);
                }
            }
            mFrameAvailable = false;
        }
        // Latch the data.
        mSurfacetexture.updateTexImage();

    }

    /**
     * The time is in nanoseconds and applies to the next swapBuffers on the encode surface.
     */
    public void setTimesEglSurfaceTimestamp(long timeNsec) {
        mEncodeEGLSurface.setPresentationTime(timeNsec);
    }


    /**
     * Exceptions are logged rather than thrown, so the caller can still swap the frame after a
     * failed draw.
     */
    public void onDraw() {

        try {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            runAll(mRunOnDraw);
            mFilter.onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);
        }catch (Exception e){
            Log.e(TAG, "codec surface draw exception");
            e.printStackTrace();
        }
    }

    /**
     * Copies the IntBuffer's backing array into a textW by textH bitmap, so the buffer must be
     * array-backed and hold at least textW * textH pixels. It is saved as a JPEG named by
     * System.nanoTime(), and the bitmap is recycled even when the write fails.
     */
    public void createdBitmap(int textW, int textH, IntBuffer mIntBuffer) {
        Bitmap bitmap;
        bitmap = Bitmap.createBitmap(textW, textH, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(IntBuffer.wrap(mIntBuffer.array()));

        try {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Brilevex/yuvMedia/" + System.nanoTime() + ".jpg");
            FileOutputStream fos = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "takeLightPainting: saveImage Exception");
            e.printStackTrace();
        } finally {
            bitmap.recycle();
        }


    }

    /**
     * Each resource is released in its own try so one failure does not stop the rest; surfaces,
     * the filter group and the filter go first, and each EGL core is made not current before it is
     * released.
     */
    public void release() {

        try {
            if (mEGLSurface != null) {
                mEGLSurface.release();
                mEGLSurface = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mEncodeEGLSurface != null) {
                mEncodeEGLSurface.release();
                mEncodeEGLSurface = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mOutputSurface != null) {
                mOutputSurface.release();
                mOutputSurface = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mSurfacetexture != null) {
                mSurfacetexture.release();
                mSurfacetexture = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (filterGroups != null && filterGroups.size() > 0) {
                for (GPUImageFilterGroup filter : filterGroups) {
                    filter.destroy();
                }
            }
            if (mFilter != null) {
                mFilter.destroy();
                mFilter = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (eglCore != null) {
                eglCore.makeNothingCurrent();
                eglCore.release();
                eglCore = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (eglCoreEncode != null) {
                eglCoreEncode.makeNothingCurrent();
                eglCoreEncode.release();
                eglCoreEncode = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //-----Implements SurfaceTexture.OnFrameAvailableListener------
    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // A second frame arriving before awaitImg has consumed the first throws; notifyAll wakes
        // the thread waiting in awaitImg.
        synchronized (mFrameSyncObject) {
            if (mFrameAvailable) {
                throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
            }
            mFrameAvailable = true;
            mFrameSyncObject.notifyAll();
        }
    }

}
