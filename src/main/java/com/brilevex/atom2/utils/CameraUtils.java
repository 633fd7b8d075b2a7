/*
 * Generates output file names for a Camera2-based camera, writes captured JPEG, YUV and DNG frames
 * to storage, and records each saved file in a database and with the media scanner. One shared
 * instance holds the capture flags, the most recent path and the FIFO queues that pair captured
 * data with target paths. savePicture(byte[]) queues bytes and posts MSG_SAVE_PICTURE to an
 * internal Handler; the handler passes them to a worker thread in saveFile, which may post
 * MSG_SAVE_YUV_PICTURE to re-render the image through ImgRender before saveMedia indexes it.
 * initHandler must run before any method that posts to the handler. The class also picks preview
 * sizes by aspect ratio from the sizes stored in the account settings.
 */
package com.brilevex.atom2.utils;

import com.brilevex.snoppaeditor.utils.ExifInterfaceInfo;
import com.brilevex.common.utils.ImgUtils;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.DngCreator;
import android.media.ExifInterface;
import android.media.Image;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.encoder.ImgRender;
import com.brilevex.atom2.encoder.MyGLSurfaceView;
import com.brilevex.atom2.filter.GPUImageFilter2D;
import com.brilevex.common.Common;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.atom2.Atom2ImageTime;
import com.brilevex.common.model.common.CameraSize;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Reached only through getInstance. The private constructor reads flash mode and the camera id
 * from the account settings once; flashMode is never re-read, and isFrontCamera changes afterwards
 * only through setCamera.
 */
public class CameraUtils {
    /**
     * Resolved once when the class loads. Every create, write and delete below first checks that
     * its path contains this prefix, and silently skips paths that do not.
     */
    public static String Internal_SD_Card_Root = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Generated names are appended directly to this prefix, so the trailing slash is required.
     */
    public static String BASE_PATH = Internal_SD_Card_Root + "/Brilevex/";
    private static final String TAG = "CameraUtils";

    // 宽高比例  4:3 --- 16:9
    public static final int PROPORTION_4_3 = 0;
    /**
     * getChangeSize only tests for PROPORTION_4_3; these two values, and any other, take the
     * branch that derives the ratio from the saved video or picture size.
     */
    public static final int PROPORTION_16_9 = 1;
    public static final int PROPORTION_OTHER = 2;

    /**
     * Created lazily by getInstance under a lock on the class.
     */
    private static CameraUtils cameraUtils;

    /**
     * Boxed because M2Camera2 may report no sensor orientation; when it is null, setCameraRotation
     * leaves the rotation unchanged.
     */
    private Integer camera_orientation;
    /**
     * current_rotation mirrors the JPEG rotation last pushed to M2Camera2 and is sent as arg1 of
     * MSG_SAVE_YUV_PICTURE; res_orientation is the device rotation snapped to a multiple of 90.
     */
    private int current_rotation, new_rotation, res_orientation;

    /**
     * Set to true in the constructor. It gates every M2Camera2 call and size lookup here; when
     * false, getChangeSize works with a null size list.
     */
    private boolean isUseCamera2 = false;
    private boolean isBeautyFilter = false;
    private boolean isFrontCamera = false;  // false 后置  true 前置
    private boolean isTakeSudokuPicture = false;    // 是否拍摄数独照片
    /**
     * Only logged inside the media-scan callback.
     */
    private boolean isShowSaveToast = true;

    /**
     * Created on the first getCurrentTime call and reused after that.
     */
    private SimpleDateFormat sdf = null;
    private OnPictureCompletedListener pictureCompletedListener;
    private int flashMode = 1;

    /**
     * Stays null until initHandler. savePicture(byte[]) and handlerTakeMoveFocus check for null,
     * while takeDelay, takeNightScene and takeAnalogPanoramic post to it directly.
     */
    private MyHandler myHandler;
    /**
     * Codes switched on in MyHandler.handleMessage. The save messages carry the file path in obj;
     * MSG_SAVE_YUV_PICTURE also carries the rotation in arg1.
     */
    private static final int MSG_SAVE_PICTURE = 100;
    private static final int MSG_SAVE_YUV_PICTURE = 101;
    private static final int MSG_TAKE_MOVE_FOCUS = 103;
    private static final int MSG_TAKE_DELAY_VIDEO = 104;
    private static final int MSG_TAKE_NIGHT_SCENE = 105;
    private static final int MSG_TAKE_ANALOG_PANORAMIC = 106;
    private static final int MSG_TAKE_MOVE_FOCUS_CONTINUE = 107;

    /**
     * currentPath is the last generated path. It is overwritten by saveMediaPath,
     * setLightFieldPath, takeNightScene, takeAnalogPanoramic and getRecorderPath, and it is the
     * fallback whenever a path queue is empty.
     */
    private String currentPath, oldpath;

    // 构造formatter方法
    private StringBuilder mFormatBuilder;
    /**
     * mFormatter writes into mFormatBuilder. The stringForTime methods reset the builder's length
     * to 0 before each format, so results do not pile up.
     */
    private Formatter mFormatter;

    /*************************************** 通用图片的类型 **********************************************/
    public static final int FILE_TYPE_DEFAULT = 0;
    public static final int FILE_TYPE_LIGHT_FIELD = 1;
    public static final int FILE_TYPE_LIGHT_PAINTING = 2;
    public static final int FILE_TYPE_NIGHT_SCENE = 3;
    public static final int FILE_TYPE_SUDOKU = 4;
    public static final int FILE_TYPE_ANALOG_PANORAMIC = 5;
    /**
     * Set by setLightFieldPath at index 0 and reused for every later index, so all frames of one
     * series share a single nanoTime value.
     */
    private long lightFieldTime = 0;

    /**************************************RAW+JPEG********************************************/
    private Vector<byte[]> jpegBitmapVector;
    /**
     * jpegBitmapVector holds captured bytes in arrival order, and each MSG_SAVE_PICTURE removes
     * index 0, so every message consumes the oldest pending frame. jpegPathVector and
     * rawPathVector are FIFO queues of target paths: addPathVector fills them, and savePicture and
     * saveDngPicture drain them. Vector methods are synchronized.
     */
    private Vector<String> jpegPathVector;
    private Vector<String> rawPathVector;

    // 记录录像路径
    private Vector<String> initRecorderPathVector;

    public static final int HEIGHT_COEFFICIENT = 16;
    public static final int MAR_TOP_DEFAULT = 0;
    public static final int MAR_BOTTOM_DEFAULT = 0;

    /**
     * Allocates the queues and the time formatter up front, so the queue fields are non-null from
     * construction on.
     */
    private CameraUtils() {
        flashMode = Atom2Account.getInstance().userInfo.cameraParameter.flash_mode;
        isFrontCamera = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1;
        mFormatBuilder = new StringBuilder();
        jpegBitmapVector = new Vector<>();
        jpegPathVector = new Vector<>();
        rawPathVector = new Vector<>();
        initRecorderPathVector = new Vector<>();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        // 使用Camera2
        isUseCamera2 = true;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public boolean isUseCamera2() {
        return isUseCamera2;
    }

    public void setUseCamera2(boolean useCamera2) {
        isUseCamera2 = useCamera2;
    }

    public void setBeautyFilter(boolean isBeautyFilter) {
        this.isBeautyFilter = isBeautyFilter;
    }

    public boolean isBeautyFilter() {
        return isBeautyFilter;
    }

    public boolean isFrontCamera() {
        return isFrontCamera;
    }

    public boolean isTakeSudokuPicture() {
        return isTakeSudokuPicture;
    }

    public void setTakeSudokuPicture(boolean takeSudokuPicture) {
        isTakeSudokuPicture = takeSudokuPicture;
    }

    public void setShowSaveToast(boolean showSaveToast) {
        Log.d(TAG, "setShowSaveToast: " + showSaveToast);
        isShowSaveToast = showSaveToast;
    }

    public int getFlashMode() {
        return flashMode;
    }

    /**
     * Double-checked locking: the unsynchronized first test skips the lock once the instance
     * exists, and the second test inside the lock stops two racing threads from each building one.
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
     * The no-argument Handler constructor binds to the calling thread's Looper, so this must be
     * called on a thread that has one, and every handleMessage case runs on that thread. Later
     * calls keep the first handler.
     */
    public void initHandler() {
        if (myHandler == null) {
            myHandler = new MyHandler();
        }
    }

    public void setFocusMode() {
        if (isUseCamera2) {
            M2Camera2.getInstance().setFocusMode(Atom2Account.getInstance().userInfo.camera2Parameters.getFocuMode());
        }
    }

    /**
     * Returns without change when the view has no current filter type or when the requested state
     * already matches. Turning beauty off adds EDGEDETECTION through the renderer if specular_mode
     * is set, and otherwise removes MAGICBEAUTY. Turning it on switches the view to MAGICBEAUTY.
     * The final state is stored both in the field and in the account's beauty_mode.
     */
    public void setBeautyFilter(MyGLSurfaceView surfaceView, boolean filter) {
        if (surfaceView.getCurrentFilterType() == null) {
            Log.e(TAG, "setBeautyFilter: getCurrentFilterType = null");
            return;
        }
        Log.d(TAG, "setBeautyFilter: isBeautyFilter = " + isBeautyFilter + " , beautyFilter = " + filter);
        if (isBeautyFilter == filter) {
            return;
        }
        if (!filter) {
            if (Atom2Account.getInstance().userInfo.cameraParameter.specular_mode) {
                surfaceView.getCameraRender().addFilter(FilterType.EDGEDETECTION);
            } else {
                surfaceView.removeFilter(FilterType.MAGICBEAUTY);
            }
        } else {
            surfaceView.onFilterChanged(FilterType.MAGICBEAUTY);
        }
        isBeautyFilter = filter;
        Atom2Account.getInstance().userInfo.cameraParameter.beauty_mode = filter;
    }

    /**
     * @param mGLSurfaceView
     * @param openAnamorphic true 打开
     */
    public void setEdgeDetectionFilter(MyGLSurfaceView mGLSurfaceView, boolean openAnamorphic) {
        if (mGLSurfaceView == null) {
            return;
        }
        if (openAnamorphic) {
            mGLSurfaceView.onFilterChanged(FilterType.EDGEDETECTION);
        } else {
            mGLSurfaceView.removeFilter(FilterType.EDGEDETECTION);
        }
        Atom2Account.getInstance().userInfo.cameraParameter.specular_mode = openAnamorphic;
    }

    /**
     * Closes the preview session before the camera device, then maps camera id 0 to isFrontCamera
     * = true and any other id to false, and hands that direction to the account. The view argument
     * is not read.
     */
    public void setCamera(MyGLSurfaceView mGLSurfaceView) {
        // 关闭session
        M2Camera2.getInstance().closePreviewSession();

        // 释放camera2
        M2Camera2.getInstance().closeCamera();

        if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 0) {
            isFrontCamera = true;
        } else {
            isFrontCamera = false;
        }
        Atom2Account.getInstance().userInfo.resetCameraDirection(isFrontCamera);
    }

    public void setCameraZoom(float focus) {
        if (isUseCamera2) {
            M2Camera2.getInstance().setZoom(focus);
        }
    }

    /**
     * Reads the rotation held by M2Camera2, not the local current_rotation copy.
     */
    public int getCameraRotation() {
        return M2Camera2.getInstance().getCurrent_rotation();
    }

    /**
     * Adding 45 before the integer division rounds to the nearest quarter turn. Input 100 gives
     * 145/90 = 1, so 90. Input 350 gives 4, so 360, and the later % 360 folds that back to 0. With
     * sensor orientation 90 on a back camera and 90 snapped: (90 + 90) % 360 = 180. With sensor
     * 270 on a front camera: (270 - 90 + 360) % 360 = 180. M2Camera2 is only updated when the
     * value changes.
     */
    public void setCameraRotation(int rotation) {
        res_orientation = (rotation + 45) / 90 * 90;
        if (isUseCamera2) {
            current_rotation = M2Camera2.getInstance().getCurrent_rotation();
            camera_orientation = M2Camera2.getInstance().getCharacteristics_sensor_orientation();
            if (camera_orientation != null) {
                if (M2Camera2.getInstance().isCharacteristics_is_front_facing()) {
                    new_rotation = (camera_orientation - res_orientation + 360) % 360;
                } else {
                    new_rotation = (camera_orientation + res_orientation) % 360;
                }
                if (new_rotation != current_rotation) {
                    current_rotation = new_rotation;
                    Log.d(TAG, "setCameraRotation: " + current_rotation);
                    M2Camera2.getInstance().setCurrent_rotation(current_rotation);
                }
            }
        }
    }

    /**
     * Builds the database record for a saved file. It returns null for a null path, a missing
     * file, a video shorter than 150 ms, or any exception, and saveMedia then skips the database
     * save.
     */
    private Atom2ImageTime saveMediaInfo(String filepath) {
        Log.e(TAG, "saveMediaInfo: filepath =" + filepath);
        Atom2ImageTime atom2ImageTime = new Atom2ImageTime();
        try {
            if (filepath == null) {
                return null;
            }
            File videoFile = new File(filepath);
            if (!videoFile.exists()) {
                return null;
            }
            atom2ImageTime.setFilePath(filepath);
            atom2ImageTime.setFileName(videoFile.getName());
            atom2ImageTime.setFileSize(CameraUtils.getInstance().formatFileSize(videoFile.length()));
            // Stays "0" for non-video files, so every still image is stored with a zero duration.
            String videotime = "0";
            long modify = videoFile.lastModified();
            atom2ImageTime.setTime(modify);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String fileTime = sdf.format(modify);
            atom2ImageTime.setFormatterTime(fileTime);
            // Only the ".mp4" suffix counts as video; every other file is flagged as DNG or not
            // from its own suffix.
            boolean isVideo = filepath.endsWith(".mp4");
            if (isVideo) {
                videotime = getVideoDuration(filepath);
                Log.d(TAG, "saveMediaInfo: alltime = " + videotime);
                int alltime = 0;
                try {
                    alltime = Integer.parseInt(videotime);
                } catch (Exception e) {
                    Log.e(TAG, "saveMediaInfo :parseInt Exception  e =" + e + ",file.length() =" + videoFile.length());
                    // If the duration cannot be parsed, a file longer than one byte is treated as
                    // 1000 ms. Otherwise alltime stays 0 and the 150 ms check below rejects the
                    // file.
                    if (videoFile.length() > 1) {
                        alltime = 1000;
                        videotime = "1000";
                    }
                }
                // The value is the metadata duration in milliseconds, so a result of "120" returns
                // null here.
                if (alltime < 150) {
                    return null;
                }
            } else {
                atom2ImageTime.setDng(filepath.endsWith(".dng"));
            }
            atom2ImageTime.setVideotime(videotime);

            atom2ImageTime.setVideo(isVideo);

            atom2ImageTime.setLightFiled(false);

        } catch (Exception e) {
            Log.e(TAG, "saveMediaInfo: e =" + e);
            e.printStackTrace();
            return null;
        }
        return atom2ImageTime;
    }


    /**
     * Returns the METADATA_KEY_DURATION string, which is milliseconds, or null when extraction
     * throws. The retriever is released in finally on both paths.
     */
    public static String getVideoDuration(String filepath) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(filepath);
        try {
            return mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                mmr.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the record from saveMediaInfo through LiteOrm when one is produced, then asks the
     * media scanner to index the path. The showToast argument is only logged. This runs on the
     * caller's thread, which for JPEGs is a worker thread started by saveFile.
     */
    public void saveMedia(final String oldpath, final boolean showToast) {
        Log.d(TAG, "saveMedia_onScanCompleted: path = " + oldpath + ",isUpdateUI =" + showToast);
        final String path = oldpath;
        if (BrilevexApp.getContext() == null || oldpath == null) {
            return;
        }
        try {
            Atom2ImageTime atom2ImageTime = saveMediaInfo(path);
            if (atom2ImageTime != null) {
                Common.getInstance().getmLiteOrm().save(atom2ImageTime);
            }
            MediaScannerConnection.scanFile(BrilevexApp.getContext(), new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    Log.d(TAG, "onScanCompleted: " + path + " , " + isShowSaveToast);
                }
            });
        } catch (Exception e) {
            // If saving or scanning throws, the path is kept in the account's MediaScannerPath.
            Atom2Account.getInstance().userInfo.cameraParameter.MediaScannerPath = path;
            e.printStackTrace();
        }
    }

    private void copyToExternalFile(String path) {
        if (path == null || path.length() == 0) {
            return;
        }
        try {
            File file = new File(path);
            if (!file.exists()) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "copyToExternalFile: Exception =" + e);
        }
    }

    /**
     * The path is taken from jpegPathVector when it has entries, otherwise from currentPath. The
     * bytes go into jpegBitmapVector, but the message carries only the path, so bytes and paths
     * are matched by position. Each call adds exactly one buffer, and each MSG_SAVE_PICTURE
     * removes exactly one.
     */
    public void savePicture(byte[] data) {
        // 保存图片
        if (myHandler == null) {
            Log.e(TAG, "savePicture: myHandler = null");
            return;
        }
        String path = currentPath;
        if (jpegPathVector != null && jpegPathVector.size() > 0) {
            path = jpegPathVector.remove(0);
        }
        Log.d(TAG, "savePicture: currentPath = " + path);
        jpegBitmapVector.add(data);
        myHandler.obtainMessage(MSG_SAVE_PICTURE, path).sendToTarget();
    }

    /**
     * onStart_JPEG fires on the handler thread; the write runs on a new thread. For a path outside
     * Internal_SD_Card_Root no file is created or written; onEnd_JPEG fires and the method
     * returns. If the write fails, the partial file is deleted. If createNewFile returns false,
     * the thread returns without any end callback.
     */
    private void saveFile(final byte[] data, final String path) {
        if (pictureCompletedListener != null) {
            pictureCompletedListener.onStart_JPEG();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "NightExposure : " + path);
                File pictureFile = new File(path);
                // 文件无法创建 直接返回
                boolean isOK = true;
                if (!pictureFile.exists()) {
                    try {
                        if (path.contains(Internal_SD_Card_Root)) {
                            isOK = pictureFile.createNewFile();
                        }
                        Log.d(TAG, "MSG_SAVE_PICTURE: isOK = " + isOK);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!isOK) {
                    Log.e(TAG, "MSG_SAVE_PICTURE : file created fail");
                    return;
                }

                OutputStream os = null;
                try {
                    if (path.contains(Internal_SD_Card_Root)) {
                        os = new FileOutputStream(pictureFile);
                    }
                    Log.e(TAG, "run: path =" + path);
                    if (os != null) {
                        os.write(data);
                    } else {
                        if (pictureCompletedListener != null) {
                            pictureCompletedListener.onEnd_JPEG();
                        }
                        return;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    isOK = false;
                } catch (IOException e) {
                    e.printStackTrace();
                    isOK = false;
                } finally {
                    if (os != null) {
                        try {
                            os.flush();
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!isOK) {
                    pictureFile.delete();
                    if (pictureCompletedListener != null) {
                        pictureCompletedListener.onEnd_JPEG();
                    }
                    return;
                }

                // When beauty is on, a filter position above 0 is selected, or the anamorphic lens
                // is enabled, the path is posted back as MSG_SAVE_YUV_PICTURE with
                // current_rotation. The second saveFile then re-renders the image and calls
                // onEnd_JPEG in its finally. Otherwise the end callback and indexing happen here.
                int position = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
                if (isBeautyFilter || position > 0 || Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens) {
                    myHandler.obtainMessage(MSG_SAVE_YUV_PICTURE, current_rotation, 0, path).sendToTarget();
                } else {
                    if (pictureCompletedListener != null) {
                        pictureCompletedListener.onEnd_JPEG();
                    }
                    saveMedia(path, true);
                }
            }
        }).start();
    }

    /**
     * Converts the YUV_420_888 image to NV21 and writes it to currentPath as JPEG, synchronously
     * on the caller's thread. Quality is 100 - setting * 20: setting 0 gives 100 and setting 2
     * gives 60. On an exception the file is deleted if it is under the storage root. A positive
     * rotation or an active beauty filter sends the file through the re-render pass; otherwise it
     * is indexed directly.
     */
    public void savePicture(Image image, final int rotation) {
        // 保存图片
        if (image == null) {
            return;
        }
        Log.d(TAG, "savePicture: rotation = " + rotation + " , " + image.getWidth() + " , " + image.getHeight());
        OutputStream outputStream = null;
        boolean isDelete = false;
        try {
            byte[] data = ImgUtils.yuv420888ToNV21(image);
            if (currentPath.contains(Internal_SD_Card_Root)) {
                outputStream = new FileOutputStream(new File(currentPath));
            }
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, image.getCropRect().width(), image.getCropRect().height(), null);
            int quality = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality();
            yuvImage.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 100 - (quality * 20), outputStream);
        } catch (Exception e) {
            e.printStackTrace();
            isDelete = true;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (isDelete) {
            File file = new File(currentPath);
            if (currentPath.contains(Internal_SD_Card_Root)) {
                file.delete();
            }
            return;
        }
        if (rotation > 0 || isBeautyFilter) {
            myHandler.obtainMessage(MSG_SAVE_YUV_PICTURE, rotation, 0, currentPath).sendToTarget();
        } else {
            saveMedia(currentPath, true);
        }
    }

    /**
     * The target is taken from rawPathVector when it has entries, otherwise from currentPath. The
     * finally block closes the image and the DngCreator, fires onEnd_DNG, and then deletes the
     * file on failure or indexes it on success; the output stream is flushed and closed after that
     * block.
     */
    public void saveDngPicture(DngCreator dngCreator, Image image) {
        // 保存图片
        Log.d(TAG, "saveDngPicture: -----------------------");
        if (pictureCompletedListener != null) {
            pictureCompletedListener.onStart_DNG();
        }
        OutputStream outputStream = null;
        String result = currentPath;
        if (rawPathVector != null && rawPathVector.size() > 0) {
            result = rawPathVector.remove(0);
        }
        Log.d(TAG, "onImageAvailable: result = " + result);
        boolean isDelete = false;
        try {
            // The gate tests currentPath while the file opened is result. When the stream stays
            // null, isDelete is set, and the delete in finally repeats the root check on result.
            if (currentPath.contains(Internal_SD_Card_Root)) {
                outputStream = new FileOutputStream(new File(result));
            }
            if (outputStream != null) {
                dngCreator.writeImage(outputStream, image);
            } else {
                isDelete = true;
            }
            Log.d(TAG, "onImageAvailable111: result = " + result);
        } catch (Exception e) {
            e.printStackTrace();
            isDelete = true;
        } finally {
            image.close();
            dngCreator.close();
            if (pictureCompletedListener != null) {
                pictureCompletedListener.onEnd_DNG();
            }
            if (isDelete) {
                //delete
                File file = new File(result);
                if (result.contains(Internal_SD_Card_Root)) {
                    file.delete();
                }
            } else {
                saveMedia(result, true);
            }
        }
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Re-renders a saved JPEG through the shared ImgRender. The worker claims the renderer by
     * polling isPrepare once a second while holding the ImgRender class lock, so other savers wait
     * on that lock rather than polling. The original EXIF tags are captured first and copied onto
     * the rewritten file. The finally block recycles both bitmaps, closes the stream, fires
     * onEnd_JPEG and releases the renderer, including on the early return when decoding yields
     * null.
     */
    private void saveFile(final String path, final int rotation) {
        new Thread(new Runnable() {
            private Bitmap bitmap, result;
            private ExifInterfaceInfo exifInfo;

            @Override
            public void run() {
                OutputStream os = null;
                try {
                    synchronized (ImgRender.class) {
                        while (ImgRender.getInstance().isPrepare()) {
                            Log.d(TAG, "run: saveFile ---  " + path);
                            Thread.sleep(1000);
                        }
                        ImgRender.getInstance().setPrepare(true);
                    }

                    // 记录之前的配置信息
                    ExifInterface exif = new ExifInterface(path);
                    exifInfo = new ExifInterfaceInfo(exif);

                    bitmap = BitmapFactory.decodeFile(path);

                    if (bitmap == null) {
                        // 出错 不再处理
                        ImgRender.getInstance().setPrepare(false);
                        return;
                    }

                    GPUImageFilter2D beauty;
                    if (isBeautyFilter) {
                        beauty = new GPUImageFilter2D();
                    } else {
                        beauty = new GPUImageFilter2D();
                    }
                    // On devices whose lower-cased Build.BRAND contains the checked string, the
                    // rotation is passed negated, so 90 becomes -90; on every other device the
                    // renderer gets 0.
                    if (Build.BRAND.toLowerCase(Locale.US).contains("xiaomi")) {
                        ImgRender.getInstance().prepare(bitmap, false, rotation * -1, false, true, bitmap.getWidth(), bitmap.getHeight(), null, beauty, !isBeautyFilter, null);
                    } else {
                        ImgRender.getInstance().prepare(bitmap, false, 0, false, true, bitmap.getWidth(), bitmap.getHeight(), null, beauty, !isBeautyFilter, null);
                    }

                    // Calls draw repeatedly until it returns a bitmap, with no sleep or limit.
                    while (result == null) {
                        result = ImgRender.getInstance().draw();
                    }
                    int quality = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality();
                    File file = new File(path);
                    // The original file is deleted and recreated so that the rendered JPEG
                    // replaces it completely. The file is then reopened as ExifInterface so the
                    // saved tags can be written into it. Paths outside the root skip the rewrite
                    // but are still indexed.
                    if (path.contains(Internal_SD_Card_Root)) {
                        file.delete();
                        file.createNewFile();
                        os = new FileOutputStream(file);
                        result.compress(Bitmap.CompressFormat.JPEG, 100 - (quality * 20), os);

                        exif = new ExifInterface(path);
                        exifInfo.copyExifInterFace(exif);
                        exif.saveAttributes();

                    }
                    saveMedia(path, true);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // 回收
                    if (result != null && !result.isRecycled()) {
                        result.recycle();
                        result = null;
                    }
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                    if (os != null) {
                        try {
                            os.flush();
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (pictureCompletedListener != null) {
                        pictureCompletedListener.onEnd_JPEG();
                    }
                    ImgRender.getInstance().release();
                }
            }
        }).start();

    }

    /**
     * The context is only checked for null. Videos get an .mp4 name. Pictures also get queued
     * through addPathVector, so the next savePicture or saveDngPicture picks up this path.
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
            addPathVector(currentPath);
        }
    }

    /**
     * Index 0 starts a new series timestamp. Later indices reuse it so every frame shares one
     * prefix, e.g. "brilevex-lightField-picture-<nanos>-3_0.jpg".
     */
    public void setLightFieldPath(final int index) {
        // 创建文件夹
        File lightFieldFile = new File(BASE_PATH + "lightField/");
        if (!lightFieldFile.exists()) {
            boolean flag = lightFieldFile.mkdirs();
            // The second mkdirs attempt's result is not checked; the path is still updated below.
            if (!flag) {
                lightFieldFile.mkdirs();
                Log.e(TAG, "setLightFieldPath: file.mkdirs() fail");
            }
        }
        if (index == 0) {
            lightFieldTime = System.nanoTime();
        }
        // The path is only replaced when a path under the storage root has already been generated.
        if (currentPath != null && currentPath.contains(Internal_SD_Card_Root)) {
            currentPath = BASE_PATH + "lightField/brilevex-lightField-picture-" + lightFieldTime + "-" + index + "_0" + ".jpg";
        }
    }

    /**
     * The handler answers with takePicture(1, true, focal), using the focal length from the
     * account.
     */
    public void takeDelay() {
        myHandler.sendEmptyMessage(MSG_TAKE_DELAY_VIDEO);
    }

    /**
     * Builds the name as prefix + timestamp + "-" + index + ".jpg", for example path +
     * "<time>-3.jpg". When isContinue is true the capture message is delayed 500 ms, otherwise 10
     * ms; the flag travels in obj to handleMessage.
     */
    public void takeNightScene(String path, int index, boolean isContinue) {
        Log.d(TAG, "takeNightScene: camerautils -- count = " + index + " , exposureTimeIsNull = " + isContinue);
        currentPath = path + getCurrentTime() + "-" + index + ".jpg";
        myHandler.sendMessageDelayed(myHandler.obtainMessage(MSG_TAKE_NIGHT_SCENE, isContinue), isContinue ? 500 : 10);
    }

    /**
     * Only sets the path and posts the message; the handler then locks focus and does not take a
     * picture itself.
     */
    public void takeAnalogPanoramic(String path, int index) {
        Log.d(TAG, "takeAnalogPanoramic: " + path + " , " + index);
        currentPath = path + getCurrentTime() + "-" + index + ".jpg";
        myHandler.sendEmptyMessage(MSG_TAKE_ANALOG_PANORAMIC);
    }

    /**
     * The count travels in arg1. A MSG_SAVE_PICTURE that arrives first drops any pending message
     * of this kind.
     */
    public void handlerTakeMoveFocus(int count) {
        if (myHandler == null) {
            Log.e(TAG, "handlerTakeMoveFocus: myHandler = null");
            return;
        }
        myHandler.obtainMessage(MSG_TAKE_MOVE_FOCUS, count, 0).sendToTarget();
    }

    /**
     * Sent through the current activity, so it needs that activity to be non-null. The extras
     * "visible" and "isPicture" carry the two flags.
     */
    public void sendBroadCast(String action, boolean isShow, boolean isOpenToast) {
        Intent intent = new Intent(action);
        intent.putExtra("visible", isShow);
        intent.putExtra("isPicture", isOpenToast);
        BrilevexApp.getCurrentActivity().sendBroadcast(intent);
    }

    /**
     * 格式化文件大小
     *
     * @param mSize
     * @return
     */
    public String formatFileSize(long mSize) {
        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        String fileSizeString = ""; // 转换后的文件大小
        if (mSize < 1024) {
            fileSizeString = decimalFormat.format((double) mSize) + "B";
        } else if (mSize < 1048576) {
            fileSizeString = decimalFormat.format((double) mSize / 1024) + "KB";
        } else if (mSize < 1073741824) {
            fileSizeString = decimalFormat.format((double) mSize / 1048576) + "MB";
        } else {
            fileSizeString = decimalFormat.format((double) mSize / 1073741824) + "GB";
        }
        return fileSizeString;
    }

    /**
     * The argument is split as whole seconds. 3725 gives 1 hour, 2 minutes and 5 seconds, so
     * "01:02:05"; 125 has no hours and gives "02:05".
     */
    public String stringForTime(int timeMs) {
        int totalSeconds = timeMs;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Always prints three fields, so 125 gives "00:02:05".
     */
    public String stringForTime1(int timeMs) {
        int totalSeconds = timeMs;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        return mFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
    }

    /**
     * Returns true when the file is already absent. An existing file is only deleted if it lies
     * under the storage root; otherwise the result is false.
     */
    public boolean deletedFile() {
        boolean flag = false;
        File file = new File(currentPath);
        if (file.exists()) {
            if (currentPath != null && currentPath.contains(Internal_SD_Card_Root)) {
                flag = file.delete();
            }
        } else {
            flag = true;
        }
        return flag;
    }

    /**
     * Every video uses the same pattern whatever fileType is: BASE_PATH + "brilevex-video-" +
     * yyyyMMddHHmmss + ".mp4".
     */
    public String getOutputFileName(int fileType) {
        String path = BASE_PATH + "brilevex-video-" + getCurrentTime() + ".mp4";
        return path;
    }

    /**
     * When BASE_PATH is under the storage root, each special type gets its own subfolder;
     * otherwise it gets a flat prefix. Light-field names, and light-painting names under the root,
     * append System.nanoTime after the timestamp, so shots within one second differ. The other
     * types have second resolution, so two calls in the same second return the same name.
     */
    public String getOutputPictureName(int fileType) {
        String path;
        if (fileType == FILE_TYPE_LIGHT_FIELD) {
            path = (BASE_PATH.contains(Internal_SD_Card_Root) ? BASE_PATH + "lightField/brilevex-picture-light-field-" : BASE_PATH + "brilevex-picture-light-field-") + getCurrentTime() + System.nanoTime() + ".jpg";
        } else if (fileType == FILE_TYPE_LIGHT_PAINTING) {
            path = BASE_PATH.contains(Internal_SD_Card_Root) ? BASE_PATH + "lightPainting/brilevex-picture-light-painting-" + getCurrentTime() + System.nanoTime() + ".jpg" : BASE_PATH + "brilevex-picture-light-painting-" + getCurrentTime() + ".jpg";
        } else if (fileType == FILE_TYPE_NIGHT_SCENE) {
            path = (BASE_PATH.contains(Internal_SD_Card_Root) ? BASE_PATH + "nightScene/brilevex-picture-night-scene-" : BASE_PATH + "brilevex-picture-night-scene-") + getCurrentTime() + ".jpg";
        } else if (fileType == FILE_TYPE_SUDOKU) {
            path = (BASE_PATH.contains(Internal_SD_Card_Root) ? BASE_PATH + "sudoku/brilevex-picture-sudoku-" : BASE_PATH + "brilevex-picture-sudoku-") + getCurrentTime() + ".jpg";
        } else if (fileType == FILE_TYPE_ANALOG_PANORAMIC) {
            path = (BASE_PATH.contains(Internal_SD_Card_Root) ? BASE_PATH + "analogPanoramic/brilevex-picture-analog-panoramic-" : BASE_PATH + "brilevex-picture-analog-panoramic-") + getCurrentTime() + ".jpg";
        } else {
            path = BASE_PATH + "brilevex-picture-" + getCurrentTime() + ".jpg";
        }
        return path;
    }

    /**
     * Second resolution in the default time zone, for example 14 digits of the form
     * yyyyMMddHHmmss.
     */
    public String getCurrentTime() {
        if (sdf == null) {
            sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        }
        return sdf.format(new Date());
    }

    /**
     * When isFormatSDCard is true, the whole tree is removed first. The directory is then created
     * only for paths under the root, with one retry whose result is not checked before the error
     * is logged.
     */
    public void createdDirWithPath(String newPath, boolean isFormatSDCard) {
        File file = new File(newPath);
        if (isFormatSDCard) {
            deleteDirWithFile(file);
        }
        boolean isExists;
        if (!file.exists()) {
            isExists = false;
        } else {
            isExists = true;
        }
        if (!isExists) {
            if (newPath.contains(Internal_SD_Card_Root)) {
                isExists = file.mkdirs();
            }
            if (!isExists) {
                if (newPath.contains(Internal_SD_Card_Root)) {
                    file.mkdirs();
                }
                Log.e(TAG, "createdDirWithPath created failed");
            }
        }
    }

    /**
     * Removes files depth first, then the directory itself, touching only paths under the storage
     * root. File.delete fails on a directory that still has entries, so any skipped child keeps
     * its parent in place.
     */
    public void deleteDirWithFile(File dir) {
        // 判断是否为存在的目录
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        if (dir.listFiles() != null) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    if (file.getAbsolutePath().contains(Internal_SD_Card_Root)) {
                        file.delete();
                    }
                } else if (file.isDirectory()) {
                    deleteDirWithFile(file);
                }
            }
        }

        if (dir.getAbsolutePath().contains(Internal_SD_Card_Root)) {
            dir.delete();// 删除目录本身
        }
    }

    /**
     * Only acts when currentShootingModel is 2. Format 0 queues the JPEG path. Format 1 queues the
     * same name with a ".dng" suffix. Any other format queues neither.
     */
    private void addPathVector(String path) {
        // 只有在拍摄模式下 写到多个list中
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 2) {
            int format = Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat;
            if (jpegPathVector == null) {
                jpegPathVector = new Vector<>();
            }
            if (rawPathVector == null) {
                rawPathVector = new Vector<>();
            }
            if (format == 0) {
                jpegPathVector.add(path);
            }
            if (!path.endsWith(".jpg")) {
                Log.e(TAG, "addPathVector: path.endsWith = false");
                return;
            }
            int index = path.lastIndexOf(".");
            // Rejects a dot at position 0, such as ".jpg" alone, since that would leave an empty
            // base name.
            if (index < 1) {
                Log.e(TAG, "addPathVector: index < 1");
                return;
            }
            Log.d(TAG, "addPathVector: path = " + path);
            // Swaps only the extension, e.g. ".../brilevex-picture-x.jpg" ->
            // ".../brilevex-picture-x.dng".
            String rawPath = path.substring(0, index) + ".dng";
            if (format == 1) {
                rawPathVector.add(rawPath);
            }
        }
    }

    /**
     * 设置普通相机摄像或拍照时宽高信息
     */
    public void setOrdinarySize(CameraSize cameraSize) {
        if (cameraSize == null) {
            return;
        }
        boolean isVideo = Atom2Account.getInstance().userInfo.cameraParameter.video_picture_mode;
        int id = getSelectedIdIndex();
        if (isUseCamera2) {
            Atom2Account.getInstance().userInfo.camera2Parameters.setOrdinarySize(isVideo, id, cameraSize);
        }
    }

    /**
     * Never returns null; a missing entry becomes a 0 x 0 CameraSize, which getChangeSize treats
     * as "use the 1.78 default".
     */
    public CameraSize getOrdianrySize() {
        boolean isVideo = Atom2Account.getInstance().userInfo.cameraParameter.video_picture_mode;
        int id = getSelectedIdIndex();
        CameraSize cameraSize = null;
        if (isUseCamera2) {
            cameraSize = Atom2Account.getInstance().userInfo.camera2Parameters.getOrdinarySize(isVideo, id);
        }
        Log.e(TAG, "getOrdianrySize: cameraSize = " + cameraSize);
        cameraSize = cameraSize == null ? new CameraSize(0, 0, null) : cameraSize;
        return cameraSize;
    }

    /**
     * Zero screen dimensions fall back to 720 x 1280. For 4:3, a size from get4_3PreviewSize wins.
     * Otherwise the saved size's ratio is rounded to one decimal: 1920 x 1080 gives 1.777… rounded
     * to 1.8, and 4000 x 3000 gives 1.3. Both stay within the 0.05 tolerance of their true ratios
     * in getOptimalPreviewSize.
     */
    public CameraSize getChangeSize(int width, int height, int proportion) {
        Log.d(TAG, "getChangeSize: " + width + " , " + height);
        if (width == 0 || height == 0) {
            Log.e(TAG, "getChangeSize: screenWidth == 0 || screenHeight == 0");
            width = 720;
            height = 1280;
        }
        List<CameraSize> supportSize = null;
        if (isUseCamera2) {
            supportSize = Atom2Account.getInstance().userInfo.camera2Parameters.getPreviewSizes();
        }
        if (proportion == PROPORTION_4_3) {
            // 需要4:3
            CameraSize cameraSize = get4_3PreviewSize(supportSize, width, height);
            if (cameraSize != null) {
                return cameraSize;
            }
        }
        CameraSize cameraSize;
        if (Atom2Account.getInstance().userInfo.cameraParameter.video_picture_mode) {
            cameraSize = BottomMenuVideoUtils.getInstance().getVideoSize();
        } else {
            cameraSize = BottomMenuPictureUtils.getInstance().getPictureSize();
        }

        if (cameraSize.getWidth() == 0 || cameraSize.getHeight() == 0) {
            cameraSize = getOptimalPreviewSize(supportSize, 1.78);
        } else {

            cameraSize = getOptimalPreviewSize(supportSize, new BigDecimal((float) cameraSize.getWidth() / cameraSize.getHeight()).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue());
        }

        return cameraSize;
    }

    /**
     * Sizes are landscape while width and height are portrait, hence the crossed comparison. For a
     * 1080 x 2340 screen, 1440 x 1080 fits (1440 ≤ 2340 and 1080 ≤ 1080) and passes 1440 × 3 =
     * 4320 = 1080 × 4. The first match in list order is returned; with no match, the last entry;
     * with an empty list, null.
     */
    private CameraSize get4_3PreviewSize(List<CameraSize> supportSize, int width, int height) {
        if (supportSize == null) {
            return null;
        }
        for (CameraSize size : supportSize) {
            // 取比原分辨率稍低的
            if (!(size.width <= height && size.height <= width)) {
                continue;
            }
            if (size.width * 3 == size.height * 4) {
                return size;
            }
        }
        if (supportSize.size() > 0) {
            return supportSize.get(supportSize.size() - 1);
        }
        return null;
    }

    // 根据给定的大小，从支持的分辨率中选择最合适的
    private CameraSize getOptimalPreviewSize(List<CameraSize> supportSize, double targetRatio) {
        final double ASPECT_TOLERANCE = 0.05;

        Log.d(TAG, "getOptimalPreviewSize()");

        if (supportSize == null) return null;

        CameraSize optimalSize = null;

        double minDiff = Double.MAX_VALUE;

        // 根据屏幕方向，调整屏幕尺寸
        Point display_size = new Point();
        BrilevexApp.getCurrentActivity().getWindowManager().getDefaultDisplay().getSize(display_size);
        if (display_size.x < display_size.y) {
            display_size.set(display_size.y, display_size.x);
        }
        Log.d(TAG, "display_size: " + display_size.x + " x " + display_size.y);

        int targetHeight = Math.min(display_size.y, display_size.x);
        if (targetHeight <= 0) {
            targetHeight = display_size.y;
        }

        for (CameraSize size : supportSize) {
            Log.d(TAG, "    supported preview size: " + size.width + ", " + size.height);
            double ratio = (double) size.width / size.height;
            //Match the ratio first
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
                continue;
            }

            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        if (optimalSize == null) {
            Log.d(TAG, "no preview size matches the aspect ratio");
            optimalSize = getClosestSize(supportSize, targetRatio, new CameraSize(display_size.x, display_size.y, null));
        }

        return optimalSize;
    }

    /**
     * Skips sizes wider or taller than the display, then keeps the smallest ratio difference. If
     * nothing fits, the last entry is returned; with an empty list, the result is null.
     */
    private static CameraSize getClosestSize(List<CameraSize> supportSize, double targetRatio, CameraSize displaySize) {
        Log.d(TAG, "getClosestSize()");
        CameraSize optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        for (CameraSize size : supportSize) {
            double ratio = (double) size.width / size.height;
            if (displaySize != null) {
                if (size.width > displaySize.width || size.height > displaySize.height) {
                    continue;
                }
            }
            if (Math.abs(ratio - targetRatio) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(ratio - targetRatio);
            }
        }
        if (optimalSize == null && supportSize.size() > 0) {
            return supportSize.get(supportSize.size() - 1);
        }
        return optimalSize;
    }

    public void setOnPictureCompletedListener(OnPictureCompletedListener listener) {
        this.pictureCompletedListener = listener;
    }

    private int getSelectedIdIndex() {
        return 0;
    }

    /**
     * onStart and onEnd callbacks bracket DNG and JPEG writes. onEnd_JPEG may be invoked on the
     * worker threads started by saveFile rather than on the handler thread.
     */
    public interface OnPictureCompletedListener {
        public void onStart_DNG();

        public void onEnd_DNG();

        public void onStart_JPEG();

        public void onEnd_JPEG();
    }

    /**
     * Runs on the Looper of the thread that called initHandler. focal is refreshed from the
     * account before each capture request.
     */
    private class MyHandler extends Handler {
        float focal;

        @Override
        public void handleMessage(Message msg) {
            boolean isContinue = true;
            switch (msg.what) {
                case MSG_SAVE_PICTURE:
                    // Drops any queued MSG_TAKE_MOVE_FOCUS that has not been handled yet.
                    myHandler.removeMessages(MSG_TAKE_MOVE_FOCUS);

                    // 保存图片
                    String path = (String) msg.obj;
                    Log.d(TAG, "handleMessage:--MSG_SAVE_PICTURE-- currentPath = " + path);
                    // Pairs the oldest queued bytes with the path from this message; see
                    // savePicture for why the counts match.
                    saveFile(jpegBitmapVector.remove(0), path);
                    break;
                case MSG_SAVE_YUV_PICTURE:
                    path = (String) msg.obj;
                    int rotation = msg.arg1;
                    Log.d(TAG, "handleMessage:--MSG_SAVE_YUV_PICTURE-- currentPath = " + path);

                    saveFile(path, rotation);
                    break;
                case MSG_TAKE_DELAY_VIDEO:
                    // 延时拍摄
                    focal = Atom2Account.getInstance().userInfo.camera2Parameters.getFocal_length();
                    M2Camera2.getInstance().takePicture(1, true, focal);
                    break;
                // A missing obj leaves isContinue true, and a failed cast also keeps the initial
                // true.
                case MSG_TAKE_NIGHT_SCENE:
                    // 夜景拍摄写照片
                    if (msg.obj == null) {
                        isContinue = true;
                    } else {
                        try {
                            isContinue = (boolean) msg.obj;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    focal = Atom2Account.getInstance().userInfo.camera2Parameters.getFocal_length();
                    M2Camera2.getInstance().takePicture(2, isContinue, focal);
                    break;
                case MSG_TAKE_MOVE_FOCUS:
                    int count = msg.arg1;
                    M2Camera2.getInstance().takeMoveFocusPicture();
                    break;
                case MSG_TAKE_ANALOG_PANORAMIC:
                    // 锁定焦距 防止焦距变化
                    M2Camera2.getInstance().lockFocus();

                    break;
            }
        }

    }

    class CopyAsyncTask extends AsyncTask {
        private String path;

        CopyAsyncTask(String path) {
            this.path = path;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (BrilevexApp.getContext() != null && path != null && path.contains("brilevex-lightField-picture")) {
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Log.e(TAG, "doInBackground: copyToExternalFile start");
            try {
                copyToExternalFile(path);
                if (path == null && path.contains("brilevex-lightField-picture"))
                    new File(path).delete();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "doInBackground: Exception =" + e);
            }
            Log.e(TAG, "doInBackground: copyToExternalFile end");
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (BrilevexApp.getContext() != null && path != null && path.contains("brilevex-lightField-picture")) {
            }
        }
    }

    /**
     * Drops all pending handler messages, persists the account, closes the camera and empties both
     * path queues. The handler itself is kept, so a later initHandler reuses it. jpegBitmapVector
     * and the recorder path queue are left as they are.
     */
    public void destroy() {
        if (myHandler != null) {
            myHandler.removeCallbacksAndMessages(null);
        }
        Atom2Account.getInstance().updataAccount(false);
        M2Camera2.getInstance().closeCamera();
        if (jpegPathVector != null) {
            jpegPathVector.clear();
        }
        if (rawPathVector != null) {
            rawPathVector.clear();
        }
    }

    public void showToast(Context context, String text) {
    }

    public void showToast(Context context, int stringID) {
    }

    /**
     * Takes the oldest path registered by addInitRecorderVector. When none is queued, it generates
     * a fresh video name, which also overwrites currentPath.
     */
    public String getRecorderPath(Context context) {
        String path;
        for (String start_path : initRecorderPathVector) {
            Log.d(TAG, "start_path : " + start_path);
        }
        if (initRecorderPathVector.size() > 0) {
            path = initRecorderPathVector.remove(0);
        } else {
            saveMediaPath(true, CameraUtils.FILE_TYPE_DEFAULT, context);
            path = getCurrentPath();
        }
        return path;
    }

    /**
     * Queues whatever currentPath holds, which is null if no path has been generated yet.
     */
    public synchronized void addInitRecorderVector() {
        if (initRecorderPathVector == null) {
            Log.e(TAG, "addInitRecorderVector: initRecorderPathVector = null");
            return;
        }
        String path = getCurrentPath();
        initRecorderPathVector.add(path);
        Log.e(TAG, "addInitRecorderVector: path =" + path);
    }

    /**
     * Deletes every queued recording that exists on disk before emptying the queue, so paths added
     * here and never handed out by getRecorderPath lose their files.
     */
    public synchronized void clearInitRecorderVector() {
        if (initRecorderPathVector == null) {
            Log.e(TAG, "clearInitRecorderVector: initRecorderPathVector = null");
            return;
        }
        if (initRecorderPathVector.size() > 0) {
            for (String pathTemp : initRecorderPathVector) {
                File file = new File(pathTemp);
                Log.d(TAG, "clearInitRecorderVector: " + pathTemp + " , " + file.exists());
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        initRecorderPathVector.clear();
    }

    /**
     * Writes to BASE_PATH + filePath + "_output.yuv", creating parent folders as needed. It
     * refuses to overwrite an existing file and returns false. getFD().sync() forces the bytes to
     * the storage device before true is returned. Any exception also yields false.
     */
    public boolean writeFile(String filePath, byte[] data) {
        String fileName = BASE_PATH + filePath + "_output.yuv";
        FileOutputStream fos = null;
        try {
            File file = new File(fileName);
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            if (file.exists()) {
                return false;
            }
            file.createNewFile();
            fos = new FileOutputStream(fileName);
            fos.write(data);
            fos.getFD().sync();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }
}
