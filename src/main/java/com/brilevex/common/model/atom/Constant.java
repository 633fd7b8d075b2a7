/*
 * Shared constants: a request code for turning Bluetooth on, broadcast action strings for
 * Bluetooth LE signal strength, connect state and match success, and plain string keys for camera
 * settings, menu clicks, preview state and light painting events. Only the values are defined
 * here, so a sender and a receiver match only when both use the same constant.
 */
package com.brilevex.common.model.atom;

public class Constant {
    public static final int REQUEST_CODE_BLUETOOTH_ON = 1;
    public static final String ACTION_GATT_RSSI = "com.brilevex.bluetooth.le.ACTION_GATT_RSSI";
    public static final String ACTION_CONNECT_STATE="com.brilevex.bluetooth.le.ACTION_CONNECT_STATE";
    public static final String ACTION_MATCH_SUCCESS="com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS";

    /**
     * Each key string is its constant name in lowercase, except CAMERA_FORMAT_FLASH_STATUS, whose
     * value drops the camera_ part.
     */
    public static final String BLUETOOTH_INFORMATION_CHANGED="bluetooth_information_changed";
    public static final String CHANGE_PICTURE_QUALITY="change_picture_quality";
    public static final String CHANGE_GRID_LINE="change_grid_line";
    public static final String CHANGE_SPECULAR_MODE="change_specular_mode";
    public static final String CHANGE_MANUAL_MODE="change_manual_mode";
    public static final String CHANGE_VIDEO_SIZE="change_video_size";
    public static final String ANAMORPHIC_LENS_MODE="anamorphic_lens_mode";
    public static final String STORAGE_SWITCH="storage_switch";
    public static final String CLICK_TOP_MENU_BUTTON="click_top_menu_button";
    public static final String CLICK_BOTTOM_MENU_BUTTON="click_bottom_menu_button";
    public static final String BOTTOMSCROLLERVIEWVISIBLE = "bottomscrollerviewvisible";
    public static final String CAMERA_FORMAT_FLASH_STATUS = "format_flash_status";
    public static final String PREVIEW_THREAD_STATUS = "preview_thread_status";
    public static final String LIGHT_PAINTING_EXPOSURE = "light_painting_exposure";
    public static final String LIGHT_PAINTING_STRENGTH = "light_painting_strength";

}
