/*
 * Takes decoded video frames that a producer writes into getmOutputSurface(), draws each one
 * through a GPUImageFilter, and presents the result on an encoder's input surface. The constructor
 * creates two EGL contexts, the second sharing the first. It makes the offscreen surface current
 * so the texture and filter are created on that context. onFrameAvailable and awaitImg hand frames
 * over through a flag guarded by mFrameSyncObject, and awaitImg then latches each frame into
 * textureId. A frame reaches the encoder only when onDraw renders while the encode surface is
 * current and swapBuffers posts it. release tears every resource down in its own try block.
 */
package com.brilevex.atom2.squeeze;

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
import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.filter.Rotation;
import com.brilevex.atom2.filter.TextureRotationUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class EglCodecOutputSurface implements SurfaceTexture.OnFrameAvailableListener {
    private final static String TAG = "ECOS";
    /**
     * Offscreen surface of mWidth x mHeight on eglCore; it is current while setup creates the
     * texture and the filter.
     */
    private OffscreenSurface mEGLSurface;
    /**
     * Window surface around the encoder's input Surface on eglCoreEncode; swapBuffers and the
     * presentation time go here.
     */
    private WindowSurface mEncodeEGLSurface;

    private SurfaceTexture mSurfacetexture;
    private Surface mOutputSurface;
    /**
     * Guards mFrameAvailable: onFrameAvailable sets it on the SurfaceTexture callback thread and
     * awaitImg clears it, so at most one frame can be pending.
     */
    private Object mFrameSyncObject = new Object();
    private boolean mFrameAvailable;

    private int mWidth;
    private int mHeight;

    private IntBuffer mIntBuffer;
    private EglCore eglCore;
    /**
     * Shares eglCore's context, so textureId and the filter's GL objects are usable while the
     * encode surface is current.
     */
    private EglCore eglCoreEncode;
    private GPUImageFilter gpuImageFilter;
    private int textureId;
    /**
     * Vertex positions and texture coordinates passed to the filter on every draw; the texture
     * coordinates set the rotation.
     */
    protected FloatBuffer mGLCubeBuffer;
    protected FloatBuffer mGLTextureBuffer;
    /**
     * GL tasks deferred to the start of the next onDraw, when a context is current; the queue
     * object is its own lock.
     */
    private final Queue<Runnable> mRunOnDraw;

    public EglCodecOutputSurface(EGLContext sharedContext, Surface encodeSurface, int width, int height, Rotation rotation) {
        this.mWidth = width;
        this.mHeight = height;
        Log.d(TAG, "EglCodecOutputSurface: " + mWidth + " , " + mHeight);

        mRunOnDraw = new LinkedList<>();

        // Must come before makeCurrent, because it creates mEGLSurface.
        eglSetup(sharedContext, encodeSurface);

        mEGLSurface.makeCurrent();

        // Texture creation and filter init are GL calls, so they need the context made current
        // just before.
        setup();

        // Four bytes per float, in a direct buffer with native order, as GL vertex attribute data
        // requires.
        mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Rewinds after put so the filter reads from the first vertex.
        mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);
        // A null rotation falls back to NORMAL.
        if (rotation != null) {
            mGLTextureBuffer = EglCodecOutputSurface.getTextureFloatBuffer(rotation);
        } else {
            mGLTextureBuffer = EglCodecOutputSurface.getTextureFloatBuffer(Rotation.NORMAL);
        }
    }

    public void eglSetup(EGLContext sharedEglContext, Surface encodeSurface) {

        // Without a shared context a standalone EglCore is created; otherwise the caller's context
        // is shared and FLAG_RECORDABLE is requested.
        if (sharedEglContext == null) {
            eglCore = new EglCore();
        } else {
            eglCore = new EglCore(sharedEglContext, EglCore.FLAG_RECORDABLE);
        }
        mEGLSurface = new OffscreenSurface(eglCore, mWidth, mHeight);

        eglCoreEncode = new EglCore(eglCore.getEGLContext(), EglCore.FLAG_RECORDABLE);
        mEncodeEGLSurface = new WindowSurface(eglCoreEncode, encodeSurface, false);
    }

    private void setup() {
        textureId = OpenGLUtils.createTextureObj();
        mSurfacetexture = new SurfaceTexture(textureId);
        mOutputSurface = new Surface(mSurfacetexture);
        // Each new producer frame calls onFrameAvailable on this object.
        mSurfacetexture.setOnFrameAvailableListener(this);

        gpuImageFilter = new GPUImageFilter();
        gpuImageFilter.init();

        // The output size is queued instead of applied now, so the filter receives it on the first
        // onDraw under the context current then.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (gpuImageFilter != null) {
                    gpuImageFilter.onOutputSizeChanged(mWidth, mHeight);
                }
            }
        });
    }

    /**
     * Runs and removes tasks in FIFO order while holding the queue lock, so runOnDraw on another
     * thread blocks until the drain ends.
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
     * Blocks until a frame is flagged, then latches it with updateTexImage, which must run on a
     * thread where the context owning textureId is current.
     */
    public void awaitImg() {
        synchronized (mFrameSyncObject) {
            while (!mFrameAvailable) {
                try {
                    // Wait for onFrameAvailable() to signal us.  Use a timeout to avoid
                    // stalling if it doesn't arrive.
                    mFrameSyncObject.wait(2500);
                    // The loop does not wait again, so any wakeup without a frame, spurious or
                    // not, ends in this timeout after at most 2500 ms.
                    if (!mFrameAvailable) {
                        throw new RuntimeException("frame wait timed out");
                    }
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }
            // Clearing the flag before latching lets onFrameAvailable signal the next frame
            // without throwing.
            mFrameAvailable = false;
        }

        // Latch the data.
        mSurfacetexture.updateTexImage();
    }

    /**
     * Used for the frame that the next swapBuffers posts, so call it before that swap.
     */
    public void setTimesEglSurfaceTimestamp(long timestamp) {
        mEncodeEGLSurface.setPresentationTime(timestamp);
    }

    public static FloatBuffer getTextureFloatBuffer(Rotation mRotation) {

        FloatBuffer floatBuffer;

        // Each case copies one rotation table into a new direct, native-order buffer; the default
        // case uses the same table as NORMAL.
        switch (mRotation) {
            case NORMAL:
                floatBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                floatBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION);
                break;
            case ROTATION_90:
                floatBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_90.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                floatBuffer.put(TextureRotationUtil.TEXTURE_ROTATED_90);
                break;
            case ROTATION_180:
                floatBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_180.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                floatBuffer.put(TextureRotationUtil.TEXTURE_ROTATED_180);
                break;
            case ROTATION_270:
                floatBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_270.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                floatBuffer.put(TextureRotationUtil.TEXTURE_ROTATED_270);
                break;
            default:
                floatBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                floatBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION);
                break;
        }

        return floatBuffer;

    }

    /**
     * Clears whatever surface is current, applies the queued tasks, then draws textureId.
     * Exceptions are only logged, so the caller can still swap a partly drawn buffer.
     */
    public void onDraw() {
        try {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);

            runAll(mRunOnDraw);
            gpuImageFilter.onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);
        } catch (Exception e) {
            Log.e(TAG, "codec surface draw exception");
            e.printStackTrace();
        }
    }

    /**
     * Needs an array-backed IntBuffer holding at least width*height pixels; copyPixelsFromBuffer
     * copies the bytes unchanged into the ARGB_8888 bitmap. Saves a JPEG at quality 100 named by
     * System.nanoTime(), and the bitmap is recycled on every path.
     */
    public void createdBitmap(int width, int height, IntBuffer ib) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(IntBuffer.wrap(ib.array()));
        try {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ExampleVendor/yuv/" + System.nanoTime() + ".jpg");
            file.getParentFile().mkdirs();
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
     * Each resource is released in its own try block, so one failure does not skip the rest.
     * Nulling each field makes a second call do nothing.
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
            if (gpuImageFilter != null) {
                gpuImageFilter.destroy();
                gpuImageFilter = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (eglCore != null) {
                // Detaches the context from this thread before destroying it.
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

    /**
     * Runs on the SurfaceTexture callback thread. Throws if awaitImg has not yet taken the
     * previous frame, which means the producer got ahead of the consumer.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        synchronized (mFrameSyncObject) {
            if (mFrameAvailable) {
                throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
            }
            mFrameAvailable = true;
            // Wakes awaitImg, which is waiting on the same lock.
            mFrameSyncObject.notifyAll();
        }
    }
}
