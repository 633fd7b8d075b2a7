/*
 * Runs a light-field burst capture: it takes one JPEG per focus step, writes each to its own
 * indexed path, and optionally re-renders the saved files through a GPU filter on a worker thread
 * before notifying a listener. When the camera reports a focus distance, each step moves the lens
 * to an evenly spaced distance. Otherwise each step touch-focuses on the next cell of a screen
 * grid. Control runs in a loop: takeMoveFocus, then focus callbacks or handler messages trigger
 * the shot, then onJpegImageAvailable, saveJPEGImage and takeMoveFocusContinue, which either
 * starts the next step or posts the close message that ends in closeOutputStream. The flags and
 * the queue of saved files are read from the UI handler, camera callbacks and the worker thread
 * without a common lock.
 */
package com.brilevex.atom2.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.TotalCaptureResult;
import android.media.ExifInterface;
import android.media.Image;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brilevex.atom2.camera2.LightFieldPictureInfo;
import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.encoder.ControlView;
import com.brilevex.atom2.encoder.ImgRender;
import com.brilevex.atom2.encoder.MyGLSurfaceView;
import com.brilevex.atom2.encoder.preview_thread.PreviewThread;
import com.brilevex.atom2.filter.GPUImageFilter2D;
import com.brilevex.atom2.filter.MagicBeauty2D;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.snoppaeditor.utils.ExifInterfaceInfo;
import com.brilevex.common.model.atom2.Atom2Account;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Vector;

public class LightFieldHelper {
    private static final String TAG = "LightFieldHelper";

    /*消息*/
    private static final int MSG_MOVE_FOCUS = 1002;
    /**
     * Ends a burst: restores focus and ISO/exposure, then runs closeOutputStream. Posted by
     * takeMoveFocusContinue once every step has been taken.
     */
    private static final int MSG_NIGHT_SCENE_CLOSE_OUTPUTSTREAM = 1008;


    /**
     * Carries a Boolean in obj: true locks focus (the path with no usable maximum focal length),
     * false captures at focus_distance.
     */
    private static final int MSG_FIELD_TAKE_PICTURE = 1006;
    /**
     * Fallback posted after a focal move so the shot is taken even if the lens never reports a
     * distance within tolerance.
     */
    private static final int MSG_FIELD_TIME_OUT = 1010;
    /**
     * Posted three seconds after a touch-focus completes, to cancel auto focus and return to
     * continuous focusing.
     */
    private static final int MSG_CONTINUE_FOCUS_RESET= 1011;


    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;
    private Context mContext;

    private LightFieldHandler lightFieldHandler;
    private OnTakePictureListener onTakePictureListener;


    //合成状态
    private boolean isAbnormalDestroy;
    /**
     * Number of JPEGs written in the current burst; reset only when a burst starts at index 0.
     */
    private int pictureThreadCount = 0;
    /**
     * Expected number of JPEGs in the burst, copied from lightFieldCount on each step;
     * saveJPEGImage compares pictureThreadCount against it.
     */
    private int pictureThreadAllCount = 0;
    private int takePictureMode = 0;

    private byte[] nv21;
    /**
     * Index of the next focus step. takeMoveFocus reads it to place the focus and then increments
     * it, so it equals the number of steps already started.
     */
    private int focusIndexs = 0;
    /**
     * Number of focus steps per burst. It is re-read from the account settings on every step and
     * defaults to 6 or 10 when the setting is 0.
     */
    private int lightFieldCount = 6;
    /**
     * True from the first takeMoveFocus until closeOutputStream. The worker thread keeps polling
     * while it is set, and touch focusing from outside the burst is refused.
     */
    private boolean isTakingPicture;

    /**
     * Target lens focus distance for the current step; also passed to takePicture and compared
     * against reported distances.
     */
    private float focus_distance = 0;

    private Matrix rotateMatrix;
    /**
     * Queue of saved files waiting for GPU re-rendering. It is filled by saveJPEGImage and drained
     * from the front by the worker thread.
     */
    private Vector<LightFieldPictureInfo> pictureInfoVector;

    /**
     * Device rotation sampled at the start of each step; the worker passes it, negated, to the
     * renderer on some devices.
     */
    private int field_nightScene_rotation = 0;
    /**
     * Start time of an unfinished auto-focus scan, or -1 when no scan is being timed.
     */
    private long focusTime = -1;
    /**
     * True while the re-render worker thread is alive, so that saveJPEGImage starts at most one
     * worker at a time.
     */
    private boolean startRotate = false;
    /**
     * Set once a focus scan has been seen. It makes a later FOCUSED_LOCKED result count as
     * completion and stops setFocusAndMeteringArea from issuing another focusOnTouch.
     */
    private boolean autoFocus = false;

    public LightFieldHelper(MyGLSurfaceView mGLSurfaceView,ControlView mControlView,Context mContext){
        this.mGLSurfaceView = mGLSurfaceView;
        this.mControlView = mControlView;
        this.mContext = mContext;
        lightFieldHandler = new LightFieldHandler(this);
        pictureInfoVector = new Vector<>();
    }

    public void setOnTakePictureListener(OnTakePictureListener onTakePictureListener) {
        this.onTakePictureListener = onTakePictureListener;
    }

    /**
     * Static handler that holds the helper only weakly, so pending delayed messages do not keep it
     * alive; messages that arrive after it is collected are dropped.
     */
    public  static class LightFieldHandler extends Handler{
        private WeakReference<LightFieldHelper> lightFieldHelperWeakReference;
        public LightFieldHandler(LightFieldHelper lightFieldHelper){
            lightFieldHelperWeakReference = new WeakReference<>(lightFieldHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            LightFieldHelper lightFieldHelper = lightFieldHelperWeakReference.get();
            if (lightFieldHelper == null) {
                return;
            }
            int what = msg.what;
            Object obj = msg.obj;
            switch (what){
                case MSG_FIELD_TAKE_PICTURE:
                    // obj is a boxed Boolean from obtainMessage, so it unboxes directly; a message
                    // without obj would fail here.
                    boolean type = (boolean) msg.obj;
                    if(type){
                        M2Camera2.getInstance().lockFocus();
                    }else {
                        // The capture taken here is delivered back through
                        // onCamera2ImageDataListener, which continues the burst.
                        M2Camera2.getInstance().takePicture(3, false, lightFieldHelper.focus_distance);
                    }
                    break;
                // No in-range distance arrived in time, so the picture is taken at whatever focus
                // the lens has reached.
                case MSG_FIELD_TIME_OUT:
                    lightFieldHelper.lightFieldHandler.obtainMessage(MSG_FIELD_TAKE_PICTURE, false).sendToTarget();
                    break;
                // Sent at the start and end of each burst but carries no action.
                case MSG_MOVE_FOCUS:
                    break;
                case MSG_NIGHT_SCENE_CLOSE_OUTPUTSTREAM:
                    // Read but not used below; focus is always unlocked and the ISO settings
                    // restored.
                    boolean isContinue = (boolean) msg.obj;
                    M2Camera2.getInstance().unlockFocus(true);

                    // With auto ISO configured for ordinary shooting, the camera is put back to
                    // minimum ISO in auto mode if the burst left it manual. Otherwise the stored
                    // manual ISO and exposure time are re-applied.
                    if (Atom2Account.getInstance().userInfo.cameraParameter.ordinaryIsAutoIso) {
                        if (!Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso()) {
                            int min_isoValue = Atom2Account.getInstance().userInfo.camera2Parameters.getMin_isoValue();
                            M2Camera2.getInstance().setISOMode(min_isoValue,true,true);
                        }
                    }else {
                        int iso = Atom2Account.getInstance().userInfo.cameraParameter.ordinaryIso;
                        long exposureTime = Atom2Account.getInstance().userInfo.cameraParameter.ordinaryExposureTime;
                        Atom2Account.getInstance().userInfo.camera2Parameters.setExposure_time(exposureTime);
                        M2Camera2.getInstance().setISOMode(iso,false,true);
                    }
                    // Runs last, after the camera exposure state has been restored.
                    lightFieldHelper.closeOutputStream();
                    break;
                // Only reached through the delayed post from CameraAutoFocusCallBack;
                // setFocusAndMeteringArea removes it when a new touch focus starts.
                case MSG_CONTINUE_FOCUS_RESET:
                    lightFieldHelper.continuousFocusReset();
                    break;
            }
        }
    }

    /**
     *  1、赋值对焦距离
     *  2、拍照
     */
    public void takeMoveFocus(){
        // Each step clears the abnormal-exit flag; destroy sets it again if needed.
        isAbnormalDestroy = false;
        if(mContext == null){
            Log.e(TAG, "takeMoveFocus: mContext = null" );
                return;
        }

        if(mGLSurfaceView == null){
            Log.e(TAG, "takeMoveFocus: mGLSurfaceView = null" );
            isTakingPicture = false;
            return;
        }

        // Samples the current device rotation for this step's image.
        initPictureRotation();
        // Only the first step of a burst resets the saved-file counter; later steps keep counting.
        if(focusIndexs == 0) {
            pictureThreadCount = 0;
        }
        // Must be set before focusing starts, because the focus callbacks only advance the burst
        // while it is true.
        isTakingPicture = true;
        takePictureMode = 1;
        M2Camera2.getInstance().setShowShutter(false);
        // Registers under TAG so captured JPEGs come to saveJPEGImage; takeMoveFocusContinue
        // unregisters it at the end of the burst.
        M2Camera2.getInstance().setOnCamera2ImageDataListener(TAG,onCamera2ImageDataListener);
        CameraUtils.getInstance().setShowSaveToast(false);
        // 创建文件夹
        CameraUtils.getInstance().saveMediaPath(false,1,mContext);

        Log.d(TAG, "takeMoveFocus: CameraUtils.getInstance().getCurrentPath() = "+CameraUtils.getInstance().getCurrentPath());

        // Gives the output path for this index, so each step writes its own file.
        CameraUtils.getInstance().setLightFieldPath(focusIndexs);

        // Records the burst's common path prefix once, so an interrupted burst can be found later.
        saveAbnormalFieldPath(true);
        Log.d(TAG, "takeMoveFocus: "+focusIndexs +" , "+CameraUtils.getInstance().getCurrentPath());
        // A stored value of 0 means unset. It is replaced by 6 when the maximum focal length is 0
        // and by 10 otherwise, and the choice is written back to the settings.
        lightFieldCount = Atom2Account.getInstance().userInfo.cameraParameter.lightFieldCount;

        if(lightFieldCount == 0) {
            if(Atom2Account.getInstance().userInfo.camera2Parameters.getMax_focal_length() == 0) {
                lightFieldCount = 6;
            }else {
                lightFieldCount = 10;
            }
            Atom2Account.getInstance().userInfo.cameraParameter.lightFieldCount = lightFieldCount;
        }

        // A null current distance means the camera gives no focus distance, so focus is chosen by
        // touching grid points instead of moving the lens.
        if(M2Camera2.getInstance().getCurrentDistance() == null) {
            int width = Atom2Account.getInstance().userInfo.camera2Parameters.getSurfaceSize().getWidth();
            int height = Atom2Account.getInstance().userInfo.camera2Parameters.getSurfaceSize().getHeight();
            // Columns are fixed at three. With width 1080: x = 180 + 360*(index%3), giving 180,
            // 540 and 900. The divisions are integer divisions, done before the float conversion.
            float x = width/6+(width/3)*(focusIndexs%3);
            // Rows are ceil(count/3), computed as (count+2)/3. With 6 steps and height 1920 there
            // are 2 rows, so y = 480 + 960*(index/3), giving 480 or 1440. Index 4 focuses at (540,
            // 1440).
            float y = (height/(((lightFieldCount+2)/3)*2))+(height/((lightFieldCount+2)/3))*(focusIndexs/3);
            setFocusAndMeteringArea(x,y,true);
        }else {
            // Locks auto exposure so that every focus step is shot at the same exposure.
            M2Camera2.getInstance().setAEModeLock(true,true);
            Float max_focal_length = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_focal_length();
            if(max_focal_length != null && max_focal_length > 0){
                // Spaces the steps evenly up to the maximum. With maximum 10 and 10 steps, index 0
                // gives 1.0 and index 9 gives 10.0. The index is read before the increment below.
                focus_distance = (max_focal_length / lightFieldCount) * (focusIndexs+1);
                Log.d(TAG, "takeMoveFocuss: "+  focus_distance +" , "+ focusIndexs  +" , "+lightFieldCount);

                // When the current distance is 0, no callback is attached and the shot relies only
                // on the 500 ms timeout.
                if (M2Camera2.getInstance().getCurrentDistance() == 0){
                    M2Camera2.getInstance().setFocalLength(focus_distance,false,null);
                    lightFieldHandler.sendEmptyMessageDelayed(MSG_FIELD_TIME_OUT,500);
                }else {
                    // The timeout is posted before the focal move, so the callback's
                    // removeMessages can cancel it once the lens reports a distance in range.
                    lightFieldHandler.sendEmptyMessageDelayed(MSG_FIELD_TIME_OUT,1000);
                    M2Camera2.getInstance().setFocalLength(focus_distance,false,new FocalSessionCaptureStatusCallback());
                }
            }else {
                // No usable maximum focal length, so focus is locked instead of stepped.
                lightFieldHandler.obtainMessage(MSG_FIELD_TAKE_PICTURE, true).sendToTarget();
            }
        }

        // Kept equal to the step count so saveJPEGImage can detect the last file.
        pictureThreadAllCount = lightFieldCount;
        // Incremented synchronously, before any capture arrives, so takeMoveFocusContinue sees the
        // number of steps already started.
        focusIndexs++;
        lightFieldHandler.obtainMessage(MSG_MOVE_FOCUS, true).sendToTarget();
        // Fired once per step, not once per burst.
        if(onTakePictureListener != null) {
            onTakePictureListener.onTake();
        }

    }


    /**
     * 所有焦段拍完后收尾，否则继续拍下一张
     */
    public void takeMoveFocusContinue(){
        Log.d(TAG, "takeMoveFocusContinue: "+focusIndexs +" , "+lightFieldCount);
        // All steps have been started. Otherwise the next step starts at the end.
        if(focusIndexs == lightFieldCount){
            focusIndexs = 0;
            CameraUtils.getInstance().setShowSaveToast(true);
            // The grid-focus path finishes here: shutter feedback, focus unlock, completion
            // callback, and the flag cleared. The focal-distance path reports completion later in
            // closeOutputStream.
            if(M2Camera2.getInstance().getCurrentDistance() == null){
                M2Camera2.getInstance().takeShowShutter();
                M2Camera2.getInstance().unlockFocus(true);
                if(onTakePictureListener != null) {
                    onTakePictureListener.onCompleted();
                }
                isTakingPicture = false;
            }
            // Restores the user's focal length, releases the AE lock and stops receiving JPEGs
            // before the close message runs.
            float focal_length = Atom2Account.getInstance().userInfo.camera2Parameters.getFocal_length();
            M2Camera2.getInstance().setFocalLength(focal_length,false,null);
            M2Camera2.getInstance().setAEModeLock(false,false);
            M2Camera2.getInstance().setOnCamera2ImageDataListener(TAG, null);
            lightFieldHandler.obtainMessage(MSG_MOVE_FOCUS, false).sendToTarget();
            // Deferred to the handler, so the finishing work runs after the current save or
            // callback has returned.
            lightFieldHandler.obtainMessage(MSG_NIGHT_SCENE_CLOSE_OUTPUTSTREAM, true).sendToTarget();
            return;
        }
        // Returns without waiting; the next step's JPEG arrives later through the listener.
        takeMoveFocus();
    }


    /**
     * Only JPEG output is handled; DNG deliveries are ignored.
     */
    private M2Camera2.OnCamera2ImageDataListener onCamera2ImageDataListener = new M2Camera2.OnCamera2ImageDataListener() {
        @Override
        public void onJpegImageAvailable(byte[] data) {
            saveJPEGImage(data);
        }

        @Override
        public void onDngImageAvailable(DngCreator dngCreator, Image image) {

        }
    };

    /**
     * Writes one capture to the path set for the current step, counts it, optionally queues it for
     * re-rendering, then advances the burst. The path must be read before takeMoveFocusContinue
     * moves to the next index.
     */
    public void saveJPEGImage(byte[] data) {
        if(data == null){
            Log.d(TAG, "saveJPEGImage: data = null");
            return;
        }
        String path = CameraUtils.getInstance().getCurrentPath();
        File saved = new File(path);

        OutputStream stream = null;

        try {
            Log.d(TAG, "takeMoveFocusContinue_saveJPEGImage: pictureThreadCount = "+pictureThreadCount);
            boolean isOK = true;
            // An existing file is overwritten; only a failed create aborts the save, and that
            // return skips the counting and continuation below.
            if (!saved.exists()) {
                isOK = saved.createNewFile();
                Log.d(TAG, "MSG_SAVE_PICTURE: isOK = " + isOK);
            }
            if (!isOK) {
                Log.e(TAG, "MSG_SAVE_PICTURE : file created fail");
                return;
            }
            stream = new FileOutputStream(saved);
            Log.e(TAG, "run: path =" + path);
            stream.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.flush();
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Counted even if the write threw, because the exception is only logged.
        pictureThreadCount++;

        // Re-rendering is needed only for the beauty filter or the anamorphic-lens setting. The
        // first queued file starts the worker thread.
        if( CameraUtils.getInstance().isBeautyFilter() || Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens){
            LightFieldPictureInfo info = new LightFieldPictureInfo(path);
            pictureInfoVector.add(info);
            if (!startRotate){
                rotateLocalYuvImg();
                startRotate = true;
            }
        }

        //  保存完成
        takeMoveFocusContinue();

        // Runs after takeMoveFocusContinue, so on the last file the close message is already
        // posted. Without re-rendering the listener is told composition has ended here; otherwise
        // the worker thread tells it.
        if (pictureThreadCount == pictureThreadAllCount) {
            M2Camera2.getInstance().takeShowShutter();
            // Both conditions are checked again because the settings may have changed since the
            // file was queued.
            if(!CameraUtils.getInstance().isBeautyFilter()
                    && !Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens) {
                if(onTakePictureListener != null) {
                    onTakePictureListener.onComposedEnd();
                }
            }
            takePictureMode = 0;
        }
    }


    /**
     * 开启线程处理拍照图片，队列图片不为空不结束线程
     */
    private void rotateLocalYuvImg(){
        // Worker loop: it waits while the queue is empty and capture continues, and ends once the
        // queue is empty and capture has stopped. For each file it decodes, renders through the
        // GPU filter and overwrites the same path at the chosen JPEG quality, keeping the original
        // EXIF.
        new Thread(new Runnable() {
            private ExifInterfaceInfo exifInterfaceInfo;
            @Override
            public void run() {
                while (true) {
                    if (pictureInfoVector.size() < 1 ){
                        // Spins without sleeping until more files arrive or capture ends.
                        if (isTakingPicture){
                            continue;
                        }else {
                            startRotate = false;
                        }
                        break;
                    }else {
                        // On an abnormal exit the queued files are left as captured and the worker
                        // stops.
                        if (isAbnormalDestroy){
                            // 退出APP时不需要合成照片
                            saveAbnormalFieldPath(true);
                            startRotate = false;
                            break;
                        }
                        // 判断 imgRender是否在处理
                        synchronized (ImgRender.class) {
                            // The isPrepare flag on the shared renderer acts as a cross-thread
                            // lock. It is polled once a second, and the class monitor makes the
                            // check-and-set atomic against other users that lock the same class.
                            while (ImgRender.getInstance().isPrepare()){
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Claimed before use; the finally block's release and the null-bitmap
                            // path hand it back.
                            ImgRender.getInstance().setPrepare(true);
                        }
                        // 获取这一张照片
                        LightFieldPictureInfo remove = pictureInfoVector.remove(0);
                        OutputStream stream = null;
                        try {
                            // 将路径传给绘制部分  使用矩阵运算进行合成绘制
                            ExifInterface exifInterface = new ExifInterface(remove.getPath());
                             // EXIF is read from the original file before it is deleted, so it can
                             // be copied onto the rewritten JPEG.
                             exifInterfaceInfo = new ExifInterfaceInfo(exifInterface);
                            Bitmap bitmap = BitmapFactory.decodeFile(remove.getPath());
                            // An undecodable file is skipped. The continue still runs the finally
                            // block, so the renderer is released as well.
                            if(bitmap == null){
                                // 释放资源

                                ImgRender.getInstance().setPrepare(false);
                                // The file has already been removed from the queue, so it stays in
                                // its captured form.
                                continue;
                            }

                            // Quality levels map to 100 - 20*level, so level 0 gives 100 and level
                            // 2 gives 60.
                            int currentPictureQuality = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality();
                            int rotation = field_nightScene_rotation;
                            GPUImageFilter2D gpuImageFilter2D;
                            if(CameraUtils.getInstance().isBeautyFilter()) {
                                gpuImageFilter2D = new MagicBeauty2D();
                            }else {
                                gpuImageFilter2D = new GPUImageFilter2D();
                            }
                            // On this brand the image is counter-rotated by the sampled device
                            // rotation; on other devices no rotation is passed.
                            if(Build.BRAND.toLowerCase(Locale.US).contains("xiaomi")){
                                ImgRender.getInstance().prepare(bitmap,false,rotation*-1,false,true,bitmap.getWidth(),bitmap.getHeight(),null,
                                        gpuImageFilter2D,!CameraUtils.getInstance().isBeautyFilter(),null);
                            }else {
                                ImgRender.getInstance().prepare(bitmap,false,0,false,true,bitmap.getWidth(),bitmap.getHeight(),null,gpuImageFilter2D,
                                        !CameraUtils.getInstance().isBeautyFilter(),null);
                            }

                            // Polls until the renderer returns a bitmap, with no limit on
                            // attempts.
                            Bitmap draw = ImgRender.getInstance().draw();
                            while (draw == null){
                                draw = ImgRender.getInstance().draw();
                            }

                            Log.d(TAG, "rotateLocalYuvImg : " + remove.getPath());
                            // The file is deleted and recreated so the rendered JPEG replaces the
                            // captured one at the same path.
                            File file = new File(remove.getPath());
                            file.delete();
                            file.createNewFile();
                            stream = new FileOutputStream(file);
                            draw.compress(Bitmap.CompressFormat.JPEG, 100- currentPictureQuality*20,stream);
                            // Opened after the new JPEG bytes are written, so the copied EXIF
                            // attributes are saved into the rendered file.
                            ExifInterface outputExif =new ExifInterface(remove.getPath());
                            exifInterfaceInfo.copyExifInterFace(outputExif);
                            outputExif.saveAttributes();
                            stream.flush();
                            stream.close();


                            draw.recycle();
                            bitmap.recycle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // 释放资源
                            ImgRender.getInstance().release();
                            if (stream != null) {
                                try {
                                    stream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        Log.i(TAG, "rotate img:" + remove.getPath());
                    }
                }
                Log.d(TAG, "run-----------------------------------------: "+onTakePictureListener);
                // Reports the end of composition after all queued files are processed, or after
                // the worker stops because of an abnormal exit.
                if(onTakePictureListener != null) {
                    onTakePictureListener.onComposedEnd();
                }
            }
                                    }).start();
    }

    private void initPictureRotation(){
        field_nightScene_rotation = M2Camera2.getInstance().getCurrent_rotation();
        Log.d(TAG, "initPictureRotation : field_nightScene_rotation = " + field_nightScene_rotation);
        // The matrix is created only once, from the rotation sampled on the first call.
        if (rotateMatrix == null) {
            rotateMatrix = new Matrix();
            rotateMatrix.postRotate(field_nightScene_rotation);
        }
    }

    /**
     * If capture or re-rendering is in progress, the exit is flagged as abnormal. Pending messages
     * are dropped, and an active burst is forced into its finishing branch by setting the index to
     * the configured count.
     */
    public void destroy(){
        if (isTakingPicture){
            isAbnormalDestroy = true;
        }else if(startRotate){
            isAbnormalDestroy = true;
        }else {
            isAbnormalDestroy = false;
        }
        // Also cancels any pending timeout or close message. For an active burst,
        // takeMoveFocusContinue below posts a fresh close message.
        lightFieldHandler.removeCallbacksAndMessages(null);
        if(isTakingPicture){
            focusIndexs = Atom2Account.getInstance().userInfo.cameraParameter.lightFieldCount;
            takeMoveFocusContinue();
        }
    }

    public interface OnTakePictureListener{
        void onTake();
        void onComposedStart();
        void onComposedEnd();
        void onCompleted();
    }

    /**
     * With true, stores the current path up to and including its last '-' as the burst prefix,
     * unless one is already stored; "a/b-2.jpg" gives "a/b-". With false, clears it.
     */
    private void saveAbnormalFieldPath(boolean isSave){
        Log.d(TAG, "saveAbnormalFieldPath: isSave = "+isSave);
        if(isSave){
            if(Atom2Account.getInstance().userInfo.cameraParameter.abnormalfieldPath != null) {
                return;
            }
            String currentPath = CameraUtils.getInstance().getCurrentPath();
            // A path with no '-' stores no prefix.
            int index = currentPath.lastIndexOf("-");
            if(index == -1){
                return;
            }
            String fieldPath = currentPath.substring(0,index+1);
            Log.d(TAG, "saveAbnormalFieldPath: "+currentPath+" , "+fieldPath);
            Atom2Account.getInstance().userInfo.cameraParameter.abnormalfieldPath = fieldPath;
        }else {
            // Called on a normal finish, so no interrupted burst is left recorded.
            Atom2Account.getInstance().userInfo.cameraParameter.abnormalfieldPath = null;
        }
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    /**
     * Starts a touch focus at view coordinates. While a burst is running, only calls with isSet
     * true (from takeMoveFocus) are accepted. The result comes back through
     * CameraAutoFocusCallBack.
     */
    public void setFocusAndMeteringArea(float x, float y,boolean isSet){
        if (!M2Camera2.getInstance().isCameraConfig()) {
            Log.e(TAG, "setFocusAndMeteringArea: M2Camera2.getInstance().isCameraConfig() = false" );
            return;
        }
        // Touch focusing by the user is blocked during a burst, so it cannot disturb the steps.
        if(isTakingPicture && !isSet){
            Log.e(TAG, "setFocusAndMeteringArea: isTakingPicture = true" );
            return;
        }

        if (mControlView == null){
            Log.e(TAG, "setFocusAndMeteringArea: mControlView = null" );
            return;
        }

        int focuMode = Atom2Account.getInstance().userInfo.camera2Parameters.getFocuMode();
        // Camera id 1 is treated as the front camera; each camera has its own focus-support flag.
        boolean isFront = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
        boolean isChecked;
        if (isFront) {
            isChecked = Atom2Account.getInstance().userInfo.camera2Parameters.isSupportFrontFocus();
        } else {
            isChecked = Atom2Account.getInstance().userInfo.camera2Parameters.isSupportBackFocus();
        }

        // Nothing happens unless the camera supports focusing and the focus mode is non-zero. In
        // that case the camera is not told to focus, and the completion callback never advances
        // the burst.
        if (isChecked && focuMode != 0) {
            // If a scan is already running, no new focus request is sent, but the focus indicator
            // is still restarted.
            if(!autoFocus) {
                boolean     is = M2Camera2.getInstance().focusOnTouch(x, y, mControlView.getWidth(), mControlView.getHeight(), new CameraAutoFocusCallBack(mControlView));
                if (!is) {
                    return;
                }
            }
            // Starts the on-screen focus indicator and cancels a pending reset from an earlier
            // focus.
            mControlView.setStart_focus_time(System.currentTimeMillis(), true,x, y);
            lightFieldHandler.removeMessages(MSG_CONTINUE_FOCUS_RESET);
        }
        // Restarts the two-second scan timer for this focus request.
        focusTime = -1;
    }

    private void continuousFocusReset() {
        M2Camera2.getInstance().cancelAutoFocus();
    }

    /**
     * Finishes a burst after the camera state is restored. It clears the interrupted-burst record
     * unless the exit was abnormal, reports composition start if the worker is running, and
     * reports completion for the focal-distance path. It then stops preview tracking and resets
     * the burst flag and index.
     */
    private void closeOutputStream(){
        boolean isAutoIso = Atom2Account.getInstance().userInfo.camera2Parameters.isAutoIso();
        // After an abnormal exit the recorded prefix is kept, so the unfinished burst can still be
        // found.
        if(!isAbnormalDestroy){
            saveAbnormalFieldPath(false);
        }
        Log.d(TAG, "closeOutputStream: isAutoIso = "+isAutoIso);
        if(startRotate){
            if(onTakePictureListener != null && !isAbnormalDestroy) {
                onTakePictureListener.onComposedStart();
            }
        }
        // The grid-focus path already reported completion in takeMoveFocusContinue, so only the
        // focal-distance path reports it here.
        if(onTakePictureListener != null && M2Camera2.getInstance().getCurrentDistance() != null) {
            onTakePictureListener.onCompleted();
        }
        PreviewThread.getInstance().stopTracking();
        if(mGLSurfaceView != null && mGLSurfaceView.getCameraRender() != null){
            mGLSurfaceView.getCameraRender().stopPreviewThread();
        }else {
            Log.e(TAG, "closeOutputStream: mGLSurfaceView = null" );
        }
        PreviewThread.getInstance().setOnPixelReaderListener(null);
        // Cleared last, which lets the worker thread stop once its queue is empty.
        isTakingPicture = false;
        focusIndexs = 0;
    }

    /**
     * Reads the auto-focus state of each completed capture. A lock, or a scan that lasts past two
     * seconds, lets the burst take the current step. A failed lock repeats the step. Outside a
     * burst it only unlocks focus.
     */
    private class CameraAutoFocusCallBack extends CameraCaptureSession.CaptureCallback implements Camera.AutoFocusCallback{
        private ControlView myControlView;

        public CameraAutoFocusCallBack(ControlView mControlView) {
            this.myControlView = mControlView;
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Log.d(TAG, "onAutoFocus: success : "+success);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            Integer value = result.get(CaptureResult.CONTROL_AF_STATE);
            Integer value1 = result.get(CaptureResult.CONTROL_AE_STATE);
            Log.d(TAG, "onCaptureCompleted:222 "+value+" , "+autoFocus);

            // A null AF state is treated as success. FOCUSED_LOCKED counts only after a scan was
            // seen, and with autoFocus false that state matches no branch and is ignored.
            if (value == null || (autoFocus && value == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)) {
                myControlView.setStart_focus_time(0,true);
                myControlView.clearFocusRect();
                autoFocus = false;
                if(isTakingPicture){
                    M2Camera2.getInstance().setCameraConfig(true);
                    CameraUtils.getInstance().handlerTakeMoveFocus(focusIndexs);
                }else {
                    M2Camera2.getInstance().unlockFocus(false);
                    M2Camera2.getInstance().setCameraConfig(true);
                }
                // Returns to continuous focus three seconds after a successful touch focus.
                lightFieldHandler.sendEmptyMessageDelayed(MSG_CONTINUE_FOCUS_RESET,3000);
            } else if (value == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN
                    || value == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                // The scan timer starts at the first scanning or inactive result and is reset to
                // -1 by setFocusAndMeteringArea.
                if(focusTime == -1){
                    focusTime = System.currentTimeMillis();
                }
                // 对焦超过2秒仍未完成则直接拍下一张
                if((System.currentTimeMillis() - focusTime) > 2000){
                    myControlView.setStart_focus_time(0,true);
                    myControlView.clearFocusRect();
                    autoFocus = false;
                    // Outside a burst, focus is just unlocked and the camera marked configured
                    // again.
                    if(isTakingPicture){
                        // The shot for this index is taken at the current focus instead of
                        // retrying, and the focus timer is reset.
                        focusTime = -1;
                        M2Camera2.getInstance().setCameraConfig(true);
                        CameraUtils.getInstance().handlerTakeMoveFocus(focusIndexs);
                    }else {
                        M2Camera2.getInstance().unlockFocus(false);
                        M2Camera2.getInstance().setCameraConfig(true);
                    }
                }else {
                    autoFocus = true;
                }
            }else if(value == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED){
                // The lens failed to lock on this point.
                myControlView.setStart_focus_time(0,true);
                myControlView.clearFocusRect();
                autoFocus = false;
                if(isTakingPicture){
                    // Stepping the index back makes the next takeMoveFocus, which increments it
                    // again, retry the same grid point.
                    focusIndexs--;
                    M2Camera2.getInstance().setCameraConfig(true);
                    takeMoveFocus();
                }else {
                    M2Camera2.getInstance().unlockFocus(false);
                    M2Camera2.getInstance().setCameraConfig(true);
                }
            }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
            Log.d(TAG, "onCaptureFailed: -------------------- ");
            // Marks the camera unconfigured, so setFocusAndMeteringArea refuses requests until
            // configuration is restored, and passes the failure reason on.
            if (M2Camera2.getInstance().isCameraConfig()) {
                M2Camera2.getInstance().setCameraConfig(false);
            }
            myControlView.setStart_focus_time(0,false);
            myControlView.clearFocusRect();
            M2Camera2.getInstance().captureFailed(failure.getReason());
        }
    }

    /**
     * Watches reported lens distances after a focal move and triggers a single capture once the
     * distance is close enough to focus_distance. A new instance is created for each step.
     */
    private class FocalSessionCaptureStatusCallback extends CameraCaptureSession.CaptureCallback{
        private Float distance = 0.0f;
        private boolean isTake = false;
        private int count = 0;
        /**
         * Allowed gap between reported and target distance. It is 0.5 by default and 0.25 for 20-
         * or 30-step bursts; with target 3.0, a report of 2.7 triggers the shot at 0.5 but not at
         * 0.25.
         */
        private float tolerance = 0.5f;
        public FocalSessionCaptureStatusCallback(){
            count = 0;
            // Reads lightFieldCount when constructed, so it uses the step count already set for
            // this step.
            if(lightFieldCount == 20){
                tolerance = 0.25f;
            }else if(lightFieldCount == 30){
                tolerance = 0.25f;
            }
        }

        /**
         * Resets the counter, which is only logged.
         */
        public void setCount(){
            count = 0;
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            super.onCaptureCompleted(session, request, result);
            // The reported distance is a boxed Float taken from the capture result and unboxed in
            // the comparison below.
            distance = result.get(CaptureResult.LENS_FOCUS_DISTANCE);
            Log.d(TAG, "FocalSessionCaptureStatusCallback : takePicture  "+  distance +" , "+ focus_distance  + " ,  , "+count);
            if(isTakingPicture) {
                // Only active bursts trigger captures; results that arrive after the burst ends
                // are ignored.
                if (Math.abs(distance - focus_distance) <= tolerance) {
                    // Fires only once per instance. It cancels the pending timeout so the same
                    // step is not shot twice.
                    if (!isTake) {
                        Log.d(TAG, "FocalSessionCaptureStatusCallback ------------ : ");
                        lightFieldHandler.removeMessages(MSG_FIELD_TIME_OUT);
                        lightFieldHandler.obtainMessage(MSG_FIELD_TAKE_PICTURE, false).sendToTarget();
                        isTake = true;
                    }
                }
            }
        }
    }

}
