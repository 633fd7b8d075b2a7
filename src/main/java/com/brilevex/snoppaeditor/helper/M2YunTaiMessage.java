/*
 * Collects fixed identifiers: String keys, two Bluetooth characteristic UUIDs, and two nested
 * groups of single-byte values. Order holds command codes and Data holds smaller values grouped by
 * prefix. No code runs here and no state is kept, because every member is a public static final
 * constant that callers read directly. Several names exist both as an outer String and as a nested
 * byte, and several byte values repeat. Callers therefore have to qualify names and cannot tell
 * constants apart by value alone.
 */
package com.brilevex.snoppaeditor.helper;

/**
 * Every member is a compile-time constant, so a switch on a String or a byte can use them as case
 * labels, provided the values inside one switch are distinct.
 */
public class M2YunTaiMessage {

    /**
     * Compare these keys with equals() rather than ==. Literals and constants are interned, but a
     * key built or read at runtime need not be the same String object.
     */
    public static final String APP_SETTINGS_PARAMETER = "app_settings_parameter";//app设置参数
    public static final String APP_NOTIFICATION_BT_START_UPDATE = "app_notification_bt_start_update";//app发送给蓝牙通知升级信息
    public static final String MODEL_KEY = "model_key";//功能按键
    public static final String BATTERY_KEY = "battery_key";//电量按键
    public static final String PAUSE_OR_QUIT_KEY = "pause_or_quit_key";//返回按键
    public static final String RECORD_KEY = "record_key";//录像按键
    public static final String ENLARGEMENT_KEY_END = "enlargement_key_end";//放大暂停按键
    public static final String ENLARGEMENT_KEY_START = "enlargement_key_start";//放大按键
    public static final String SHRINK_KEY_END = "shrink_key_end";//缩小暂停按键
    public static final String SHRINK_KEY_START = "shrink_key_start";//缩小按键
    public static final String SETTINGSACTIVITY_VISIBLE = "settingsactivity_visible";//判断是否在前台
    public static final String SETTINGSACTIVITY_INVISIBLE = "settingsactivity_invisible";//判断是否在后台
    public static final String SETTINGSACTIVITY_FINISH = "settingsactivity_finish";//杀掉app
    public static final String YUNTAI_PARAMETER_SETTING_RETURN = "yuntai_parameter_setting_return";//云台参数设置返回
    public static final String YUNTAI_CONTEXTUAL_MODEL = "yuntai_contextual_model";//云台上下文模式
    public static final String YUNTAI_COORDINATE_POINTS_TRANSMIT_DATA = "yuntai_coordinate_points_transmit_data";//云台曲线坐标点信息返回
    public static final String YUNTAI_HORIZONTAL_ALIGNMENT = "yuntai_horizontal_alignment";//云台水平校准
    public static final String YUNTAI_DRIFT_CALIBRATION = "yuntai_drift_calibration";//云台漂移校准
    public static final String YUNTAI_ACTIVE_ORDER = "yuntai_active_order";//云台唤醒指令
    public static final String ANALOG_PANORAMIC_START_DATA = "analog_panoramic_start_data";//模拟全景开始指令
    public static final String ANALOG_PANORAMIC_END_DATA = "analog_panoramic_end_data";//模拟全景结束指令
    public static final String ANALOG_PANORAMIC_YUNTAI_TURN_INDEX_DATA = "analog_panoramic_yuntai_turn_index_data";//模拟全景云台当前转动的角度指令
    public static final String ANALOG_PANORAMIC_APP_PHOTO_FINISH_INDEX_DATA = "analog_panoramic_app_photo_finish_index_data";//模拟全景app已经拍摄的图片指令
    public static final String ACTIVITY_NOTE_START_ANALOG_PANORAMIC = "activity_note_start_analog_panoramic";//模拟全景开始指令
    public static final String ACTIVITY_NOTE_START_SUDOKU = "activity_note_start_sudoku";//模拟全景开始拼接图片指令
    public static final String CUSTOM_KEY_SHORT_PRESS = "custom_key_short_press";//第一个键短按
    public static final String CUSTOM_KEY_SHORT_PRESS_2 = "custom_key_short_press_2";//第二个键短按
    public static final String CUSTOM_KEY_LONG_PRESS = "custom_key_long_press";//第一个键长按
    public static final String CUSTOM_KEY_LONG_PRESS_2 = "custom_key_long_press_2";//第二个键长按
    public static final String CUSTOM_ZOOM_KEY = "custom_zoom_key";//设置放大缩小键

    public static final String INDEX = "index";//调整当前电量
    public static final String QUERY_SERVER_FIRMAWARE_RETURN = "query_server_firmaware_return";//云台升级返回
    public static final String APP_CHECK_THE_PROGRESS = "app_check_the_progress";//查看升级进度
    public static final String CUSTOMER_CODE_RETURN = "customer_code_return";//客户码返回
    public static final String FIRMWARE_UPGRADE_END = "firmware_upgrade_end";//固件升级完成
    public static final String TIME_LAPSE_CANCLE_RETURN = "time_lapse_cancle_return";//timeclap取消返回
    public static final String TIME_LAPSE_FINISH_RETURN = "time_lapse_finish_return";//timeclap完成返回
    public static final String Electrical_No_Response = "electrical_no_response";//电量无响应重发
    public static final String START_TIMELAPSE_RECODER = "start_timelapse_recoder";//开始开启水平线
    public static final String STOP_TIMELAPSE_RECODER = "stop_timelapse_recoder";//关闭水平线
    public static final String YUNTAI_CHECK_THE_PROGRESS = "yuntai_check_the_progress";//查看升级进度
    public static final String CUSTOM_KEY_QUERY_RETURN = "custom_key_query_return";//查看自定义模式
    public static final String YUNTAI_BATTERY_MESSAGE = "yuntai_battery_message";//PC调整电量
    public static final String IS_PREVIEW = "is_preview";//正在预览图片
    public static final String EXIT_APP = "exit_app";//退出程序
    public static final String RECODER_ERROR_TO_MAKE_VIEW_RESET = "recoder_error_to_make_view_reset";//拍摄错误，重置按键
    public static final String RECORDER_CLEAR_TIME = "";
    public static final String UPGRADE = "upgrade";//升级
    public static final String TIMELAPSE_START_RECODER = "timelapse_start_recoder";//开始录制
    public static final String TIMELAPSE_START_RECODER_TIMER = "timelapse_start_recoder_timer";//开始录制
    public static final String TIMELAPSE_RESET_MAINVIEW = "timelapse_reset_mainview";//恢复主界面
    public static final String TIMELAPSE_REMAIN_VIEW_VISIBLE = "timelapse_remain_view_visible";//可以按对应的按钮，录制或开机
    public static final String TIMELAPSE_CUREENT_PICTURE = "timelapse_cureent_picture";//当前正在拍摄timelapse照片
    public static final String INDEX_NUMBER = "index_number";//当前正在拍摄照片张数
    public static final String TAKE_PICTURE_COMPLETE = "take_picture_complete";//照片拍摄完成
    public static final String YUNTAI_ADJUST_RETURN = "yuntai_adjust_return";//云台水平漂移返回
    public static final String YUNTAI_ADJUST_RESULT_RETURN = "yuntai_adjust_result_return";//云台水平漂移结果返回
    public static final String YUNTAI_APPLY_FIRMWARE_VERSION_B_RETURN = "yuntai_apply_firmware_version_b_return";//查询蓝牙版本信息
    public static final String YUNTAI_APPLY_FIRMWARE_VERSION_M_RETURN = "yuntai_apply_firmware_version_m_return";//查询主板版本信息
    public static final String YUNTAI_APPLY_FIRMWARE_VERSION_RETURN = "yuntai_apply_firmware_version_return";//查询云台升级版本信息
    public static final String YUNTAI_MODEL_MESSAGE = "yuntai_model_message";//当前云台模式
    public static final String YUNTAI_REPLY_TIMES = "yuntai_reply_times";//回复添加云台次数
    public static final String YUNTAI_REPLY_DATA = "yuntai_reply_data";//回复添加云台页面
    public static final String YUNTAI_ROTATE_TO_THE_STARTING_POSITION = "yuntai_rotate_to_the_starting_position";//云台归位
    public static final String APP_CURVE_NODE_DESCRIPTION_RETURN_DATA = "app_curve_node_description_return_data";//云台机械视角页面下任务节点
    public static final String START_COPY_MEDEIA_TO_SDCARD = "start_copy_medeia_to_sdcard";//开始DB_INSERT
    public static final String END_COPY_MEDEIA_TO_SDCARD = "end_copy_medeia_to_sdcard";//结束DB_INSERT
    public static final String UPDATE_PHOTO_ALBUM_ICOM = "update_photo_album_icom";//实时更新相册图标
    public static final String DIRECTION_BROADCAST = "direction_broadcast";//指南针权限需求
    public static final String TRIGGER_ON_BROADCAST = "trigger_on_broadcast";
    public static final String ROCKER_DIRECTION = "rocker_direction";
    public static final String LAPSE_STOP_RECODER = "lapse_stop_recoder";//手机端手动结束lapse模式
    public static final String ACTIVATE_YUNTAI_BROAD = "activate_yuntai_broad";//标识配置自动驾驶云台
    /**
     * FIRMWARE_UPGRADE_START, FIRMWARE_UPGRADE_PACKET_TRANSMISSION and FIRMWARE_UPGRADE_FAILED,
     * together with FIRMWARE_UPGRADE_END above, make up the upgrade keys; Data has byte codes 0x1,
     * 0x2 and 0x3 named for start, end and failure.
     */
    public static final String FIRMWARE_UPGRADE_START = "firmware_upgrade_start";

    public static final String FIRMWARE_UPGRADE_PACKET_TRANSMISSION = "firmware_upgrade_packet_transmission";

    public static final String FIRMWARE_UPGRADE_FAILED = "firmware_upgrade_failed";


    /**
     * Both UUIDs follow the Bluetooth base UUID form 0000xxxx-0000-1000-8000-00805f9b34fb, so they
     * carry the 16-bit short IDs 0xFFF1 (named for writing) and 0xFFF2 (named for reading).
     */
    public static final String WRITE_CHARA_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String READ_CHARA_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";


    /**
     * Command bytes, where 0xAB, 0xAD, 0xAC, 0xBA, 0xDA and 0xCA are named for a sender and
     * receiver and the rest for single operations. Inside this class an unqualified name such as
     * YUNTAI_CONTEXTUAL_MODEL means the byte here and hides the outer String of the same name.
     * Code elsewhere must write M2YunTaiMessage.Order.X or M2YunTaiMessage.X.
     */
    public static class Order {
        /**
         * Values up to 0x7F fit a signed byte, so 0x32 needs no cast; values from 0x80 up need
         * one.
         */
        public static final byte YUNTAI_BATTERY_LEVEL = 0x32;
        /**
         * Java bytes are signed, so (byte) 0xAB holds -85. A byte read from a buffer compares
         * equal to it directly, but an int made with b & 0xFF is 171 and will not match unless
         * this constant is masked the same way.
         */
        public static final byte YUNTAI_APP_TO_BT = (byte) 0xAB;//M2APP给蓝牙的指令
        public static final byte YUNTAI_APP_TO_M = (byte) 0xAD;//M2APP给板子的指令
        public static final byte YUNTAI_APP_TO_YUNTAI = (byte) 0xAC;//现有M2APP给云台的指令
        public static final byte YUNTAI_BT_TO_APP = (byte) 0xBA;//蓝牙给APP的指令
        /**
         * YUNTAI_BT_TO_APP_KEY and YUNTAI_POWER_ON are both 0x51, so one switch cannot list both
         * as case labels, and a 0x51 cannot be told apart by value alone.
         */
        public static final byte YUNTAI_BT_TO_APP_KEY = (byte) 0x51;//蓝牙给APP的指令
        public static final byte YUNTAI_POWER_ON = (byte) 0x51;//开机上电
        public static final byte YUNTAI_M_TO_APP = (byte) 0xDA;//板子给APP的指令
        public static final byte YUNTAI_CONTEXTUAL_MODEL = (byte) 0x24;//上下文模式
        public static final byte YUNTAI_CONTENT_MODEL = (byte) 0x39;//内容分析
        public static final byte YUNTAI_THE_DIRECTION_OF_ROCKER = (byte) 0x52;
        public static final byte ROCKER_DIRECTION = (byte) 0x3D;


        public static final byte ROCKER_DIRECTION_SET = (byte) 0x73;
        public static final byte YUNTAI_YUNTAI_TO_APP = (byte) 0xCA;//云台给APP的指令


        public static final byte YUNTAI_FIRMWARE_UPGRADE_ODER2 = (byte) 0x61;//固件升级指令2
        public static final byte YUNTAI_FIRMWARE_UPGRADE_ODER2_PACKAGE = (byte) 0x62;//固件升级包传送指令2
        public static final byte YUNTAI_DYNAMIC_DELAY_ORDER2 = (byte) 0x43;//动态延迟指令2


        /**
         * The request code 0x3C and the reply code 0x72 differ, so a reply must be compared
         * against YUNTAI_ACTIVATE, not against the code that was sent.
         */
        public static final byte YUNTAI_ACTIVATE_REQUEST = (byte) 0x3C;//app向蓝牙发送激活云台
        public static final byte YUNTAI_ACTIVATE = (byte) 0x72;//蓝牙向app回复激活云台

        public static final byte YUNTAI_Trace_Face_Object = (byte) 0x41;//人脸识别已经沿物体运动指令

        public static final byte CUSTOM_KEY_MODEL = (byte) 0x25;//自定义按键模式
        public static final byte YUNTAI_ANALOG_PANORAMIC_ORDER = (byte) 0x42;//模拟全景指令
        public static final byte CUSTOM_KEY_QUERY = (byte) 0x3A;//自定义按键查询
        public static final byte LOCK_YUNTAI = (byte) 0x26;//锁定指令
        public static final byte YUNTAI_CODE_REQUEST = (byte) 0x3B;//申请客户码
        public static final byte YUNTAI_FIRMWARE_VERSION_NUMBER = (byte) 0x36;//固件版本号
        /**
         * The M and B version codes share 0x34, so a switch can hold only one of them, and that
         * byte alone does not say which was meant.
         */
        public static final byte YUNTAI_FIRMWARE_VERSION_NUMBER_M = (byte) 0x34;//固件版本号M
        public static final byte YUNTAI_FIRMWARE_VERSION_NUMBER_B = (byte) 0x34;//固件版本号B
        public static final byte YUNTAI_LOCK_MODEL = (byte) 0x35;//云台机械锁定模式
        public static final byte YUNTAI_DRIFT_CALIBRATION = (byte) 0x11;//云台漂移校准
        public static final byte YUNTAI_HORIZONTAL_ALIGNMENT = (byte) 0x12;//云台水平校准
        /**
         * 0x55 to 0x58 run consecutively; the last two share names with the outer String keys
         * APP_SETTINGS_PARAMETER and APP_NOTIFICATION_BT_START_UPDATE, so those names need
         * qualifying outside this class.
         */
        public static final byte APP_REQUEST_BT_RESPOND = 0x55;
        public static final byte APP_CHANGE_NOTIFICATION = 0x56;
        public static final byte APP_SETTINGS_PARAMETER = 0x57;
        public static final byte APP_NOTIFICATION_BT_START_UPDATE = 0x58;

    }

    /**
     * Single-byte values grouped by prefix. Values repeat across groups: 0x01 is
     * APP_REQUEST_BT_CONNECT, YUNTAI_RETURN_SUCEED, KEY_1, YUNTAI_RUNNING_MODEL_DATA1 and more, so
     * a value alone does not identify a constant.
     */
    public static class Data {

        /**
         * APP_REQUEST_BT_DISSCONNECT and APP_REQUEST_BT_CONNECT (0x00 and 0x01) equal
         * YUNTAI_RETURN_FAILED and YUNTAI_RETURN_SUCEED, so the two pairs cannot share one switch.
         */
        public static final byte APP_REQUEST_BT_DISSCONNECT = 0x00;
        public static final byte APP_REQUEST_BT_CONNECT = 0x01;
        public static final byte YUNTAI_START_TIMELAPSE = 0x03;//开始开启水平线
        public static final byte YUNTAI_RETURN_FAILED = 0x00;//云台返回失败
        public static final byte YUNTAI_RETURN_SUCEED = 0x01;//云台返回成功
        public static final byte APP_CHECK_THE_PROGRESS = 0x05;//查看升级进度
        public static final byte YUNTAI_CHECK_THE_PROGRESS = 0x06;//查看升级进度
        public static final byte YUNTAI_ROTATE_TO_THE_STARTING_POSITION = 0x04;//云台归位
        /**
         * The four rocker values 0x11, 0x12, 0x14 and 0x18 are distinct from each other and from
         * KEY_1 to KEY_7, so they can be case labels together.
         */
        public static final byte ROCKER_LONG_PRESS = 0x18;
        public static final byte ROCKER_SHORT_PRESS = 0x12;
        public static final byte ROCKER_SHORT_PRESSING = 0x14;
        public static final byte ROCKER_TOUCH_PRESS = 0x11;
        /**
         * KEY_1 to KEY_7 are plain 1 to 7, so a value v in that range corresponds to KEY_v without
         * a lookup; for example, 5 is KEY_5.
         */
        public static final byte KEY_1 = 1;
        public static final byte KEY_2 = 2;
        public static final byte KEY_3 = 3;
        public static final byte KEY_4 = 4;
        public static final byte KEY_5 = 5;
        public static final byte KEY_6 = 6;
        public static final byte KEY_7 = 7;
        public static final byte APP_CURVE_NODE_DESCRIPTION_DATA = 0x1;
        public static final byte YUNTAI_RUNNING_MODEL_DATA1 = 0x1;//跑步
        public static final byte YUNTAI_WALKING_MODEL_DATA1 = 0x02;//散步
        public static final byte YUNTAI_CUSTOM_MODEL_DATA1 = 0x03;//自定义
        public static final byte YUNTAI_CANCLE_DYNAMIC_DELAY_DATA = 0x07;//取消动态延迟
        public static final byte YUNTAI_FINISH_DYNAMIC_DELAY_DATA = 0x08;//完成动态延迟
        /**
         * Start and end are 0x1 and 0x2. The turn-index value below and
         * ANALOG_PANORAMIC_APP_PHOTO_FINISH_INDEX_DATA are both 0x3, so one switch can hold only
         * one of the two.
         */
        public static final byte ANALOG_PANORAMIC_START_DATA = 0x1;//开始拍照
        public static final byte ANALOG_PANORAMIC_END_DATA = 0x2;//结束拍照

        public static final byte ANALOG_PANORAMIC_YUNTAI_TURN_INDEX_DATA = 0x3;//云台当前角度
        /**
         * Start, end and failure take 0x1 to 0x3, the same numbers as the panoramic start, end and
         * index values.
         */
        public static final byte YUNTAI_FIRMWARE_UPGRADE_START_DATA1 = 0x1;//开始升级
        public static final byte YUNTAI_FIRMWARE_UPGRADE_END_DATA1 = 0x2;//结束升级
        public static final byte YUNTAI_FIRMWARE_UPGRADE_FAILED_DATA1 = 0x3;//升级失败
        public static final byte YUNTAI_PREVIEW_DATA = 0x02;//预览
        public static final byte YUNTAI_FORMAL_DATA = 0x03;//正式timelapse照片
        public static final byte ANALOG_PANORAMIC_APP_PHOTO_FINISH_INDEX_DATA = 0x3;//完成第N张图片数量
    }
}
