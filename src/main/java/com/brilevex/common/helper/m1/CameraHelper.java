/*
 * Wraps the legacy android.hardware.Camera for opening and closing a camera and for pushing
 * parameters to it. It also reads camera2 characteristics through CameraManager to list supported
 * sizes. A CameraModel holds the shared state: characteristics, the current Camera.Parameters, and
 * the preview, video and picture size lists. Callers must put camera.getParameters() into
 * cameraModel.parameters before packCameraModel or any setter. Setters change only that Parameters
 * object, and nothing reaches the hardware until updataParameters runs.
 */
package com.brilevex.common.helper.m1;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.util.Size;

import com.brilevex.common.model.m1.CameraModel;
import com.brilevex.common.model.m1.CameraSize;
import com.brilevex.common.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraHelper {
    public static final String TAG = CameraHelper.class.getSimpleName();
    public Context context;
    public CameraManager cameraManager = null;
    public CameraID cameraID;
    public Camera camera;
    public CameraModel cameraModel;

    public static class Helper {

        /**
         * Matches only the three spellings "Auto", "auto" and "AUTO"; any other casing returns
         * false.
         */
        public static boolean isAuto(String key) {
            if (key.equals("Auto") || key.equals("auto") || key.equals("AUTO")) {
                return true;
            }
            return false;
        }
    }

    public CameraHelper(Context context) {
        this.context = context;
        init();
    }

    /**
     * The constructor builds a model for the back camera, so characteristics exist before any
     * camera is opened, but parameters stay unset.
     */
    private void init() {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        createModel(CameraID.BACK);

    }

    protected void createModel(CameraID cameraID) {
        cameraModel = new CameraModel(cameraID);
        try {
            // The enum's numeric id serves as the camera2 camera id string as well as the legacy
            // Camera.open index.
            cameraModel.cameraCharacteristics = cameraManager.getCameraCharacteristics(String.valueOf(cameraModel.cameraID.id));
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        cameraModel.leve = cameraModel.cameraCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        Logger.i(TAG, "createModel:leve=" + cameraModel.leve);
    }

    /**
     * Closing first releases any camera this helper still holds before the next one is opened,
     * which lets the method switch cameras.
     */
    protected synchronized void open(CameraID cameraID) {
        close();
        this.cameraID = cameraID;
        camera = Camera.open(cameraID.id);
        if (camera == null) {
            Logger.e(TAG, "Camera 打开异常");
            return;
        }
        // Rotates the preview image by 90 degrees on the display; recorded or captured frames are
        // not rotated.
        camera.setDisplayOrientation(90);
    }

    /**
     * Requires cameraModel.parameters to be filled already, since each size list and the
     * white-balance array come from it. videoSizes ends up sorted largest first.
     */
    public void packCameraModel() {
        cameraModel.previerSizes = getSupportPreviewSizes();
        cameraModel.videoSizes = filterVideoSizes(getSupportPreviewSizes(), getSupportVideoSizes(), getMediaSize());
        cameraModel.pictureSizes = getSupportPictureSizes();
        List<String> whiteBalance = cameraModel.parameters.getSupportedWhiteBalance();
        cameraModel.whiteBalance = new String[whiteBalance.size()];
        for (int i = 0; i < whiteBalance.size(); i++) {
            Logger.i(TAG, "whiteBalance:" + whiteBalance.get(i));
            cameraModel.whiteBalance[i] = whiteBalance.get(i);
        }
        cameraModel.maxZoom = cameraModel.parameters.getMaxZoom();
    }

    /**
     * P图的数据 与 视频录制的数据需要过滤处理
     *
     * @param perviewSizes Camera.getPreviewSize
     * @param videoSizes Camera.getVideoSize
     * @param mediaSizes MediaCodec.getOutputSize
     */
    public ArrayList<CameraSize> filterVideoSizes(ArrayList<CameraSize> perviewSizes, ArrayList<CameraSize> videoSizes, ArrayList<CameraSize> mediaSizes) {
        // First pass keeps the preview sizes that are also video sizes. A size listed twice in
        // either list is added once for each matching pair.
        ArrayList<CameraSize> listData = new ArrayList<>();
        for (int i = 0; i < perviewSizes.size(); i++) {
            for (int j = 0; j < videoSizes.size(); j++) {
                if (perviewSizes.get(i).width == videoSizes.get(j).width && perviewSizes.get(i).height == videoSizes.get(j).height) {
                    listData.add(new CameraSize(perviewSizes.get(i).width, perviewSizes.get(i).height));
                    Logger.i(TAG, "filterVideoSizes=" + new CameraSize(perviewSizes.get(i).width, perviewSizes.get(i).height).toString());
                }
            }
        }
        // Second pass keeps only the sizes that the MediaCodec output stream also supports.
        ArrayList<CameraSize> resultDatas = new ArrayList<>();
        for (int i = 0; i < listData.size(); i++) {
            for (int j = 0; j < mediaSizes.size(); j++) {
                if (listData.get(i).width == mediaSizes.get(j).width && listData.get(i).height == mediaSizes.get(j).height) {
                    resultDatas.add(new CameraSize(listData.get(i).width, listData.get(i).height));
                    Logger.i(TAG, "resultDatas=" + new CameraSize(listData.get(i).width, listData.get(i).height).toString());
                }
            }
        }
        Collections.sort(resultDatas, new Comparator<CameraSize>() {
            @Override
            public int compare(CameraSize o1, CameraSize o2) {
                // Sorts by pixel area, largest first: 1920x1080 (2073600) comes before 1280x720
                // (921600), so index 0 is the largest usable size.
                return o2.getHeight() * o2.getWidth() - o1.getHeight() * o1.getWidth();
            }
        });
        return resultDatas;
    }

    public ArrayList<CameraSize> getMediaSize() {
        ArrayList<CameraSize> listData = new ArrayList<>();
        // Reads from camera2 characteristics rather than legacy parameters, giving the sizes the
        // camera can stream into a MediaCodec surface.
        StreamConfigurationMap scalerStreamConfigurationMap = cameraModel.cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = scalerStreamConfigurationMap.getOutputSizes(MediaCodec.class);
        for (int i = 0; i < sizes.length; i++) {
            Logger.i(TAG, "mediaSizes=" + sizes[i].getWidth() + " x " + sizes[i].getHeight());
            listData.add(new CameraSize(sizes[i].getWidth(), sizes[i].getHeight()));
        }
        return listData;
    }

    public ArrayList<CameraSize> getSupportPictureSizes() {
        ArrayList<CameraSize> listData = new ArrayList<>();
        List<Camera.Size> pictureSizes = cameraModel.parameters.getSupportedPictureSizes();
        for (int i = 0; i < pictureSizes.size(); i++) {
            Logger.i(TAG, "pictureSizes=" + pictureSizes.get(i).width + " x " + pictureSizes.get(i).height + ",i=" + i);
            listData.add(new CameraSize(pictureSizes.get(i).width, pictureSizes.get(i).height));
        }
        return listData;
    }

    public ArrayList<CameraSize> getSupportVideoSizes() {
        ArrayList<CameraSize> listData = new ArrayList<>();
        List<Camera.Size> pictureSizes = cameraModel.parameters.getSupportedVideoSizes();
        if (pictureSizes == null) {
            // Video output shares the preview sizes on this camera.
            pictureSizes = cameraModel.parameters.getSupportedPreviewSizes();
        }
        for (int i = 0; i < pictureSizes.size(); i++) {
            Logger.i(TAG, "videoSizes=" + pictureSizes.get(i).width + " x " + pictureSizes.get(i).height + ",i=" + i);
            listData.add(new CameraSize(pictureSizes.get(i).width, pictureSizes.get(i).height));
        }
        return listData;
    }

    public ArrayList<CameraSize> getSupportPreviewSizes() {
        ArrayList<CameraSize> listData = new ArrayList<>();
        List<Camera.Size> pictureSizes = cameraModel.parameters.getSupportedPreviewSizes();
        for (int i = 0; i < pictureSizes.size(); i++) {
            Logger.i(TAG, "preSizes=" + pictureSizes.get(i).width + " x " + pictureSizes.get(i).height + ",i=" + i);
            listData.add(new CameraSize(pictureSizes.get(i).width, pictureSizes.get(i).height));
        }
        return listData;
    }

    protected void start() {
        camera.startPreview();
    }

    protected void pause() {

    }

    /**
     * Nulling the field makes repeated close calls return early and marks the helper as having no
     * open camera.
     */
    protected synchronized void close() {
        Logger.i(TAG, "close");
        if (camera == null) {
            return;
        }
        /*停止预览，并释放资源*/
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    /**
     * Also picks a matching picture size from cameraModel.pictureSizes, which packCameraModel must
     * have filled, then pushes the parameters.
     */
    protected void setPerviewSize(CameraSize perviewSize) {
        Logger.i(TAG, "setPerviewSize:" + perviewSize.toString());
        cameraModel.previewSize = perviewSize;
        cameraModel.parameters.setPreviewSize(perviewSize.getWidth(), perviewSize.getHeight());
        CameraSize pictureSize = filterPictureSize(perviewSize, cameraModel.pictureSizes);
        cameraModel.parameters.setPictureSize(pictureSize.width, pictureSize.height);
        updataParameters();
    }

    /**
     * Returns the first picture size whose height is at or below the preview height. With sizes
     * [4000x3000, 1920x1080] and preview 1920x1080 it returns 1920x1080. If none qualifies it
     * falls back to index 0, so an empty list throws.
     */
    public CameraSize filterPictureSize(CameraSize previewSize, ArrayList<CameraSize> pictureSizes) {
        for (int j = 0; j < pictureSizes.size(); j++) {
            if (pictureSizes.get(j).height <= previewSize.height) {
                return pictureSizes.get(j);
            }
        }
        return pictureSizes.get(0);
    }

    /**
     * 更新相机的参数设置
     */
    protected void updataParameters() {
        // Every setter only edits cameraModel.parameters; this call applies the whole set to the
        // open camera at once.
        if (cameraModel.parameters == null) {
            return;
        }
        camera.setParameters(cameraModel.parameters);
    }

    /**
     * 相机ID
     */
    public enum CameraID {
        /**
         * The id is the legacy camera index (0 back, 1 front) and is also used as the camera2 id
         * string.
         */
        FRONT("前置", 1), BACK("后置", 0);
        public String name;
        public int id;

        CameraID(String name, int id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public String toString() {
            return "CameraID{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    "} " + super.toString();
        }
    }

    /**
     * 相机拍摄类型
     */
    public enum CameraType {
        /**
         * Each constant carries a numeric capture type code.
         */
        CAPTURE(1), RECORD(2);
        int type;

        CameraType(int type) {
            this.type = type;
        }
    }

}
