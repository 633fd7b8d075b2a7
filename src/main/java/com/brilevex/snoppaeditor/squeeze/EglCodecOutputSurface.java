/*
 * Renders decoded video frames into an encoder input surface through OpenGL ES. The constructor
 * builds two EGL contexts: a render context with an offscreen surface, and an encode context that
 * shares it and wraps the given encoder Surface in a window surface. It then creates an external
 * texture whose SurfaceTexture is exposed by getmOutputSurface(). For each frame, a producer draws
 * into that Surface and onFrameAvailable raises a flag under mFrameSyncObject; awaitImg waits for
 * the flag and latches the image, onDraw runs queued tasks and draws the texture through the
 * filter, and the caller sets the presentation time and swaps the encode surface. release frees
 * the surfaces and the filter, then both contexts.
 */
package com.brilevex.snoppaeditor.squeeze;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import com.brilevex.atom2.filter.GPUImageFilter;
import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.filter.Rotation;
import com.brilevex.atom2.filter.TextureRotationUtil;
import com.brilevex.atom2.encoder.EglCore;
import com.brilevex.snoppaeditor.encoder.OffscreenSurface;
import com.brilevex.atom2.encoder.WindowSurface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Queue;

public class EglCodecOutputSurface implements SurfaceTexture.OnFrameAvailableListener{
    private static final String TAG = "ECOS";
    /**
     * Tasks queued by runOnDraw and drained at the start of each onDraw, so they run on the
     * drawing thread while a context is current; all access is synchronized on the queue itself.
     */
    private final Queue<Runnable> mRunOnDraw;
    private OffscreenSurface       mEGLSurface;
    private WindowSurface          mEncodeEGLSurface;
    private SurfaceTexture         mSurfacetexture;
    private Surface                mOutputSurface;
    private EglCore eglCore;
    private EglCore eglCoreEncode;
    private GPUImageFilter gpuImageFilter;
    /**
     * Name of the texture that backs mSurfacetexture; onDraw passes it to the filter as the input
     * texture.
     */
    private int textureId;
    private int mWidth , mHeight;
    /**
     * Set by onFrameAvailable and cleared by awaitImg; true means a frame has arrived but has not
     * yet been latched with updateTexImage.
     */
    private boolean mFrameAvailable;
    private Object mFrameSyncObject = new Object();     // guards mFrameAvailable

    /**
     * Vertex positions copied from OpenGLUtils.CUBE once in the constructor and rewound to
     * position 0.
     */
    protected FloatBuffer mGLCubeBuffer;
    /**
     * Texture coordinates chosen by rotation in the constructor.
     */
    protected FloatBuffer mGLTextureBuffer;
    private IntBuffer mIntBuffer;

    public EglCodecOutputSurface(EGLContext parent, Surface encodeSurface, int width, int height, Rotation rotation) {
        mWidth = width;
        mHeight = height;
        Log.d(TAG, "EglCodecOutputSurface: "+mWidth+" , "+mHeight);
        mRunOnDraw = new LinkedList<Runnable>();
        // Order matters: the contexts and surfaces must exist and the render surface must be
        // current before setup creates the texture and filter, because those GL objects belong to
        // the current context.
        eglSetup(parent,encodeSurface);
        makeRenderSurfaceCurrent();
        setup();
        mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);
        // A null rotation is mapped to NORMAL here because switching on a null enum in
        // getTextureFloatBuffer would throw NullPointerException.
        if (rotation != null){
            mGLTextureBuffer = getTextureFloatBuffer(rotation);
        }else {
            mGLTextureBuffer = getTextureFloatBuffer(Rotation.NORMAL);
        }
    }

    /**
     * Without a parent, the render context is created with no flags; with one, it shares the
     * parent's objects and is created recordable. The offscreen surface uses mWidth and mHeight,
     * so these must be set before this runs. Because the encode context shares the render context,
     * the texture created later in setup is also usable while the encode context is current.
     */
    public void eglSetup(EGLContext parent , Surface encodeSurface) {
        if (parent == null){
            eglCore = new EglCore();
        }else {
            eglCore = new EglCore(parent, EglCore.FLAG_RECORDABLE);
        }

        mEGLSurface = new OffscreenSurface(eglCore,mWidth, mHeight);

        // Encoder context shares the render context
        eglCoreEncode = new EglCore(eglCore.getEGLContext(), EglCore.FLAG_RECORDABLE);
        mEncodeEGLSurface = new WindowSurface(eglCoreEncode, encodeSurface, false);
    }

    private void setup()
    {
        // The texture is created in the render context that the constructor made current, and the
        // SurfaceTexture then attaches its stream to it.
        textureId = OpenGLUtils.createTextureObj();
        // Create a SurfaceTexture, with an external texture, in this EGL context.
        mSurfacetexture = new SurfaceTexture(textureId);
        mOutputSurface = new Surface(mSurfacetexture);
        // Frame callbacks go to onFrameAvailable, which signals awaitImg.
        mSurfacetexture.setOnFrameAvailableListener(this);

        gpuImageFilter = new GPUImageFilter();
        gpuImageFilter.init();

        // The output size is not applied here; it is queued and applied on the first onDraw.
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (gpuImageFilter != null){
                    gpuImageFilter.onOutputSizeChanged(mWidth,mHeight);
                }
            }
        });

    }

    /**
     * Drains and runs every queued task while holding the queue lock, so runOnDraw callers on
     * other threads block until the drain ends, and their tasks run on the next onDraw.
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

    /**
     * Surface that the frame producer renders into; each frame posted to it triggers
     * onFrameAvailable.
     */
    public Surface getmOutputSurface(){
        return mOutputSurface;
    }

    /**
     * Presents whatever was drawn while the encode surface was current.
     */
    public void swapBuffers(){
        mEncodeEGLSurface.swapBuffers();
    }

    public void makeRenderSurfaceCurrent(){
        mEGLSurface.makeCurrent();
    }

    public void makeEncodeSurfaceCurrent(){
        mEncodeEGLSurface.makeCurrent();
    }

    // Latches the next buffer into the texture, after the onFrameAvailable callback has
    // signaled that a new frame is available.
    public void awaitImg() {
        // Loops on the flag under the lock, and wait releases the lock so onFrameAvailable can set
        // it. If the flag is still false after one 2500 ms wait, the method throws instead of
        // retrying.
        synchronized (mFrameSyncObject) {
            while (!mFrameAvailable) {
                try {
                    // Wait for onFrameAvailable() to signal us.  Use a timeout to avoid
                    // stalling if it doesn't arrive.
                    mFrameSyncObject.wait(2500);
                    if (!mFrameAvailable) {
                        throw new RuntimeException("frame wait timed out");
                    }
                } catch (InterruptedException ie) {
                    // shouldn't happen
                    throw new RuntimeException(ie);
                }
            }
            // Clearing the flag inside the lock lets the next onFrameAvailable set it again
            // without hitting its already-set exception.
            mFrameAvailable = false;
        }
        // Latch the data.
        mSurfacetexture.updateTexImage();
    }

    public void setTimesEglSurfaceTimestamp(final long timeStamp){
        // Forwards the timestamp unchanged to the encode window surface.
        mEncodeEGLSurface.setPresentationTime(timeStamp);
    }

    /**
     * Allocates a direct, native-order buffer at 4 bytes per float and copies in the coordinate
     * table for the requested rotation. Any value without its own case gets the unrotated table,
     * the same as NORMAL, and a null argument throws NullPointerException at the switch.
     */
    public static FloatBuffer getTextureFloatBuffer(Rotation degree){
        FloatBuffer textureBuffer ;
        switch (degree){
            case ROTATION_90:
                textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_90.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                textureBuffer.put(TextureRotationUtil.TEXTURE_ROTATED_90);
                break;
            case ROTATION_180:
                textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_180.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                textureBuffer.put(TextureRotationUtil.TEXTURE_ROTATED_180);
                break;
            case ROTATION_270:
                textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_270.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                textureBuffer.put(TextureRotationUtil.TEXTURE_ROTATED_270);
                break;
            case NORMAL:
                textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                textureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION);
                break;
            default:
                textureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                textureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION);
                break;
        }
        return textureBuffer;
    }

    /**
     * Clears colour, depth and stencil, runs pending tasks such as the output-size update, then
     * draws the external texture with the cube vertices and the rotated coordinates into whichever
     * surface is current. Any exception is logged and swallowed, so the caller can still swap
     * after a failed draw.
     */
    public void onDraw(){
        try {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
            runAll(mRunOnDraw);
            gpuImageFilter.onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);
        }catch (Exception e){
            Log.e(TAG, "codec surface draw exception");
            e.printStackTrace();
        }
    }

    /**
     * Copies pixels from the buffer's backing array into a new ARGB_8888 bitmap, so the buffer
     * must be array-backed and hold at least width times height ints. The bitmap is then written
     * as a quality-100 JPEG, named by System.nanoTime(), into a fixed folder under external
     * storage.
     */
    public void createdBitmap(int width,int height ,IntBuffer intBuffer){
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(IntBuffer.wrap(intBuffer.array()));

        try {
            File file = new File(
                    Environment.getExternalStorageDirectory().getAbsolutePath() + "/Brilevex/yuv/" + System.nanoTime()+".jpg");
            // Creates the folder chain when it is missing; if it already exists mkdirs returns
            // false and the write proceeds.
            file.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        }catch (Exception e){
            Log.e(TAG, "takeLightPainting: saveImage Exception");
            e.printStackTrace();
        } finally {
            // The bitmap is recycled whether or not the save succeeded.
            bitmap.recycle();
        }
    }

    /**
     * Each resource is freed in its own try block so one failure does not skip the rest, and its
     * field is nulled so a later call skips what was already freed. Surfaces, the output Surface,
     * the SurfaceTexture and the filter go first; each context is detached with makeNothingCurrent
     * before it is released.
     */
    public void release(){
        try {
            if (mEGLSurface != null) {
                mEGLSurface.release();
                mEGLSurface = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            if (mEncodeEGLSurface != null) {
                mEncodeEGLSurface.release();
                mEncodeEGLSurface = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            if (mOutputSurface != null) {
                mOutputSurface.release();
                mOutputSurface = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            if (mSurfacetexture != null) {
                mSurfacetexture.release();
                mSurfacetexture = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            if (gpuImageFilter != null) {
                gpuImageFilter.destroy();
                gpuImageFilter = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            if (eglCore != null){
                eglCore.makeNothingCurrent();
                eglCore.release();
                eglCore = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        try {
            if (eglCoreEncode != null){
                eglCoreEncode.makeNothingCurrent();
                eglCoreEncode.release();
                eglCoreEncode = null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (mFrameSyncObject) {
            // A second frame arriving before awaitImg has consumed the first throws here, on the
            // thread that delivers the callback.
            if (mFrameAvailable) {
                throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
            }
            mFrameAvailable = true;
            // Wakes awaitImg, which rechecks the flag under the same lock.
            mFrameSyncObject.notifyAll();
        }
    }
}
