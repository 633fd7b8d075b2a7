/*
 * Holds the shared vocabulary of the gimbal Bluetooth link: string keys for reply and status
 * events, int match result codes, two GATT characteristic UUIDs, and two nested groups of protocol
 * bytes. Order holds command bytes and Data holds sub-code and status bytes, and several values
 * repeat inside each group, so a byte only has meaning next to the command it came with. The
 * string keys also serve as broadcast actions. KyService registers
 * YUNTAI_APPLY_FIRMWARE_VERSION_RETURN in its intent filter and matches the same text as a literal
 * in its switch, so changing a value here stops that case from matching.
 */
package com.brilevex.common.KylinBluetooth;

public class YunTaiMessage {

    /**
     * Each key is a plain lowercase string, and the values must stay distinct: a receiver or
     * switch that tells events apart by text would treat two equal values as one event.
     */
    public static final String YUNTAI_ADJUST_RETURN = "yuntai_adjust_return";
    public static final String YUNTAI_ADJUST_RESULT_RETURN = "yuntai_adjust_result_return";
    public static final String YUNTAI_PARAMETER_SETTING_RETURN = "yuntai_parameter_setting_return";//参数设定指令返回
    public static final String YUNTAI_APPLY_FIRMWARE_VERSION_RETURN = "yuntai_apply_firmware_version_return";//软件版本
    public static final String YUNTAI_ACTIVE_ORDER = "yuntai_active_order";//任意动指令
    public static final String YUNTAI_REPLY_DATA = "yuntai_reply_data";//云台回复
    public static final String YUNTAI_REPLY_TIMES = "yuntai_reply_times";//云台回复超时
    public static final String VIRTUAL_FULLPICTURE_YUNTAI_RETURN = "virtual_fullpicture_yuntai_return";//虚拟全景指令
    public static final String VIRTUAL_FULLPICTURE_START_RETURN = "virtual_fullpicture_start_return";//虚拟全景开始
    public static final String VIRTUAL_FULLPICTURE_CANCEL_RETURN = "virtual_fullpicture_cancel_return";//虚拟全景取消
    public static final String VIRTUAL_FULLPICTURE_QUERY_RETURN = "virtual_fullpicture_query_return";//虚拟全景查询


    /**
     * The firmware-update keys cover the start, data and end steps plus failure. FAIL_RETURN and
     * FAIL_ACTIVE carry the same note but have different text, so listeners receive them as two
     * separate events.
     */
    public final static String YUNTAI_FIRMWAREUPDATE_START_RETURN = "yuntai_firmwareupdate_start_return";//准备接收升级包
    public final static String YUNTAI_FIRMWAREUPDATE_DATA_RETURN = "yuntai_firmwareupdate_data_return";//升级包返回
    public final static String YUNTAI_FIRMWAREUPDATE_END_RETURN = "yuntai_firmwareupdate_end_return";//传输完成指令返回
    public final static String YUNTAI_FIRMWAREUPDATE_FAIL_RETURN = "yuntai_firmwareupdate_fail_return";//升级过程异常

    public final static String YUNTAI_FIRMWAREUPDATE_FAIL_ACTIVE = "yuntai_firmwareupdate_fail_active";//升级过程异常


    /**
     * Version replies are split by key into an old format, two new variants and a little-endian
     * one, so a listener has to use the decoder that matches the key it received.
     */
    public final static String KY_FIRMWAREUPDATE_DATA_RETURN = "ky_firmwareupdate_alldata_return";//升级所有数据包返回
    public final static String KY_APPLY_FIRMWARE_VERSION_RETURN_NEW_A = "ky_apply_firmware_version_return_new_a";//新版本软件版本
    public final static String KY_APPLY_FIRMWARE_VERSION_RETURN_NEW_B = "ky_apply_firmware_version_return_new_b";//新版本软件版本
    public final static String KY_APPLY_FIRMWARE_VERSION_RETURN = "ky_apply_firmware_version_return";//旧版本软件版本
    public final static String KY_APPLY_FIRMWARE_VERSION_RETURN_LITTLE = "ky_apply_firmware_version_return_little";//软件版本(小端)

    //航测专属
    public static final String KYLIN_SIX_FACE_ADJUST_RETURN = "kylin_six_face_adjust_return";//麒麟六面调试的回复
    public static final String KYLIN_LOCK_HEAD_RETURN = "kylin_lock_head_return";//锁头和指点的回复
    public static final String KYLIN_LOCK_HEAD_QUERY_RETURN = "kylin_lock_head_query_return";//锁头和指点查询的回复
    public static final String KYLIN_SET_ZOOM_SPEED_RETURN = "kylin_set_zoom_speed_return";//变焦速度
    public static final String KYLIN_FIRMWAREUPDATE_DATA_RETURN = "kylin_firmwareupdate_data_return";//升级包返回

    //延时摄影专属
    public static final String TIME_LAPSE_SEND_PARMS_RETURN = "time_lapse_send_parms_return";
    /**
     * Several of the time-lapse commands in Order share one byte value, so in this class these
     * distinct keys are the only thing that separates their replies.
     */
    public static final String TIME_LAPSE_SEND_POINT_RETURN = "time_lapse_send_point_return";
    public static final String TIME_LAPSE_SINGLE_POINT_RETURN = "time_lapse_single_point_return";
    public static final String TIME_LAPSE_FINISH_RETURN = "time_lapse_finish_return";
    public static final String TIME_LAPSE_STAR_SEND_POINT_RETURN = "time_lapse_star_send_point_return";
    public static final String TIME_LAPSE_STOP_SEND_POINT_RETURN = "time_lapse_stop_send_point_return";

    public static final String TIME_LAPSE_SEND_SINGLE_POINT_RETURN = "time_lapse_send_single_point_return";
    public static final String TIME_LAPSE_STATE_QUERY_RETURN = "time_lapse_state_query_return";



    public static final String LANYA_FIRMWAREUPDATE_DATA_RETURN = "lanya_firmwareupdate_data_return";//升级所有数据包返回


    /**
     * The match result codes are the consecutive ints 20 to 23. They have to stay distinct so that
     * a single int comparison picks the branch.
     */
    public static final int MATCH_SUCCESS_COMMON = 20;//匹配成功
    public static final int MATCH_SUCCESS_CHANGE_DEVICE_NAME = 21;//修改设备名称
    public static final int MATCH_SUCCESS_CHANGE_PASSWORD = 22;//配对密码
    public static final int MATCH_SUCCESS_BACK_CONNECT = 23;//返回连接页进行切换设备重新连接


    /**
     * 蓝牙后缀指令
     */
    public static final String FF1SEND_CHARA_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    /**
     * FF1SEND_CHARA_UUID and this one use the Bluetooth Base UUID form
     * 0000xxxx-0000-1000-8000-00805f9b34fb with the 16-bit short values fff1 and fff2. The full
     * 128-bit strings are what android.bluetooth UUID comparisons use.
     */
    public static final String FF2NOTIFY_CHARA_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";

    /**
     * Java hex literals are ints, so every value above 0x7F needs the (byte) cast: 0xF0 is 240 and
     * becomes -16, and 0xB1 is 177 and becomes -79. Comparing these with an unsigned int read from
     * a stream therefore needs masking with 0xFF, because a widened -79 never equals 177.
     */
    public static class Order {

        /**
         * @function 云台控制指令
         */
        public static final byte STRENGH_CMD = (byte) 0xF0;
        public static final byte YUNTAI_FIRMWARE_VERSION = (byte) 0x96;
        /**
         * This has the same value, 0xF0, as STRENGH_CMD. Both cannot be case labels in one switch,
         * and a received 0xF0 cannot tell them apart by itself.
         */
        public static final byte YUNTAI_PARAMETER_SETTING = (byte) 0xF0;
        public static final byte YUNTAI_ACTIVE_CONTROL_CMD = (byte) 0x84;
        public static final byte YUNTAI_ACTIVE_FAULT_PROMPT_CMD = (byte) 0x95;

        public static final byte SEND_FIRMWARE_FAIL_CMD = (byte) 0x93;
        public static final byte SEND_FIRMWARE_RETURN_CMD = (byte) 0x92;
        public static final byte START_FIRMWARE_CMD = (byte) 0x90;
        public static final byte UPDATE_SUCCESS = (byte) 0xa2;
        public static final byte UPDATE_RESULT = (byte) 0xa3;
        public static final byte UPDATE_SEND_DATE = (byte) 0x55;
        public static final byte UPDATE_LASTVERSION = (byte) 0xa1;
        public static final byte UPDATE_ALL_DATE = (byte) 0xa5;
        public static final byte CHANGE_BLUETOOTH_BLENAME_CMD = (byte) 0x40;
        public static final byte CHANGE_BLUETOOTH_PASSWORD_CMD = (byte) 0x42;
        public static final byte SEND_BLUETOOTH_PASSWORD_CMD = (byte) 0x51;
        /**
         * This and SEND_BLUETOOTH_PASSWORD_CMD are both 0x51, so the same aliasing rule as the
         * 0xF0 pair applies.
         */
        public static final byte ORDER_BLUETOOTH_PASSWORD = (byte) 0x51;
        public static final byte DISCONNECT_BLUETOOTH = (byte) 0x45;

        public static final byte GET_LASTVERSION = (byte) 0xA4;
        public static final byte GET_LASTVERSION_NEW = (byte) 0x2b;
        public static final byte ACTIVITY = (byte) 0x99;

        //航测专属指令
        public static final byte KY_HEART = (byte) 0x10;              //麒麟心跳
        public static final byte KY_ADJUST_RESULT = (byte) 0x11;      //麒麟调试
        public static final byte KY_LOCK_HEAD_RETURN = (byte) 0x12;   //麒麟锁头和指点的返回
        public static final byte KY_PID_RESULT = (byte) 0x13;         //麒麟Pid设定
        public static final byte KY_ROCK = (byte) 0x41;               //麒麟震动
        /**
         * Values up to 0x7F, such as 0x43, fit a signed byte, so they need no cast and keep their
         * numeric value.
         */
        public static final byte KY_STRENGH_START = 0x43;             //麒麟遥控开启注册


        public static final byte KY_LOCK_HEAD_QUERY_RETURN = 0x35;    //麒麟查询锁头和指点的返回
        public static final byte KY_ZOOM_SPEED_ADJUST = 0x2a;         //麒麟变焦速度

        //延时摄影专属指令
        public static final byte TIME_LAPSE_SEND_PRAMS = (byte) 0xB1;                    //发送参数
        /**
         * The time-lapse bytes come in command and reply pairs that share a value: 0xB1 for
         * parameters, 0xB4 for state, 0xB2 for a single point, and 0xB3 for five names (start, its
         * reply, the per-packet reply, stop and stop-photo). Code handling these must tell them
         * apart by context, because this byte alone cannot.
         */
        public static final byte TIME_LAPSE_SEND_PRAMS_RESULT = (byte) 0xB1;        //发送参数的回复
        public static final byte TIME_LAPSE_STATE_QUERY = (byte) 0xB4;              //状态的询问
        public static final byte TIME_LAPSE_STATE_RETURN = (byte) 0xB4;          //状态的回复

        public static final byte TIME_LAPSE_START_SEND_POINT = (byte) 0xB3;              //开始按照参数发送指点
        public static final byte TIME_LAPSE_START_SEND_POINT_RETURN = (byte) 0xB3;  //开始按照参数发送指点的返回

        public static final byte TIME_LAPSE_SEND_PACK_RETURN = (byte) 0xB3;         //每包指点发送的回复
        public static final byte TIME_LAPSE_STOP_SEND_POINT = (byte) 0xB3;          //结束发送指令
        public static final byte TIME_LAPSE_STOP_TAKE_PHOTO = (byte) 0xB3;          //停止拍照
        public static final byte TIME_LAPSE_SEND_SINGLE_POINT = (byte) 0xB2;        //发送单帧指点
        public static final byte TIME_LAPSE_SEND_SINGLE_POINT_RETURN = (byte) 0xB2; //发送单帧指点的回复


        /**
         * This equals Data.YUNTAI_DATA_0x26 in value. Which meaning applies depends on which group
         * a handler checks against.
         */
        public static final byte VIRTUAL_FULLPICTURE_RETURN = (byte) 0x26;  //虚拟全景的反馈
        public static final byte SPACE_FIRMWARE_PACKAGE_CMD = (byte) 0x78;  //固件包
    }


    /**
     * Values repeat across sections: 0x01 is RECODE_STOP, TRACK_RESULT_SUCCEED and
     * YUNTAI_DATA_0x01, and 0x07 is both MODE_PANORAMA and YUNTAI_DATA_0x07. The meaning of a byte
     * is set by the command it arrived with.
     */
    public static class Data {

        //************云台参数设定*******************************************
        public static final byte YUNTAI_DATA_RECODE_STOP = (byte) 0x01;//跟随模式
        public static final byte YUNTAI_DATA_RECODE_MODE_PANORAMA = (byte) 0x07;//全景
        public static final byte YUNTAI_DATA_RECODE_MODE_DELAY = (byte) 0x08;//延时摄影
        public static final byte YUNTAI_DATA_RECODE_MODE_VIDEO = (byte) 0x09;//视频

        public static final byte YUNTAI_DATA_TRACK_PHYSICAL = (byte) 0x10;//物理跟随

        public static final byte YUNTAI_DATA_TRACK_RESULT_SUCCEED = (byte) 0x01;//设置成功

        public static final byte YUNTAI_DATA_TRACK_LOCK = (byte) 0x03;//锁定模式

        public static final byte YUNTAI_DATA_TRACK_VERTICAL = (byte) 0x05;//竖直跟随

        public static final byte YUNTAI_DATA_TRACK_ALL = (byte) 0x06;//全部跟随


        public static final byte YUNTAI_DATA_TRACK_HORIZONTAL = (byte) 0x04;//水平跟随


        public static final byte YUNTAI_DATA_0x11 = (byte) 0x11;//水平跟随
        public static final byte YUNTAI_DATA_0x12 = (byte) 0x12;//锁定
        public static final byte YUNTAI_DATA_0x13 = (byte) 0x13;//竖直跟随


        //***************云台指令返回*************************************
        public static final byte YUNTAI_DATA_0x00 = (byte) 0x00;//参数设定返回
        public static final byte YUNTAI_DATA_0x02 = (byte) 0x02;//音量设定返回

        //*********发送任意动指令******************************************
        public static final byte YUNTAI_DATA_0xAA = (byte) 0xAA;//任意动

        //*****************升级***********************************************
        public static final byte YUNTAI_DATA_0x03 = (byte) 0x03;//开始升级
        public static final byte YUNTAI_DATA_0x2A = (byte) 0x2A;//接收升级数据失败

        public static final byte YUNTAI_DATA_0x01 = (byte) 0x01;//校验错误，正在重发数据
        public static final byte YUNTAI_DATA_0x04 = (byte) 0x04;//校验一致
        public static final byte YUNTAI_DATA_0x05 = (byte) 0x05;//升级完成
        public static final byte YUNTAI_DATA_0x06 = (byte) 0x06;//升级失败
        public static final byte YUNTAI_DATA_0x07 = (byte) 0x07;//校验错误


        public static final byte KYLIN_VERSION_0xA4 = (byte) 0xA4;
        public static final byte KYLIN_VERSION_0xA0 = (byte) 0xA0;
        public static final byte KYLIN_VERSION_0x0F = (byte) 0x0F;

        //***************航测专属*************************************************
        //六面调参
        public static final byte YUNTAI_DATA_0x21 = (byte) 0x21;//setAutoPid
        public static final byte YUNTAI_DATA_0x22 = (byte) 0x22;//Change Default Frequence
        public static final byte YUNTAI_DATA_0x26 = (byte) 0x26;//六面模式
        public static final byte YUNTAI_DATA_0x35 = (byte) 0x35;//锁头和指点是否处于锁定状态
        public static final byte YUNTAI_DATA_0x27 = (byte) 0x27;
        public static final byte YUNTAI_DATA_0x28 = (byte) 0x28;

    }


}
