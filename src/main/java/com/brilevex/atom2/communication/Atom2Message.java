/*
 * Holds the constants that the Bluetooth communication code shares: two characteristic UUID
 * strings, single-byte command and data codes in nested classes, integer directions, and String
 * keys for app events. Many byte values repeat, both within a nested class and across classes, so
 * a value means something only together with the group it came from. The String keys name event
 * actions. LoadMedia posts ACTION_MEDIA_CHANGE and ACTION_MEDIA_LOAD_COMPLETE through EventBus as
 * BroadcastActionEvent actions. Every member is a compile-time constant, so the class holds no
 * state and needs no setup.
 */
package com.brilevex.atom2.communication;

public class Atom2Message {

    //4.0蓝牙特征值
    public static final String READ_CHARA_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    /**
     * Both characteristic strings use the same 128-bit layout and differ only in their first
     * group, so any lookup must compare the whole string, not a prefix or a suffix.
     */
    public static final String WRITE_CHARA_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";

    /***********命令***********************/

    public static class CMD1 {
        //app发送给bt的命令
        public final static byte APP_TO_BT = (byte) 0xAB;
        //app发送给云台&bt的命令
        public final static byte APP_TO_YUNTAI = (byte) 0xAC;
        //bt发送给app的命令
        public final static byte BT_TO_APP = (byte) 0xBA;
        //云台发送给app的命令
        public final static byte YINTAI_TO_APP = (byte) 0xCA;
    }

    //app发送蓝牙命令
    public static class CMD2BLE {
        /**
         * 0x55 fits in a signed byte, so the (byte) cast here changes nothing. Codes above 0x7F
         * need it, as CMD1 and CMD2YUNTAI show.
         */
        public final static byte APP_CONNECT_NOTIFICATION = (byte) 0x55;//app告知蓝牙app已连接，让蓝牙立即自检
        /**
         * 0x31 is also CMD2YUNTAI.YUNTAI_FOLLOW_MODEL_QUERY, so a code byte alone cannot tell a
         * heartbeat from a follow-mode query. The code must be read together with its nested
         * class.
         */
        public static final byte BLE_HEART_BEAT = (byte) 0x31;
        public static final byte YUNTAI_BT_TO_APP_KEY = (byte) 0x51;//紧急按键包
    }

    //app发送云台命令
    public static class CMD2YUNTAI {
        /**
         * 0x81 is 129 as an int and is above the byte maximum of 127, so the cast is required and
         * the stored value is -127. A byte read as an unsigned int (129) equals this constant only
         * after the int is cast to byte or the constant is masked with & 0xFF.
         */
        public final static byte DATA_TEST = (byte) 0x81;//打包测试命令
        public static final byte YUNTAI_FOLLOW_MODEL_QUERY = (byte) 0x31;//随动模式 手持云台查询返回
        public static final byte YUNTAI_FIRMWARE_VERSION_QUERY = (byte) 0x32;//手持云台固件版本，显示在APP的关于页面 查询返回
        public static final byte YUNTAI_FOLLOW_MODEL_SET = (byte) 0x21;//随动模式 设置
        public static final byte YUNTAI_ELECTRIC_QUERY = (byte) 0x38;//云台电量查询返回
        public static final byte YUNTAI_ONE_KEY_ALIGNMENT = (byte) 0x16;//一键找正
        public static final byte YUNTAI_RECEIVE_APP_ENTER_MUNE = (byte) 0x37;//云台手动进入Menu菜单
        public static final byte YUNTAI_KEY_RECODER = (byte) 0x24;//云台拍摄，可以录像，可以拍照
        public static final byte YUNTAI_FIRMWARE_UPGRADE = (byte) 0x61;//请求升级云台固件 查询返回
        public static final byte YUNTAI_FIRMWARE_UPGRADE_ACKAGE = (byte) 0x62;//请求升级包 查询返回
        /**
         * From here on, codes below 0x80 are written without a cast because they already fit in a
         * byte.
         */
        public static final byte YUNTAI_ONE_KEY_ALIGNMENT_PROGRESS = 0x39;//返回一键找正的进度
        public static final byte YUNTAI_ROCKER_DIRECTION_QUERY = 0x3D;//摇杆方向查询返回
        public static final byte YUNTAI_ROCKER_DIRECTION_SET = 0x71;//摇杆方向设置 设置
        public static final byte YUNTAI_ROCKER_SPEED_QUERY = 0x3E;//摇杆速度查询返回
        public static final byte YUNTAI_ROCKER_SPEED_SET = 0x72;//摇杆速度设置 设置
        public static final byte YUNTAI_STATIC_MODEL_SET = 0x25;
        public static final byte YUNTAI_ANALOG_PANORAMIC = 0x42;//全景拍摄
        public static final byte YUNTAI_TRACK_DELAY = 0x43;//延时拍摄
        public static final byte YUNTAI_TRACE_FACE_OBJECT = 0x44;//追物追脸功能
        public static final byte YUNTAI_AGILETRACKING = 0x45;
        public static final byte YUNTA_INFRARED_SENSOR_CALIBRATION = 0x18;//云台红外传感器 设置
        public static final byte YUNTA_PUSH_STATE = 0x3A; //云台 查询返回
        public static final byte YUNTA_PUSH_HEAT_ALERT = 0x3F; //云台过热警告 查询返回
        /**
         * Stored as -111 after the cast. The same signed-byte rule as DATA_TEST applies when it is
         * compared with an unsigned value.
         */
        public static final byte YUNTA_PUSH_REMOVE_PHONE = (byte) 0x91;//手机脱离手持云台 设置
    }

    /**
     * These String constants are event action names, not protocol bytes. LoadMedia posts
     * ACTION_MEDIA_CHANGE and ACTION_MEDIA_LOAD_COMPLETE with a file path, or null, as the
     * payload.
     */
    public static final String ACTION_BLECONNECT_STATE_CHANGE = "action_bleconnect_state_change";//ble连接状态改变
    public static final String ACTION_MEDIA_CHANGE = "action_media_change";//媒体库变更
    public static final String ACTION_MEDIA_LOAD_COMPLETE = "action_media_load_complete";//媒体库加载完成

    //固件状态异常
    public static final String ATOM2_FIRMAWARE_EXCEPTION_STATE = "atom2_firmaware_exception_state";
    //云台上报当前固件的版本，服务器返回，最新固件的版本，如果需要更新，告知用户是否需要更新
    public static final String ATOM2_QUERY_SERVER_FIRMAWARE_RETURN = "atom2_query_server_firmaware_return";
    public static final String FIRMWARE_UPGRADE_END = "firmware_upgrade_end";
    public static final String FIRMWARE_UPGRADE_TRANSPORT_PACKAGE = "firmware_upgrade_transport_package";
    public static final String FIRMWARE_UPGRADE_START = "firmware_upgrade_start";//升级固件开始
    public static final String FIRMWARE_UPGRADE_FAILED = "firmware_upgrade_failed";//升级固件失败
    //固件升级成功
    public static final String ACTION_FIRMWAREUPDATE_SUCCEED = "action_firmwareupdate_succeed";
    //关闭升级固件界面（固件异常不能升级）
    public static final String ACTION_FIRMWAREUPDATE_DIALOG_DISSMISS = "action_firmwareupdate_dialog_dissmiss";

    public static final String ACTION_YUNTAI_BATTERY_CHANGED = "action_yuntai_battery_changed";//云台电量变更
    public static final String ACTION_PHONE_BATTERY_CHANGED = "action_phone_battery_changed";//手机电量变更
    public static final String ACTION_BLE_REMOVE_BOND_FAIL = "action_ble_remove_bond_fail";  //取消配对失败  让他重启蓝牙

    /**
     * This String shares its name with the byte Data.ANALOG_PANORAMIC_START_DATA. Outside the
     * class, Atom2Message.ANALOG_PANORAMIC_START_DATA is the String and
     * Atom2Message.Data.ANALOG_PANORAMIC_START_DATA is the byte. Inside Data, the simple name
     * resolves to the byte.
     */
    public static final String ANALOG_PANORAMIC_START_DATA = "analog_panoramic_start_data";
    public static final String ANALOG_PANORAMIC_END_DATA = "analog_panoramic_end_data";
    public static final String ANALOG_PANORAMIC_YUNTAI_TURN_INDEX_DATA = "analog_panoramic_yuntai_turn_index_data";
    public static final String DIRECTION_BROADCAST = "direction_broadcast";
    public static final String Heartbeat_No_Response = "heartbeat_no_response";
    public static final String MENU_KEY = "menu_key";
    public static final String RECODER_KEY = "recoder_key";
    public static final String ROCKER_DIRECTION_RETURN = "rocker_direction_return";
    public static final String ROCKER_SPEED_RETURN = "rocker_speed_return";
    public static final String TIME_LAPSE_CANCLE_RETURN = "time_lapse_cancle_return";
    public static final String TIME_LAPSE_FINISH_RETURN = "time_lapse_finish_return";
    public static final String YUNTAI_AGILE_TRACKING_RETURN_DATA = "yuntai_agile_tracking_return_data";
    public static final String YUNTAI_APPLY_FIRMWARE_VERSION_RETURN = "yuntai_apply_firmware_version_return";
    public static final String YUNTAI_CHECK_THE_PROGRESS = "yuntai_check_the_progress";
    /**
     * The stored text is "yuntai_contextual_model", not a lower-cased copy of the field name.
     * Anything that matches on the raw string must use that text.
     */
    public static final String YUNTAI_FOLLOWING_MODEL = "yuntai_contextual_model";
    public static final String YUNTAI_ONEKEY_ALIGNMENT = "yuntai_onekey_alignment";
    public static final String YUNTAI_ONEKEY_ALIGNMENT_PROGRESS = "yuntai_onekey_alignment_progress";
    public static final String YUNTAI_ROTATE_TO_THE_STARTING_POSITION = "yuntai_rotate_to_the_starting_position";
    public static final String YUNTAI_START_AGILE_TRACKING = "yuntai_start_agile_tracking";
    public static final String YUNTAI_TIME_LAPSE_CANCLE_RETURN = "yuntai_time_lapse_cancle_return";
    public static final String YUNTAI_TRACE_FACE_OBJECT_CANCLE = "yuntai_trace_face_object_cancle";
    public static final String YUNTAI_TRACK_DELAY_START = "yuntai_track_delay_start";
    public static final String YUNTA_INFRARED_SENSOR_CALIBRATION = "yunta_infrared_sensor_calibration";
    public static final String YUNTA_NONSUPPORT_PANORAMA = "yunta_nonsupport_panorama";
    public static final String YUNTA_PUSH_HEAT_ALERT = "yunta_push_heat_alert";
    public static final String YUNTA_PUSH_LOW_BATTERY = "yunta_push_low_battery";
    public static final String YUNTA_PUSH_PROTECT = "yunta_push_protect";
    public static final String YUNTA_PUSH_REMOVE_PHONE = "yunta_push_remove_phone";
    public static final String YUNTA_PUSH_TUREN_OUVER = "yunta_push_turen_ouver";
    public static final String YUNTA_PUSH_ZERO_LOSE = "yunta_push_zero_lose";
    public static final String YUNTA_SWITCH_PORTRAIT_SCREEN_FAIL = "yunta_switch_portrait_screen_fail";
    public static final String YUNTA_UNSTART = "yunta_unstart";
    public static final String YUNTA_WORKING = "yunta_working";

    /**
     * These directions count 1 to 4, while the key codes in Data use 0x03 to 0x06 in a different
     * order. Converting between them needs an explicit mapping, not an offset.
     */
    public static class Direction {
        public static final int TOP = 1;
        public static final int BOTTOM = 2;
        public static final int LEFT = 3;
        public static final int RIGTH = 4;
    }

    public static class Data {
        /**
         * Values inside Data overlap heavily. 0x01 alone is held by eight constants, from
         * APP_REQUEST_BT_CONNECT to YUNTA_PUSH_TUREN_OUVER. A switch on a data byte therefore
         * cannot use constants from different groups as case labels together.
         */
        public static final byte APP_REQUEST_BT_DISSCONNECT = 0x00;//app断开蓝牙连接
        public static final byte APP_REQUEST_BT_CONNECT = 0x01;//app发起蓝牙连接
        //按键
        public static final byte KEY_CONFIRM = 0x01;
        public static final byte KEY_MENU = 0x02;
        public static final byte KEY_TOP_DIR = 0x03;
        public static final byte KEY_LEFT_DIR = 0x04;
        public static final byte KEY_BOTTOM_DIR = 0x05;
        public static final byte KEY_RIGHT_DIR = 0x06;
        //摇杆
        public static final byte ROCKER_TOUCH_PRESS = 0x11;
        /**
         * With ROCKER_TOUCH_PRESS above, the rocker codes are 0x11, 0x12, 0x14 and 0x18. Each has
         * a distinct single bit in the low nibble (1, 2, 4, 8) over a shared 0x10.
         */
        public static final byte ROCKER_SHORT_PRESS = 0x12;
        public static final byte ROCKER_SHORT_PRESSING = 0x14;
        public static final byte ROCKER_LONG_PRESS = 0x18;

        //打包传输完成，云台发送app的数据命令
        //云台发送app推送更新命令
        public static final byte YUNTAI_FIRMWARE_UPGRADE_START_DATA1 = 0x01;//云台发送app进行固件升级
        public static final byte YUNTAI_FIRMWARE_UPGRADE_END_DATA1 = 0x02;  //云台发送固件升级完成
        public static final byte YUNTAI_FIRMWARE_UPGRADE_FAILED_DATA1 = 0x03;//云台发送固件升级失败

        //协议测试 或 压测
        public static final byte TEST_AC = 0x01;//测试：连接后 自己发数据 ，接收bt返回的数据
        public static final byte TEST_CA = 0x02;//测试：连接后 app发数据 ，接收bt返回的数据

        public static final byte AGILETRACKING_STATE = 0x01;//敏捷追踪开机后返回的指令、返回工作状态
        public static final byte AGILETRACKING_DATA = 0x02;//敏捷追踪发送的指令、上报扫动速度

        public static final byte ANALOG_PANORAMIC_START_DATA = 0x01;//模拟全景发送的指令、
        public static final byte ANALOG_PANORAMIC_END_DATA = 0x02;//模拟全景返回的指令、
        public static final byte ANALOG_PANORAMIC_APP_PHOTO_FINISH_INDEX_DATA = 0x03;//模拟全景app拍摄完成进度
        /**
         * This value and ANALOG_PANORAMIC_APP_PHOTO_FINISH_INDEX_DATA are both 0x03, so the byte
         * alone cannot tell them apart, and Java rejects both as labels in one switch.
         */
        public static final byte ANALOG_PANORAMIC_YUNTAI_TURN_INDEX_DATA = 0x03;//模拟全景云台转动指令数

        public static final byte YUNTAI_TRACK_DELAY_START = 0x01;//延时拍摄开始

        public static final byte YUNTAI_CHECK_THE_PROGRESS = 0x03;//查询延时拍摄进度
        public static final byte YUNTAI_CANCLE_DYNAMIC_DELAY_DATA = 0x04;//动态延时拍摄&运镜大师 停止发送的指令
        public static final byte YUNTAI_CANCLE_DELAY_DATA = 0x05;//延时拍摄&运镜大师 取消拍摄返回的指令
        public static final byte YUNTAI_FINISH_DYNAMIC_DELAY_DATA = 0x06;//运镜大师自动停止发送的指令

        public static final byte YUNTAI_ROTATE_TO_THE_STARTING_POSITION = 0x02;//返回到起始位置返回的指令

        //告诉云台未按照固件升级不能执行的功能
        public static final byte YUNTA_NONSUPPORT_PANORAMA = 0x07;//不支持全景
        public static final byte YUNTA_WORKING = 0x05;
        public static final byte YUNTA_UNSTART = 0x06;
        public static final byte YUNTA_SWITCH_PORTRAIT_SCREEN_FAIL = (byte)0x08;//挂载失败提醒

        //手持云台在推送
        public static final byte YUNTA_PUSH_TUREN_OUVER = 0x01;//转到极限位置
        /**
         * The push codes 0x01 to 0x04 each have a String constant of the same name in the outer
         * class, such as YUNTA_PUSH_LOW_BATTERY, so references need qualifying with Data or
         * Atom2Message.
         */
        public static final byte YUNTA_PUSH_LOW_BATTERY = 0x02;//电池电量不足
        public static final byte YUNTA_PUSH_PROTECT = 0x03;//进入保护模式(掉电)
        public static final byte YUNTA_PUSH_ZERO_LOSE = 0x04;//零位丢失
    }
}
