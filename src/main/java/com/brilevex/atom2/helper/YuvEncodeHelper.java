/*
 * Records video from camera YUV frames. M2Camera2 pushes each frame through YuvEncodeListener into
 * a bounded queue. A minimum-priority YuvEncodeThread takes frames off that queue, crops each one
 * around an optional tracked point and hands it to CodeVideo, while CodeAudio records sound and
 * CodeMediaMux writes both into one file. On API 26 and later each frame is drawn with OpenGL into
 * the encoder's input surface; on older devices it is cropped, scaled and converted to NV12 in
 * memory. Callers run prepareEncode, then startEncode, may toggle setPause, and end with
 * stopEncode, after which the thread encodes what is still queued and releases everything.
 */
package com.brilevex.atom2.helper;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.encoder.EglCore;
import com.brilevex.atom2.encoder.MyGLSurfaceView;
import com.brilevex.atom2.encoder.WindowSurface;
import com.brilevex.atom2.encoder.yuv.CodeAudio;
import com.brilevex.atom2.encoder.yuv.CodeBase;
import com.brilevex.atom2.encoder.yuv.CodeMediaMux;
import com.brilevex.atom2.encoder.yuv.CodeVideo;
import com.brilevex.atom2.filter.GPUImageYuvFilter;
import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.utils.GLCopyJni;
import com.brilevex.common.utils.YuvUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Vector;

public class YuvEncodeHelper extends CodeBase {

    private static final String TAG = "YuvEncodeHelper";

    /**
     * Registers itself as the camera's frame listener at once, so frames start filling the queue
     * before any recording. The handler is created here, so this must run on a thread with a
     * Looper, and that thread receives the completion and error callbacks.
     */
    public YuvEncodeHelper(MyGLSurfaceView mGLSurfaceView, Context context) {
        this.mGLSurfaceView = mGLSurfaceView;
        this.mContext = context;
        // The surface path needs API 26 (O); older devices use the in-memory NV12 path.
        isCodeFromSurface = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        yuvEncodeHandler = new YuvEncodeHandler(this);
        yuvEncodeListener = new YuvEncodeListener();
        M2Camera2.getInstance().setOnYuvEncodeListener(yuvEncodeListener);
        dataVector = new Vector<>();
        pointVector = new Vector<>();
        // Starts idle: no run is active and nothing is left to release.
        isStopEncode = true;
        encodeCompleted = true;
        isStopWriteThread = true;
    }

    private boolean isCodeFromSurface;
    /**
     * Upper bound on queued frames; once 30 are queued, the oldest frame is dropped for each new
     * one.
     */
    private int maxCache = 30;
    private YuvEncodeThread yuvEncodeThread;
    private YuvEncodeListener yuvEncodeListener;
    /**
     * When set, the encode thread stops waiting for frames, but it still encodes everything
     * already queued before it exits.
     */
    private boolean isStopEncode;
    /**
     * False from startEncode until the encode thread has released the encoders; while it is false
     * and isStopEncode is set, new camera frames are dropped.
     */
    private boolean encodeCompleted;
    private String tempPath = Environment.getExternalStorageDirectory() + "/Brilevex/test/temp/";
    private boolean isStopWriteThread;
    private EglCore mEglCore;
    private WindowSurface mWindowSurface;
    private GLCopyJni mGLCopyJni;
    private GPUImageYuvFilter mGPUImageYuvFilter;
    private OnHelperListener onHelperListener;
    /**
     * Last point taken from pointVector; it stays in effect for later frames until another point
     * is queued.
     */
    private PointF currentPoint;
    private BigDecimal bigDecimal;
    private CodeBase mediaInfo;
    private int mTextureId;
    private int videoWidth;
    private int videoHeight;
    private int imageWidth;
    private int imageHeight;
    /**
     * Frames shared between the camera callback thread and the encode thread; Vector's
     * synchronized methods guard each single add or remove.
     */
    private Vector<byte[]> dataVector;
    /**
     * Points queued by addPoint are taken one per encoded frame, so each point lines up with one
     * frame in order.
     */
    private Vector<PointF> pointVector;
    private int currentDegrees;
    private int displayWidth;
    private int displayHeight;
    /**
     * Fraction of the image width and height kept by the crop; 0.6 keeps a 1152x648 window of a
     * 1920x1080 frame.
     */
    private float minusScale = 0.6f;
    private byte[] i420Data;
    /**
     * Frames dropped from a full queue since the last frame reached the encoder; passed along with
     * the next frame and then reset to 0.
     */
    private int removeDataCount;
    private byte[] nv12Data;
    private byte[] tempData;
    private byte[] temp1Data;
    private MyGLSurfaceView mGLSurfaceView;
    private Context mContext;
    private YuvEncodeHandler yuvEncodeHandler;
    private CodeVideo codeVideo;
    private CodeAudio codeAudio;
    private CodeMediaMux codeMediaMux;
    private int minusWidth;
    private int minusHeight;
    private boolean isRecoding;
    private boolean isStopRecode;
    private boolean hasOpenCamera;
    private boolean isPrepare;
    private boolean isStartEncode;
    private boolean requestStart;
    private String currentPath;
    private boolean isStartMediaMux;

    public interface OnYuvHelperListener{
        void onDraw();
    }

    /**
     * Holds the helper weakly, so a queued message never keeps it alive; messages arriving after
     * it is collected are ignored.
     */
    public static class YuvEncodeHandler extends Handler {

        private WeakReference<YuvEncodeHelper> yuvEncodeHelperWeakReference;

        private static final int YUV_ON_COMPLETED = 0;
        private static final int YUV_ON_ERROR = 1;

        public YuvEncodeHandler(YuvEncodeHelper mGLSurfaceViewWeakReference) {
            this.yuvEncodeHelperWeakReference = new WeakReference<>(mGLSurfaceViewWeakReference);
        }

        @Override
        public void handleMessage(Message msg) {
            YuvEncodeHelper tempHelper = yuvEncodeHelperWeakReference.get();
            if(tempHelper==null){
                return;
            }
            String outPath;
            switch (msg.what) {
                case YUV_ON_COMPLETED:
                    // A missing path or message becomes an empty string, so the listener never
                    // receives null.
                    outPath = "";
                    if(msg.obj!=null){
                        outPath = (String) msg.obj;
                    }
                    if(tempHelper.onHelperListener!=null){
                        tempHelper.onHelperListener.onCompletedPath(outPath);
                    }
                    break;
                case YUV_ON_ERROR:
                    String message = "";
                    if(msg.obj!=null){
                        message = (String) msg.obj;
                    }
                    if(tempHelper.onHelperListener!=null){
                        tempHelper.onHelperListener.onFailed(message);
                    }
                    break;
            }
        }
    }

    /**
     * yuv编码线程
     */
    private class YuvEncodeThread extends Thread{
        @Override
        public void run() {
            // While recording, an empty queue is polled every 100 ms; once stopped, the loop keeps
            // encoding until the queue is empty and only then leaves.
            while (true) {
                try{
                    if(isStopEncode){
                        if(dataVector.size()<1){
                            break;
                        }
                    }else{
                        if(dataVector.size()<1){
                            sleep(100);
                            continue;
                        }
                    }

                    // Each pass takes exactly one frame off the queue.
                    if(isCodeFromSurface){
                        drawYuv();
                    }else{
                        i420ToNv12();
                    }
                }catch (Exception e){
                    // An exception from one frame is printed and the loop goes on with the next
                    // frame.
                    e.printStackTrace();
                }

            }
            // Release runs on this thread, where the EGL context was made current. encodeCompleted
            // is set afterwards, so destroy and startEncode only see the run finished once
            // everything is released.
            releaseEncode();
            encodeCompleted = true;
        }
    }


    private class YuvEncodeListener implements OnYuvEncodeListener{

        @Override
        public void onImageAvailable(byte[] data) {
            // Frames arriving while a stopped run is still draining are dropped, so the drain can
            // end. When idle (stopped and completed) frames are still queued, so the queue holds
            // up to the latest 30 frames, which the next run encodes first.
            if(isStopEncode&&!encodeCompleted){
                return;
            }

            // Drop-oldest policy: a full queue loses its head, and that loss is counted only while
            // an encode is active.
            if(dataVector.size()>=maxCache){
                dataVector.remove(0);
                if(isStartEncode){
                    removeDataCount = removeDataCount+1;
                }
            }

            dataVector.add(data);

        }

        @Override
        public void onYuvInit(CameraSize cameraSize) {
            // A new preview size invalidates any queued frames, so they are cleared first.
            dataVector.clear();
            imageWidth = cameraSize.getWidth();
            imageHeight = cameraSize.getHeight();
            Log.d(TAG, "onYuvInit: preview = "+cameraSize.toString());
            String resolutionsValue = Atom2Account.getInstance().userInfo.cameraParameter.getResolutionsIndex(3);
            videoWidth = imageWidth;
            videoHeight = imageHeight;
            // The video size defaults to the preview size. Only 1080P on the NV12 path fixes the
            // output at 1920x1080, which i420ToNv12 reaches by scaling the crop; on the surface
            // path the output always matches the preview.
            if("4K".equals(resolutionsValue)){
                // 4K keeps the image size
            }else if("1080P".equals(resolutionsValue)){
                if(!isCodeFromSurface){
                    videoWidth = 1920;
                    videoHeight = 1080;
                }
            }
        }

        @Override
        public void onYuvRelease() {
            // When idle, releases at once; otherwise stopEncode lets the encode thread drain the
            // queue and release.
            if(isStopEncode&&encodeCompleted){
                releaseEncode();
            }else{
                stopEncode();
            }
        }
    }

    /**
     * Blocks until a running encode thread has drained the queue and released, then detaches from
     * the camera so no more frames arrive, and empties both queues.
     */
    public void destroy(){
        if(!encodeCompleted){
            try {
                if(yuvEncodeThread!=null){
                    isStopEncode = true;
                    yuvEncodeThread.join();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        M2Camera2.getInstance().setOnYuvEncodeListener(null);

        if(dataVector!=null){
            dataVector.clear();
        }

        if(pointVector!=null){
            pointVector.clear();
        }
    }

    public void setOnHelperListener(OnHelperListener onHelperListener) {
        this.onHelperListener = onHelperListener;
    }

    public void setCurrentDegrees(int currentDegrees){
        this.currentDegrees = currentDegrees;
    }

    /**
     * The display size normalises tracked points to 0..1. It must be non-zero before points are
     * queued: dividing a point by zero gives an infinite or NaN float, new BigDecimal rejects it,
     * and that frame fails.
     */
    public void setDisplaySize(int displayWidth,int displayHeight){
        if(this.displayWidth!=displayWidth){
            this.displayWidth = displayWidth;
        }
        if(this.displayHeight!=displayHeight){
            this.displayHeight = displayHeight;
        }
    }

    public float getMinusScale() {
        return minusScale;
    }

    public void setMinusScale(float minusScale) {
        this.minusScale = minusScale;
    }

    public void addPoint(PointF point){
        // Points are kept only while an encode is active or still draining, so no point from
        // outside a run carries over into a recording.
        if(isStartEncode||!encodeCompleted){
            pointVector.add(point);
        }
    }

    /**
     * Does nothing until prepareEncode has created codeVideo. Stops the video encoder, then audio.
     * The finally block frees the GL objects even if stopping failed, with the EGL core last
     * because the surface, texture copy and filter use its context.
     */
    public void releaseEncode(){
        Log.d(TAG, "releaseEncode: codeVideo = "+codeVideo);
        if(codeVideo==null){
            return;
        }

        try {
            codeVideo.stopEncode();
            isRecoding = false;
            isStopRecode = true;
            requestStart = false;
            if(codeAudio!=null){
                codeAudio.stopRecord();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(mWindowSurface!=null){
                mWindowSurface.release();
                mWindowSurface = null;
            }

            if(mGLCopyJni!=null){
                mGLCopyJni.release();
                mGLCopyJni = null;
            }

            if(mGPUImageYuvFilter!=null){
                mGPUImageYuvFilter.destroy();
                mGPUImageYuvFilter = null;
            }

            if(mEglCore!=null){
                mEglCore.release();
                mEglCore = null;
            }
        }

        Log.d(TAG, "releaseEncode: 111 codeVideo = "+codeVideo);
    }

    /**
     * Requires prepareEncode to have run, since codeVideo is used without a null check. The encode
     * thread keeps running; clearing isPrepare makes a later startEncode skip starting audio
     * again.
     */
    public void setPause(boolean isPause){
        if(isPause){
            codeVideo.pause();
            if(codeAudio!=null){
                codeAudio.pause();
            }
            if(codeMediaMux!=null){
                codeMediaMux.setPause(true);
            }
        }else{
            codeVideo.resume();
            if(codeAudio!=null){
                codeAudio.resume();
            }
            if(codeMediaMux!=null){
                codeMediaMux.setPause(false);
            }
        }
        isPrepare = false;
        requestStart = false;
    }

    public void prepareEncode() throws Exception{
        currentPath = CameraUtils.getInstance().getRecorderPath(mContext);
        int maxVideoQuality = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoQuality();
        long maxVideoBitRate = Atom2Account.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate();
        // maxVideoBitRate is a long, so this division truncates before it becomes a double:
        // 100000000 over 3840x2160 (8294400 pixels) gives 12.
        double viewBitRate = maxVideoBitRate/(videoWidth*videoHeight);
        // Each quality level removes 20% of that per-pixel rate: at level 1, 12 becomes 9.6.
        double quality = viewBitRate - (viewBitRate*0.1f)*maxVideoQuality*2;
        Log.d(TAG, "prepareEncode: quality1111 = "+quality+" , maxBitRate = "+maxVideoBitRate);
        // Level 0 keeps 60% of the rate and other levels keep half: 12 becomes 7.2 at level 0, and
        // 9.6 becomes 4.8 at level 1. Anything below 1 is raised to 1.
        if(maxVideoQuality==0){
            quality=quality*3/5;
        }else{
            quality = quality/2;
        }
        if(quality<1){
            quality = 1;
        }
        int iFrameInterval = Atom2Account.getInstance().userInfo.camera2Parameters.getI_frame_interval();
        // Bit rate is pixels times quality, e.g. 8294400 x 7.2 = 59719680, at a fixed 30 frames
        // per second.
        MediaInfo mediaInfo = new MediaInfo(null,currentPath,videoWidth,videoHeight,(int)(videoWidth*videoHeight*quality) , 30, iFrameInterval, 1, 44100);
        codeMediaMux = new CodeMediaMux();
        codeVideo = new CodeVideo();
        codeAudio = new CodeAudio();
        // The muxer is prepared first because its video and audio listeners are what the two
        // encoders are given as outputs.
        codeMediaMux.prepare(mediaInfo.filePath,true,true,onCodeMediaMuxListener);
        codeVideo.prepare(mediaInfo,codeMediaMux.getVideoListener());
        codeAudio.prepare(mediaInfo.audioSource,mediaInfo.audioSampleRate,false,1.0f,codeMediaMux.getAudioListener());
        if(codeMediaMux!=null){
            // The path used from here on is the one the muxer reports, not the one requested.
            currentPath = codeMediaMux.getCurrentPath();
        }
        isPrepare = true;
        // Drops counted before this run are discarded so they are not reported with its first
        // frame.
        removeDataCount = 0;
    }

    public void startEncode(){
        Log.d(TAG, "startEncode: codeVideo = "+codeVideo);
        // Audio starts only while isPrepare is set, i.e. after prepareEncode and before any
        // setPause.
        if(isPrepare){
            isRecoding = true;
            isStopRecode = false;
            if(codeAudio!=null){
                codeAudio.startRecord();
            }
        }

        requestStart = true;

        // A run still going (resumed after setPause) keeps its thread and its encoders.
        if(yuvEncodeThread!=null&&!isStopEncode){
            return;
        }

        // Only one encode thread exists at a time. An old one, already stopping, is joined, which
        // blocks the caller until it has drained the queue and released.
        try{
            if(yuvEncodeThread!=null){
                isStopEncode = true;
                yuvEncodeThread.join();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Reset only once any old thread has ended, so the new thread never sees the old stop
        // flag.
        isStopEncode = false;
        encodeCompleted = false;

        yuvEncodeThread = new YuvEncodeThread();
        yuvEncodeThread.setPriority(Thread.MIN_PRIORITY);
        long id = yuvEncodeThread.getId();
        Log.d(TAG, "startEncode: "+id);
        // The thread id reaches YuvUtil.bindId before start, so it is registered before the thread
        // makes its first YuvUtil call.
        YuvUtil.bindId(id);
        yuvEncodeThread.start();
        isStartEncode = true;
        // With flash mode 2 configured, the camera flash is set to mode 2 for the run and back to
        // 0 in stopEncode.
        if(Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2){
            M2Camera2.getInstance().setFlashMode(2);
        }
    }

    /**
     * Only raises flags. The encode thread finishes the queued frames and releases on its own, so
     * encoding is not over when this returns.
     */
    public void stopEncode(){
        Log.d(TAG, "stopEncode: ");
        isStopEncode = true;
        isStartEncode = false;
        if(Atom2Account.getInstance().userInfo.cameraParameter.flash_mode == 2){
            M2Camera2.getInstance().setFlashMode(0);
        }
    }

    /**
     * Reports the stop flag, not the isRecoding field: true from startEncode until stopEncode.
     */
    public boolean isRecoding(){
        return !isStopEncode;
    }

    public boolean isStopRecode(){
        return isStopRecode;
    }

    /**
     * GL setup is deferred to the first frame so the EGL context is created and made current on
     * the encode thread, which makes every later GL call. The window surface wraps the video
     * encoder's input surface, so each swapBuffers submits one frame to the encoder.
     */
    private void drawYuv(){
        if (mWindowSurface == null) {
            Log.d(TAG, "draw: ======================");
            mEglCore = new EglCore();
            mWindowSurface = new WindowSurface(mEglCore, codeVideo.getInputSurface(), true);
            mWindowSurface.makeCurrent();
            mTextureId = OpenGLUtils.createTextureObj();
            mGLCopyJni = new GLCopyJni(videoWidth,videoHeight,mTextureId);
            mGPUImageYuvFilter = new GPUImageYuvFilter();
            mGPUImageYuvFilter.init();
            mGPUImageYuvFilter.onOutputSizeChanged(videoWidth,videoHeight);
        }

        // The frame is removed before any drawing, so a failure later in this method loses only
        // this frame.
        i420Data = dataVector.remove(0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT| GLES20.GL_DEPTH_BUFFER_BIT);
        mGLCopyJni.setBuffer(i420Data);
        // Sets this frame's crop window before the filter draws the texture.
        formatYuvFilter();
        //渲染
        mGPUImageYuvFilter.onDraw(mTextureId);

        try {
            // The encoder gets the number of frames dropped since the last call; the count is
            // reset only if this call does not throw.
            codeVideo.codeVideoFrame(false,removeDataCount);
            removeDataCount = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // glFinish waits for rendering to complete before the buffer is swapped into the encoder's
        // surface.
        GLES20.glFinish();
        mWindowSurface.swapBuffers();
    }

    /**
     * Writes one raw frame to a timestamped .yuv file on external storage; I/O errors are printed
     * and ignored.
     */
    private void save(byte[] data){
        try {
            String fileName = Environment.getExternalStorageDirectory()+"/ATOM2/test/"+System.currentTimeMillis()+"_test.yuv";
            FileOutputStream outputStream = new FileOutputStream(fileName);
            outputStream.write(data);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes the normalised top-left corner of a window minusScale wide and high in texture
     * space, shifted by the current point according to the rotation, and clamps it so the window
     * stays inside 0..1.
     */
    private void formatYuvFilter(){
        // Crop sizes round down to even numbers: 1079 x 0.6 = 647.4 becomes 646.
        int cropWidth = (int)(imageWidth*minusScale)/2*2;//裁剪后的宽
        int cropHeight = (int)(imageHeight*minusScale)/2*2;//裁剪后的高

        if(cropWidth>imageWidth){//裁剪后的宽大于图像的宽，宽=图像的宽
            cropWidth = imageWidth;
        }

        if(cropHeight>imageHeight){//裁剪后的高大于图像的高，高=图像的高
            cropHeight = imageHeight;
        }

        int cropX = (imageWidth-cropWidth)/2;
        int cropY = (imageHeight-cropHeight)/2;
        Log.d(TAG, "formatYuvFilter: currentDegrees = "+currentDegrees+" , displayWidth = "+displayWidth+" , displayHeight = "+displayHeight);

        // Default corner centres the window: (1 - 0.6) / 2 = 0.2. Rotations other than 0, 90, 180
        // and 270 keep this default.
        float left = (1-minusScale)/2;
        float top = (1-minusScale)/2;

        if(pointVector.size()>0){
            currentPoint = pointVector.remove(0);
        }

        // Point fractions are rounded to three decimals, and currentDegrees decides which display
        // axis feeds top or left, and with which sign. At 0 degrees on a 1080x1920 display, a
        // point at (540, 960) gives top = 0.2 + (0.4 - 0.5) = 0.1 and left = 0.2 + 0.5 = 0.7,
        // later clamped to 0.4.
        if(currentPoint!=null){
            if(currentDegrees==0){
                bigDecimal = new BigDecimal(currentPoint.x/displayWidth);
                top = top+(1-minusScale-bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue());
                bigDecimal = new BigDecimal(currentPoint.y/displayHeight);
                left = left+bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
            }else if(currentDegrees==90){
                bigDecimal = new BigDecimal(currentPoint.x/displayHeight);
                left = left+(1-minusScale-bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue());
                bigDecimal = new BigDecimal(currentPoint.y/displayWidth);
                top = top+(1-minusScale-bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue());
            }else if(currentDegrees==180){
                bigDecimal = new BigDecimal(currentPoint.x/displayWidth);
                top = top+(minusScale-bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue());
                bigDecimal = new BigDecimal(currentPoint.y/displayHeight);
                left = left+(1-minusScale-bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue());
            }else if(currentDegrees==270){
                bigDecimal = new BigDecimal(currentPoint.x/displayHeight);
                left = left+bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                bigDecimal = new BigDecimal(currentPoint.y/displayWidth);
                top = top+bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
            }
        }else{
            // With no point yet, each rotation lands on the centred window: a 1920x1080 image
            // gives a 1152x648 crop with offsets 384 and 216, both 0.2 of the image, so at 0
            // degrees top = 0.4 - 0.2 = 0.2 and left = 0.2.
            if(currentDegrees==0){
                int indexY = (imageHeight-cropHeight)/2;
                int indexX = (imageWidth-cropWidth)/2;
                bigDecimal = new BigDecimal(indexY/(float)imageHeight);
                top = (1-minusScale)-bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                bigDecimal = new BigDecimal(indexX/(float)imageWidth);
                left = bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
            }else if(currentDegrees==90){
                int indexX = (imageWidth-cropWidth)/2;
                int indexY = (imageHeight-cropHeight)/2;
                bigDecimal = new BigDecimal(indexX/(float)imageWidth);
                left = (1-minusScale)-bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                bigDecimal = new BigDecimal(indexY/(float)imageHeight);
                top = (1-minusScale)-bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
            }else if(currentDegrees==180){
                int indexY = (imageHeight-cropHeight)/2;
                int indexX = (imageWidth-cropWidth)/2;
                bigDecimal = new BigDecimal(indexY/(float)imageHeight);
                top = bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                bigDecimal = new BigDecimal(indexX/(float)imageWidth);
                left = (1-minusScale)-bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
            }else if(currentDegrees==270){
                int indexX = (imageWidth-cropWidth)/2;
                int indexY = (imageHeight-cropHeight)/2;
                bigDecimal = new BigDecimal(indexX/(float)imageWidth);
                left = bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
                bigDecimal = new BigDecimal(indexY/(float)imageHeight);
                top = bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue();
            }
        }

        // Clamping keeps left and top within 0..1 - minusScale, so the window never samples
        // outside the texture.
        if(left<0){
            left = 0f;
        }

        if(top<0){
            top = 0f;
        }

        if((left+minusScale)>1.0f){
            left = 1f-minusScale;
        }

        if ((top+minusScale)>1.0f){
            top = 1f-minusScale;
        }

        mGPUImageYuvFilter.formatTextureBuffer(left,top,minusScale);
    }

    /**
     * Software path: crops the next I420 frame in memory, scales the crop to the video size,
     * converts it to NV12 and passes the bytes to the encoder.
     */
    private void i420ToNv12(){
        i420Data = dataVector.remove(0);
        int cropWidth = (int)(imageWidth*minusScale)/2*2;//裁剪后的宽
        int cropHeight = (int)(imageHeight*minusScale)/2*2;//裁剪后的高

        if(cropWidth>imageWidth){//裁剪后的宽大于图像的宽，宽=图像的宽
            cropWidth = imageWidth;
        }

        if(cropHeight>imageHeight){//裁剪后的高大于图像的高，高=图像的高
            cropHeight = imageHeight;
        }

        int cropX = (imageWidth-cropWidth)/2;
        int cropY = (imageHeight-cropHeight)/2;

        if(pointVector.size()>0){
            currentPoint = pointVector.remove(0);
        }

        // Only 0 and 270 degrees move the crop for a point, both with one mapping: the x fraction
        // moves it up by that share of the image height, and the y fraction moves it right by that
        // share of the width. For a 1920x1080 image and x 540 on a 1080-wide display, cropY = 216
        // - 540 = -324, clamped to 0.
        if(currentPoint!=null){
            if(currentDegrees==0){
                bigDecimal = new BigDecimal(currentPoint.x/displayWidth);
                cropY = (int) (cropY+(bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue()*imageHeight*-1));
                bigDecimal = new BigDecimal(currentPoint.y/displayHeight);
                cropX = (int) (cropX+(bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue()*imageWidth));
            }else if(currentDegrees==270){
                bigDecimal = new BigDecimal(currentPoint.x/displayWidth);
                cropY = (int) (cropY+(bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue()*imageHeight*-1));
                bigDecimal = new BigDecimal(currentPoint.y/displayHeight);
                cropX = (int) (cropX+(bigDecimal.setScale(3, BigDecimal.ROUND_HALF_UP).floatValue()*imageWidth));
            }

            if(cropX<0){
                cropX = 0;
            }

            if(cropY<0){
                cropY = 0;
            }

            if((cropX+cropWidth)>imageWidth){
                cropX = imageWidth-cropWidth;
            }

            if ((cropY+cropHeight)>imageHeight){
                cropY = imageHeight-cropHeight;
            }
        }

        // Offsets are made even because in 4:2:0 data each 2x2 block of luma shares one chroma
        // sample.
        cropX = cropX/2*2;
        cropY = cropY/2*2;

        // I420 and NV12 take width x height x 3/2 bytes (3110400 for 1920x1080); buffers are
        // reused and reallocated only when a size changes.
        if(nv12Data == null || nv12Data.length!=(videoWidth*videoHeight*3/2)){
            nv12Data = new byte[videoWidth*videoHeight*3/2];
        }
        if(tempData == null || tempData.length!=(cropWidth*cropHeight*3/2)){
            tempData = new byte[cropWidth*cropHeight*3/2];
        }
        if(temp1Data == null || temp1Data.length!=(videoWidth*videoHeight*3/2)){
            temp1Data = new byte[videoWidth*videoHeight*3/2];
        }

        YuvUtil.cropYUV(i420Data,imageWidth,imageHeight,tempData,cropWidth,cropHeight,cropX,cropY);
        YuvUtil.scalei420(tempData,cropWidth,cropHeight,temp1Data,videoWidth,videoHeight, Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS);
        YuvUtil.i420ToNv12(temp1Data,nv12Data,videoWidth,videoHeight);

        // Frames reach the encoder only once prepareEncode has created it; the drop count is reset
        // only when a frame is handed over.
        if(codeVideo!=null){
            codeVideo.encode(nv12Data,removeDataCount);
            removeDataCount = 0;
        }
    }

    /**
     * Muxer callbacks are posted to the handler, so OnHelperListener runs on the handler's thread
     * rather than on the muxer's.
     */
    private CodeBase.OnCodeMediaMuxListener onCodeMediaMuxListener = new CodeBase.OnCodeMediaMuxListener() {
        @Override
        public void onMediaMuxStart() {
            Log.d(TAG, "onMediaMuxStart: ");
        }

        @Override
        public void onMediaMuxError() {
            Log.d(TAG, "onMediaMuxError: ");
            if(yuvEncodeHandler!=null){
                // The error reaches onFailed with this fixed text as its message.
                yuvEncodeHandler.obtainMessage(YuvEncodeHandler.YUV_ON_ERROR,"onMediaMuxError").sendToTarget();
            }
        }

        @Override
        public void onMediaMuxCompleted(String path) {
            Log.d(TAG, "onMediaMuxCompleted: ");
            if(yuvEncodeHandler!=null){
                yuvEncodeHandler.obtainMessage(YuvEncodeHandler.YUV_ON_COMPLETED,path).sendToTarget();
            }
        }
    };
}
