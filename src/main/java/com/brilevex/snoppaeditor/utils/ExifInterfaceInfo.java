/*
 * Takes a snapshot of a fixed set of EXIF attributes as strings from one ExifInterface and writes
 * them back onto another. The constructor reads a base tag list, plus a second group and a
 * different ISO tag chosen by API level, and copyExifInterFace writes the same tags under the same
 * API split. formatOrientation and changeOrientation adjust the stored orientation in between,
 * converting through degrees with orientationToDegrees and degreesToOrientation. Changes stay in
 * memory on the target ExifInterface until the caller saves its attributes.
 */
package com.brilevex.snoppaeditor.utils;

import android.media.ExifInterface;
import android.os.Build;

public class ExifInterfaceInfo {
    private static final String TAG = "ExifInterfaceInfo";
    //其他标签
    //TAG_WHITE_BALANCE_AUTO = 0,白平衡，0：自动，1：手动
    //TAG_FLASH_NO_FLASH = 0,0代表关闭，1代表打开
    //Rational []表示长度为2的有理数，0：分子，1：分母

    private static final String TAG_ORIENTATION = ExifInterface.TAG_ORIENTATION;//方向

    private static final String TAG_MAKE = ExifInterface.TAG_MAKE;//品牌

    private static final String TAG_MODEL = ExifInterface.TAG_MODEL;//型号

    private static final String TAG_FLASH = ExifInterface.TAG_FLASH; //是否启动了闪光灯 0关闭 1打开

    /**
     * Latitude and longitude are kept as raw strings next to their ref tags, which carry the
     * hemisphere, so a copy needs both pairs to keep the position.
     */
    private static final String TAG_GPS_LATITUDE = ExifInterface.TAG_GPS_LATITUDE; //纬度

    private static final String TAG_GPS_LONGITUDE = ExifInterface.TAG_GPS_LONGITUDE; //经度

    private static final String TAG_GPS_LATITUDE_REF = ExifInterface.TAG_GPS_LATITUDE_REF; //纬度的ref，正负

    private static final String TAG_GPS_LONGITUDE_REF = ExifInterface.TAG_GPS_LONGITUDE_REF; //经度的ref，正负

    private static final String TAG_EXPOSURE_TIME = ExifInterface.TAG_EXPOSURE_TIME;//快门

    private static final String TAG_APERTURE = ExifInterface.TAG_APERTURE; //光孔

    private static final String TAG_ISO = ExifInterface.TAG_ISO; // ISO

    private static final String TAG_DATETIME_DIGITIZED = ExifInterface.TAG_DATETIME_DIGITIZED; // 拍摄时间

    private static final String TAG_GPS_ALTITUDE = ExifInterface.TAG_GPS_ALTITUDE;//海拔高度 单位 米

    private static final String TAG_GPS_ALTITUDE_REF = ExifInterface.TAG_GPS_ALTITUDE_REF;//海拔高度 单位 默认为0，如果有GPS参考值则用GPS的值

    private static final String TAG_WHITE_BALANCE = ExifInterface.TAG_WHITE_BALANCE;//白平衡 0自动 1手动

    private static final String TAG_FOCAL_LENGTH = ExifInterface.TAG_FOCAL_LENGTH;//焦距，单位毫米

    private static final String TAG_GPS_PROCESSING_METHOD = ExifInterface.TAG_GPS_PROCESSING_METHOD;//将使用什么样的 GPS 定位方法记录下来。

    private static final String TAG_GPS_TIMESTAMP = ExifInterface.TAG_GPS_TIMESTAMP;//GPS时间戳（原子时钟）

    private static final String TAG_GPS_DATESTAMP = ExifInterface.TAG_GPS_DATESTAMP;//GPS日期戳（原子时钟）

    /**
     * Raw attribute strings as getAttribute returned them, null when a tag is absent or the source
     * was null; only the orientation is ever parsed.
     */
    private String tag_orientation_value;
    private String tag_make_value;
    private String tag_model_value;
    private String tag_flash_value;
    private String tag_gps_latitude_value;
    private String tag_gps_longitude_value;
    private String tag_gps_latitude_ref_value;
    private String tag_gps_longitude_ref_value;
    private String tag_exposure_time_value;
    private String tag_aperture_value;
    private String tag_gps_altitude_value;
    private String tag_gps_altitude_ref_value;
    private String tag_white_balance_value;
    private String tag_focal_length_value;
    private String tag_gps_processing_method_value;
    private String tag_gps_timestamp_value;
    private String tag_gps_datestamp_value;

    /**
     * Filled only on Android N and above, except tag_iso_value, which is filled on every level
     * from a tag picked by API level.
     */
    private String tag_datetime_digitized_value;
    private String tag_exposurt_bias_value;
    private String tag_focal_length_in_35mm_film_value;
    private String tag_light_source_value;
    private String tag_metering_mode_value;
    private String tag_make_note_value;
    private String tag_iso_value;


    /**
     * A null exif leaves every field null.
     */
    public ExifInterfaceInfo(ExifInterface exif) {
        if (exif == null) {
            return;
        }

        tag_orientation_value = exif.getAttribute(TAG_ORIENTATION);
        tag_make_value = exif.getAttribute(TAG_MAKE);
        tag_model_value = exif.getAttribute(TAG_MODEL);
        tag_flash_value = exif.getAttribute(TAG_FLASH);
        tag_gps_latitude_value = exif.getAttribute(TAG_GPS_LATITUDE);
        tag_gps_longitude_value = exif.getAttribute(TAG_GPS_LONGITUDE);
        tag_gps_latitude_ref_value = exif.getAttribute(TAG_GPS_LATITUDE_REF);
        tag_gps_longitude_ref_value = exif.getAttribute(TAG_GPS_LONGITUDE_REF);
        tag_exposure_time_value = exif.getAttribute(TAG_EXPOSURE_TIME);
        tag_aperture_value = exif.getAttribute(TAG_APERTURE);
        tag_gps_altitude_value = exif.getAttribute(TAG_GPS_ALTITUDE);
        tag_gps_altitude_ref_value = exif.getAttribute(TAG_GPS_ALTITUDE_REF);
        tag_white_balance_value = exif.getAttribute(TAG_WHITE_BALANCE);
        tag_focal_length_value = exif.getAttribute(TAG_FOCAL_LENGTH);
        tag_gps_processing_method_value = exif.getAttribute(TAG_GPS_PROCESSING_METHOD);
        tag_gps_timestamp_value = exif.getAttribute(TAG_GPS_TIMESTAMP);
        tag_gps_datestamp_value = exif.getAttribute(TAG_GPS_DATESTAMP);

        // On Android N and above this second group is read with ISO from TAG_ISO; below it, ISO
        // comes from TAG_ISO_SPEED_RATINGS and the other six stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tag_datetime_digitized_value = exif.getAttribute(TAG_DATETIME_DIGITIZED);
            tag_exposurt_bias_value = exif.getAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE);
            tag_focal_length_in_35mm_film_value = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM);
            tag_light_source_value = exif.getAttribute(ExifInterface.TAG_LIGHT_SOURCE);
            tag_metering_mode_value = exif.getAttribute(ExifInterface.TAG_METERING_MODE);
            tag_make_note_value = exif.getAttribute(ExifInterface.TAG_MAKER_NOTE);
            tag_iso_value = exif.getAttribute(TAG_ISO);
        } else {
            tag_iso_value = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
        }

    }

    /**
     * Writes every stored value onto the given exif, nulls included, under the same API split as
     * the constructor, and returns that same instance; a null argument returns null without
     * writing anything.
     */
    public ExifInterface copyExifInterFace(ExifInterface exif) {
        if (exif == null) {
            return null;
        }
        // The stored orientation is copied as it stands, so formatOrientation or changeOrientation
        // must run before this for their result to be written.
        exif.setAttribute(TAG_ORIENTATION, tag_orientation_value);
        exif.setAttribute(TAG_MAKE, tag_make_value);
        exif.setAttribute(TAG_MODEL, tag_model_value);
        exif.setAttribute(TAG_FLASH, tag_flash_value);
        exif.setAttribute(TAG_GPS_LATITUDE, tag_gps_latitude_value);
        exif.setAttribute(TAG_GPS_LONGITUDE, tag_gps_longitude_value);
        exif.setAttribute(TAG_GPS_LATITUDE_REF, tag_gps_latitude_ref_value);
        exif.setAttribute(TAG_GPS_LONGITUDE_REF, tag_gps_longitude_ref_value);
        exif.setAttribute(TAG_EXPOSURE_TIME, tag_exposure_time_value);
        exif.setAttribute(TAG_APERTURE, tag_aperture_value);
        exif.setAttribute(TAG_GPS_ALTITUDE, tag_gps_altitude_value);
        exif.setAttribute(TAG_GPS_ALTITUDE_REF, tag_gps_altitude_ref_value);
        exif.setAttribute(TAG_WHITE_BALANCE, tag_white_balance_value);
        exif.setAttribute(TAG_FOCAL_LENGTH, tag_focal_length_value);
        exif.setAttribute(TAG_GPS_PROCESSING_METHOD, tag_gps_processing_method_value);
        exif.setAttribute(TAG_GPS_TIMESTAMP, tag_gps_timestamp_value);
        exif.setAttribute(TAG_GPS_DATESTAMP, tag_gps_datestamp_value);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            exif.setAttribute(TAG_DATETIME_DIGITIZED, tag_datetime_digitized_value);
            exif.setAttribute(ExifInterface.TAG_EXPOSURE_BIAS_VALUE, tag_exposurt_bias_value);
            exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH_IN_35MM_FILM, tag_focal_length_in_35mm_film_value);
            exif.setAttribute(ExifInterface.TAG_LIGHT_SOURCE, tag_light_source_value);
            exif.setAttribute(ExifInterface.TAG_METERING_MODE, tag_metering_mode_value);
            exif.setAttribute(ExifInterface.TAG_MAKER_NOTE, tag_make_note_value);
            exif.setAttribute(TAG_ISO, tag_iso_value);
        } else {
            exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, tag_iso_value);
        }
        return exif;
    }

    public String getTagOrientation() {
        return tag_orientation_value;
    }

    /**
     * The pixels were turned by rotation degrees (clockwise): the stored orientation keeps only
     * the turn that is left.
     */
    public void formatOrientation(int rotation) {
        // Stored "6" (90) with rotation 90 gives 0 and ORIENTATION_NORMAL; stored "3" (180) with
        // rotation 90 gives 90; a null orientation with rotation 90 gives -90, which
        // degreesToOrientation folds to 270.
        int degrees = orientationToDegrees(tag_orientation_value) - rotation;
        // Stores the decimal string of the ExifInterface constant, the same form
        // orientationToDegrees reads back.
        tag_orientation_value = String.valueOf(degreesToOrientation(degrees));
    }

    /**
     * Writes the orientation for a picture that must be turned by rotation degrees (clockwise) to
     * show upright, on exif and on this snapshot.
     */
    public void changeOrientation(ExifInterface exif, int rotation) {
        // Replaces the stored orientation instead of composing with it; with a null exif only the
        // snapshot changes.
        tag_orientation_value = String.valueOf(degreesToOrientation(rotation));
        if (exif != null) {
            exif.setAttribute(TAG_ORIENTATION, tag_orientation_value);
        }
    }

    /**
     * Only the three rotation codes map to degrees; null and every other code count as 0, so
     * formatOrientation drops them. trim accepts surrounding whitespace.
     */
    private static int orientationToDegrees(String orientation) {
        if (orientation == null) {
            return 0;
        }
        switch (orientation.trim()) {
            case "6":
                return 90;
            case "3":
                return 180;
            case "8":
                return 270;
            default:
                return 0;
        }
    }

    private static int degreesToOrientation(int degrees) {
        // Folds any angle into 0 to 359, negatives included: -90 % 360 is -90, plus 360 gives 270,
        // and % 360 keeps 270. Angles that land on none of 90, 180 or 270, such as 45, give
        // ORIENTATION_NORMAL.
        switch (((degrees % 360) + 360) % 360) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    @Override
    public String toString() {
        // The exposure bias field is printed under the label tag_exposurt_mode_value, and the
        // maker note is not printed.
        return "ExifInterfaceInfo{" +
                "tag_orientation_value='" + tag_orientation_value + '\'' +
                ", tag_make_value='" + tag_make_value + '\'' +
                ", tag_model_value='" + tag_model_value + '\'' +
                ", tag_flash_value='" + tag_flash_value + '\'' +
                ", tag_gps_latitude_value='" + tag_gps_latitude_value + '\'' +
                ", tag_gps_longitude_value='" + tag_gps_longitude_value + '\'' +
                ", tag_gps_latitude_ref_value='" + tag_gps_latitude_ref_value + '\'' +
                ", tag_gps_longitude_ref_value='" + tag_gps_longitude_ref_value + '\'' +
                ", tag_exposure_time_value='" + tag_exposure_time_value + '\'' +
                ", tag_aperture_value='" + tag_aperture_value + '\'' +
                ", tag_iso_value='" + tag_iso_value + '\'' +
                ", tag_datetime_digitized_value='" + tag_datetime_digitized_value + '\'' +
                ", tag_gps_altitude_value='" + tag_gps_altitude_value + '\'' +
                ", tag_gps_altitude_ref_value='" + tag_gps_altitude_ref_value + '\'' +
                ", tag_white_balance_value='" + tag_white_balance_value + '\'' +
                ", tag_focal_length_value='" + tag_focal_length_value + '\'' +
                ", tag_gps_processing_method_value='" + tag_gps_processing_method_value + '\'' +
                ", tag_gps_timestamp_value='" + tag_gps_timestamp_value + '\'' +
                ", tag_gps_datestamp_value='" + tag_gps_datestamp_value + '\'' +
                ", tag_exposurt_mode_value='" + tag_exposurt_bias_value + '\'' +
                ", tag_focal_length_in_35mm_film_value='" + tag_focal_length_in_35mm_film_value + '\'' +
                ", tag_light_source_value='" + tag_light_source_value + '\'' +
                ", tag_metering_mode_value='" + tag_metering_mode_value + '\'' +
                '}';
    }

    /**
     * Tag names matching the base group of fields plus ISO and capture time; as an instance field,
     * each object holds its own array.
     */
    private final String[] exifInterFaceInfoTags = {
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_EXPOSURE_TIME,//快门
            ExifInterface.TAG_APERTURE,//光孔
            ExifInterface.TAG_ISO,//ISO
            ExifInterface.TAG_DATETIME_DIGITIZED,//拍摄时间
            ExifInterface.TAG_GPS_ALTITUDE,//海拔高度 单位 米
            ExifInterface.TAG_GPS_ALTITUDE_REF,//海拔高度 单位 默认为0，如果有GPS参考值则用GPS的值
            ExifInterface.TAG_WHITE_BALANCE,//白平衡 0自动 1手动
            ExifInterface.TAG_FOCAL_LENGTH,//焦距，单位毫米
            ExifInterface.TAG_GPS_PROCESSING_METHOD,//将使用什么样的 GPS 定位方法记录下来。
            ExifInterface.TAG_GPS_TIMESTAMP,//GPS时间戳（原子时钟）
            ExifInterface.TAG_GPS_DATESTAMP,//GPS日期戳（原子时钟）
    };

}
