/*
 * Holds the string keys and one request code shared by the Bluetooth, GATT connection and yuntai
 * parts of the app. Every key is a compile-time constant, so javac copies its value into each
 * class that uses it. After a value changes, every user must be recompiled or it keeps the old
 * string. Matching depends on the string value alone, never on the constant's name.
 */
package com.brilevex.common.m1;

public class Constant {

    /** 蓝牙信息 */
    public final static String ACTION_BLUETOOTH_DEVICE_INFO = "action_bluetooth_device_info";
    /**
     * These keys are short lowercase words with no package prefix. Keep them distinct from one
     * another and from the prefixed keys below, since equal strings cannot be told apart.
     */
    public final static String  ACTION_BLUETOOTH_CHANGE_INFO = "action_bluetooth_change_info";
    /**
     * This value sits with the unprefixed keys but carries the same com.brilevex.bluetooth.le
     * prefix as the GATT actions.
     */
    public static final String EXTRA_DATA = "com.brilevex.bluetooth.le.EXTRA_DATA";
    public static final String BLUETOOTH_DEVICE_ADDRESS="bluetooth_device_address";
    public static final String BLUETOOTH_DEVICE_NAME="bluetooth_device_name";
    public static final String BLUETOOTH_DEVICE_CONNECT_PASSWORD="bluetooth_device_connect_password";
    public static final String BLUETOOTH_CHANGE_ADDRESS="bluetooth_change_address";
    public static final String BLUETOOTH_CHANGE_FLAG = "bluetooth_change_flag";
    public static final String BLUETOOTH_CHANGE_PASSWORD = "bluetooth_change_password";
    public static final String BLUETOOTH_CHANGE_USERNAME = "bluetooth_change_username";
    public static final String BLUETOOTH_CHANGE_PASSWORD_OK = "bluetooth_change_password_ok";
    public static final String BLUETOOTH_CHANGE_USERNAME_OK = "bluetooth_change_username_ok";
    public static final String BLUETOOTH_CHANGE_RESULT = "bluetooth_change_result";

    /**
     * The GATT actions share the com.brilevex.bluetooth.le prefix. Keep new actions unique within
     * it, because receivers filter by the exact string.
     */
    public  static  final String ACTION_GATT_CONNECTED =
            "com.brilevex.bluetooth.le.ACTION_GATT_CONNECTED";
    public  static  final String ACTION_GATT_SERVICES_DISCOVERED =
            "com.brilevex.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    /**
     * Its value uses a lowercase suffix, unlike the keys around it, so a match on it must use this
     * exact case.
     */
    public  static  final String CONNECT_COMABACK_AGAIN =
            "com.brilevex.bluetooth.le.connect_comaback_again";
    /**
     * The value ends in CONNECT_STATA, not CONNECT_STATE as in the constant name, and code
     * matching the literal must use the value's spelling.
     */
    public static final String EXTRA_DATA_CONNECT_STATE =
            "com.brilevex.bluetooth.le.CONNECT_STATA";
    public static final String EXTRA_DATA_DEVICE_MATCHCODE =
            "com.brilevex.bluetooth.le.MATCHCODE";
    public static final String EXTRA_DATA_DEVICE_NAME =
            "com.brilevex.bluetooth.le.DEVICE_NAME";
    public final static String ACTION_UPDATE_BLUELIST="com.brilevex.bluetooth.le.ACTION_UPDATE_BLUELIST";
    public final static String ACTION_CHANGE_BLUE_INFO="com.brilevex.bluetooth.le.ACTION_CHANGE_BLUE_INFO";
    public final static String ACTION_HIDE_RECONNECT_DIALOG="com.brilevex.bluetooth.le.ACTION_HIDE_RECONNECT_DIALOG";
    public final static String ACTION_GATT_RSSI="com.brilevex.bluetooth.le.ACTION_GATT_RSSI";
    public final static String ACTION_CONNECT_STATE="com.brilevex.bluetooth.le.ACTION_CONNECT_STATE";
    public final static String ACTION_DATA_FF7="com.brilevex.bluetooth.le.ACTION_DATA_FF7";
    public final static String ACTION_MATCH_SUCCESS="com.brilevex.bluetooth.le.ACTION_MATCH_SUCCESS";
    public final static String ACTION_HEART_STATA="com.brilevex.bluetooth.le.ACTION_HEART_STATA";
    public final static String ACTION_UPDATE_HOLD_GATT="com.brilevex.bluetooth.le.ACTION_UPDATE_HOLD_GATT";

    // 云台拍摄模式回调
    public static final String YUNTAI_SHOOTING_MODE_COMMON_RETURN = "yuntai_shooting_mode_common_return";
    public static final String YUNTAI_SETTING_STOP_RECORDING_RETURN = "yuntai_setting_stop_recording_return";

    /**
     * This key and EXTRA_DATA_ADDRESS below hold different strings, so a value stored under one is
     * not found under the other.
     */
    public static final String EXTRA_DATA_DEVICE_ADDRESS = "com.brilevex.bluetooth.le.DEVICE_ADDRESS";

    // 蓝牙请求
    public static final int REQUEST_CODE_BLUETOOTH_ON = 0x0001;

    public static final String EXTRA_DATA_ADDRESS = "extra_data_address";
    public static final String EXTRA_DATA_PASSWORD = "extra_data_password";
    public static final String EXTRA_DATA_ACCOUNT = "extra_data_account";

    //匹配类型
    public static final String EXTRA_DATA_MATCH_TYPE = "extra_data_match_type";
    //设置匹配状态
    public static final String EXTRA_DATA_MATCH_STATE = "extra_data_match_state";

    //云台步长发送
    public static final String EXTRA_DATA_PANORAMA_STEP="com.brilevex.yuntai.panorama_step";
}
