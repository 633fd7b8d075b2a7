/*
 * Frames firmware upgrade payloads for transmission. Each frame carries a 2-byte packet sequence
 * number, a CRC byte computed by createCRC over the payload, and then the payload. The frame goes
 * to the shared M2YunTaiHelper transmission method, and its result is returned. The helper itself
 * is a lazily created shared instance.
 */
package com.brilevex.snoppaeditor.helper;

import com.brilevex.common.utils.DataTransformUtils;

public class M2BluetoothLeHelper {

    private final String TAG = "M2Ojiect_BtHelper";
    public static M2BluetoothLeHelper m2BluetoothLeHelper;
    public int MaxByte = 48;

    public static M2BluetoothLeHelper getInstance()
    {
        if (null == m2BluetoothLeHelper)
        {
            m2BluetoothLeHelper = new M2BluetoothLeHelper();
        }
        return m2BluetoothLeHelper;
    }





    /**
     * 升级包数据传输
     *
     * @param psn        包序号
     * @param sendData   数据包
     * @param needResend 是否需要重发
     */
    public boolean sendFirmwareUpdateData(int psn, byte[] sendData, boolean needResend) {
        boolean result = false;
        //---------------------------------------------start 数据包长度方法 长度3
        byte[] sendbyte = new byte[sendData.length + 3];
        byte[] psnBytes = DataTransformUtils.intTo2Byte(psn);
        sendbyte[0] = psnBytes[0];
        sendbyte[1] = psnBytes[1];
        // The CRC covers only the payload, not the sequence bytes in front of it.
        sendbyte[2] = createCRC(sendData, sendData.length);
        for (int i = 3; i < sendbyte.length; i++) {
            sendbyte[i] = sendData[i - 3];
        }
        // needResend is passed through unchanged, and the boolean returned is whatever the
        // transmission call reports.
        result = M2YunTaiHelper.getInstance().Firmware_Upgrade_Packet_Transmission(needResend, sendbyte);
        return result;
    }


    /**
     * crc校验
     *
     * @param buf 需要校验的数据
     * @param len 校验的长度
     * @return
     */
    public static byte createCRC(byte[] buf, int len) {

        // With len 0 the loop never runs and the seed comes back as (byte)0xFF, i.e. -1.
        int crc = 0XFF; //seed CRC
        int i = 0;
        while (len-- != 0) {
            // Negative bytes sign-extend when XORed into the int. Left shifts never move high bits
            // back down, and both the 0x80 test and the final byte cast use only the low 8 bits,
            // so the result is an 8-bit CRC.
            crc ^= buf[i++];
            for (int j = 8; j > 0; j--) {
                // Shifts out the top bit and XORs in the 0x4D polynomial whenever that bit was
                // set; len must not exceed buf.length.
                if ((crc & 0x80) != 0)
                    crc = (crc << 1) ^ 0X4D;
                else
                    crc = (crc << 1);
            }
        }
        return (byte) crc;
    }
}
