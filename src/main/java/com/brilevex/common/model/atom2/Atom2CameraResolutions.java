/*
 * Serializable lookup of camera output sizes, held in memory and not stored as a table. The sizes
 * are keyed two ways: integer positions 0 to 3 for four CameraSize and four CameraVideoSize slots,
 * and the string constants for video and photo CameraSize entries and slow-motion CameraVideoSize
 * entries. The string-keyed video-size methods use the same four fields as the positional ones, so
 * SLOW_X2 through SLOW_X16 act as positions 0 through 3.
 */
package com.brilevex.common.model.atom2;

import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.model.common.CameraVideoSize;

import java.io.Serializable;

public class Atom2CameraResolutions implements Serializable {
    private static final long serialVersionUID = 4924533458945231155L;
    /**
     * 分辨率类型
     */
    public static final String VIDEO_4K = "4K";
    public static final String VIDEO_1080P = "1080P";
    public static final String VIDEO_720P = "720P";
    public static final String VIDEO_480P = "480P";
    public static final String PHOTO_FULL = "full";
    public static final String PHOTO_16_9 = "16:9";
    public static final String PHOTO_4_3 = "4:3";
    public static final String PHOTO_4_5 = "4:5";
    public static final String SLOW_X2 = "X2";
    public static final String SLOW_X4 = "X4";
    public static final String SLOW_X8 = "X8";
    public static final String SLOW_X16 = "X16";

    /**
     * 视频宽高
     */
    private CameraSize cameraSize_video_4k;
    private CameraSize cameraSize_video_1080p;
    private CameraSize cameraSize_video_720p;
    private CameraSize cameraSize_video_480p;

    /**
     * 图片宽高
     */
    private CameraSize cameraSize_photo_full;
    private CameraSize cameraSize_photo_16_9;
    private CameraSize cameraSize_photo_4_3;
    private CameraSize cameraSize_photo_4_5;

    /**
     * 动态效果
     */
    private CameraSize cameraSize_1;
    private CameraSize cameraSize_2;
    private CameraSize cameraSize_3;
    private CameraSize cameraSize_4;

    /**
     * 动态效果
     */
    private CameraVideoSize cameraVideoSize_1;
    private CameraVideoSize cameraVideoSize_2;
    private CameraVideoSize cameraVideoSize_3;
    private CameraVideoSize cameraVideoSize_4;


    /**
     * Any position outside 0 to 3 is ignored.
     */
    public void setCameraSize(int position, CameraSize cameraSize) {
        switch (position) {
            case 0:
                this.cameraSize_1 = cameraSize;
                break;
            case 1:
                this.cameraSize_2 = cameraSize;
                break;
            case 2:
                this.cameraSize_3 = cameraSize;
                break;
            case 3:
                this.cameraSize_4 = cameraSize;
                break;
        }
    }

    /**
     * Out-of-range positions fall back to slot 0; for example, getCameraSize(7) returns
     * cameraSize_1.
     */
    public CameraSize getCameraSize(int position) {
        switch (position) {
            case 0:
                return  cameraSize_1;
            case 1:
                return  cameraSize_2;
            case 2:
                return  cameraSize_3;
            case 3:
                return  cameraSize_4;
            default:
                return     cameraSize_1;
        }
    }

    public void setCameraVideoSize(int position, CameraVideoSize videoSize) {
        switch (position) {
            case 0:
                this.cameraVideoSize_1 = videoSize;
                break;
            case 1:
                this.cameraVideoSize_2 = videoSize;
                break;
            case 2:
                this.cameraVideoSize_3 = videoSize;
                break;
            case 3:
                this.cameraVideoSize_4 = videoSize;
                break;
        }

    }


    public CameraVideoSize getCameraVideoSize(int position) {
        switch (position) {
            case 0:
                return  cameraVideoSize_1;
            case 1:
                return  cameraVideoSize_2;
            case 2:
                return  cameraVideoSize_3;
            case 3:
                return  cameraVideoSize_4;
            default:
                return     cameraVideoSize_1;
        }
    }



    /**
     * Switching on a String throws NullPointerException for a null key; an unknown key, including
     * a slow-motion key such as X2, stores nothing.
     */
    public void setCameraSize1(String position, CameraSize cameraSize) {
        switch (position) {
            case VIDEO_4K:
                this.cameraSize_video_4k = cameraSize;
                break;
            case VIDEO_1080P:
                this.cameraSize_video_1080p = cameraSize;
                break;
            case VIDEO_720P:
                this.cameraSize_video_720p = cameraSize;
                break;
            case VIDEO_480P:
                this.cameraSize_video_480p = cameraSize;
                break;
            case PHOTO_FULL:
                this.cameraSize_photo_full = cameraSize;
                break;
            case PHOTO_16_9:
                this.cameraSize_photo_16_9 = cameraSize;
                break;
            case PHOTO_4_3:
                this.cameraSize_photo_4_3 = cameraSize;
                break;
            case PHOTO_4_5:
                this.cameraSize_photo_4_5 = cameraSize;
                break;
        }
    }

    /**
     * An unknown key returns null here, unlike the positional getter, which falls back to slot 0.
     */
    public CameraSize getCameraSize1(String position) {
        switch (position) {
            case VIDEO_4K:
                return  cameraSize_video_4k;
            case VIDEO_1080P:
                return  cameraSize_video_1080p;
            case VIDEO_720P:
                return  cameraSize_video_720p;
            case VIDEO_480P:
                return  cameraSize_video_480p;
            case PHOTO_FULL:
                return  cameraSize_photo_full;
            case PHOTO_16_9:
                return  cameraSize_photo_16_9;
            case PHOTO_4_3:
                return  cameraSize_photo_4_3;
            case PHOTO_4_5:
                return  cameraSize_photo_4_5;
                default:
                    return null;

        }
    }


    /**
     * Writes the same fields as setCameraVideoSize, so setCameraVideoSize1(SLOW_X4, v) equals
     * setCameraVideoSize(1, v).
     */
    public void setCameraVideoSize1(String position, CameraVideoSize videoSize) {
        switch (position) {
            case SLOW_X2:
                this.cameraVideoSize_1 = videoSize;
                break;
            case SLOW_X4:
                this.cameraVideoSize_2 = videoSize;
                break;
            case SLOW_X8:
                this.cameraVideoSize_3 = videoSize;
                break;
            case SLOW_X16:
                this.cameraVideoSize_4 = videoSize;
                break;
        }

    }


    /**
     * An unknown key returns the X2 slot; for example, "4K" yields cameraVideoSize_1.
     */
    public CameraVideoSize getCameraVideoSize1(String position) {
        switch (position) {
            case SLOW_X2:
                return  cameraVideoSize_1;
            case SLOW_X4:
                return  cameraVideoSize_2;
            case SLOW_X8:
                return  cameraVideoSize_3;
            case SLOW_X16:
                return  cameraVideoSize_4;
                default:
                    return     cameraVideoSize_1;
        }
    }
    @Override
    public String toString() {
        // Prints only the eight positional slots, not the video or photo sizes keyed by string.
        return "Atom2CameraResolutions{" +
                "cameraSize_1=" + cameraSize_1 +
                ", cameraSize_2=" + cameraSize_2 +
                ", cameraSize_3=" + cameraSize_3 +
                ", cameraSize_4=" + cameraSize_4 +
                ", cameraVideoSize_1=" + cameraVideoSize_1 +
                ", cameraVideoSize_2=" + cameraVideoSize_2 +
                ", cameraVideoSize_3=" + cameraVideoSize_3 +
                ", cameraVideoSize_4=" + cameraVideoSize_4 +
                '}';
    }
}
