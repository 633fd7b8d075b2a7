/*
 * Defines the byte-level protocol for a Bluetooth device: string keys, characteristic UUIDs,
 * pairing codes, command bytes and data bytes, plus builders that wrap a command and its payload
 * into a frame. Every builder produces the same frame shape: 0xA5, a length byte equal to the
 * whole frame size, the command and payload bytes, a one-byte checksum, then 0x5A. The checksum is
 * the sum of the length, command and payload bytes truncated to 8 bits; the two marker bytes are
 * left out of it. All helpers are static and keep no state between calls.
 */
package com.brilevex.common.control.m1;

import com.brilevex.common.utils.Logger;

public class YunTaiMessage {

    //-------------------------公用常量-------------------------
    public static final String YUNTAI_REPLY_DATA = "yuntai_reply_data";//获取AA数据
    //----------------------与飞控交互的SET协议----------------------
    public static final String YUNTAI_REPLY_TIMES = "yuntai_reply_times";//针对飞控发送数组的回复存储次数
    /**
     * Each key value in this class differs from every other, so the strings can act as distinct
     * identifiers; a new key must keep that uniqueness.
     */
    public static final String YUNTAI_ADJUST_RETURN = "yuntai_adjust_return";//调试模式
    public static final String YUNTAI_ACTIVE_ORDER = "yuntai_active_order";//主动指令
    public static final String YUNTAI_ACTIVE_FAULT_PROMPT = "yuntai_active_fault_prompt";//故障提示
    public static final String LANYA_FIRMWAREUPDATE_DATA_RETURN = "lanya_firmwareupdate_data_return";//发送蓝牙升级数据
    public static final String YUNTAI_FIRMWAREUPDATE_DATA_RETURN = "yuntai_firmwareupdate_data_return";//发送遥控升级数据
    //--------------------遥控板配对协议--------------------------
    public static final String YUNTAI_APPLY_FIRMWARE_VERSION_RETURN = "yuntai_apply_firmware_version_return";//针对飞控发送数组的回复(获取固件版本号)
    public static final String YUNTAI_FIRMWAREUPDATE_START_RETURN = "yuntai_firmwareupdate_start_return";//开始升级
    public static final String YUNTAI_FIRMWAREUPDATE_END_RETURN = "yuntai_firmwareupdate_end_return";//结束升级（成功）
    public static final String YUNTAI_FIRMWAREUPDATE_FAIL_RETURN = "yuntai_firmwareupdate_fail_return";//结束升级（失败）
    public static final String YUNTAI_FIRMWAREUPDATE_FAIL_ACTIVE = "yuntai_firmwareupdate_fail_active";//主动返回错误
    public static final String YUNTAI_RECORD_MODE_VOIDE = "yuntai_record_mode_voide";//录像模式
    public static final String YUNTAI_RECORD_MODE_PANORAMA = "yuntai_record_mode_panorama";//全景模式
    public static final String YUNTAI_RECORD_START = "yuntai_record_START";//开始录像/关闭录像
    public static final String YUNTAI_EXTRA_TRACK = "YUNTAI_EXTRA_TRACK";    //云台跟随
    public static final String YUNTAI_EXTRA_SHOOT = "YUNTAI_EXTRA_SHOOT";    //拍摄模式
    public static final String YUNTAI_ADJUST_RESULT_RETURN = "yuntai_adjust_result_return";//调参模式
    public static final String YUNTAI_PARAMETER_SETTING_RETURN = "yuntai_parameter_setting_return";//工厂参数设置返回
    public static final String YUNTAI_SETTING_HORIZONTAL_FOLLOW_RETURN = "yuntai_setting_horizontal_follow_return";//设置云台类型返回
    public static final String YUNTAI_SETTING_HEAD_LOCK_RETURN = "yuntai_setting_head_lock_return";//设置锁头返回
    public static final String YUNTAI_SETTING_ALL_FOLLOW_RETURN = "yuntai_setting_all_follow_return";//设置全跟随返回

    public static final String YUNTAI_RECORD_HORIZONTAL_FOLLOW_RETURN = "yuntai_record_horizontal_follow_return";
    public static final String YUNTAI_RECORD_HEAD_LOCK_RETURN      = "yuntai_record_head_lock_return";
    public static final String YUNTAI_RECORD_ALL_FOLLOW_RETURN = "yuntai_record_all_follow_return";
    public static final String YUNTAI_SHOOTING_MODE_TIME_LAPSE_SWITCH_RETURN = "yuntai_shooting_mode_time_lapse_switch_return";    //延时拍摄模式切换返回
    public static final String YUNTAI_SHOOTING_MODE_TIME_LAPSE_START_RETURN = "yuntai_shooting_mode_time_lapse_start_return";    //延时拍摄指令返回
    public static final String YUNTAI_SHOOTING_MODE_TIME_LAPSE_CHECK_RETURN = "yuntai_shooting_mode_time_lapse_check_return";    //延时拍摄查询返回

    public static final String YUNTAI_SHOOTING_MODE_PANORAMA_SWITCH_RETURN = "yuntai_shooting_mode_panorama_switch_return";    //全景拍摄模式切换返回
    public static final String YUNTAI_SHOOTING_MODE_PANORAMA_START_RETURN = "yuntai_shooting_mode_panorama_start_return";    //全景拍摄指令返回
    public static final String YUNTAI_SHOOTING_MODE_PANORAMA_CHECK_RETURN = "yuntai_shooting_mode_panorama_check_return";    //全景拍摄查询返回
    public static final String YUNTAI_SHOOTING_MODE_PANORAMA_INIT_RETURN =  "yuntai_shooting_mode_panorama_init_return";    //全景拍摄初始化返回
    public static final String YUNTAI_SHOOTING_END_RETURN = "yuntai_shooting_end_return";    //结束拍摄返回

    //----------------------特征值UUID----------------------
    public static final String FF1SEND_CHARA_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";//ff1发送 遥控板功能配置
    /**
     * Like the fff1 entry above, each UUID is a 16-bit short id expanded with the Bluetooth base
     * UUID, so only the last four hex digits of the first group differ.
     */
    public static final String FF3SEND_CHARA_UUID = "0000fff3-0000-1000-8000-00805f9b34fb";//ff3发送 遥控板配对
    public static final String FF4SEND_CHARA_UUID = "0000fff4-0000-1000-8000-00805f9b34fb";//ff4发送 遥控板广播
    public static final String FF6SEND_CHARA_UUID = "0000fff6-0000-1000-8000-00805f9b34fb";//ff6发送 遥控板蓝牙升级
    public static final String FF7SEND_CHARA_UUID = "0000fff7-0000-1000-8000-00805f9b34fb";//ff7发送 遥控板遥控

    // 配对更改常量
    public static final int MATCH_SUCCESS_COMMON            = 20;        //配对成功通用常量
    /**
     * The pairing codes are consecutive ints from 20 to 23 and are compared by value.
     */
    public static final int MATCH_SUCCESS_CHANGE_DEVICE_NAME = 21;        //修改设备ID
    public static final int MATCH_SUCCESS_CHANGE_PASSWORD    = 22;        //修改连接密码
    public static final int MATCH_SUCCESS_BACK_CONNECT       = 23;        //返回连接成功

    /**
     * Command bytes go in the command position of a frame. All values here are distinct. Values of
     * 0x80 and above are negative as Java bytes (0x99 is stored as -103), so a received byte must
     * be masked with & 0xFF before comparing it with an int literal, or compared with these
     * constants directly.
     */
    public static class Order {
        public static final byte ACTIVITY = (byte) 0x99;                //app活动开启或者息屏
        public static final byte YUNTAI_ACTIVE_FAULT_PROMPT_CMD = (byte) 0x95;                //故障提示
        public static final byte YUNTAI_SETTING_SHOOT_CMD88 = (byte) 0x88;                  //录像模式
        public static final byte MATCHCODE_PAIR_SUCCESS_CMD = (byte) 0x52;
        public static final byte YUNTAI_PARAMETER_SETTING = (byte) 0x87;                //工厂参数设置指令
        public static final byte YUNTAI_FIRMWARE_VERSION = (byte) 0x96;                //获取云台主板固件版本号指令
        public static final byte SEND_FIRMWARE_RETURN_CMD = (byte) 0x92;
        public static final byte SEND_FIRMWARE_FAIL_CMD = (byte) 0x93;
        public static final byte START_FIRMWARE_CMD = (byte) 0x90;
        public static final byte SPACE_FIRMWARE_PACKAGE_CMD = (byte) 0x78;
        public static final byte YUNTAI_ADJUST_CMD = (byte) 0xA0;                //调试模式
        public static final byte CHANGE_BLUETOOTH_BLENAME_CMD = (byte) 0x40;    //修改蓝牙广播名称指令
        public static final byte SEND_BLUETOOTH_PASSWORD_CMD = (byte) 0x51;                //发送蓝牙链接密码
        public static final byte CHANGE_BLUETOOTH_PASSWORD_CMD = (byte) 0x42;                //修改蓝牙链接密码
        public static final byte YUNTAI_ACTIVE_CONTROL_CMD = (byte) 0x84;                //主动指令
        public static final byte YUNTAI_SPEED_CMD = (byte) 0xA1;                    //速度设置
        public static final byte YUNTAI_CMD_RECORD = (byte) 0x82;                //录像指令
        public static final byte YUNTAI_2AAP_SPEED_CMD = (byte) 0xA2;                //依据音频控制阻尼模式
        public static final byte YUNTAI_CMD_MODE_SET = (byte) 0x86;                //针对GoPro操作
    }

    /**
     * Set with Android Data
     */
    public static class Data {
        /**
         * Several values repeat: 0x01 serves stop, track success and YUNTAI_DATA_0x01, and 0x03 to
         * 0x06 appear under both a track name and a numeric name. A switch can therefore list only
         * one name per value, because duplicate case labels do not compile.
         */
        public static final byte YUNTAI_DATA_TRACK_LOCK = (byte) 0x03;                //云台锁定
        public static final byte YUNTAI_DATA_TRACK_HORIZONTAL = (byte) 0x04;                //水平跟随
        public static final byte YUNTAI_DATA_TRACK_VERTICAL = (byte) 0x05;                //垂直跟随
        public static final byte YUNTAI_DATA_TRACK_ALL = (byte) 0x06;                //完全跟随
        public static final byte YUNTAI_DATA_RECODE_STOP = (byte) 0x01;                //录像停止
        public static final byte YUNTAI_DATA_RECODE_MODE_VIDEO = (byte) 0x09;                //录像模式
        public static final byte YUNTAI_DATA_RECODE_MODE_PANORAMA = (byte) 0x07;                //全景模式
        public static final byte YUNTAI_DATA_RECODE_MODE_DELAY = (byte) 0x08;                //延时模式
        public static final byte YUNTAI_DATA_TRACK_RESULT_SUCCEED = (byte) 0x01;                //云台跟随设置成功
        public static final byte YUNTAI_DATA_0X03 = (byte) 0x03;
        public static final byte YUNTAI_DATA_0X04 = (byte) 0x04;
        public static final byte YUNTAI_DATA_0X05 = (byte) 0x05;
        public static final byte YUNTAI_DATA_0X06 = (byte) 0x06;
        public static final byte YUNTAI_DATA_0X00 = (byte) 0x00;
        public static final byte YUNTAI_DATA_0x01 = (byte) 0x01;
        public static final byte YUNTAI_DATA_0X02 = (byte) 0x02;
        public static final byte YUNTAI_DATA_TRACK_PHYSICAL = (byte) 0x10;
    }

    /**
     * Tag for printfByteArray's log lines; it resolves to the simple class name.
     */
    private static final String TAG = YunTaiMessage.class.getSimpleName();

    /**
     * 单条数据指令，判断协议接口
     */
    public static byte[] createSingleMeassage(byte data1, byte data2) {
        try {
            // Builds a fixed six-byte frame whose length byte is always 0x06. Example: data1 0x84
            // and data2 0x01 give the checksum 0x06+0x84+0x01 = 0x8B and the frame A5 06 84 01 8B
            // 5A.
            byte[] sendin = {(byte) 0x06, data1, data2};
            byte sun = 0;
            for (int i = 0; i < sendin.length; i++) {
                // byte += wraps modulo 256, so the checksum is the low eight bits of the sum
                // without any masking.
                sun += sendin[i];
            }
            byte[] message = {(byte) 0xA5, sendin[0], sendin[1], sendin[2], sun, (byte) 0x5A};
            return message;
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] createMessage(byte data, String msg) {
        // Text is encoded with the platform default charset (UTF-8 on Android), so a non-ASCII
        // character adds several payload bytes and raises the length byte.
        byte[] syntonState = msg.getBytes();
        byte[] sendin = new byte[syntonState.length + 2];
        // The length byte counts the whole frame: the payload plus start marker, length, command,
        // checksum and end marker. A payload over 250 bytes wraps it, so 251 bytes gives 0x00.
        sendin[0] = (byte) (syntonState.length + 5);
        sendin[1] = data;
        for (int i = 0; i < syntonState.length; i++) {
            sendin[i + 2] = syntonState[i];
        }
        // Example: command 0x40 with text "AB" (0x41 0x42) gives length 7, checksum
        // 7+0x40+0x41+0x42 = 0xCA, and the frame A5 07 40 41 42 CA 5A.
        byte sun = 0;
        for (int i = 0; i < sendin.length; i++) {
            sun += sendin[i];
        }
        byte[] message = new byte[syntonState.length + 5];
        message[0] = (byte) 0xA5;
        message[message.length - 2] = sun;
        message[message.length - 1] = (byte) 0x5A;
        // sendin fills indexes 1 to length-3, so this copy leaves the start marker and the two
        // trailing bytes set above untouched.
        for (int i = 0; i < sendin.length; i++) {
            message[i + 1] = sendin[i];
        }
        return message;
    }

    /**
     * Builds the same frame as the String overload from raw payload bytes, with no charset step.
     * Example: command 0x51 with {01, 02, 03} gives A5 08 51 01 02 03 5F 5A. An empty msg yields
     * the five-byte frame A5 05 cmd sum 5A.
     */
    public static byte[] createMessage(byte data, byte[] msg) {
        byte[] sendin = new byte[msg.length + 2];
        sendin[0] = (byte) (msg.length + 5);
        sendin[1] = data;
        for (int i = 0; i < msg.length; i++) {
            sendin[i + 2] = msg[i];
        }
        byte sun = 0;
        for (int i = 0; i < sendin.length; i++) {
            sun += sendin[i];
        }
        byte[] message = new byte[msg.length + 5];
        message[0] = (byte) 0xA5;
        message[message.length - 2] = sun;
        message[message.length - 1] = (byte) 0x5A;
        for (int i = 0; i < sendin.length; i++) {
            message[i + 1] = sendin[i];
        }
        return message;
    }

    /**
     * Allows a multi-byte head in the command position. The length byte is written directly at
     * index 1 and also seeds the checksum, so the result matches the other builders: head {0x88}
     * with msg {0x09} gives A5 06 88 09 97 5A, the same frame as createSingleMeassage(0x88, 0x09).
     */
    public static byte[] createMessage(byte[] head, byte[] msg) {
        byte[] sendin = new byte[head.length + msg.length];
        System.arraycopy(head, 0, sendin, 0, head.length);
        System.arraycopy(msg, 0, sendin, head.length, msg.length);
        byte sun = (byte) (head.length + 4 + msg.length);
        for (int i = 0; i < sendin.length; i++) {
            sun += sendin[i];
        }
        byte[] message = new byte[head.length + 4 + msg.length];
        message[0] = (byte) 0xA5;
        message[1] = (byte) (head.length + msg.length + 4);
        message[message.length - 2] = sun;
        message[message.length - 1] = (byte) 0x5A;
        for (int i = 0; i < sendin.length; i++) {
            // The copy starts at index 2 because index 1 already holds the length.
            message[i + 2] = sendin[i];
        }
        return message;
    }

    /**
     * 将整数转为byte数组
     */
    public static byte[] intToByteArray(int num, int byteNum) {

        // A byteNum of 0 returns an empty array. A negative num keeps its two's-complement bytes,
        // so -1 with byteNum 2 gives FF FF.
        byte[] byteArray = new byte[byteNum];
        for (int i = 0; i < 4 && i < byteNum; i++) {
            // Bytes are taken big-endian from the low end: 0x12345678 with byteNum 2 gives 56 78,
            // the low half. Bytes past the fourth stay zero.
            byteArray[i] = (byte) (num >> ((Math.min(byteNum, 4) - 1 - i) * 8) & 0xff);
        }
        return byteArray;
    }

    public static void printfByteArray(byte[] data) {
        for (byte b : data) {
            // The & 0xFF stops sign extension, so 0xA5 logs as a5 rather than ffffffa5. Each byte
            // is logged on its own line, and values below 0x10 log as one digit (0x05 as 5).
            Logger.d(TAG, "Byte数组=" + Integer.toHexString(b & 0xFF));
        }
    }
}
