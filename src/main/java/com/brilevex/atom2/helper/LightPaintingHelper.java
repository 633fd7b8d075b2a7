/*
 * Runs a light-painting capture session on the GL camera preview: the first call to
 * takeLightPainting starts capture and the next call stops it. While capturing, the renderer hands
 * frames to a capture listener, which turns them into bitmaps and appends them to a shared queue.
 * A background runnable takes queued frames in order and installs each one as a blend filter on
 * the renderer, while a timer keeps clearing the renderer's stop flag. The first frame after stop
 * switches the preview filter and goes to a thread that scales it to the configured picture size,
 * renders it through ImgRender and writes a JPEG.
 */
package com.brilevex.atom2.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.encoder.CameraRender;
import com.brilevex.atom2.encoder.ControlView;
import com.brilevex.atom2.encoder.ImgRender;
import com.brilevex.atom2.encoder.MyGLSurfaceView;
import com.brilevex.atom2.filter.AddBlendWithContrastFilter2D;
import com.brilevex.atom2.filter.ContrastFilter2D;
import com.brilevex.atom2.filter.GPUImageAddBlendFilter2D;
import com.brilevex.atom2.filter.GPUImageFilter2D;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.atom2.utils.FilterType;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.utils.ImageStruct;
import com.brilevex.common.utils.NDKLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class LightPaintingHelper {
    
    private static final String TAG = "LightPaintingHelper";
    /**
     * The what code posted to lightPaintingHandler on every toggle, with the new capture state as
     * obj.
     */
    private static final int MSG_LIGHT_PAINTING=1001;
    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;
    private Context mContext;
    
	/**
	 * Sampled from M2Camera2 when each session starts; LightPaintThread reads it to choose output
	 * dimensions and render rotation.
	 */
	private int field_nightScene_rotation=0;
    private LightPaintingHandler lightPaintingHandler;
    /**
     * Read on the runnable's and listener's threads; flipping it to false is what makes both of
     * them take their end-of-session paths.
     */
    private boolean isTakingPicture;
    private Timer lightTimer;
    /**
     * Read once per session from account settings; exactly 1f selects the plain add blend, and any
     * other value selects the contrast variants.
     */
    private float lightPaintingStrength;
    /**
     * Vector gives synchronized access; the listener appends and the runnable removes from the
     * head, so frames are blended in capture order.
     */
    private Vector<Bitmap> lightPictureQueue;
    private Matrix rotateMatrix;
    private MyCaptureListner myCaptureListner;
    private Matrix matrix;
    
    public LightPaintingHelper(MyGLSurfaceView mGLSurfaceView, ControlView mControlView, Context mContext) {
        this.mGLSurfaceView = mGLSurfaceView;
        this.mControlView = mControlView;
        this.mContext = mContext;
        lightPaintingHandler = new LightPaintingHandler(this);
        lightPictureQueue = new Vector<>();
        matrix = new Matrix();
        matrix.postScale(-1, 1);   //镜像水平翻转
        // Combined with the preceding scale, a point (x, y) becomes (-x, y) and then (x, -y), so
        // the net transform is a vertical flip.
        matrix.postRotate(180f);
    }

    public boolean isTakingPicture() {
        return isTakingPicture;
    }
    
    /**
     * Toggles the session. Without a surface view, renderer or context it logs and returns before
     * changing any state, and no message is posted.
     */
    public void takeLightPainting(){
        if (mGLSurfaceView == null || mGLSurfaceView.getCameraRender() == null) {
            Log.e(TAG, "takeLightPainting: mGLSurfaceView = "+mGLSurfaceView );
            return;
        }
        if (mContext == null) {
            Log.e(TAG, "takeLightPainting: mContext = null." );
            return;
        }
        if (!isTakingPicture) {
            Log.d(TAG, "takeLightPainting: isLightPainting = false");
            // Cancels any timer left from an earlier session so only one timer writes the
            // renderer's stop flag.
            if (lightTimer != null) {
                lightTimer.cancel();
                lightTimer = null;
            }
            isTakingPicture=true;
            initPictureRotation();
            lightPaintingStrength = Atom2Account.getInstance().userInfo.cameraParameter.lightPaintStrength;
            myCaptureListner = new MyCaptureListner(mGLSurfaceView);
            // Resets the cached size and bitmaps so the new listener allocates its scratch bitmap
            // on its first frame.
            myCaptureListner.prepareListener();
            M2Camera2.getInstance().setAEModeLock(true,false);
            CameraUtils.getInstance().saveMediaPath(false,2,mContext);
            // The listener is prepared, and AE is locked, before it is attached, so the first
            // delivered frame finds a ready listener.
            mGLSurfaceView.getCameraRender().setCaptureListner(myCaptureListner);
            new Thread(new MyLightPaintRunnable(mGLSurfaceView)).start();
            lightTimer = new Timer();
            // Clears the stop-light-paint flag every 40 ms, about 25 times a second, until the
            // runnable or destroy cancels the timer.
            lightTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mGLSurfaceView.getCameraRender().setStopLightPaint(false);
                }
            },0,40);
            CameraUtils.getInstance().createdDirWithPath(CameraUtils.BASE_PATH+"lightPainting"+"/",false);
        }else{
            // Stop branch: the runnable and the listener notice the cleared flag on their next
            // pass; AE lock is called with false to undo the start branch.
            isTakingPicture=false;
            M2Camera2.getInstance().takeShowShutter();
            M2Camera2.getInstance().setAEModeLock(false,false);
        }
        lightPaintingHandler.obtainMessage(MSG_LIGHT_PAINTING,isTakingPicture).sendToTarget();
    }

    /**
     * Consumer loop; it polls the queue without sleeping, so it spins on an empty queue until
     * capture stops.
     */
    private class MyLightPaintRunnable implements Runnable {
        private MyGLSurfaceView myGLSurfaceView;
        public MyLightPaintRunnable(MyGLSurfaceView mGLSurfaceView) {
            this.myGLSurfaceView = mGLSurfaceView;
        }

        @Override
        public void run() {
            // Blend captured frames into the preview until capturing stops and the queue is drained
            while (true){
                // Once capture has stopped, this branch blends at most one more frame before the
                // loop exits; any frames still queued remain in the queue.
                if (lightPictureQueue !=null && lightPictureQueue.size() >=1 ){
                    Bitmap bitmap = lightPictureQueue.get(0);
                    if (lightPaintingStrength==1f) {
                        GPUImageAddBlendFilter2D gpuImageAddBlendFilter2D = new GPUImageAddBlendFilter2D();
                        gpuImageAddBlendFilter2D.setBitmap(bitmap);
                        // Both filter kinds get the same 90-degree rotation.
                        gpuImageAddBlendFilter2D.setRotation(90);
                        myGLSurfaceView.getCameraRender().addFilterInstance(FilterType.LIGHT_PAINTING2D,gpuImageAddBlendFilter2D);
                    } else {
                        AddBlendWithContrastFilter2D filter = new AddBlendWithContrastFilter2D(lightPaintingStrength);
                        filter.setBitmap(bitmap);
                        filter.setRotation(90);
                        myGLSurfaceView.getCameraRender().addFilterInstance(FilterType.ADDBLENDWITHCONTRAST2D, filter);
                    }
                    Log.d(TAG, "takeLightPainting run: lightPictureQueue.size() = " + lightPictureQueue.size());
                    // The head is removed only after its filter has been installed.
                    lightPictureQueue.remove(0);
                    if (!isTakingPicture) {
                        myGLSurfaceView.getCameraRender().setStopLightPaint(true);
                        break;
                    }
                }else{
                    // With an empty queue after stop, the flag is set to false, the opposite of
                    // the value set in the branch above.
                    if (!isTakingPicture) {
                        myGLSurfaceView.getCameraRender().setStopLightPaint(false);
                        break;
                    }
                }
            }
            // Cancelling here keeps the timer from clearing the stop flag after the loop has
            // ended.
            if (lightTimer!=null) {
                lightTimer.cancel();
                lightTimer = null;
            }
        }
    }
    
    /**
     * Writes the bitmap as a JPEG at quality 100; an empty path or null bitmap only logs. The
     * bitmap is recycled only when isRecycle is true and the write finished without an exception.
     */
    public static void saveBitmapFile(Bitmap bitmap,String path, boolean isRecycle){
        if (TextUtils.isEmpty(path) || bitmap == null) {
            Log.e(TAG, "saveBitmapFile: bitmap = "+bitmap+" , filePath = "+path);
            return;
        }
        try {
            File file = new File(path);
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            if (isRecycle) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            Log.e(TAG, "takeLightPainting: saveImage Exception");
            e.printStackTrace();
        }
    }

    /**
     * Turns each frame the renderer delivers into a new destBitmap, which is either queued for
     * blending or, once capture has stopped, saved.
     */
    private class MyCaptureListner implements CameraRender.CaptureListner{

        /**
         * Scratch bitmap reused across int-buffer frames; the size fields record the dimensions it
         * was allocated with.
         */
        private Bitmap preBitmap;
        private Bitmap destBitmap;
        private int bitmapWidth;
        private int bitmapHeight;
        private MyGLSurfaceView myGLSurfaceView;

        public MyCaptureListner(MyGLSurfaceView mGLSurfaceView) {
            this.myGLSurfaceView = mGLSurfaceView;
        }

        public void prepareListener(){
            bitmapWidth=0;
            bitmapHeight=0;
            preBitmap=null;
            destBitmap=null;
        }
        
        /**
         * Only the scratch bitmap is recycled; destBitmap may still be queued or owned by the save
         * thread.
         */
        public void clearListener() {
            if (preBitmap != null && !preBitmap.isRecycled()) {
                preBitmap.recycle();
                preBitmap=null;
            }
        }

        @Override
        public void onFrameCapture(IntBuffer intBuffer,ByteBuffer byteBuffer,int width, int height,boolean isStopLightPaint) {
            System.nanoTime();
            if (intBuffer==null){
                ImageStruct mWaterImage = new ImageStruct();
                NDKLoader. rgbPixel2Bitmap(byteBuffer.array(), width, height, -1, mWaterImage);
                Log.d(TAG, "onFrameCapture:1 "+destBitmap);
                if (destBitmap != null){
                    Log.d(TAG, "onFrameCapture:2 "+destBitmap.isRecycled());
                }
                destBitmap = Bitmap.createBitmap(mWaterImage.width, mWaterImage.height, Bitmap.Config.ARGB_8888);
                IntBuffer mBuffer = IntBuffer.wrap(mWaterImage.image);
                destBitmap.copyPixelsFromBuffer(mBuffer);
            }
            else {
                // A new scratch bitmap is made only when none exists or when width and height both
                // differ from the cached size; a change in just one dimension keeps the old
                // bitmap.
                if (preBitmap == null || (width != bitmapWidth && height != bitmapHeight)) {
                    preBitmap= Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmapWidth=width;
                    bitmapHeight=height;
                }
                
                preBitmap.copyPixelsFromBuffer(IntBuffer.wrap(intBuffer.array()));
                // A fresh flipped copy is made for every frame, so a queued bitmap is not
                // overwritten when the next frame is copied into preBitmap.
                destBitmap = Bitmap.createBitmap(preBitmap, 0, 0, width, height, matrix, true);
            }
            if (isTakingPicture) {
                lightPictureQueue.add(destBitmap);
            } else {
                try {
                    // The target path is the one CameraUtils recorded when saveMediaPath ran at
                    // session start.
                    File file = new File(CameraUtils.getInstance().getCurrentPath());
                    // Restores the preview filter: no filter for strength 1, otherwise a contrast
                    // filter with the session strength.
                    if (lightPaintingStrength==1f) {
                        myGLSurfaceView.getCameraRender().addFilterInstance(FilterType.NONE,null);
                    } else {
                        ContrastFilter2D contrastFilter = new ContrastFilter2D(lightPaintingStrength);
                        contrastFilter.setRotation(90);
                        myGLSurfaceView.getCameraRender().addFilterInstance(FilterType.CONTRASTFILTER2D, contrastFilter);
                    }
                    // Encoding and writing run off this callback on their own thread.
                    new LightPaintThread(file, field_nightScene_rotation,destBitmap).start();
                } catch (Exception e) {
                    Log.e(TAG, "takeLightPainting: saveImage Exception");
                    e.printStackTrace();
                }finally {
                    // Runs whether or not the save thread started: it frees the scratch bitmap,
                    // drops the helper's listener, sets the stop flag and detaches this listener
                    // from the renderer.
                    if (myCaptureListner != null) {
                        myCaptureListner.clearListener();
                        myCaptureListner=null;
                    }
                    myGLSurfaceView.getCameraRender().setStopLightPaint(true);
                    myGLSurfaceView.getCameraRender().setCaptureListner(null);
                }
            }
            }
    }
    /**
     * The rotation is refreshed every session, but rotateMatrix is built only once, with the
     * rotation of the first session.
     */
    private void initPictureRotation(){
	    field_nightScene_rotation= M2Camera2.getInstance().getCurrent_rotation();
        Log.d(TAG, "initPictureRotation : field_nightScene_rotation = "
                +field_nightScene_rotation);
        if (rotateMatrix == null) {
            rotateMatrix = new Matrix();
            rotateMatrix.postRotate(field_nightScene_rotation);
        }
    }

    /**
     * Cancels the timer and drops pending messages; a running consumer thread or save thread is
     * not stopped.
     */
    public void destroy(){
        if (lightTimer!=null) {
            lightTimer.cancel();
            lightTimer = null;
        }

        lightPaintingHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Static, and holds the helper only through a WeakReference, so a queued message does not keep
     * the helper reachable.
     */
    public static class LightPaintingHandler extends Handler {

        private WeakReference<LightPaintingHelper> lightPaintingHelperWeakReference;

        public LightPaintingHandler(LightPaintingHelper lightPaintingHelper) {
            lightPaintingHelperWeakReference=new WeakReference<>(lightPaintingHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            LightPaintingHelper lightPaintingHelper = lightPaintingHelperWeakReference.get();
            if (lightPaintingHelper == null) {
                return;
            }
            int what = msg.what;
            Object obj = msg.obj;
        }
    }

    private class LightPaintThread extends Thread {
        private File file;
        private int current_rotation;
        private Bitmap destBitmap;
        private Bitmap scaleBitmap;

        public LightPaintThread(File file, int current_rotation, Bitmap bitmap) {
            this.file = file;
            this.current_rotation = current_rotation;
            this.destBitmap = bitmap;
            // Starts as the same bitmap and is replaced only when a downscale happens.
            scaleBitmap = bitmap;
        }

        @Override
        public void run() {
            if (file != null && destBitmap != null) {
                file.getAbsolutePath();
                OutputStream fos = null;
                try {
                    // Wait until the shared image renderer is free
                    synchronized (ImgRender.class) {
                        // Polls once a second while the renderer is busy; the class lock stays
                        // held during the sleep, so other threads entering this block wait too.
                        while (ImgRender.getInstance().isPrepare()) {
                            Thread.sleep(1000);
                        }
                        ImgRender.getInstance().setPrepare(true);
                    }
                    fos = new FileOutputStream(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    // fos is assigned only at the last step of the try, so any exception here
                    // leaves it null and the thread returns.
                    ImgRender.getInstance().setPrepare(false);
                    if (fos == null) {
                        return;
                    }
                }

                CameraSize cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSize();
                // Downscales only when the pixel count is above the configured picture size. For
                // example, a 3000x4000 bitmap against 3264x2448 takes the else branch: scaleX =
                // 3264/4000 = 0.816 and scaleY = 2448/3000 = 0.816, which gives 2448x3264.
                if (destBitmap.getWidth() * destBitmap.getHeight() > cameraSize.getWidth() * cameraSize.getHeight()) {
                    Matrix size_matrix = new Matrix();
                    float scaleX, scaleY;
                    if (destBitmap.getWidth() > destBitmap.getHeight()) {
                        scaleX = cameraSize.getWidth() * 1.0f / destBitmap.getWidth() * 1.0f;
                        scaleY = cameraSize.getHeight() * 1.0f / destBitmap.getHeight() * 1.0f;
                        Log.d(TAG, "LightPaintThread-run: 11111111111 scaleX = " + scaleX + " , scaleY = " + scaleY);
                    } else {
                        scaleX = cameraSize.getWidth() * 1.0f / destBitmap.getHeight() * 1.0f;
                        scaleY = cameraSize.getHeight() * 1.0f / destBitmap.getWidth() * 1.0f;
                        Log.d(TAG, "LightPaintThread-run: 22222222222  scaleX = " + scaleX + " , scaleY = " + scaleY);
                    }
                    size_matrix.postScale(scaleX, scaleY);
                    scaleBitmap = Bitmap.createBitmap(destBitmap, 0, 0, destBitmap.getWidth(), destBitmap.getHeight(), size_matrix, false);
                }
                Log.d(TAG, "LightPaintThread-run:  newBitmap = " + scaleBitmap);
                // Falls back to the unscaled bitmap if no scaled one is available.
                if (scaleBitmap == null) {
                    scaleBitmap = destBitmap;
                }
                // Used as 100 - quality*20 for the JPEG, so settings 0, 1 and 2 give 100, 80 and
                // 60.
                int quality = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality();

                // These read the helper's field_nightScene_rotation, not the current_rotation
                // stored in this thread. At rotation 0 or 180 the sides swap, so a 2448x3264
                // bitmap gives width 3264 and height 2448.
                int width = (field_nightScene_rotation == 0 || field_nightScene_rotation == 180) ? scaleBitmap.getHeight() : scaleBitmap.getWidth();
                int height = (field_nightScene_rotation == 0 || field_nightScene_rotation == 180) ? scaleBitmap.getWidth() : scaleBitmap.getHeight();
                boolean isLeftLabel = field_nightScene_rotation == 90 || field_nightScene_rotation == 270;
                boolean isHorizontal = (field_nightScene_rotation == 90 || field_nightScene_rotation == 270) ? false : true;
                // Adds a quarter turn and wraps 360 to 0, so 0 gives 90, 90 gives 180 and 270
                // gives 0.
                int rotation = field_nightScene_rotation + 90;
                if (rotation == 360) {
                    rotation = 0;
                }
                GPUImageFilter2D gpuImageFilter2D = new GPUImageFilter2D();
                ImgRender.getInstance().prepare(scaleBitmap, false, rotation, isLeftLabel, isHorizontal, width, height, null, gpuImageFilter2D,false,null);
                Bitmap bitmap = null;
                // Retries draw until it returns a bitmap, with no limit and no pause.
                while (bitmap == null) {
                    bitmap = ImgRender.getInstance().draw();
                }
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100 - quality * 20, fos);
                ImgRender.getInstance().release();
                bitmap.recycle();
                // When no downscale happened, destBitmap and scaleBitmap are the same object.
                destBitmap.recycle();
                scaleBitmap.recycle();
                try {
                    // The stream is flushed and closed only after rendering is released and the
                    // bitmaps are recycled.
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
