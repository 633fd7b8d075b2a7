/*
 * Renders decoded video frames into an encoder's input Surface through OpenGL. A decoder writes
 * into mOutputSurface, which feeds a SurfaceTexture on textureId inside an offscreen render
 * context. onFrameAvailable flags each new frame, and awaitImg waits for it and latches it into
 * the texture. onDraw runs queued GL tasks and draws the texture with the filter on whichever
 * surface the caller made current; on the window surface of a second, sharing context the caller
 * sets the presentation time and swaps to hand the frame to the encoder.
 */
package com.brilevex.snoppaeditor.squeeze.codec;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import com.brilevex.atom2.filter.GPUImageFilter;
import com.brilevex.atom2.filter.GPUImageFilterGroup;
import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.filter.Rotation;
import com.brilevex.atom2.encoder.EglCore;
import com.brilevex.snoppaeditor.encoder.OffscreenSurface;
import com.brilevex.atom2.encoder.WindowSurface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class EglCodecOutputSurface implements SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "ECOS";
    private EglCore eglCore;
    private EglCore eglCoreEncode;
    private OffscreenSurface mEGLSurface;
    private WindowSurface mEncodeEGLSurface;
    private SurfaceTexture mSurfacetexture;
    //SurfaceTexture 所需参数 所持有的view
    private Surface mOutputSurface;

    //surface所对应的标识
    private int textureId;

    /**
     * Lock and wait object for mFrameAvailable, which is set on the SurfaceTexture callback thread
     * and cleared in awaitImg.
     */
    private Object mFrameSyncObject = new Object();

    private int mWidth;
    private int mHeight;

    private boolean mFrameAvailable;

    private GPUImageFilter mFilter;

    protected FloatBuffer mGLCubeBuffer;
    protected FloatBuffer mGLTextureBuffer;

    private IntBuffer mIntBuffer;

    private List<GPUImageFilterGroup> filterGroups;

    /**
     * GL tasks queued from any thread and run at the start of the next onDraw, when a GL context
     * is current.
     */
    private final Queue<Runnable> mRunOnDraw;

    public EglCodecOutputSurface(EGLContext with, Surface surface, int width, int height, Rotation rotation) {
        mWidth = width;
        mHeight = height;
        Log.d(TAG, "EglCodecOutputSurface: " + mWidth + " , " + mHeight+" , rotation = "+rotation);

        mRunOnDraw = new LinkedList<>();

        // The offscreen surface is made current before setup so the texture and filter program are
        // created in the render context.
        eglSetup(with, surface);
        mEGLSurface.makeCurrent();
        setup();

        mGLCubeBuffer = OpenGLUtils.getCubeBuffer();
        if (rotation != null)
            mGLTextureBuffer = OpenGLUtils.getTextureFloatBuffer(rotation);
        else
            mGLTextureBuffer = OpenGLUtils.getTextureFloatBuffer(Rotation.NORMAL);

        filterGroups = new ArrayList<>();

    }

    /**
     * Without a given context a new EglCore is made; otherwise it shares the given one and is
     * recordable. The encode context always shares the render context, so textureId and the
     * filter's program work while the window surface is current.
     */
    public void eglSetup(EGLContext with, Surface surface) {
        if (with == null)
            eglCore = new EglCore();
        else
            eglCore = new EglCore(with, EglCore.FLAG_RECORDABLE);
        mEGLSurface = new OffscreenSurface(eglCore, mWidth, mHeight);

        eglCoreEncode = new EglCore(eglCore.getEGLContext(), EglCore.FLAG_RECORDABLE);
        mEncodeEGLSurface = new WindowSurface(eglCoreEncode, surface, false);
    }

    public void onModelChanged(Rotation rotation) {

        // Queued rather than run now because the calling thread may have no GL context. The new
        // coordinates and output size take effect at the next onDraw.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (rotation != null)
                    mGLTextureBuffer = OpenGLUtils.getTextureFloatBuffer(rotation);
                else
                    mGLTextureBuffer = OpenGLUtils.getTextureFloatBuffer(Rotation.NORMAL);

                mFilter.onOutputSizeChanged(mWidth, mHeight);
            }
        });
    }


    private void setup() {
        //surface 初始化参数 和  所在textureid ，以及相应text的更新回调事件
        textureId = OpenGLUtils.createTextureObj();
        mSurfacetexture = new SurfaceTexture(textureId);
        mOutputSurface = new Surface(mSurfacetexture);
        // The SurfaceTexture calls onFrameAvailable each time the decoder posts a new frame to
        // mOutputSurface.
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

    private void runAll(Queue<Runnable> queue) {
        // Holding the queue's lock while tasks run makes runOnDraw from other threads wait until
        // the queue is drained.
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

    //暴露出当前可操作surface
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
     * Each wait lasts at most WAIT_TIME ms, and a wakeup with the flag still clear throws.
     * Clearing the flag before updateTexImage lets the next frame be signalled. updateTexImage
     * must run with the render context current.
     */
    public void awaitImg() {
        synchronized (mFrameSyncObject) {
            while (!mFrameAvailable) {
                try {
                    //确保纹理更新结束
                    mFrameSyncObject.wait(WAIT_TIME);
                    if (!mFrameAvailable) {
                        throw new RuntimeException("frame wait timed out");
                    }
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }

            mFrameAvailable = false;
        }
        mSurfacetexture.updateTexImage();
    }

    private static final int WAIT_TIME = 2500;

    /**
     * 更新时间消息
     *
     * @param nsecs
     */
    public void setTimesEglSurfaceTimestamp(long nsecs) {
        // nsecs is the presentation time, in nanoseconds, stamped on the next frame swapped to the
        // encoder surface.
        mEncodeEGLSurface.setPresentationTime(nsecs);
    }

    public void onDraw() {
        try{
            // Any exception here is logged, so a failed frame does not stop the caller.
            GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

            runAll(mRunOnDraw);

            mFilter.onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);
        }catch (Exception e){
            Log.e(TAG, "codec surface draw exception");
            e.printStackTrace();
        }
    }

    public void createdBitmap(int width, int height, IntBuffer intBuffer) {
        // intBuffer must be array-backed and hold at least width * height pixels, since its whole
        // backing array is copied into the ARGB bitmap.
        Bitmap mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mBitmap.copyPixelsFromBuffer(IntBuffer.wrap(intBuffer.array()));
        try {
            // Each call writes a new JPEG at quality 100 named by System.nanoTime(). A write error
            // is only logged, and the bitmap is recycled either way.
            File fileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MediaApp/yuvMedia/" + System.nanoTime() + ".jpg");
            FileOutputStream out = new FileOutputStream(fileDir);
            try {
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "takeLightPainting: saveImage Exception");
            e.printStackTrace();
        } finally {
            mBitmap.recycle();
        }
    }

    /**
     * Each resource is freed in its own try, so one failure does not stop the rest. EGL surfaces
     * go before their contexts, the Surface before its SurfaceTexture, then the filters, and last
     * both EglCores after making nothing current.
     */
    public void release() {
        try{
            if (mEGLSurface != null) {
                mEGLSurface.release();
                mEGLSurface = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        try{
            if (mEncodeEGLSurface != null) {
                mEncodeEGLSurface.release();
                mEncodeEGLSurface = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        try{
            if (mOutputSurface != null) {
                mOutputSurface.release();
                mOutputSurface = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        try{
            if (mSurfacetexture != null) {
                mSurfacetexture.release();
                mSurfacetexture = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        try{
            if (null != filterGroups && filterGroups.size() > 0) {
                for (GPUImageFilterGroup groups : filterGroups) {
                    groups.destroy();
                }
            }

            if (mFilter != null) {
                mFilter.destroy();
                mFilter = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        try{
            if (eglCore != null) {
                eglCore.makeNothingCurrent();
                eglCore.release();
                eglCore = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        try{
            if (eglCoreEncode != null) {
                eglCoreEncode.makeNothingCurrent();
                eglCoreEncode.release();
                eglCoreEncode = null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // A frame that arrives before awaitImg has consumed the last one throws instead of
        // overwriting it; otherwise the flag is set and waiting threads are woken.
        synchronized (mFrameSyncObject) {
            if (mFrameAvailable) {
                throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
            }
            mFrameAvailable = true;

            mFrameSyncObject.notifyAll();
        }
    }

}
