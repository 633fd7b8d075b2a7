/*
 * Stored set of camera and shooting settings whose field initializers act as defaults: flash
 * "auto", grid 2, shutter sound on, photo_interval 2 with photo_number 25 and exposure_time 1,
 * face_detector_scale 3, and lightPaintStrength 1.0. Fields are public and are read and written
 * directly. The only method besides toString returns a fixed coefficient held in a final field.
 * The GUI index fields are kept apart from the values they go with, so updating one does not
 * change the other.
 */
package com.brilevex.common.model.atom.m2model;

import com.litesuits.orm.db.annotation.Table;
import com.brilevex.common.model.BaseModel;

import java.util.ArrayList;

@Table("CameraParameter")
public class CameraParameter extends BaseModel{

    private static final long serialVersionUID = 7981560250804011L;
    //闪光灯模式
    public String flash_mode = "auto";

    //对焦模式
    public int focusing_mode = 0;

    //美颜
    public boolean beauty_mode;

    //视频拍摄模式
    public boolean video_picture_mode = true;

    //视频分辨率
    public int resolution;

    //格栅
    public int grid = 2;

    public boolean power_the_camera;

    //镜面模式
    public boolean specular_mode;

    //全手动模式
    public boolean manual_mode;

    //开启储存卡，默认关闭
    public boolean sdcard_mode;

    //水平方向速度
    public int landscapeSpeed;
    //水平方向范围
    public int landscapeArea;
    //垂直方向速度
    public int lengthwaysSpeed;
    //垂直方向范围
    public int lengthwaysArea;
    //Contextualmode模式
    public int contextualModelIndex;
    //开启变焦按钮
    public boolean is_zoom_key;

    public int key1_s;
    public int key1_l;
    public int key2_s;
    public int key2_l;
    //rocker key, horizontal and vertical
    public int rocker_horizontal;
    public int rocker_vertical;

    //视频缩放
    public int zoom_speed = 0;

    //SurfaceViewPixel方向
    public int pixelReaderRotation = 0;
    //快门声音
    public boolean shutter_sound_mode = true;
    /**
     * Final and fixed at 0.67, so no instance can change it; it is read only through
     * getCoefficient().
     */
    private final double anamorphic_lens_coefficient = 0.67;
    public boolean anamorphic_lens_mode;
    public boolean support_anamorphic_lens = true;
    //人脸识别比例
    public int face_detector_scale = 3;

    //间隔拍摄拍照间隔
    public float photo_interval = 2;
    //间隔拍摄拍照张数
    public int photo_number = 25;
    //间隔拍摄拍照时长
    public int exposure_time = 1;
    //间隔拍摄拍照间隔GUI Index
    public int photo_interval_position = 1;
    //间隔拍摄拍照张数GUI Index
    public int photo_number_position = 1;
    //间隔拍摄拍照时长GUI Index
    public int exposure_time_position = 1;

    public boolean has_lock_yuntai = false;
    //延时摄影拍照间隔GUI Index
    public int dy_photo_interval_position = 1;
    //延时摄影拍照张数GUI Index
    public int dy_photo_number_position = 1;
    //Drawline
    public ArrayList pointArrayList = new ArrayList();
    //拍摄格式（照片）图片格式，视频格式
    public int picture_format_position;
    public int video_encode_format_position;
    public int ordinary_video_encode_format_position;
    //模拟全景
    public int analogpanoramic_position;
    /**
     * The light, night, AE lock and ordinary ISO and exposure fields below start at zero or false,
     * except ordinaryIsAutoIso, which starts true, and lightPaintStrength, which starts at 1.0.
     */
    public int lightFieldCount = 0;//光场拍摄数量
    public int nightExposureTime = 0;
    public float lightPaintStrength = 1.0f;
    public boolean isLockAEMode = false;
    public int aeLockIsoValue = 0;
    public long aeLockExposureTime = 0;
    public boolean ordinaryIsAutoIso = true;
    public int ordinaryIso = 0;
    public long ordinaryExposureTime = 0;
    public boolean Long_Bright_Static = false;
    //是否开启动态模式
    public boolean Long_Bright_Dynamic = false;
    //前台异常视频
    public String abnormalfieldPath = null;
    //录制视频信息
    public String MediaScannerPath = null;
    // 推送封面数据
    public PushMessageContent pushMessageContent;
    public boolean closeAEMode = false;

    /**
     * Prints a subset of the fields; the rocker, zoom, shutter sound, anamorphic, light, night and
     * AE fields are left out.
     */
    @Override
    public String toString() {
        return "CameraParameter{" +
                "flash_mode=" + flash_mode +
                "focusing_mode=" + focusing_mode +
                "beauty_mode=" + beauty_mode +
                "video_picture_mode=" + video_picture_mode +
                "resolution=" + resolution +
                "grid=" + grid +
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
                "key1_s=" + key1_s +
                "key1_l=" + key1_l +
                "key2_s=" + key2_s +
                "key2_l=" + key2_l +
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
                "video_encode_format_position=" + video_encode_format_position+
                "analogpanoramic_position=" + analogpanoramic_position+
                "Long_Bright_Static=" + Long_Bright_Static+
                "Long_Bright_Dynamic=" + Long_Bright_Dynamic+
                "pushMessageContent=" + pushMessageContent +
                '}';
    }
    /**
     * Returns the constant 0.67 whatever the values of anamorphic_lens_mode and
     * support_anamorphic_lens.
     */
    public double getCoefficient(){
        return anamorphic_lens_coefficient;
    }

}
