/*
 * Coordinates camera settings and the saving of captured media, as a singleton shared by the UI, a
 * Handler and worker threads. Focus, flash, zoom and rotation calls go to either the Camera2
 * wrapper or the legacy Camera wrapper, chosen by isUseCamera2, and are mirrored into the shared
 * user profile in AtomAcount. JPEG bytes, YUV Images and DNG raw frames are written to paths
 * prepared by saveMediaPath; MyHandler runs save and capture-trigger messages in order, and worker
 * threads do the file I/O, sometimes re-rendering the file through ImgRender. Finished files are
 * recorded in the database, passed to the media scanner and announced by broadcast. initHandler
 * must run before any save or capture method that posts to myHandler.
 */
package com.brilevex.snoppaeditor.myutils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.camera2.DngCreator;
import android.media.ExifInterface;
import android.media.Image;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.brilevex.common.Common;
import com.brilevex.common.BrilevexApp;
import com.brilevex.atom2.filter.GPUImageFilter2D;
import com.brilevex.atom2.filter.MagicBeauty2D;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.atom.m2model.ImageTime;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.atom2.utils.FilterType;
import com.brilevex.common.utils.ImgUtils;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.camera.M2Camera;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.dialog.CustomPopupWindow;
import com.brilevex.snoppaeditor.encoder.ImgRender;
import com.brilevex.snoppaeditor.encoder.MyGLSurfaceView;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.myview.ControlView;
import com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils;
import com.brilevex.snoppaeditor.utils.ExifInterfaceInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.Vector;

/**
 * Mutable capture state (current path, path and byte queues, rotation) lives in this one instance
 * and is read and written from the UI thread, the Handler thread and the save threads.
 */
public class CameraUtils {

    /**
     * 具体的实现，比如把文件显示出来，把图片显示出来等等
     */
    public interface OnPictureCompletedListener {

        /**
         * Called from saveFile(byte[], String) on the Handler's thread, before the writer thread
         * starts.
         */
        void onStart_JPEG();

        /**
         * Called when the JPEG stream cannot be opened, when the write fails, when a plain save
         * finishes, or from the finally block of the effect re-render when that path is taken.
         */
        void onEnd_JPEG();

        /**
         * Called at the start of saveDngPicture, before the output path is chosen.
         */
        void onStart_DNG();

        /**
         * Called in saveDngPicture's finally block, so it fires whether the raw write succeeded or
         * not.
         */
        void onEnd_DNG();
    }


    private final static String TAG = "CameraUtils";

    /**
     * These type codes select the subfolder and file-name pattern in getOutputPictureName;
     * FILE_TYPE_DEFAULT and any unknown value fall through to the plain picture name.
     */
    public static final int FILE_TYPE_DEFAULT = 0;               //拍照
    public static final int FILE_TYPE_LIGHT_FIELD = 1;           //光场
    public static final int FILE_TYPE_LIGHT_PAINTING = 2 ;        //时间扭曲
    public static final int FILE_TYPE_NIGHT_SCENE = 3;               //夜景
    public static final int FILE_TYPE_SUDOKU = 4;              //数独
    public static final int FILE_TYPE_ANALOG_PANORAMIC = 5;    //模拟全景

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static CameraUtils cameraUtils = null;
    /**
     * Target file of the next capture. saveMediaPath, setLightFieldPath, takeNightScene and
     * takeAnalogPanoramic overwrite it, and the save methods fall back to it when their path
     * queues are empty.
     */
    private String currentPath;
    /**
     * Last path handed to CopyAsyncTask, so repeated saveMedia calls for the same file start only
     * one copy.
     */
    private String oldpath ;
    /**
     * current_rotation is the last rotation pushed to the camera and is also sent as arg1 of
     * MSG_SAVE_YUV_PICTURE; new_rotation is the value just computed from the sensor.
     */
    private int current_rotation, new_rotation;
    /**
     * Boxed because the Camera2 sensor-orientation characteristic can be null, in which case
     * setCameraRotation gives up.
     */
    private Integer camera_orientation;
    /**
     * Device orientation rounded to the nearest multiple of 90, as computed in setCameraRotation.
     */
    private int res_orientation;

    private OnPictureCompletedListener pictureCompletedListener;


    private MyHandler myHandler;

    private boolean isUseCamera2 = false;
    private boolean isBeautyFilter = false;
    private boolean isFrontCamera = false;
    private boolean isTakeSudokuPicture = false;  //是否需要保存数独图片
    private boolean isShowSaveToast = true ;     //是否显示保存成功提示
    /**
     * FIFO of JPEG byte arrays: savePicture(byte[]) appends, and each MSG_SAVE_PICTURE removes
     * index 0, so every message pairs with the oldest waiting data.
     */
    private Vector<byte[]> jpegBitmapVector;
    /**
     * Filled by addPathVector in ordinary photo mode and drained from index 0 by
     * savePicture(byte[]), one path per JPEG.
     */
    private Vector<String> jpegPathVector;  //Jpeg文件路径
    /**
     * Filled by addPathVector and drained from index 0 by saveDngPicture, one path per raw frame.
     */
    private Vector<String> rawPathVector;   //DNG文件路径

    /**
     * Created lazily by getCurrentTime and reused for every timestamp.
     */
    private SimpleDateFormat sdf = null;

    /**
     * mFormatter writes into this builder; the time formatters clear it before each call so
     * results do not pile up.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;

    /**
     * Holds "auto", "light" or "off", the strings setFlash understands; starts from the stored
     * profile value.
     */
    private String flashMode = "auto";  //Camera2,闪光灯模式
    public String getCurrentPath(){
        return currentPath ;
    }
    public boolean isUseCamera2() {
        return isUseCamera2;
    }

    public void setUseCamera2(boolean useCamera2) {
        isUseCamera2 = useCamera2;
    }

    public void setBeautyFilter(boolean beautyFilter) {
        isBeautyFilter = beautyFilter;
    }

    public boolean isBeautyFilter() {
        return isBeautyFilter;
    }

    public boolean isFrontCamera() {
        return isFrontCamera;
    }
    public boolean isTakeSudokuPicture(){
        return isTakeSudokuPicture ;
    }
    public void setTakeSudokuPicture(boolean sudokuPicture){
        this.isTakeSudokuPicture = sudokuPicture ;
    }

    public void setShowSaveToast(boolean showSaveToast) {
        Log.d(TAG, "setShowSaveToast: " + showSaveToast);
        isShowSaveToast = showSaveToast;
    }

    public String getFlashMode() {
        return flashMode;
    }

    /**
     * Nano-time stamp taken when a light-field sequence starts (count 0) and reused for every
     * frame, so all frames of one sequence share it in their names.
     */
    private long lightFieldTime = 0 ;
    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static CameraUtils getInstance() {
        if (cameraUtils == null) {
            synchronized (CameraUtils.class) {
                if (cameraUtils == null) {
                    cameraUtils = new CameraUtils();
                }
            }
        }
        return cameraUtils;
    }

    /**
     * Reads the stored flash mode and treats stored Camera2 id 1 as the front camera; isUseCamera2
     * is then set to true regardless of any stored choice.
     */
    private CameraUtils() {
        flashMode = AtomAcount.getInstance().userInfo.HcameraParameter.flash_mode;
        isFrontCamera = (AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId() == 1);
        mFormatBuilder = new StringBuilder();
        jpegBitmapVector = new Vector<>();
        jpegPathVector = new Vector<>();
        rawPathVector = new Vector<>() ;
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        isUseCamera2 = true ;
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must run on a thread
     * that has one. takeDelay, takeNightScene and takeAnalogPanoramic post to myHandler without a
     * null check, so it must exist before them.
     */
    public void initHandler() {
        if (myHandler == null)
            myHandler = new MyHandler();
    }

    /**
     * Applies the focus mode stored for whichever camera API is active.
     */
    public void setFocusMode() {
        if (isUseCamera2) {
            M2Camera2.getInstance().setFocusMode(AtomAcount.getInstance().userInfo.camera2Parameters.getFocuMode());
        } else {
            M2Camera.getInstance().setFocusMode(AtomAcount.getInstance().userInfo.LcameraParameters.getFocuMode());
        }
    }

    /**
     * 设置闪光灯模式
     * @param flashMode
     */
    public void setFlash(String flashMode) {
        // Updates the active camera first, then stores both API forms of the mode. Camera2 takes
        // an int, so "light" becomes 2, while the legacy API takes strings and "light" becomes
        // "torch". An unknown string changes neither camera nor stored parameters, but flashMode
        // and HcameraParameter.flash_mode still take it.
        this.flashMode = flashMode ;
        if (isUseCamera2) {
            if ("auto".equals(flashMode)) {
                M2Camera2.getInstance().setFlashMode(0);
            } else if ("light".equals(flashMode)) {
                M2Camera2.getInstance().setFlashMode(2);
            } else if ("off".equals(flashMode)) {
                M2Camera2.getInstance().setFlashMode(0);
            }
        } else {
            if ("auto".equals(flashMode)) {
                M2Camera.getInstance().setFlashMode("auto");
            } else if ("light".equals(flashMode)) {
                M2Camera.getInstance().setFlashMode("torch");
            } else if ("off".equals(flashMode)) {
                M2Camera.getInstance().setFlashMode("off");
            }
        }

        if ("auto".equals(flashMode)) {
            AtomAcount.getInstance().userInfo.camera2Parameters.setFlashMode(0);
            AtomAcount.getInstance().userInfo.LcameraParameters.setFlashMode("auto");

        } else if ("light".equals(flashMode)) {
            AtomAcount.getInstance().userInfo.camera2Parameters.setFlashMode(2);
            AtomAcount.getInstance().userInfo.LcameraParameters.setFlashMode("torch");

        } else if ("off".equals(flashMode)) {
            AtomAcount.getInstance().userInfo.camera2Parameters.setFlashMode(0);
            AtomAcount.getInstance().userInfo.LcameraParameters.setFlashMode("off");

        }
        AtomAcount.getInstance().userInfo.HcameraParameter.flash_mode = flashMode;
    }


    /**
     * 美颜滤镜，在界面给预览画面处理的滤镜
     *
     * @param myGLSurfaceView
     * @param beautyFilter
     */
    public void setBeautyFilter(MyGLSurfaceView myGLSurfaceView, boolean beautyFilter) {

        // No filter type means the GL view has no filter chain yet, so nothing is changed and the
        // stored state stays as it was.
        if (myGLSurfaceView.getCurrentFilterType() == null) {
            Log.e("CameraUtils", "setBeautyFilter: getCurrentFilterType = null");
            return;
        }
        Log.d(TAG, "setBeautyFilter: isBeautyFilter = " + isBeautyFilter + " , beautyFilter = " + beautyFilter);
        // Asking for the state already in force does nothing, so repeated calls do not add or
        // remove filters twice.
        if (isBeautyFilter == beautyFilter) return;

        if (!beautyFilter) {

            if (AtomAcount.getInstance().userInfo.HcameraParameter.specular_mode) {
                //如果高光处理 模式开启，则关闭美颜滤镜时，要继续处理高光
                myGLSurfaceView.getCameraRender().addFilter(FilterType.EDGEDETECTION, null);
            } else {
                //将滤镜状态还原成初始状态,那么GL线程就不会处理美颜滤镜
                myGLSurfaceView.removeFilter(FilterType.MAGICBEAUTY);
            }

        } else {
            myGLSurfaceView.onFilterChanged(FilterType.MAGICBEAUTY);
        }
        // The field and the profile flag are updated only after the filter change, and both are
        // skipped by the early returns above.
        isBeautyFilter = beautyFilter;
        AtomAcount.getInstance().userInfo.HcameraParameter.beauty_mode = beautyFilter;
    }


    /**
     * 高光处理,在界面给预览画面处理的滤镜
     *
     * @param myGLSurfaceView
     * @param specular_mode
     */
    public void setEdgeDetectionFilter(MyGLSurfaceView myGLSurfaceView, boolean specular_mode) {
        // Switches edge detection on the preview and stores the choice even when it is already in
        // that state; with no view, nothing is stored.
        if (myGLSurfaceView == null) return;
        //打开相机时检测是否需要高光处理
        if (specular_mode) {
            myGLSurfaceView.onFilterChanged(FilterType.EDGEDETECTION);
        } else {
            myGLSurfaceView.removeFilter(FilterType.EDGEDETECTION);
        }
        AtomAcount.getInstance().userInfo.HcameraParameter.specular_mode = specular_mode;
    }

    public void setCamera(MyGLSurfaceView myGLSurfaceView) {

        // Both camera wrappers are closed whichever API is active, so the next open starts from a
        // closed camera.
        M2Camera2.getInstance().closePreviewSession();
        M2Camera2.getInstance().closeCamera();
        M2Camera.getInstance().closeCamera();

        // isFrontCamera becomes false only when both stored camera ids are non-zero;
        // resetCameraDirection then gets this flag to reset per-direction preview state.
        if (AtomAcount.getInstance().userInfo.LcameraParameters.getCameraId() != 0 && AtomAcount.getInstance().userInfo.camera2Parameters.getCameraId() != 0) {
            isFrontCamera = false;
        } else {
            isFrontCamera = true;
        }
        //更换相机，需要把太阳眼镜，美颜的预览画面处理还原
        AtomAcount.getInstance().userInfo.resetCameraDirection(isFrontCamera);
    }

    /*************             相机基本操作（开始）                       **********/

    /**
     * 缩放（聚焦）,AE
     * @param value
     */
    public void setCameraZoom(int value) {
        // Passes the raw value straight to the active API's zoom call; no range check happens
        // here.
        Log.e("CameraUtils", "textssss setCameraZoom: value =" + value);
        if (isUseCamera2) {
            M2Camera2.getInstance().setZoom(value);
        } else {
            M2Camera.getInstance().setCamreaZoom(value);
        }
    }

    /**
     * 获取相机旋转角度
     * @return
     */
    public int getCameraRotation() {
        // Reads the rotation back from the active wrapper rather than from the current_rotation
        // field.
        if (isUseCamera2)
            return M2Camera2.getInstance().getCurrent_rotation();
        else
            return M2Camera.getInstance().getCurrent_rotation();
    }

    /**
     * 设置相机旋转角度，主要是智能旋转功能和后置摄像头，维护对应的逻辑
     * @param degree
     */
    public void setCameraRotation(int degree) {

        //正在录像，不再需要设置相机的旋转角度
        if (BottomMenuVideoUtils.getInstance().currentRecorderStatue == BottomMenuVideoUtils.is_Recordering_Statu)
            return;
        //正在拍照，也不需要设置角度
        if (BottomMenuPictureUtils.getInstance().isTakingPicture) return;


        //根据设备传感器角度，计算预览角度
        res_orientation = (degree + 45) / 90 * 90;

        // res_orientation rounds to the nearest quarter turn: 130 gives (130+45)/90*90 = 90, and
        // 320 gives 365/90*90 = 360, which the modulo below treats like 0.
        if (isUseCamera2) {

            current_rotation = M2Camera2.getInstance().getCurrent_rotation();

            camera_orientation = M2Camera2.getInstance().getCharacteristics_sensor_orientation();

            // Without a sensor orientation no rotation can be worked out, so the camera keeps its
            // old value.
            if (camera_orientation == null) return;

            // Front cameras mirror, so the device angle is subtracted: sensor 270, device 90 gives
            // (270-90+360)%360 = 180. Back cameras add it: sensor 90, device 90 gives 180, and
            // device 360 gives 90.
            if (M2Camera2.getInstance().isCharacteristics_is_front_facing()) {
                //前置摄像头计算方式
                new_rotation = (camera_orientation - res_orientation + 360) % 360;
            } else {
                //后置摄像头计算方式
                new_rotation = (camera_orientation + res_orientation) % 360;
            }

            //获取相机旋转角度，如果没有相等，则表示发生了变化，需要重新设置一下
            if (new_rotation != current_rotation) {
                // Pushing only on change avoids resetting the camera on every sensor event; the
                // assignment inside the argument also updates current_rotation.
                M2Camera2.getInstance().setCurrent_rotation(current_rotation = new_rotation);
                Log.d(TAG, "setCameraRotation: " + current_rotation);
            }

        } else {

            // The legacy path uses the same front/back formulas on CameraInfo and gives up when no
            // info is available.
            Camera.CameraInfo info = M2Camera.getInstance().getCurrentInfo();
            if (info == null) return;

            current_rotation = M2Camera.getInstance().getCurrent_rotation();

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                new_rotation = (info.orientation - res_orientation + 360) % 360;
            } else {
                new_rotation = (info.orientation + res_orientation) % 360;
            }

            //如果角度变化，则需要重新设置一下
            if (new_rotation != current_rotation) {
                M2Camera.getInstance().setCurrent_rotation(current_rotation = new_rotation);
            }
        }

    }

    /*************             相机基本操作（结束）                       **********/


    private static final int MSG_SAVE_PICTURE = 100;  //保存Jpeg图片

    /**
     * Carries the file path in obj and the rotation in arg1; the handler starts the effect
     * re-render of that file.
     */
    private static final int MSG_SAVE_YUV_PICTURE = 101;

    private static final int MSG_TAKE_DELAY_VIDEO = 104 ;  //移动摄影（延迟摄影）

    private static final int MSG_TAKE_NIGHT_SCENE = 105 ;   //夜景，延时曝光

    private static final int MSG_TAKE_ANALOG_PANORAMIC = 106 ;  //模拟全景

    /**
     * Pending messages of this kind are removed each time a JPEG save starts.
     */
    private static final int MSG_TAKE_MOVE_FOCUS = 103; //移动聚焦 ,Flexible focus Photos


    private static final int MSG_TAKE_MOVE_FOCUS_CONTINUE = 107; //移动聚焦

    /**
     * Runs on the Looper of the thread that called initHandler, so saves and capture triggers
     * posted here run one at a time in posting order.
     */
    private class MyHandler extends Handler {


        public MyHandler() {

        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_SAVE_PICTURE: {
                    // Drops any move-focus trigger still waiting in the queue before this save
                    // starts; a trigger already running is not affected.
                    myHandler.removeMessages(MSG_TAKE_MOVE_FOCUS);
                    // savePicture appends the bytes before posting, so remove(0) here finds the
                    // data that belongs to this path.
                    String currentPath = (String) msg.obj;
                    Log.d(TAG, "handleMessage:--MSG_SAVE_PICTURE-- currentPath = " + currentPath);
                    //拍照结束需要保存图片
                    saveFile(jpegBitmapVector.remove(0), currentPath);

                    break;
                }
                case MSG_SAVE_YUV_PICTURE: {

                    //注意，这里需要传递currentPath，不然会多次拍照情况下，图片会存放到同一个文件中
                    String path = (String) msg.obj;
                    // The path comes with the message instead of being read from currentPath, so a
                    // later capture cannot change which file this step re-renders.
                    int rotation = msg.arg1;
                    Log.d(TAG, "handleMessage:--MSG_SAVE_YUV_PICTURE-- currentPath = " + path);

                    //拍照结束,需要保存图片
                    saveFile(path, rotation);
                    break;
                }
                case MSG_TAKE_MOVE_FOCUS: {
                    /****** 处理移动聚焦拍照 *******/
                    int count = msg.arg1;

                    // Asks the Camera2 wrapper for the next move-focus shot.
                    M2Camera2.getInstance().takeMoveFocusPicture();

                    break;

                }
                case MSG_TAKE_MOVE_FOCUS_CONTINUE :{

                    /****** 继续处理移动聚焦拍照 *******/

                    BottomMenuPictureUtils.getInstance().takeMoveFocusContinue();

                    break ;
                }
                case MSG_TAKE_ANALOG_PANORAMIC:{

                    // Locking focus on the Camera2 wrapper starts the panoramic shot;
                    // takeAnalogPanoramic has already set currentPath.
                    M2Camera2.getInstance().lockFocus();
                    break ;

                }
                case MSG_TAKE_DELAY_VIDEO: {
                    // Captures with the focal length stored in the profile, passing mode 1 and
                    // true, where the night-scene case passes 2 and its flag.
                    float focal = AtomAcount.getInstance().userInfo.camera2Parameters.getFocal_length();
                    M2Camera2.getInstance().takePicture(1, true, focal);
                    break;
                }
                case MSG_TAKE_NIGHT_SCENE: {

                    // Defaults to true; if obj is not a Boolean the cast fails, the failure is
                    // logged and the default stays.
                    boolean isFirst = true ;
                    try{
                        isFirst = (boolean)msg.obj;
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    float focal = AtomAcount.getInstance().userInfo.camera2Parameters.getFocal_length();
                    M2Camera2.getInstance().takePicture(2, isFirst, focal);

                    break;
                }
            }
        }
    }



    /**
     * Created on the first showToast and set to null in destroy.
     */
    private CustomPopupWindow customPopupWindow;


    /**
     * 获取视频时长
     * @param path
     * @return String
     */
    public static String getVideoDuration(String path) {
        // Duration comes back in milliseconds as a string, or null when it cannot be extracted,
        // including when setDataSource fails.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            return mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (Exception e) {
            return null;
        } finally {
            // release() declares IOException from API 29 on.
            try {
                mmr.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 保存图片或者视频信息到数据库
     * @param path
     * @return
     */
    private ImageTime saveMediaInfo(String path) {
        // Builds the database record for a saved file. It returns null for a null path, a missing
        // file, a video judged too short (which is also deleted), or any exception. Non-video
        // files keep a duration of "0", and DNG files also record their EXIF orientation.
        Log.e("CameraUtils", "saveMediaInfo: filepath =" + path);

        ImageTime imageTime = new ImageTime();
        try {

            if (path == null)
                return null;
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }
            imageTime.setFilePath(path);
            imageTime.setFileName(file.getName());

            // Size text comes from formatFileSize on the singleton, for example 1536 bytes gives
            // "1.50KB".
            imageTime.setFileSize(CameraUtils.getInstance().formatFileSize(file.length()));

            long time = file.lastModified();
            imageTime.setTime(time);
            imageTime.setFormatterTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time));

            boolean isVideo = false;
            String alltime = "0";

            if (path.endsWith(".mp4")) {
                isVideo = true;
                alltime = CameraUtils.getVideoDuration(path);

                Log.d(TAG, "saveMediaInfo: alltime = " + alltime);

                // An unreadable duration on a file larger than 1 byte counts as 1000 ms, so it is
                // kept; for example a null duration on a 5 KB file gives 1000.
                int time_i = 0;
                try {
                    time_i = Integer.parseInt(alltime);

                } catch (Exception e) {
                    Log.e("CameraUtils", "saveMediaInfo :parseInt Exception  e =" + e + ",file.length() =" + file.length());
                    if (file.length() > 1) {
                        time_i = 1000;
                        alltime = "1000";
                    }
                }

                //如果视频时间小于N，则视为非法图片，删除
                if (time_i < 150) {
                    try {
                        // Files under the internal root are deleted directly; others go through
                        // SaveMediaUtils so storage outside the internal root is handled there.
                        if (path.startsWith(SaveMediaUtils.Internal_SD_Card_Root)) {
                            file.delete();
                        } else {
                            SaveMediaUtils.deleteFile(file);
                        }
                    } catch (Exception e) {
                        Log.e("CameraUtils", "saveMediaInfo getAllList:delete Exception  e =" + e);
                    }
                    return null;
                }
            }else if(path.endsWith(".dng")){  //dng文件
                imageTime.setDng(true);
                imageTime.setPicturedegress(UtilFunction.getExifOrientation(path));
            }else{
                imageTime.setDng(false);
            }

            imageTime.setVideotime(alltime);
            imageTime.setVideo(isVideo);
            imageTime.setLightFiled(false);

            return imageTime;

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("CameraUtils", "saveMediaInfo: e =" + e);
        }
        return null;
    }

    /**
     * Uses powers of 1024 with two decimals: 500 gives "500.00B", 1536 gives "1.50KB", 1048576
     * gives "1.00MB". The "#" leaves out a leading zero, so 0 gives ".00B".
     */
    public String formatFileSize(long filesize) {
        DecimalFormat fnum = new DecimalFormat("#.00");

        String filesizestr;

        if (filesize < 1024) {
            filesizestr = fnum.format(filesize) + "B";
        } else if (filesize < 1048576) {
            filesizestr = fnum.format(filesize / 1024.0) + "KB";
        } else if (filesize < 1073741824) {
            filesizestr = fnum.format(filesize / 1048576.0) + "MB";
        } else {
            filesizestr = fnum.format(filesize / 1073741824.0) + "GB";
        }

        return filesizestr;
    }

    /**
     * Order matters: temporary files are skipped, files under an Android/data path on SD-card
     * setups are handed to CopyAsyncTask and stop here, and only then is the file recorded,
     * scanned, remembered and announced.
     */
    public void saveMedia(String path, boolean isUpdateUI) {

        Log.d(TAG, "saveMedia_onScanCompleted: path = " + path + ",isUpdateUI =" + isUpdateUI);


        if (BrilevexApp.getContext() == null) return;
        if (path == null) return;

        if(path.contains(SaveMediaUtils.Internal_SD_Card_Root+"/Brilevex/temporary")) return ;  //临时文件，不需要加入到相册里面了

        try {
            //如果有sd卡，而且是保存在sd卡的，则需要现保存图片到内存卡，再复制到外部sd卡
            if(SaveMediaUtils.isUseSDcard() && path.contains("Android/data")){

                // Comparing with oldpath stops a second copy of the same file while the first is
                // starting or running.
                if(oldpath ==null || !oldpath.equals(path)) {
                    oldpath = path ;
                    new CopyAsyncTask(oldpath).execute();
                }
                return;
            }

            ImageTime imageTime = saveMediaInfo(path);

            // The record is saved only when saveMediaInfo returned one, yet the scan below still
            // runs, for example for a short video just deleted.
            if (imageTime != null)
                Common.getInstance().getmLiteOrm().save(imageTime);

            // 告诉系统，有新的Media了，不然 Album无法更新
            String paths[] = new String[1];
            paths[0] = path;
            MediaScannerConnection.scanFile(BrilevexApp.getContext(), paths, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String s, Uri uri) {
                            Log.d(TAG, "onScanCompleted: "+s+" , "+isShowSaveToast);
                        }
                    });

            utilstool.saveLast_Media_Path(BrilevexApp.getContext(), path);

            if (isUpdateUI) {
                // Receivers get the saved path under "path"; with isUpdateUI false no broadcast is
                // sent.
                Intent intent = new Intent("update_photo_album_icom");
                intent.putExtra("path", path);
                BrilevexApp.getContext().sendBroadcast(intent);
            }
        } catch (Exception e) {
            // On any failure in the steps above, the path is kept in the profile as
            // MediaScannerPath.
            AtomAcount.getInstance().userInfo.HcameraParameter.MediaScannerPath = path;
            e.printStackTrace();
        }

    }

    /**
     * 保存Jpeg图片
     */
    public void savePicture(byte[] data) {


        // Without the handler the bytes are dropped and neither queue is touched.
        if (myHandler == null) {
            Log.e(TAG, "savePicture: myHandler = null");
            return;
        }

        // The oldest queued JPEG path wins; currentPath is used only when the queue is empty, as
        // in modes that do not queue paths.
        String newCurrentPath = currentPath ; //保存Media 的路径

        if(jpegPathVector!=null && jpegPathVector.size()>0){
            newCurrentPath = jpegPathVector.remove(0) ;
        }

        Log.d(TAG, "savePicture: currentPath = " + newCurrentPath);

        // The bytes go in before the message is posted, so the handler always finds data for this
        // path.
        jpegBitmapVector.add(data);

        myHandler.obtainMessage(MSG_SAVE_PICTURE, newCurrentPath).sendToTarget();
    }

    /**
     * 保存Jpeg图片
     *
     * @param data
     * @param currentPath
     */
    private void saveFile(final byte[] data, final String currentPath) {

        // Runs on the Handler's thread, before the writer thread starts.
        if(pictureCompletedListener!=null)
            pictureCompletedListener.onStart_JPEG();

        new Thread(new Runnable() {
            @Override
            public void run() {

                Log.d(TAG, "NightExposure : " + currentPath);

                // In light-field mode the next shot is started before this write, so capture and
                // saving overlap; in night exposure the next exposure is started here instead.
                if(AppControlModel.getInstance().currentModelID == R.string.m2_light_field
                        && BottomMenuPictureUtils.getInstance().isTakingPicture) {
                    myHandler.sendEmptyMessage(MSG_TAKE_MOVE_FOCUS_CONTINUE);
                }else if(AppControlModel.getInstance().currentModelID == R.string.m2_night_exposure) {
                    BottomMenuPictureUtils.getInstance().takeExposureJPGPicture();
                }

                OutputStream fos = null;

                boolean isOK = true;

                File file = new File(currentPath);

                if (!file.exists()) {

                    try {
                        // Only files under the internal root are created here; other locations are
                        // created through SaveMediaUtils when the stream is opened.
                        if(currentPath.contains(SaveMediaUtils.Internal_SD_Card_Root)){
                           isOK  = file.createNewFile();
                        }

                        Log.d(TAG, "MSG_SAVE_PICTURE: isOK = " + isOK);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // isOK is false here only when createNewFile returned false; a thrown exception
                // leaves it true.
                if (!isOK) {
                    Log.e(TAG, "MSG_SAVE_PICTURE : file created fail");
                    return;
                }

                try {
                    if (currentPath.contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                        fos = new FileOutputStream(file);
                    } else {
                        Uri externalFileUri = SaveMediaUtils.createOutputMediaFileSAF(currentPath);
                        if (externalFileUri != null && BrilevexApp.getContext() != null && BrilevexApp.getContext().getContentResolver() != null) {
                            fos = BrilevexApp.getContext().getContentResolver().openOutputStream(externalFileUri);

                        }
                    }
                    Log.e(TAG, "run: path ="+currentPath);

                    // No stream means nothing was written; the listener is told the JPEG step
                    // ended and the file is left in place.
                    if(fos==null) {
                        if(pictureCompletedListener!=null)
                            pictureCompletedListener.onEnd_JPEG();
                        return ;
                    }
                    fos.write(data);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    isOK = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    isOK = false;
                } finally {
                    try {
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Failed writes delete the file and end the JPEG step without scanning or
                // recording it.
                if (!isOK) {
                    file.delete();
                    if(pictureCompletedListener!=null)
                        pictureCompletedListener.onEnd_JPEG();
                    return;
                }

                // For beauty or anamorphic-lens mode the saved file is re-rendered with the
                // rotation in current_rotation at this moment; onEnd_JPEG then comes from the
                // re-render thread instead of here.
                if (isBeautyFilter || AtomAcount.getInstance().userInfo.HcameraParameter.anamorphic_lens_mode) {
                    //如果是美颜拍照，则需要按美颜来保存，进行图片处理后，保存的图片才是无翻转等问题
                    myHandler.obtainMessage(MSG_SAVE_YUV_PICTURE, current_rotation, 0, currentPath).sendToTarget();
                } else {
                    if(pictureCompletedListener!=null)
                        pictureCompletedListener.onEnd_JPEG();

                    // 告诉系统，有新的Media了，不然 Album无法更新
                    saveMedia(currentPath, true);
                }
            }
        }).start();
    }


    /**
     * 保存处理后的图片
     * @param image
     * @param rotation
     */

    public void savePicture(Image image ,final int rotation){

        // Runs on the caller's thread: converts the YUV_420_888 frame to NV21 and compresses it to
        // JPEG at currentPath.
        if(image==null) return ;

        Log.d(TAG, "savePicture: rotation = "+rotation+" , "+image.getWidth()+" , " + image.getHeight());
        boolean result = true ;
        OutputStream fos = null ;
        try {
            byte[] data = ImgUtils.yuv420888ToNV21(image);
            if (currentPath.contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                fos = new FileOutputStream(new File(currentPath));
            } else {
                Uri externalFileUri = SaveMediaUtils.createOutputMediaFileSAF(currentPath);
                if (externalFileUri != null && BrilevexApp.getContext() != null && BrilevexApp.getContext().getContentResolver() != null) {
                    fos = BrilevexApp.getContext().getContentResolver().openOutputStream(externalFileUri);
                }
            }

            // The YuvImage uses the crop rectangle's size, while compression below uses the full
            // image size.
            YuvImage im = new YuvImage(data, ImageFormat.NV21, image.getCropRect().width(),
                    image.getCropRect().height(), null);

            int pictureQuality = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureQuality();

            // Quality is 100 minus 20 per step: setting 0 gives 100, 1 gives 80, 2 gives 60.
            im.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 100 - (pictureQuality * 20), fos);

        } catch (Exception e) {
            e.printStackTrace();
            result = false ;
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        //保存失败，需要删除之前创建的文件
        if (!result) {
            // A failed conversion or write removes the file using the same internal-or-other rule
            // as elsewhere.
            File file = new File(currentPath);
            if (currentPath.contains(SaveMediaUtils.Internal_SD_Card_Root))
                file.delete();
            else
                SaveMediaUtils.deleteFile(file);

        }
        if (!result) {
            return;
        }

        // A positive rotation or the beauty filter sends the file through the effect re-render;
        // otherwise it is recorded and announced directly.
        if (rotation > 0 || isBeautyFilter)
            myHandler.obtainMessage(MSG_SAVE_YUV_PICTURE, rotation, 0, currentPath).sendToTarget();
        else {
            saveMedia(currentPath, true);
        }
    }

    //不能设置String值，我们拍照都是异步，这样我不能每次拍摄后，缓存path，如果多Dng文件，我们会无法确定该保存到哪一个文件中
    public void saveDngPicture(DngCreator dngCreator, Image image) {
        // Path comes from the head of rawPathVector, else currentPath, so several DNG frames from
        // one burst each land in their own queued file.
        Log.d(TAG, "saveDngPicture: -----------------------");
        if(pictureCompletedListener!=null)
            pictureCompletedListener.onStart_DNG();

        String newCurrentPath = currentPath ;


        if(rawPathVector!=null && rawPathVector.size()>0){
            newCurrentPath = rawPathVector.remove(0) ;
        }

        Log.d(TAG, "onImageAvailable: result = " + newCurrentPath);

        final String result = newCurrentPath;
        OutputStream output = null;
        boolean isError = false;
        try {
            // The choice between a direct stream and a SaveMediaUtils URI is made by testing
            // currentPath, while the file written is result.
            if (currentPath.contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                output = new FileOutputStream(new File(result));

            } else {
                Uri externalFileUri = SaveMediaUtils.createOutputMediaFileSAF(result);
                if (externalFileUri != null && BrilevexApp.getContext() != null && BrilevexApp.getContext().getContentResolver() != null) {
                    output = BrilevexApp.getContext().getContentResolver().openOutputStream(externalFileUri);
                }
            }

            // A missing stream counts as an error, so the file is removed in the finally block.
            if(output!=null)
                dngCreator.writeImage(output, image);
            else
                isError = true ;
            Log.d(TAG, "onImageAvailable111: result = " + result);
        } catch (Exception e) {
            e.printStackTrace();
            isError = true ;
        } finally {
            // The Image and DngCreator are closed whether the write worked or not, and onEnd_DNG
            // fires before the file is deleted or registered.
            image.close();
            dngCreator.close();

            if(pictureCompletedListener!=null)
                pictureCompletedListener.onEnd_DNG();

            if (isError) {
                File file = new File(result);
                if (result.contains(SaveMediaUtils.Internal_SD_Card_Root))
                    file.delete();
                else
                    SaveMediaUtils.deleteFile(file);

            } else {
                saveMedia(result, true);
            }
        }

        // The stream is flushed and closed after the finally block has run.
        if (output != null) {
            try {
                output.flush();
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 特效处理
     *
     * @param rotation
     */
    private void saveFile(final String path, final int rotation) {

        // Re-renders a saved JPEG through the shared ImgRender on a new thread, writes the result
        // over the same path with the old EXIF, then records and announces it.
        new Thread(new Runnable() {

            private Bitmap bitmap, result;
            private ExifInterfaceInfo exifInterfaceInfo;

            @Override
            public void run() {


                OutputStream out = null;


                try {

                    // ImgRender handles one image at a time: a thread waits in 1 s steps while
                    // isPrepare is true, then claims it by setting the flag inside the same lock.
                    // The sleep holds the lock, so other savers wait on the lock itself.
                    synchronized (ImgRender.getInstance()) {
                        while (ImgRender.getInstance().isPrepare()){
                            Log.d(TAG, "run: saveFile ---  "+path);
                            Thread.sleep(1000);
                        }

                        ImgRender.getInstance().setPrepare(true);
                    }

                    // 获取图片旧的Exif属性信息

                    ExifInterface oldExifInterface = new ExifInterface(path);
                    // EXIF is read before the file is rewritten, because the new JPEG from the
                    // bitmap carries none.
                    exifInterfaceInfo = new ExifInterfaceInfo(oldExifInterface);

                    bitmap = BitmapFactory.decodeFile(path);
                    // A file that cannot be decoded releases the claim on ImgRender before
                    // returning.
                    if (bitmap == null) {
                        ImgRender.getInstance().setPrepare(false);
                        return;
                    }
                    // With beauty on, the image goes through MagicBeauty2D; otherwise the plain
                    // filter is used.
                    GPUImageFilter2D filter2D = (isBeautyFilter ? new MagicBeauty2D() : new GPUImageFilter2D());

                    // Build.BRAND is lower-cased with Locale.US so the match does not depend on
                    // the device language; for that brand the rotation is passed negated, for all
                    // others 0.
                    if (Build.BRAND.toLowerCase(Locale.US).contains("xiaomi")) {
                        ImgRender.getInstance().prepare(bitmap, false, -rotation, false, true, bitmap.getWidth(), bitmap.getHeight(), null, filter2D, !isBeautyFilter, null);
                    } else {
                        ImgRender.getInstance().prepare(bitmap, false, 0, false, true, bitmap.getWidth(), bitmap.getHeight(), null, filter2D, !isBeautyFilter, null);
                    }
                    //处理完成后，把原文件删除，再创建一个同名的jpg文件

                    while (result == null) {
                        // Keeps calling draw until a bitmap comes back; there is no timeout.
                        result = ImgRender.getInstance().draw();
                    }



                    int pictureQuality = AtomAcount.getInstance().userInfo.camera2Parameters.getPictureQuality();

                    File file = new File(path);
                    // Internal files are deleted and recreated before writing, then the saved EXIF
                    // is copied onto the new file by path.
                    if (path.contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                        file.delete();
                        file.createNewFile();
                        out = new FileOutputStream(file);
                        if (out != null) {
                            result.compress(Bitmap.CompressFormat.JPEG, 100 - (pictureQuality * 20), out);
                        }
                        ExifInterface newExifInterface = new ExifInterface(path);
                        exifInterfaceInfo.copyExifInterFace(newExifInterface);
                        newExifInterface.saveAttributes();
                    } else {
                        // Other locations are deleted and recreated through SaveMediaUtils, and
                        // the EXIF copy goes through a file descriptor.
                        SaveMediaUtils.deleteFile(file);
                        Uri externalFileUri = SaveMediaUtils.createOutputMediaFileSAF(path);
                        if (externalFileUri != null && BrilevexApp.getContext() != null && BrilevexApp.getContext().getContentResolver() != null) {
                            out = BrilevexApp.getContext().getContentResolver().openOutputStream(externalFileUri);
                        }
                        if (out != null) {
                            result.compress(Bitmap.CompressFormat.JPEG, 100 - (pictureQuality * 20), out);
                        }

                        ParcelFileDescriptor pfd = null;
                        try {
                            if (externalFileUri != null && BrilevexApp.getContext() != null && BrilevexApp.getContext().getContentResolver() != null) {
                                pfd = BrilevexApp.getContext().getContentResolver().openFileDescriptor(externalFileUri, "rw");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failure to open the descriptor becomes an IOException, so the
                            // outer catch skips saveMedia.
                            throw new IOException();
                        }

                        try {
                            // ExifInterface(FileDescriptor) exists only from API 24, so on older
                            // systems the external file keeps no EXIF.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && pfd != null) {
                                ExifInterface newExifInterface = new ExifInterface(pfd.getFileDescriptor());
                                exifInterfaceInfo.copyExifInterFace(newExifInterface);
                                newExifInterface.saveAttributes();
                            }
                        } finally {
                            if (pfd != null)
                                pfd.close();
                        }
                    }

                    // Recorded and announced only after the JPEG and EXIF are written.
                    saveMedia(path, true);


                } catch (Exception e) {
                    e.printStackTrace();
                    // Bitmaps are recycled here on failure; the finally block repeats this but
                    // skips any already recycled or null.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                        bitmap = null;
                    }

                    if (result != null && !result.isRecycled()) {
                        result.recycle();
                        result = null;
                    }
                } finally {
                    if (result != null && !result.isRecycled()) {
                        result.recycle();
                        result = null;
                    }

                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                        bitmap = null;
                    }

                    try {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // onEnd_JPEG fires when a listener is set, and ImgRender is released in both
                    // branches.
                    if(pictureCompletedListener!=null){
                        pictureCompletedListener.onEnd_JPEG();
                        ImgRender.getInstance().release();
                    }else{
                        ImgRender.getInstance().release();
                    }
                }
            }
        }).start();
    }



    /**
     * Videos get a new .mp4 name; getOutputFileName does not use fileType. Pictures get a typed
     * name and are also queued through addPathVector.
     */
    public void saveMediaPath(boolean isVideo, int fileType, Context context) {

        if (context == null) {
            Log.e(TAG, "saveMediaPath: context = null");
            return;
        }

        if (isVideo) {
            currentPath = getOutputFileName(fileType);
        } else {
            currentPath = getOutputPictureName(fileType);
            //在此加入，存放到Dng文件数据盒中
            addPathVector(currentPath) ;
        }
    }


    //光场拍照，每张图片一个currentPath
    public void setLightFieldPath(int count) {
        // On the internal root, light-field frames go into a lightField subfolder; elsewhere they
        // sit in the base folder.
        File lightFile = null ;
        if(SaveMediaUtils.getBasePath().contains(SaveMediaUtils.Internal_SD_Card_Root))
            lightFile = new File(SaveMediaUtils.getBasePath() + "lightField/");
        else
            lightFile = new File(SaveMediaUtils.getBasePath()) ;

        if (!lightFile.exists()) {
            boolean mkdirs = true ;

            if (SaveMediaUtils.getBasePath().contains(SaveMediaUtils.Internal_SD_Card_Root))
                mkdirs = lightFile.mkdirs();
            else
                mkdirs = SaveMediaUtils.mkdir(lightFile);

            // A failed mkdirs is tried once more and logged; the result of that second try is not
            // checked.
            if (!mkdirs) {
                if (SaveMediaUtils.getBasePath().contains(SaveMediaUtils.Internal_SD_Card_Root))
                    lightFile.mkdirs();
                else
                    SaveMediaUtils.mkdir(lightFile);

                Log.e(TAG, "setLightFieldPath: file.mkdirs() fail");
            }
        }

        // Frame 0 starts a new sequence stamp; later frames reuse it so a sequence's names group
        // together.
        if(count==0)
            lightFieldTime = System.nanoTime() ;

        // The folder choice depends on the previous currentPath rather than the base path. With
        // stamp 123 and count 2 the name ends in -lightField-picture-123-2_0.jpg.
        if(currentPath!=null && currentPath.contains(SaveMediaUtils.Internal_SD_Card_Root))
            currentPath = SaveMediaUtils.getBasePath() + "lightField/brilevex-lightField-picture-" + lightFieldTime + "-" + count + "_0.jpg";
        else
            currentPath = SaveMediaUtils.getBasePath() + "brilevex-lightField-picture-"+lightFieldTime+"-" + count + "_0.jpg";
    }


    /**
     * Copies a finished file from an Android/data path to SD-card storage on a background thread,
     * with start and end broadcasts around the copy.
     */
    class CopyAsyncTask extends AsyncTask {

        private String path;
        CopyAsyncTask(String path) {
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Light-field frames are copied without the start and end broadcasts.
            if(BrilevexApp.getContext() != null && path!=null && !path.contains("brilevex-lightField-picture")){
                BrilevexApp.getContext().sendBroadcast(new Intent("start_copy_medeia_to_sdcard"));
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            Log.e(TAG, "doInBackground: copyToExternalFile start");
            try {
                copyToExternalFile(path);

                if(path==null && path.contains("brilevex-lightField-picture")){
                    File file = new File(path) ;
                    file.delete() ;
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "doInBackground: Exception ="+e);
            }
            Log.e(TAG, "doInBackground: copyToExternalFile end");
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if(BrilevexApp.getContext() != null && path!=null && !path.contains("brilevex-lightField-picture")){
                Intent intent = new Intent("end_copy_medeia_to_sdcard");
                // The end broadcast carries the source path under "path".
                intent.putExtra("path", path);
                BrilevexApp.getContext().sendBroadcast(intent);
            }
        }
    }

    /**
     * Copies the whole file through channels to a stream opened from a SaveMediaUtils URI, then
     * records the copy under the base path with the same file name.
     */
    private void copyToExternalFile(String path) {

        //出现一个问题，如果是光场的话，用的是一个线程保存图片，所以currentPath这个变量就不可能再使用了
        OutputStream out = null ;
        try {
            // A null, empty or missing source path ends the copy at once.
            if (path==null || path.length()==0)
                return ;
            File externalPath = null ;
            externalPath = new File(path);
            if (!externalPath.exists())
                return;
            Uri externalFileUri = SaveMediaUtils.createOutputMediaFileSAF(path);
            if (externalFileUri != null && BrilevexApp.getContext() != null && BrilevexApp.getContext().getContentResolver() != null) {
                out = BrilevexApp.getContext().getContentResolver().openOutputStream(externalFileUri);
            }
            if(out!=null) {
                Log.e(TAG, "copyToExternalFile: stard");
                FileChannel inChannel = null;
                FileChannel outChannel = null;
                FileInputStream localFis = null;
                try {
                    localFis = new FileInputStream(new File(path));
                    inChannel = localFis.getChannel();
                    // The channel comes from casting the stream to FileOutputStream; any other
                    // stream type throws and is caught by the outer handler.
                    outChannel = ((FileOutputStream)out).getChannel();
                    // Copies the whole file in one transferTo call, from offset 0 to the channel
                    // size.
                    inChannel.transferTo(0, inChannel.size(), outChannel);

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (localFis != null)
                        localFis.close();
                    if (inChannel != null)
                        inChannel.close();
                    if (out != null)
                        out.close();
                    if (outChannel != null)
                        outChannel.close();
                }
                Log.e(TAG, "copyToExternalFile: end");
                // The record and scan use the copied location, base path plus the source's file
                // name, not the Android/data source.
                saveMedia(SaveMediaUtils.getBasePath() + externalPath.getName(), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "copyToExternalFile: Exception =" + e);
        }
    }

    //延时拍摄
    public void takeDelay() {
        // Posts the timed-shot trigger; the handler does the Camera2 capture.
        myHandler.sendEmptyMessage(MSG_TAKE_DELAY_VIDEO);
    }


    //夜景，延时曝光
    public void takeNightScene(String path, int count , boolean isExposureTime) {
        Log.d(TAG, "takeNightScene: camerautils -- count = "+count +" , exposureTimeIsNull = "+isExposureTime);
        // The name is path + timestamp + "-" + count + ".jpg", for example "dir/" with stamp T and
        // count 3 gives "dir/T-3.jpg".
        this.currentPath = path + getCurrentTime() + "-" + count + ".jpg";

        //根据是否设置曝光时间，延时发送拍照消息
        myHandler.sendMessageDelayed(myHandler.obtainMessage(MSG_TAKE_NIGHT_SCENE ,isExposureTime), (isExposureTime ? 500 : 10));
    }

    //模拟全景
    public void takeAnalogPanoramic(String path , int count){

        Log.d(TAG, "takeAnalogPanoramic: " + path  +" , "+count);
        // Same naming as takeNightScene; the trigger is posted at once without a delay.
        this.currentPath = path + getCurrentTime() + "-" + count + ".jpg";


        myHandler.sendEmptyMessage(MSG_TAKE_ANALOG_PANORAMIC);

    }

    //移动聚焦,超级延时拍摄使用
    public void handlerTakeMoveFocus(int count) {
        // The shot count travels in arg1 of the message.
        if (myHandler == null) {
            Log.e(TAG, "handlerTakeMoveFocus: myHandler = null");
            return;
        }

        myHandler.obtainMessage(MSG_TAKE_MOVE_FOCUS, count, 0).sendToTarget();


    }


    /**
     * 发送广播
     *
     * @param action
     * @param isFront
     * @param isPicture
     */
    public void sendBroadCast(String action, boolean isFront, boolean isPicture) {
        // Sends through the current activity with extras "visible" (isFront) and "isPicture".
        Intent intent = new Intent(action);
        intent.putExtra("visible", isFront);
        intent.putExtra("isPicture", isPicture);
        BrilevexApp.getCurrentActivity().sendBroadcast(intent);
    }


    /**
     * 获取格式化时间，用于拍照完成后显示结果
     *
     * @return
     */
    public String getCurrentTime() {
        // Timestamps have one-second resolution, so two names made in the same second are equal
        // unless a nanoTime suffix is added, as in some light-field and light-painting names.
        if (sdf == null)
            sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdf.format(new Date());
    }


    /**
     * 把时间（秒）格式化成00:00:00或00:00形式
     *
     * @param timeMs
     * @return
     */
    public String stringForTime(int timeMs) {
        // The argument is treated as seconds: 3725 gives "01:02:05", and 125 gives "02:05" because
        // the hours part is left out when zero.
        int totalSeconds = timeMs % 60;
        int minutes = timeMs / 60 % 60;
        int hours = timeMs / 3600;

        // Formatter appends to the shared builder, so clearing it first keeps earlier results out
        // of the returned text.
        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%02d:%02d:%02d", hours, minutes, totalSeconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, totalSeconds).toString();
        }
    }


    /**
     * 把时间（秒）格式化成00:00:00形式
     *
     * @param timeMs
     * @return
     */
    public String stringForTime1(int timeMs) {
        // Always shows hours: 125 seconds gives "00:02:05".
        int totalSeconds = timeMs % 60;
        int minutes = timeMs / 60 % 60;
        int hours = timeMs / 3600;

        mFormatBuilder.setLength(0);

        return mFormatter.format("%02d:%02d:%02d", hours, minutes, totalSeconds).toString();

    }

    public boolean deletedFile() {
        // Returns true when the file does not exist, and otherwise the result of the delete.
        File file = new File(currentPath);
        if (file.exists()) {

            return currentPath!=null && currentPath.contains(SaveMediaUtils.Internal_SD_Card_Root) ? file.delete() : SaveMediaUtils.deleteFile(file);
        }
        return true;
    }


    //保存视频的路径
    public String getOutputFileName(int type) {

        // Every video goes in the base folder as video-<timestamp>.mp4 with the file-name prefix;
        // the type is not used.
        String path = SaveMediaUtils.getBasePath();

        return path + "brilevex-video-" + getCurrentTime() + ".mp4";
    }

    //type = 1 光场类型，每张图片都需要新建一个文件，供多线程调用，这样不会冲突
    public String getOutputPictureName(int type) {

        // On the internal root each special type gets its own subfolder; elsewhere all types share
        // the base folder and differ only by name. Light-field names, and light-painting names on
        // the internal root, add System.nanoTime() so shots in the same second do not clash.
        String path = SaveMediaUtils.getBasePath();

        if (type == FILE_TYPE_LIGHT_FIELD) {
            return path.contains(SaveMediaUtils.Internal_SD_Card_Root) ? path + "lightField/brilevex-picture-light-field-" + getCurrentTime()+System.nanoTime() + ".jpg" :
                    path + "brilevex-picture-light-field-" + getCurrentTime() +System.nanoTime() +".jpg";
        }else if(type == FILE_TYPE_LIGHT_PAINTING){
            return path.contains(SaveMediaUtils.Internal_SD_Card_Root) ? path + "lightPainting/brilevex-picture-light-painting-" + getCurrentTime()+System.nanoTime() + ".jpg" :
                    path + "brilevex-picture-light-painting-" + getCurrentTime() +".jpg";
        }else if(type == FILE_TYPE_NIGHT_SCENE){
            return path.contains(SaveMediaUtils.Internal_SD_Card_Root) ? path + "nightScene/brilevex-picture-night-scene-" + getCurrentTime()+".jpg" :
                    path + "brilevex-picture-night-scene-" + getCurrentTime() +".jpg";
        }else if(type ==FILE_TYPE_SUDOKU){
            return path.contains(SaveMediaUtils.Internal_SD_Card_Root) ? path + "sudoku/brilevex-picture-sudoku-" + getCurrentTime() + ".jpg" :
                    path + "brilevex-picture-sudoku-" + getCurrentTime() +".jpg";
        }else if(type == FILE_TYPE_ANALOG_PANORAMIC){
            return path.contains(SaveMediaUtils.Internal_SD_Card_Root) ? path + "analogPanoramic/brilevex-picture-analog-panoramic-" + getCurrentTime() +".jpg" :
                    path + "brilevex-picture-analog-panoramic-" + getCurrentTime() +".jpg";
        }
        return path + "brilevex-picture-" + getCurrentTime() + ".jpg";
    }

    public void showToast(Context context, int resId) {

        // The popup is built once with the first context; later contexts are used only to resolve
        // text. It is shown at AppControlModel's current degrees.
        if (context == null) return;

        if (customPopupWindow == null) {
            customPopupWindow = new CustomPopupWindow(context);
        }
        customPopupWindow.showPopupWindow(context.getString(resId), AppControlModel.getInstance().degrees);
    }

    public void showToast(Context context, String msg) {

        if (context == null) return;

        if (customPopupWindow == null) {
            customPopupWindow = new CustomPopupWindow(context);
        }
        customPopupWindow.showPopupWindow(msg, AppControlModel.getInstance().degrees);
    }

    public void createdDirWithPath(String path, boolean iscleardir) {
        // With iscleardir set, the directory and its contents are removed first, so the folder is
        // recreated empty.
        File ordinaryFiles = new File(path);
        if (iscleardir)
            deleteDirWithFile(ordinaryFiles);
        if (!ordinaryFiles.exists()) {
            boolean mkdirs = true ;
            if(path.contains(SaveMediaUtils.Internal_SD_Card_Root))
                mkdirs = ordinaryFiles.mkdirs();
            else
                mkdirs = SaveMediaUtils.mkdir(ordinaryFiles) ;

            // A failed create is tried once more and logged; the second result is not checked.
            if (!mkdirs) {

                if(path.contains(SaveMediaUtils.Internal_SD_Card_Root))
                    ordinaryFiles.mkdirs();
                else
                    SaveMediaUtils.mkdir(ordinaryFiles);

                Log.e(TAG, "createdDirWithPath created failed");
            }

        }
    }

    //删除所有文件
    public void deleteDirWithFile(File dir) {
        // Deletes depth-first: files and subdirectories first, then the directory itself, choosing
        // direct delete or SaveMediaUtils by whether the path contains the internal root.
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        if (dir.listFiles() != null) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {

                    if(file.getAbsolutePath().contains(SaveMediaUtils.Internal_SD_Card_Root))
                        file.delete() ;
                    else
                        SaveMediaUtils.deleteFile(file);
                } else if (file.isDirectory())
                    deleteDirWithFile(file);
            }
        }

        if(dir.getAbsolutePath().contains(SaveMediaUtils.Internal_SD_Card_Root))
            dir.delete() ;
        else
            SaveMediaUtils.deleteFile(dir);

    }


    /**
     * 添加图片路径到文件盒中，每次拍照完成后都需要检测一下设置里面图片格式
     * @param path
     */
    private void addPathVector(String path){

        // Paths are queued only in ordinary photo mode; other modes rely on currentPath.
        if(AppControlModel.getInstance().currentModelID != R.string.m2_ordinary_photo)
            return ;

        int formatPosition = AtomAcount.getInstance().userInfo.HcameraParameter.picture_format_position ;
        if(jpegPathVector ==null)
            jpegPathVector = new Vector<>();

        if(rawPathVector == null )
            rawPathVector = new Vector<>() ;

        // picture_format_position picks the queues: 0 queues the JPEG only, 1 the DNG only, any
        // other value both. So with 2, /x/p.jpg puts /x/p.jpg in the JPEG queue and /x/p.dng in
        // the raw queue.
        if(formatPosition!=1){
            jpegPathVector.add(path)  ;
        }
        // A path not ending in .jpg may still enter the JPEG queue above, but gets no DNG path.
        if(!path.endsWith(".jpg")){
            Log.e(TAG, "addPathVector: path.endsWith = false");
            return ;
        }


        //数据跟文件夹需要保持一致
        int index = path.lastIndexOf(".");
        // A dot at index 0 or none at all (-1) gives no usable base name, so no DNG path is
        // queued.
        if(index <1){
            Log.e(TAG, "addPathVector: index < 1");
            return ;
        }
        Log.d(TAG, "addPathVector: path = "+path);
        // The DNG path cuts at the last '.', which is the one before the file extension. For
        // example, /x/brilevex-picture-T.jpg becomes /x/brilevex-picture-T.dng.
        String newCurrentPath = path.substring(0,index)+".dng";

        if(formatPosition!=0)
            rawPathVector.add(newCurrentPath) ;
    }


    /**
     * 普通拍照尺寸，需要保存起来
     * @param size
     */
    public void setOrdinarySize(CameraSize size){
        // Sizes are kept per camera API, per video or picture mode, and per mode slot from
        // getSelectedIdIndex.
        if(size ==null) return  ;
        boolean isVideo = AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode ;
        if (isUseCamera2) {
            AtomAcount.getInstance().userInfo.camera2Parameters.setOrdinarySize(isVideo ,getSelectedIdIndex(),size);
        } else {
            AtomAcount.getInstance().userInfo.LcameraParameters.setOrdinarySize(isVideo ,getSelectedIdIndex(),size);
        }
    }

    /**
     * 最终获取普通拍照尺寸
     * @return
     */
    public CameraSize getOrdianrySize(){

        CameraSize cameraSize = null;

        boolean isVideo = AtomAcount.getInstance().userInfo.HcameraParameter.video_picture_mode;

        if (isUseCamera2) {
            cameraSize =   AtomAcount.getInstance().userInfo.camera2Parameters.getOrdinarySize(isVideo , getSelectedIdIndex());
        } else {
            cameraSize =   AtomAcount.getInstance().userInfo.LcameraParameters.getOrdinarySize(isVideo ,getSelectedIdIndex());
        }

        Log.e(TAG, "getOrdianrySize: cameraSize = "+cameraSize);
        // With nothing stored, a 0x0 size is returned instead of null, so callers can read it
        // without a null check.
        if(cameraSize == null)
            cameraSize = new CameraSize(0, 0, null);
        return cameraSize ;
    }


    private int getSelectedIdIndex() {
        // Each slot 0 to 5 is shared by a video mode and a photo mode; an unknown mode falls back
        // to slot 0, as ordinary film and photo do.
        int currentModelID = AppControlModel.getInstance().currentModelID;
        if (currentModelID == R.string.m2_ordinary_film
                || currentModelID == R.string.m2_ordinary_photo) {
            return 0;
        } else if (currentModelID == R.string.m2_static_time_delay
                || currentModelID == R.string.m2_light_painting) {
            return 1;
        } else if (currentModelID == R.string.m2_dynamic_time_delay
                || currentModelID == R.string.m2_light_field) {
            return 2;
        } else if (currentModelID == R.string.m2_object_tracking
                || currentModelID == R.string.m2_night_exposure) {
            return 3;
        } else if (currentModelID == R.string.m2_face_tracking
                || currentModelID == R.string.m2_analog_panoramic) {
            return 4;
        } else if (currentModelID == R.string.m2_slow_motion
                || currentModelID == R.string.m2_sudoku) {
            return 5;
        }
        return 0;
    }


    /**
     * 设置拍照完成后续具体动作
     * @param pictureCompletedListener
     */

    public void setOnPictureCompletedListener(OnPictureCompletedListener pictureCompletedListener){
        // Only one listener is kept; a new one replaces the old and null removes it.
        this.pictureCompletedListener = pictureCompletedListener ;
    }

    public void destroy(ControlView controlView) {
        // Queued messages are removed first so no pending save or capture trigger runs after the
        // cameras are closed below.
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
        }
        BottomMenuVideoUtils.getInstance().destroy(controlView);
        BottomMenuPictureUtils.getInstance().destroy();

        AtomAcount.getInstance().updataAccount(false);
        controlView.getCameraRender().sendCloseCamera();
        // Camera2 is closed when either a session or a device is still held; the legacy camera
        // only when open.
        if (M2Camera2.getInstance().getmPreviewSession() != null || M2Camera2.getInstance().getmCameraDevice() != null) {
            M2Camera2.getInstance().closePreviewSession();
            M2Camera2.getInstance().closeCamera();
        }
        if (M2Camera.getInstance().isOpen()) {
            M2Camera.getInstance().closeCamera();
        }
        if (customPopupWindow != null) {
            customPopupWindow = null;
        }
        // The queued JPEG and DNG paths are dropped, so the next session starts with empty path
        // queues.
        if (jpegPathVector != null) {
            jpegPathVector.clear();
        }
        if (rawPathVector != null)
            rawPathVector.clear() ;
    }
}
