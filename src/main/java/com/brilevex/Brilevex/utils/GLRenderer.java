/*
 * Decodes a video on a background thread straight onto a Surface backed by an OpenGL texture,
 * draws each frame to the GLSurfaceView through a GPUImageFilter, and times the glReadPixels
 * readback. onSurfaceCreated makes the texture, SurfaceTexture, Surface and filter.
 * onSurfaceChanged records the size, sizes the pixel buffer and starts a PlayerRunnable thread if
 * none exists. onDrawFrame latches the newest decoded frame, draws it and reads it back. The GL
 * and decoder threads share the Surface and the volatile isStop flag, which close() and a surface
 * re-creation set to end decoding.
 */
package com.brilevex.Brilevex.utils;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;

import com.brilevex.atom2.filter.GPUImageFilter;
import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.filter.TextureRotationUtil;

import java.io.DataInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {

    private static final String TAG = "GLRenderer";

    private int textureId;
    private Surface mSurface;
    private SurfaceTexture surfaceTexture;
    private GPUImageFilter mFilter;
    private String videoPath;
    private FloatBuffer mGLCubeBuffer;
    private FloatBuffer mGLTextureBuffer;

    private IntBuffer mIntBuffer;

    private int mOutputWidth;

    private int mOutputHeight;

    private Context mContext;

    /**
     * loadTime sums readback nanoseconds of the timed frames; loadCount counts frames that got
     * through the readback.
     */
    private long loadTime = 0;
    private int loadCount = 0;

    public GLRenderer(Context context){
        this.mContext = context;

        // GL reads vertex data from native memory, so both buffers are direct and in the platform
        // byte order, four bytes per float; position(0) rewinds after put so drawing starts at the
        // first value.
        mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);
        mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mGLTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);
    }

    private Thread mPlayerThread;

    private DataInputStream mInputStream;

    private MediaPlayer mediaPlayer;
    private MediaCodec mCodec;
    private OnSurfaceChangeListener onSurfaceChangeListener;

    public void setOnSurfaceChangeListener(OnSurfaceChangeListener onSurfaceChangeListener) {
        this.onSurfaceChangeListener = onSurfaceChangeListener;
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        // A re-created surface (pause and resume) stops the decoder of the old one, so that
        // onSurfaceChanged starts one on the new Surface.
        if (mPlayerThread != null && !isStop) {
            isStop = true;
            // join blocks the GL thread until the old decoder leaves its loop and releases its
            // codec, before its Surface is released below; an interrupted wait restores the
            // interrupted status.
            try {
                mPlayerThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            isStop = false;
            mPlayerThread = null;
        }
        // The Surface and SurfaceTexture are created as a pair, so a non-null Surface means both
        // exist and both are released.
        if (mSurface != null) {
            mSurface.release();
            surfaceTexture.release();
        }
        textureId = OpenGLUtils.createTextureObj();//绑定进入surface
        surfaceTexture = new SurfaceTexture(textureId);//用于opengl渲染
        mFilter = new GPUImageFilter();
        mFilter.init();
        mSurface = new Surface(surfaceTexture);//用于接收surfaceTexture信息
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {

        Log.d(TAG, "onSurfaceChanged: "+width+" , "+height);

        mOutputWidth = width;
        mOutputHeight = height;

        // Reallocated on each size change so the width by height readback in onDrawFrame targets a
        // buffer made for the current size.
        mIntBuffer = IntBuffer.allocate(mOutputWidth * mOutputHeight * 4);

        mFilter.onOutputSizeChanged(width, height);

        // A decoder starts only when none exists: on the first surface, or after onSurfaceCreated
        // cleared the old one; a plain resize keeps the running thread.
        if (mPlayerThread == null){
            mPlayerThread = new Thread(new PlayerRunnable(mSurface));
            mPlayerThread.start();
            isStop = false;
        }
    }

    /**
     * volatile so the decoder thread sees a true written on another thread by close() or
     * onSurfaceCreated.
     */
    private volatile boolean isStop = false;

    @Override
    public void onDrawFrame(GL10 gl10) {
        try {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            // Latches the newest frame the decoder released to the Surface into the texture;
            // without it the filter would redraw the previous frame. A RuntimeException in this
            // block is printed and the rest of that frame is skipped.
            surfaceTexture.updateTexImage();
            mFilter.onDraw(textureId,mGLCubeBuffer,mGLTextureBuffer);

            // Timed in nanoseconds with nanoTime.
            long readStartNanos = System.nanoTime();
            GLES20.glReadPixels(0, 0, mOutputWidth, mOutputHeight, GL10.GL_RGBA,  GL10.GL_UNSIGNED_BYTE, mIntBuffer);
            // The check runs before the increment, so frames 6 to 10 each add their readback time.
            // On frame 11 loadCount is 10, and the listener gets loadTime / 5, the mean in
            // nanoseconds. For example, readbacks of 2, 3, 2, 4 and 4 ms sum to 15 ms and report
            // 3000000.
            if (loadCount == 10 && onSurfaceChangeListener != null){
                onSurfaceChangeListener.onSave(loadTime / 5);
            }

            loadCount++;

            if (loadCount > 5)
                loadTime = loadTime + (System.nanoTime() - readStartNanos);
        }catch (RuntimeException e){
            e.printStackTrace();
        }
    }

    public interface OnSurfaceChangeListener{
        void onSave(long time);
    }

    /**
     * Keeps the Surface it was built with, so replacing the outer mSurface does not redirect a
     * running decoder.
     */
    private class PlayerRunnable implements Runnable{

        private Surface mSurface;

        private MediaExtractor mMediaExtractor;
        private MediaCodec mMediaCodec;

        public PlayerRunnable(Surface surface){
            this.mSurface = surface;
        }
        @Override
        public void run() {
            try {
                mMediaExtractor = new MediaExtractor();

                String localUri = "android.resource://" + mContext.getPackageName() + "/2131689478";
                mMediaExtractor.setDataSource(mContext,Uri.parse(localUri),null);
                int count = mMediaExtractor.getTrackCount();
                // The first track whose MIME type starts with "video/" is chosen, and its decoder
                // renders to the Surface rather than to readable buffers; with no video track the
                // codec stays null and the thread returns after logging.
                for (int i = 0; i < count; i++) {
                    MediaFormat mediaFormat = mMediaExtractor.getTrackFormat(i);
                    String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                    if(mimeType.startsWith("video/")){
                        mMediaExtractor.selectTrack(i);
                        mMediaCodec = MediaCodec.createDecoderByType(mimeType);
                        mMediaCodec.configure(mediaFormat,mSurface,null,0);
                        break;
                    }
                }
                if(mMediaCodec == null){
                    Log.d(TAG,"dont't find mediaformat info;");
                    return;
                }

                mMediaCodec.start();
                ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
                ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();

                // 10000 microseconds, 10 ms, per dequeue call, so even an idle loop checks isStop
                // and the interrupt flag about every 20 ms.
                final long kTimeOutUs = 10000;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                boolean sawInputEOS = false;
                long startMs = System.currentTimeMillis();
                while ((!Thread.interrupted()) && (!isStop)) {
                    if (!sawInputEOS) {
                        int inputBufIndex = mMediaCodec.dequeueInputBuffer(kTimeOutUs);
                        if (inputBufIndex >= 0) {
                            ByteBuffer dstBuf = inputBuffers[inputBufIndex];
                            int sampleSize = mMediaExtractor.readSampleData(dstBuf, 0);
                            // A negative size means the extractor has no more samples: one empty
                            // buffer with the end-of-stream flag is queued, and from then on the
                            // loop only takes output.
                            if (sampleSize < 0) {
                                mMediaCodec.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                sawInputEOS = true;
                            } else {
                                long presentationTimeUs = mMediaExtractor.getSampleTime();
                                mMediaCodec.queueInputBuffer(inputBufIndex, 0, sampleSize, presentationTimeUs, 0);
                                mMediaExtractor.advance();
                            }
                        }
                    }

                    int res = mMediaCodec.dequeueOutputBuffer(info, kTimeOutUs);
                    if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        outputBuffers = mMediaCodec.getOutputBuffers();
                    } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        Log.d(TAG, "New format " + mMediaCodec.getOutputFormat());
                    } else if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        Log.d(TAG, "dequeueOutputBuffer timed out!");
                    } else {
                        // Output is paced against the time since startMs, polling every 10 ms: a
                        // frame stamped 500000 µs waits until 500 ms have passed, and a late frame
                        // is released at once. An interrupt ends the wait early.
                        int outputBufIndex = res;
                        ByteBuffer buf = outputBuffers[outputBufIndex];
                        // wait until the frame's presentation time is reached
                        while (info.presentationTimeUs / 1000 > System.currentTimeMillis() - startMs) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                        mMediaCodec.releaseOutputBuffer(outputBufIndex, true);//此方法控制是否渲染到surface
                    }
                }
                Log.d(TAG, "run: mMediaCodec.stop();");
                // Reached once isStop is set or the thread is interrupted: the codec is stopped
                // and then released, and the extractor after it. The catch releases whatever was
                // created, without stopping it.
                mMediaCodec.stop();
                mMediaCodec.release();
                mMediaExtractor.release();
            }catch (Exception e){
                e.printStackTrace();
                if (mMediaCodec != null) mMediaCodec.release();
                if (mMediaExtractor != null) mMediaExtractor.release();
            }
        }
    }

    /**
     * Only sets the flag and returns without waiting; the decoder thread finishes its current
     * pass, then stops and releases its codec and extractor.
     */
    public void close() {
        isStop = true;
    }

}
