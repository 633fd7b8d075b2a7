/*
 * Drives still capture for a camera2 preview. It starts captures, chooses the picture size, and
 * restarts the preview when size or format changes. Capture results arrive through the camera
 * image listener registered in the constructor, and only while currentShootingModel is 2. The
 * inherited Picture callbacks only post messages to PhotoHandler, so saving, listener calls and
 * preview restarts run on the Looper thread that built the helper. Size changes go through
 * formatResolution, which stores the size, resizes the GL view and calls restartPreview;
 * restartPreview waits for the preview session to close before START_PREVIEW reopens it.
 */
package com.brilevex.atom2.helper;

import android.content.Context;
import android.graphics.Point;
import android.hardware.camera2.DngCreator;
import android.media.Image;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.brilevex.atom2.R;
import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.encoder.ControlView;
import com.brilevex.atom2.encoder.MyGLSurfaceView;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.atom2.Atom2CameraResolutions;
import com.brilevex.common.model.common.CameraSize;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PhotoHelper extends Picture {

    private static final String TAG = "PhotoHelper";
    private MyGLSurfaceView mGLSurfaceView;
    private OnHelperListener onHelperListener;
    /**
     * Message codes for PhotoHandler. ON_PHOTO_PICTURE carries the format in arg1 (1 for JPEG, 0
     * for DNG) and the save flag in arg2.
     */
    private static final int MSG_SAVE_PICTURE = 1;
    private static final int MSG_SAVE_YUV_PICTURE = 2;
    private static final int START_PREVIEW = 3;
    private static final int ON_PHOTO_PICTURE = 4;
    private static final int ON_COMPLETED_PATH = 5;
    private static final int ON_PHOTO_FAILED = 6;

    private ControlView mControlView;
    private PhotoHandler photoHandler;
    private Context mContext;

    /**
     * Must run on a thread with a Looper, because PhotoHandler uses Handler's no-argument
     * constructor and binds to the calling thread's Looper. The image listener is registered under
     * the key "PhotoHelper", the same key restartPreview uses for its session-close listener.
     */
    public PhotoHelper(MyGLSurfaceView mGLSurfaceView, ControlView controlView, Context context) {
        super();
        this.mGLSurfaceView = mGLSurfaceView;
        this.mControlView = controlView;
        this.mContext = context;
        this.photoHandler = new PhotoHandler(this);
        init();
        M2Camera2.getInstance().setOnCamera2ImageDataListener("PhotoHelper", onCamera2ImageDataListener);
    }

    public void setOnHelperListener(OnHelperListener onHelperListener) {
        this.onHelperListener = onHelperListener;
    }

    /**
     * Each inherited callback only posts a message, so it may be called from any thread. Nothing
     * happens if photoHandler is null.
     */
    @Override
    public void onSaveFile(String filePath) {
        if (photoHandler != null) {
            photoHandler.obtainMessage(MSG_SAVE_PICTURE, filePath).sendToTarget();
        }
    }

    @Override
    public void onSaveJpeg(boolean isSavePicture) {
        if (photoHandler != null) {
            photoHandler.obtainMessage(ON_PHOTO_PICTURE, 1, (isSavePicture ? 1 : 0)).sendToTarget();
        }
    }

    @Override
    public void onSaveFilterJpeg(String filePath) {
        if (photoHandler != null) {
            // The rotation is read when the message is posted, not when it is handled, so a
            // rotation change in between does not affect this picture.
            photoHandler.obtainMessage(MSG_SAVE_YUV_PICTURE, M2Camera2.getInstance().getCurrent_rotation(), 0, filePath).sendToTarget();
        }
    }

    @Override
    public void onSaveDng(boolean isSavePicture) {
        if (photoHandler != null) {
            photoHandler.obtainMessage(ON_PHOTO_PICTURE, 0, (isSavePicture ? 1 : 0)).sendToTarget();
        }
    }

    @Override
    public void onFailed(String message) {
        if (photoHandler != null) {
            photoHandler.obtainMessage(ON_PHOTO_FAILED, message).sendToTarget();
        }
    }

    @Override
    public void onCompletedPath(String filePath) {
        if (photoHandler != null) {
            photoHandler.obtainMessage(ON_COMPLETED_PATH, filePath).sendToTarget();
        }
    }

    /**
     * Static and holding the helper weakly, so queued messages do not keep the helper alive. Once
     * the helper has been collected, every message is dropped.
     */
    public static class PhotoHandler extends Handler {

        private WeakReference<PhotoHelper> photoHelperWeakReference;

        public PhotoHandler(PhotoHelper photoHelper) {
            photoHelperWeakReference = new WeakReference<>(photoHelper);
        }

        @Override
        public void handleMessage(Message msg) {
            PhotoHelper photoHelper = photoHelperWeakReference.get();
            if (photoHelper == null) {
                return;
            }
            int what = msg.what;
            Object obj = msg.obj;
            switch (what) {
                case MSG_SAVE_PICTURE:
                    String currentPath = (String) msg.obj;
                    Log.d(TAG, "handleMessage:--MSG_SAVE_PICTURE-- currentPath = " + currentPath);
                    // Takes the oldest bitmap from jpegBitmapVector, so bitmaps are paired with
                    // paths in arrival order. If the queue is empty, the path is only logged and
                    // nothing is saved.
                    if (photoHelper.jpegBitmapVector.size() > 0) {
                        photoHelper.saveFile(photoHelper.jpegBitmapVector.remove(0), currentPath);
                    }
                    break;
                case MSG_SAVE_YUV_PICTURE:
                    String currentPath1 = (String) msg.obj;
                    int rotation = msg.arg1;
                    Log.d(TAG, "handleMessage:--MSG_SAVE_YUV_PICTURE-- currentPath = " + currentPath1);
                    photoHelper.saveFile(currentPath1, rotation);
                    break;
                case START_PREVIEW:
                    // Removes the other pending START_PREVIEW, so of the fallback and
                    // close-triggered messages queued by restartPreview, only the first one starts
                    // the preview. Clearing the close listener stops a later session close from
                    // scheduling another restart.
                    photoHelper.photoHandler.removeMessages(START_PREVIEW);
                    M2Camera2.getInstance().setOnSessionCloseListener("PhotoHelper", null);
                    M2Camera2.getInstance().startPreview();
                    photoHelper.mGLSurfaceView.clearDraw(false);
                    break;
                case ON_PHOTO_PICTURE:
                    boolean isJpeg = msg.arg1 == 1;
                    boolean isSavePicture = msg.arg2 == 1;
                    if (photoHelper.onHelperListener != null) {
                        photoHelper.onHelperListener.onPhotoPicture(isJpeg, isSavePicture);
                    }
                    break;
                case ON_COMPLETED_PATH:
                    // A null path, or in the next case a null message, is dropped without calling
                    // the listener.
                    if (msg.obj != null) {
                        String filePath = (String) msg.obj;
                        if (photoHelper.onHelperListener != null) {
                            photoHelper.onHelperListener.onCompletedPath(filePath);
                        }
                    }
                    break;
                case ON_PHOTO_FAILED:
                    if (msg.obj != null) {
                        String message = (String) msg.obj;
                        if (photoHelper.onHelperListener != null) {
                            photoHelper.onHelperListener.onFailed(message);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Ignores every image unless currentShootingModel is 2. Otherwise it hands the data to the
     * inherited save methods and then clears the GL overlay.
     */
    private M2Camera2.OnCamera2ImageDataListener onCamera2ImageDataListener = new M2Camera2.OnCamera2ImageDataListener() {
        @Override
        public void onJpegImageAvailable(byte[] buffer) {
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 2) {
                saveJPEGPicture(buffer);
                if (mGLSurfaceView != null) {
                    mGLSurfaceView.clearDraw(false);
                }
            }
        }

        @Override
        public void onDngImageAvailable(DngCreator dngCreator, Image image) {
            if (Atom2Account.getInstance().userInfo.currentShootingModel == 2) {
                saveDngPicture(dngCreator, image);
                if (mGLSurfaceView != null) {
                    mGLSurfaceView.clearDraw(false);
                }
            }
        }
    };

    /**
     * 拍照
     */
    public void takePicture() {
        // Creates the next media path and queues it with addPathVector before the capture starts,
        // so the path is waiting when the result arrives.
        CameraUtils.getInstance().saveMediaPath(false, 0, mContext);
        addPathVector(CameraUtils.getInstance().getCurrentPath());
        //获取焦距
        float focal_length = Atom2Account.getInstance().userInfo.camera2Parameters.getFocal_length();
        Log.d(TAG, "takePicture-------------------- : focal = " + focal_length);
        //判断对焦
        if (focal_length == 0) {
            M2Camera2.getInstance().lockFocus();
        } else {
            M2Camera2.getInstance().takePicture(3, false, focal_length);
        }
        if (mGLSurfaceView != null) {
            mGLSurfaceView.resetClear();
        }
    }

    /**
     * 设置图片的分辨率
     *
     * @param size 画面比例
     */
    public void formatResolution(String size) {
        // With pictureFormat 1, the raw picture size is used as is, and both the size argument and
        // the stored resolution index are ignored.
        if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat == 1) {
            CameraSize targetSize = Atom2Account.getInstance().userInfo.camera2Parameters.getRawPictureSize();
            Atom2Account.getInstance().userInfo.camera2Parameters.setPictureSize(targetSize);
            mGLSurfaceView.setPreviewSize(targetSize, mControlView);
            restartPreview();
        } else {
            String photoIndex = Atom2Account.getInstance().userInfo.cameraParameter.getResolutionsIndex(2);
            Log.d(TAG, "formatResolution: photoIndex = " + photoIndex);
            //match the reported camera sizes first
            Atom2CameraResolutions atom2CameraResolutions= Atom2Account.getInstance().userInfo.camera2Parameters.getCameraResolutions_photo();
            CameraSize targetSize;
            // The size argument only matters on the fallback path. When reported resolutions exist
            // and an index is stored, the index alone selects the size.
            if(atom2CameraResolutions != null && !TextUtils.isEmpty(photoIndex)) {
                targetSize = atom2CameraResolutions.getCameraSize1(photoIndex);
            }else{
                if (TextUtils.isEmpty(size)) {
                    size = photoIndex;
                }
                BigDecimal ratio;
                CameraSize displaySize = Atom2Account.getInstance().userInfo.camera2Parameters.getDisplaySize();
                // The ratio is always the long side over the short side. Example: a 1080x2400
                // display gives 2400/1080 = 2.2222222 as a float, which is rounded to 2.222.
                if ("full".equals(size) || mContext.getString(R.string.full_screen).equals(size)) {
                    if (displaySize.getWidth() > displaySize.getHeight()) {
                        ratio = new BigDecimal((float) displaySize.getWidth() / displaySize.getHeight());
                    } else {
                        ratio = new BigDecimal((float) displaySize.getHeight() / displaySize.getWidth());
                    }
                } else if ("16:9".equals(size)) {
                    ratio = new BigDecimal((float) 16 / 9);
                } else if ("4:3".equals(size)) {
                    ratio = new BigDecimal((float) 4 / 3);
                } else {
                    // Any string not matched above, including "4:5", ends up here with 4/5 = 0.8.
                    ratio = new BigDecimal((float) 4 / 5);
                }
                // The BigDecimal built from the float keeps its full binary expansion, and
                // rounding to three places half-up gives a stable value: 16/9 becomes 1.778 and
                // 4/3 becomes 1.333.
                ratio = ratio.setScale(3, BigDecimal.ROUND_HALF_UP);
                ArrayList<CameraSize> cameraSizes = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureSizes();
                for (CameraSize cameraSize : cameraSizes) {
                    Log.d(TAG, "formatResolution: cameraSize = " + cameraSize.getWidth() + " x " + cameraSize.getHeight());
                }
                targetSize = getOptimalSize(cameraSizes, ratio.doubleValue());
            }
            Log.d(TAG, "formatResolution: result = " + targetSize);
            Atom2Account.getInstance().userInfo.camera2Parameters.setPictureSize(targetSize);
            mGLSurfaceView.setPreviewSize(targetSize, mControlView);
            restartPreview();
        }
    }

    /**
     * The close listener must be registered before closePreviewSession, so the close callback
     * cannot be missed. START_PREVIEW is then expected from either the callback or the timed
     * fallback.
     */
    private void restartPreview() {
        M2Camera2.getInstance().setOnSessionCloseListener("PhotoHelper", new M2Camera2.OnSessionCloseListener() {
            @Override
            public void onClose() {
                photoHandler.removeMessages(START_PREVIEW);
                photoHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
            }
        });
        // There is no session to wait for, so the restart is scheduled directly after 200 ms.
        if (M2Camera2.getInstance().getmPreviewSession() == null) {
            photoHandler.removeMessages(START_PREVIEW);
            photoHandler.sendEmptyMessageDelayed(START_PREVIEW, 200);
        } else {
            // The 1000 ms message is the fallback if the close callback never comes. If it does
            // come, onClose removes the fallback and posts a 200 ms message instead.
            M2Camera2.getInstance().closePreviewSession();
            mGLSurfaceView.clearDraw(true);
            photoHandler.sendEmptyMessageDelayed(START_PREVIEW, 1000);
        }
    }

    /**
     * 根据要求的纵横比例获取最佳相机尺寸
     *
     * @param cameraSizes: 相机尺寸
     * @param targetRatio: 要求的纵横比例
     */
    private CameraSize getOptimalSize(List<CameraSize> cameraSizes, double targetRatio) {
        // Returns the size whose width/height ratio, rounded to three places, is closest to
        // targetRatio. A null list gives null, and a targetRatio of 0 means the current display's
        // ratio is used.
        Log.d(TAG, "getOptimalPreviewSize()");
        double min_ratio;
        CameraSize optimalSize = null;

        if (cameraSizes == null) {
            return null;
        }

        //未指定比例时使用屏幕比例
        if (targetRatio == 0) {
            Point realSize = new Point();
            BrilevexApp.getCurrentActivity().getWindowManager().getDefaultDisplay().getSize(realSize);
            // Swaps the values so x is the long side, matching the long-over-short ratios that
            // formatResolution passes in.
            if (realSize.x < realSize.y) {
                realSize.set(realSize.y, realSize.x);
            }
            Log.d(TAG, "display_size: " + realSize.x + " x " + realSize.y);
            BigDecimal broatio = new BigDecimal((float) realSize.x / realSize.y);
            broatio = broatio.setScale(3, BigDecimal.ROUND_HALF_UP);
            targetRatio = broatio.doubleValue();
        }

        // Because the minimum starts at targetRatio, a size qualifies only if its distance is
        // strictly below targetRatio, and the strict comparison keeps the first of equally close
        // sizes. Example: with a target of 1.778, 4000x3000 (1.333, distance 0.445) is taken
        // first, then 1920x1080 (1.778, distance 0) replaces it.
        min_ratio = targetRatio;
        Log.d(TAG, "getOptimalPreviewSize: ratio = " + targetRatio);
        for (CameraSize size : cameraSizes) {
            BigDecimal bratio = new BigDecimal((float) size.getWidth() / size.getHeight());
            bratio = bratio.setScale(3, BigDecimal.ROUND_HALF_UP);
            double ratio = targetRatio - bratio.doubleValue();
            if (Math.abs(ratio) < min_ratio) {
                min_ratio = Math.abs(ratio);
                optimalSize = size;
            }
        }
        Log.d(TAG, "getOptimalPreviewSize: optimalSize = " + optimalSize);
        // If no size qualified, the first listed size is returned, so the list must not be empty
        // when this line is reached.
        if (optimalSize == null) {
            optimalSize = cameraSizes.get(0);
        }

        return optimalSize;
    }

    /**
     * Cycles picture_format_position through 0, 1, 2 and back to 0, then restarts the preview so
     * the session is rebuilt for the new format.
     */
    public void changePictureFormat() {
        Atom2Account.getInstance().userInfo.cameraParameter.picture_format_position++;
        if (Atom2Account.getInstance().userInfo.cameraParameter.picture_format_position > 2) {
            Atom2Account.getInstance().userInfo.cameraParameter.picture_format_position = 0;
        }
        // 判断预览会话是否关闭,重启预览
        restartPreview();
    }

    /**
     * preModelID 为 1 或 2 时不重设拍照分辨率
     */
    public void resetSaveResolution() {
        if (Atom2Account.getInstance().userInfo.preModelID == 1 ||
                Atom2Account.getInstance().userInfo.preModelID == 2) {
            return;
        }

        // pictureSize values 0 to 3 map to full screen, 16:9, 4:3 and 4:5. Any other value is
        // treated as full screen.
        int index = Atom2Account.getInstance().userInfo.shootingModelParameter.pictureSize;
        switch (index) {
            case 0:
                // Without a Context, the literal "full" is passed. formatResolution matches "full"
                // before it calls mContext.getString, so the ratio branch never touches the null
                // Context.
                if (mContext == null) {
                    formatResolution("full");
                } else {
                    formatResolution(mContext.getString(R.string.full_screen));
                }
                break;
            case 1:
                formatResolution("16:9");
                break;
            case 2:
                formatResolution("4:3");
                break;
            case 3:
                formatResolution("4:5");
                break;
            default:
                if (mContext == null) {
                    formatResolution("full");
                } else {
                    formatResolution(mContext.getString(R.string.full_screen));
                }
                break;
        }
    }

    /**
     * Call this when the helper is no longer used; it runs the inherited clear().
     */
    public void destroy() {
        clear();
    }
}
