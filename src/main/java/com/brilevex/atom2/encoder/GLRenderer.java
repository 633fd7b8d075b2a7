/*
 * Decodes a bundled raw video on a background thread into a Surface backed by a SurfaceTexture. On
 * the GL thread, each frame is drawn through a GPUImageFilter and its pixels are read back to time
 * that readback. onSurfaceCreated builds the texture, SurfaceTexture, filter and Surface in that
 * order. onSurfaceChanged sizes the readback buffer and starts the decoder thread if none is
 * running, and onDrawFrame latches the newest decoded frame and draws it. The volatile isStop flag
 * is the signal shared with the decoder thread.
 */
package com.brilevex.atom2.encoder;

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

import com.brilevex.atom2.R;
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
    private static final String TAG="GLRenderer";
    private int textureId;
    private GPUImageFilter mFilter;
    private FloatBuffer mGLCubeBuffer;
    private FloatBuffer mGLTextureBuffer;
    private SurfaceTexture surfaceTexture;
    private Context mContext;
    private String videoPath;
    private int mOutputWidth;
    private int mOutputHeight;
    /**
     * Sum in nanoseconds of the readback times counted in onDrawFrame; loadCount counts drawn
     * frames and decides when timing starts and when the average is reported.
     */
    private long loadTime=0;
    private int loadCount=0;
    /**
     * Destination for glReadPixels, reallocated from the new size on every surface size change.
     */
    private IntBuffer mIntBuffer;
    private MediaCodec mCodec;
    private DataInputStream mInputStream;
    private Thread mPlayerThread;
    private MediaPlayer mediaPlayer;
    private Surface mSurface;
    /**
     * Set by close() and by surface re-creation, read by the decoder loop on each pass; volatile
     * so the decoder thread sees the change.
     */
    private volatile boolean isStop=false;
    private OnSurfaceChangeListener onSurfaceChangeListener;

    public void setOnSurfaceChangeListener(OnSurfaceChangeListener onSurfaceChangeListener) {
        this.onSurfaceChangeListener = onSurfaceChangeListener;
    }

    public GLRenderer(Context context) {
        mContext=context;
        // Vertex and texture coordinates go into direct buffers in native byte order, 4 bytes per
        // float, because GL reads them from native memory; position(0) rewinds each buffer so
        // drawing reads from the start.
        mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);
        mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mGLTextureBuffer.put(TextureRotationUtil.TEXTURE_NO_ROTATION).position(0);


    }


    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // If a decoder is running, it is stopped and joined first so it no longer feeds the
        // Surface released below; an interrupt during the join is kept by re-setting the interrupt
        // flag.
        if (mPlayerThread != null && !isStop) {
            isStop=true;
            try {
                mPlayerThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            isStop=false;
            mPlayerThread=null;
        }
        if (mSurface != null) {
            mSurface.release();
            surfaceTexture.release();
        }
        // The decoder renders into mSurface, which feeds surfaceTexture, which updates textureId,
        // so the SurfaceTexture must exist before the Surface built on it.
        textureId= OpenGLUtils.createTextureObj();
        surfaceTexture=new SurfaceTexture(textureId);
        mFilter=new GPUImageFilter();
        mFilter.init();
        mSurface=new Surface(surfaceTexture);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d(TAG, "onSurfaceChanged: "+width+" , "+height);
        mOutputWidth=width;
        mOutputHeight=height;
        mIntBuffer= IntBuffer.allocate(width*height*4);

        mFilter.onOutputSizeChanged(width,height);
        // A decoder starts only when no thread reference is held, so repeated size changes keep
        // the same thread and Surface.
        if (mPlayerThread == null) {
            mPlayerThread = new Thread(new PlayerRunnable(mSurface));
            mPlayerThread.start();
            isStop=false;
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        try {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT| GLES20.GL_DEPTH_BUFFER_BIT);
            // updateTexImage must run on this GL thread; it latches the newest frame the decoder
            // released into textureId before the filter draws it.
            surfaceTexture.updateTexImage();
            mFilter.onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);
            long startTime=System.nanoTime();
            GLES20.glReadPixels(0,0,mOutputWidth,mOutputHeight,GLES20.GL_RGBA,GLES20.GL_UNSIGNED_BYTE,mIntBuffer);
            // Worked count: time is added when loadCount, after its increment, exceeds 5, that is
            // on draws where loadCount was 5 to 9 beforehand. When loadCount reaches 10, those
            // five readbacks have been summed, so loadTime/5 is their average in nanoseconds.
            // Later frames do not meet the check again because loadCount keeps rising.
            if(loadCount==10&&onSurfaceChangeListener!=null){
                onSurfaceChangeListener.onSave(loadTime/5);
            }
            loadCount++;
            if(loadCount>5){
                loadTime+=System.nanoTime()-startTime;
            }
        }catch (RuntimeException e){
            e.printStackTrace();
        }
    }

    /**
     * Only sets the flag; the decoder loop sees it on its next pass, then stops and releases the
     * codec, extractor and Surface.
     */
    public void close(){
        isStop=true;
    }
    /**
     * Runs on its own thread, feeding compressed samples from a MediaExtractor into a MediaCodec
     * configured to output straight to the given Surface, and pacing output by presentation time.
     */
    private class PlayerRunnable implements Runnable {
        private  MediaCodec mMediaCodec;
        private MediaExtractor mMediaExtractor;
        private Surface mSurface;

        public PlayerRunnable(Surface surface) {
            mSurface = surface;
        }
        @Override
        public void run() {
            try {

                mMediaExtractor = new MediaExtractor();
                String videoPath="android.resource://" + mContext.getPackageName()+"/"+R.raw.video;
                mMediaExtractor.setDataSource(mContext, Uri.parse(videoPath), null);
                int videoTrackIndex = -1;
                // The first track whose MIME type starts with "video/" is selected and decides the
                // decoder type; with no such track mMediaCodec stays null and the thread returns.
                for (int trackIndex = 0; trackIndex < mMediaExtractor.getTrackCount(); trackIndex++) {
                    MediaFormat mediaFormat = mMediaExtractor.getTrackFormat(trackIndex);
                    String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                    if (mime.startsWith("video/")) {
                        videoTrackIndex = trackIndex;
                        mMediaExtractor.selectTrack(videoTrackIndex);
                        mMediaCodec = MediaCodec.createDecoderByType(mime);
                        // 配置解码器
                        mMediaCodec.configure(mediaFormat, mSurface, null, 0);
                        break;
                    }
                }
                if (mMediaCodec == null) {
                    Log.d(TAG, "dont't find mediaformat info;");
                    return;
                }

                // 开始解码
                mMediaCodec.start();
                ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
                ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                long startMs = System.currentTimeMillis();
                boolean isNeedRead = true;

                // Apart from exceptions, the loop ends only on interrupt or when isStop is set;
                // reaching end of stream stops input reading but not the loop.
                while (!Thread.interrupted()) {
                    if(isStop){
                        break;
                    }
                    // 数据压入輸入缓存
                    if (isNeedRead) {
                        // Waits up to 10000 microseconds (10 ms) for a free input buffer; if none
                        // is free, this pass only drains output.
                        int inputIndex = mMediaCodec.dequeueInputBuffer(10000);
                        if (inputIndex >= 0) {
                            // 当前packing为空，即上一个packing已经送入解码器
                            ByteBuffer inputBuffer = inputBuffers[inputIndex];
                            // 讀出這組數據
                            int sampleSize = mMediaExtractor.readSampleData(inputBuffer, 0);
                            if (sampleSize < 0) {// 当前视频数据已经读完
                                // 重新压入结尾数据
                                mMediaCodec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                isNeedRead = false;
                            } else {
                                // 把数据provide给解码器
                                mMediaCodec.queueInputBuffer(inputIndex, 0, sampleSize, mMediaExtractor.getSampleTime(), 0);
                                // 准备下一组數據
                                mMediaExtractor.advance();
                            }
                        }
                    }

                    // 若数据压根送进了輸入缓存，则從輸出缓存取出数据并送入surface显示
                    int outputIndex = mMediaCodec.dequeueOutputBuffer(info,  10000);
                    switch (outputIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            outputBuffers = mMediaCodec.getOutputBuffers();
                            break;
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                            // Subsequent data will conform to new format.
                            Log.d(TAG, "New format " + mMediaCodec.getOutputFormat());
                            break;
                        case  MediaCodec.INFO_TRY_AGAIN_LATER:
                            Log.d(TAG, "dequeueOutputBuffer timed out!");
                            break;
                        default:
                            ByteBuffer buffer = outputBuffers[outputIndex];
                            // 延迟
                            while (info.presentationTimeUs / 1000 > System.currentTimeMillis() - startMs) {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                            // 释放当前這組數據，送入surface显示
                            mMediaCodec.releaseOutputBuffer(outputIndex, true);
                            break;
                    }
                }
                // The codec is stopped before it is released, then the extractor and the Surface
                // passed in are released.
                Log.d(TAG, "run: mMediaCodec.stop();");
                mMediaCodec.stop();
                mMediaCodec.release();
                mMediaExtractor.release();
                mSurface.release();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the average readback time in nanoseconds worked out in onDrawFrame.
     */
    public interface OnSurfaceChangeListener{
        public void onSave(long time);
    }
}
