package com.brilevex.common.model.atom2;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.atom.m2model.Camera2Parameters;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.model.common.CameraVideoSize;

import java.util.ArrayList;
import java.util.List;

/**
 * The ATOM2's camera parameters: the M2's Camera2Parameters plus the display and surface size, the
 * extra (wide) camera's id and crop scale, and the size each resolution key of each shooting mode
 * stands for, picked from the sizes the camera reports.
 */
@Table("Atom2Camera2Parameters")
public class Atom2Camera2Parameters extends Camera2Parameters {
    private static final long serialVersionUID = 230920392039203022L;

    private CameraSize displaySize = new CameraSize(0, 0, null);
    private CameraSize surfaceSize = new CameraSize(0, 0, null);
    private CameraSize defaultSurfaceSize = new CameraSize(1280, 720, null);
    private int extraCameraId;
    private boolean isExtraCamera = false;
    private float extraCameraMinusScale = 0f;

    private Atom2CameraResolutions cameraResolutions_video;
    private Atom2CameraResolutions cameraResolutions_photo;
    private Atom2CameraResolutions cameraResolutions_delay;
    private Atom2CameraResolutions cameraResolutions_panorama;
    private Atom2CameraResolutions cameraResolutions_slow;

    public Atom2Camera2Parameters() {
    }

    public Atom2Camera2Parameters(Context context, int cameraId) {
        super(context, cameraId);
        extraCameraId = cameraId;
        readDisplaySize(context);
    }

    private void readDisplaySize(Context context) {
        if (context == null) {
            return;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null || wm.getDefaultDisplay() == null) {
            return;
        }
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(dm);
        displaySize = new CameraSize(dm.widthPixels, dm.heightPixels, null);
    }

    /**
     * The ATOM2 screens pass the zoom step as a float; it is stored as the nearest of the zoom
     * steps.
     */
    public void setCameraZoom(float cameraZoom) {
        setCameraZoom(Math.round(cameraZoom));
    }

    public android.graphics.Rect getNewRect(android.hardware.camera2.CameraCharacteristics characteristics, float value, boolean is) {
        return getNewRect(characteristics, Math.round(value), is);
    }

    public CameraSize getDisplaySize() {
        return displaySize;
    }

    public void setDisplaySize(CameraSize displaySize) {
        this.displaySize = displaySize;
    }

    /**
     * A 0x0 surface (none set yet) reads as 1280x720.
     */
    public CameraSize getSurfaceSize() {
        if (surfaceSize.getWidth() == 0 || surfaceSize.getHeight() == 0) {
            return defaultSurfaceSize;
        }
        return surfaceSize;
    }

    public void setSurfaceSize(CameraSize surfaceSize) {
        this.surfaceSize = surfaceSize;
    }

    public int getExtraCameraId() {
        return extraCameraId;
    }

    public void switchExtraCameraId(boolean isExtraCamera) {
        this.isExtraCamera = isExtraCamera;
    }

    /**
     * The crop applied to the extra camera's picture; 0 while the main camera is in use.
     */
    public float getExtraCameraMinusScale() {
        return isExtraCamera ? extraCameraMinusScale : 0f;
    }

    public void setExtraCameraMinusScale(float extraCameraMinusScale) {
        this.extraCameraMinusScale = extraCameraMinusScale;
    }

    public Atom2CameraResolutions getCameraResolutions_video() {
        return cameraResolutions_video;
    }

    public Atom2CameraResolutions getCameraResolutions_photo() {
        return cameraResolutions_photo;
    }

    public Atom2CameraResolutions getCameraResolutions_delay() {
        return cameraResolutions_delay;
    }

    public Atom2CameraResolutions getCameraResolutions_panorama() {
        return cameraResolutions_panorama;
    }

    public Atom2CameraResolutions getCameraResolutions_slow() {
        return cameraResolutions_slow;
    }

    /**
     * Fills each mode's table from the reported sizes: video keys (4K, 1080P, 720P, 480P) from the
     * video sizes, delay keys from the picture sizes, photo and panorama keys (full screen, 16:9,
     * 4:3, 4:5) from the picture sizes by aspect ratio, slow keys (X2..X16) from the high-speed
     * sizes by the frame rate they reach (60, 120, 240, 480).
     */
    public void initCameraResolutions(Context context) {
        readDisplaySize(context);
        String[] videoKeys = {Atom2CameraResolutions.VIDEO_4K, Atom2CameraResolutions.VIDEO_1080P,
                Atom2CameraResolutions.VIDEO_720P, Atom2CameraResolutions.VIDEO_480P};
        int[][] videoDims = {{3840, 2160}, {1920, 1080}, {1280, 720}, {720, 480}};
        cameraResolutions_video = new Atom2CameraResolutions();
        cameraResolutions_delay = new Atom2CameraResolutions();
        for (int i = 0; i < videoKeys.length; i++) {
            cameraResolutions_video.setCameraSize1(videoKeys[i], matchSize(getVideoSizes(), videoDims[i][0], videoDims[i][1]));
            cameraResolutions_delay.setCameraSize1(videoKeys[i], matchSize(getPictureSizes(), videoDims[i][0], videoDims[i][1]));
        }

        String[] photoKeys = {Atom2CameraResolutions.PHOTO_FULL, Atom2CameraResolutions.PHOTO_16_9,
                Atom2CameraResolutions.PHOTO_4_3, Atom2CameraResolutions.PHOTO_4_5};
        int longSide = Math.max(displaySize.getWidth(), displaySize.getHeight());
        int shortSide = Math.min(displaySize.getWidth(), displaySize.getHeight());
        double[] ratios = {shortSide == 0 ? 16 / 9.0 : longSide / (double) shortSide, 16 / 9.0, 4 / 3.0, 4 / 5.0};
        cameraResolutions_photo = new Atom2CameraResolutions();
        cameraResolutions_panorama = new Atom2CameraResolutions();
        for (int i = 0; i < photoKeys.length; i++) {
            CameraSize size = ratioSize(getPictureSizes(), ratios[i]);
            cameraResolutions_photo.setCameraSize1(photoKeys[i], size);
            cameraResolutions_panorama.setCameraSize1(photoKeys[i], size);
        }

        String[] slowKeys = {Atom2CameraResolutions.SLOW_X2, Atom2CameraResolutions.SLOW_X4,
                Atom2CameraResolutions.SLOW_X8, Atom2CameraResolutions.SLOW_X16};
        int[] slowFps = {60, 120, 240, 480};
        cameraResolutions_slow = new Atom2CameraResolutions();
        List<CameraVideoSize> highSizes = getHighVideoSizes();
        for (int i = 0; i < slowKeys.length; i++) {
            for (CameraVideoSize videoSize : highSizes) {
                ArrayList<int[]> fps = videoSize.getSupporHighFps();
                if (fps.size() >= 1 && fps.get(0) != null && fps.get(0).length >= 2 && fps.get(0)[1] >= slowFps[i]) {
                    cameraResolutions_slow.setCameraVideoSize1(slowKeys[i], videoSize);
                    break;
                }
            }
        }
    }

    /**
     * The exact size, else the first of the same height and at least the width, else the first
     * no larger in area, else the last one; null for no sizes.
     */
    private CameraSize matchSize(List<CameraSize> sizes, int width, int height) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        for (CameraSize size : sizes) {
            if (size.getWidth() == width && size.getHeight() == height) {
                return size;
            }
        }
        for (CameraSize size : sizes) {
            if (size.getWidth() >= width && size.getHeight() == height) {
                return size;
            }
        }
        for (CameraSize size : sizes) {
            if ((long) size.getWidth() * size.getHeight() <= (long) width * height) {
                return size;
            }
        }
        return sizes.get(sizes.size() - 1);
    }

    /**
     * The largest size whose long side over short side (or width over height, for ratios below 1)
     * is nearest the ratio; null for no sizes.
     */
    private CameraSize ratioSize(List<CameraSize> sizes, double ratio) {
        CameraSize best = null;
        double bestDiff = Double.MAX_VALUE;
        for (CameraSize size : sizes) {
            if (size.getWidth() == 0 || size.getHeight() == 0) {
                continue;
            }
            int l = Math.max(size.getWidth(), size.getHeight());
            int s = Math.min(size.getWidth(), size.getHeight());
            double r = ratio >= 1 ? l / (double) s : s / (double) l;
            double diff = Math.abs(r - ratio);
            if (best == null || diff < bestDiff - 0.001
                    || (Math.abs(diff - bestDiff) <= 0.001 && (long) size.getWidth() * size.getHeight() > (long) best.getWidth() * best.getHeight())) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}
