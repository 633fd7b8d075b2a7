/*
 * Persistent record of camera settings in the Atom2CameraParameter table. Most settings are public
 * fields that callers read and write directly: flash and focus modes, mode flags, horizontal and
 * vertical speed and area, exposure locks, timed photo values and resolution-related flags. The
 * per-mode resolution keys are private strings reached through setResolutionsIndex and
 * getResolutionsIndex by a mode index from 0 to 7. getCoefficient exposes a fixed factor, and
 * toString prints a subset of the fields.
 */
package com.brilevex.common.model.atom2;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

import java.util.ArrayList;

/**
 * 相机参数
 */
@Table("Atom2CameraParameter")
public class Atom2CameraParameter extends BaseModel {
    /**
     * Instance field fixed at 0.67; getCoefficient is its only reader.
     */
    private final double anamorphic_lens_coefficient = 0.67;
    private static final long serialVersionUID = 7981560250804011L;


    //闪光灯模式
    public int flash_mode = 1;
    // 对焦模式
    public int focusing_mode = 0;

    //模式 （beauty_mode：美颜，video_picture_mode：录像或拍照）
    public boolean beauty_mode;
    /**
     * Starts true while beauty_mode starts false.
     */
    public boolean video_picture_mode = true;


    //视频分辨率ID
    public int resolution;
    //上电机状态
    public boolean power_the_camera;
    //镜面滤镜
    public boolean specular_mode;
    //窗口分屏模式
    public boolean manual_mode;
    public boolean sdcard_mode;
    public int landscapeSpeed;
    public int landscapeArea;
    public int lengthwaysSpeed;
    public int lengthwaysArea;
    public int contextualModelIndex;
    public boolean is_zoom_key;
    //光绘拍摄
    public int lightFieldCount = 0;
    public int nightExposureTime = 0;
    /**
     * Starts at 1 while the other light painting values start at 0.
     */
    public float lightPaintStrength = 1;
    //ae锁定
    public boolean isLockAEMode  = false;
    /**
     * The AE lock ISO and exposure time stay 0 until set.
     */
    public int aeLockIsoValue =  0;
    public long aeLockExposureTime = 0;
    //定格
    public boolean ordinaryIsAutoIso = true;
    public int ordinaryIso = 0;
    public long ordinaryExposureTime = 0;
    public int zoom_speed;
    public int pixelReaderRotation;
    public boolean shutter_sound_mode = true;
    public boolean support_anamorphic_lens = true;
    public int  picture_format_position = 0;

    public double getCoefficient() {
        return anamorphic_lens_coefficient;
    }

    //智能照片参数
    public float photo_interval = 2.0F;
    /**
     * Default timed-photo settings: interval 2.0, 25 photos, exposure time 1, with each position
     * index at 1.
     */
    public int photo_number = 25;
    public int exposure_time = 1;
    public int photo_interval_position = 1;
    public int photo_number_position = 1;
    public int exposure_time_position = 1;
    //有建锁定平台
    public boolean has_lock_yuntai = false;
    public boolean anamorphic_lens_mode;
    public int analogpanoramic_position;
    public int ordinary_video_encode_format_position;
    public int video_encode_format_position;

    public int dy_photo_interval_position = 1;
    public int dy_photo_number_position = 1;

    /**
     * Raw ArrayList with no element type, so any object can be stored in it.
     */
    public ArrayList pointArrayList = new ArrayList();


    //保存上一次未完成的异常照片路径
    public String abnormalfieldPath = null;
    public String MediaScannerPath = null;
    /**
     * Defaults match Atom2CameraResolutions keys: 4K for video and delay, X2 for slow motion, full
     * for photo, panorama and night scene.
     */
    private String resolutionsIndex_video = "4K";
    private String resolutionsIndex_slow = "X2";
    private String resolutionsIndex_photo = "full";
    private String resolutionsIndex_delay = "4K";
    private String resolutionsIndex_panorama = "full";
    private String resolutionsIndex_night_scene = "full";

    //长曝光
    public boolean Long_Bright_Static  = false;

    //动态长曝光
    public boolean Long_Bright_Dynamic = false;

    //降噪开关
    public boolean closeAEMode = false;


    /**
     * Index 0 is night scene, 1 panorama, 2 photo, 3 video, 4 to 6 all share the delay value, and
     * 7 is slow motion; any other index changes nothing. For example, setResolutionsIndex(5,
     * "1080P") makes getResolutionsIndex(4) return "1080P".
     */
    public void setResolutionsIndex(int index, String value) {
        switch (index) {
            case 0:
                resolutionsIndex_night_scene = value;
                break;
            case 1:
                resolutionsIndex_panorama = value;
                break;
            case 2:
                resolutionsIndex_photo = value;
                break;
            case 3:
                resolutionsIndex_video = value;
                break;
            case 4:
                resolutionsIndex_delay = value;
                break;
            case 5:
                resolutionsIndex_delay = value;
                break;
            case 6:
                resolutionsIndex_delay = value;
                break;
            case 7:
                resolutionsIndex_slow = value;
                break;
        }
    }

    /**
     * Uses the same index mapping as the setter; an index outside 0 to 7 returns an empty string
     * rather than null.
     */
    public String getResolutionsIndex(int index) {
        switch (index) {
            case 0:
                return resolutionsIndex_night_scene;
            case 1:
                return resolutionsIndex_panorama;
            case 2:
                return resolutionsIndex_photo;
            case 3:
                return resolutionsIndex_video;
            case 4:
                return resolutionsIndex_delay;
            case 5:
                return resolutionsIndex_delay;
            case 6:
                return resolutionsIndex_delay;
            case 7:
                return resolutionsIndex_slow;
            default:
                return "";
        }
    }

    @Override
    public String toString() {
        // Entries are joined with no separator, giving text such as flash_mode=1focusing_mode=0.
        return "CameraParameter{" +
                "flash_mode=" + flash_mode +
                "focusing_mode=" + focusing_mode +
                "beauty_mode=" + beauty_mode +
                "video_picture_mode=" + video_picture_mode +
                "resolution=" + resolution +
                "power_the_camera=" + power_the_camera +
                "specular_mode=" + specular_mode +
                "manual_mode=" + manual_mode +
                "sdcard_mode=" + sdcard_mode +
                "landscapeSpeed=" + landscapeSpeed +
                "landscapeArea=" + landscapeArea +
                "lengthwaysSpeed=" + lengthwaysSpeed +
                "lengthwaysArea=" + lengthwaysArea +
                "contextualModelIndex=" + contextualModelIndex +
                "is_zoom_key=" + is_zoom_key +
                "photo_interval=" + photo_interval +
                "photo_number=" + photo_number +
                "exposure_time=" + exposure_time +
                "photo_interval_position=" + photo_interval_position +
                "photo_number_position=" + photo_number_position +
                "exposure_time_position=" + exposure_time_position +
                "has_lock_yuntai=" + has_lock_yuntai +
                "dy_photo_interval_position=" + dy_photo_interval_position +
                "dy_photo_number_position=" + dy_photo_number_position +
                "pointArrayList=" + pointArrayList +
                "picture_format_position=" + picture_format_position +
                "video_encode_format_position=" + video_encode_format_position +
                "Long_Bright_Static=" + Long_Bright_Static +
                "Long_Bright_Dynamic=" + Long_Bright_Dynamic +
                "}";
    }
}
