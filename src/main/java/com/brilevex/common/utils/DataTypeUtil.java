/*
 * Formats integers and byte arrays as hexadecimal text.
 */
package com.brilevex.common.utils;

public class DataTypeUtil {

    /**
     * 将字节数组转换为16进制字符串
     *
     * @param b
     * @return
     */
    public static String byteArrayToHexStr(byte[] b) {
        if (b == null) return null;
        char[] hexCh = "0123456789ABCDEF".toCharArray();
        char[] result = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            final int j = b[i] & 0xFF;
            result[i * 2] = hexCh[j >>> 4];
            result[i * 2 + 1] = hexCh[j & 0xf];
        }
        return new String(result);
    }

    /**
     * 10进制转换成16进制
     *
     * @param decimal
     * @return
     */
    public static String decToHex(int decimal) {
        String hex = "";
        while (decimal != 0) {
            // Emits one byte per pass from the least significant end, as lowercase hex padded to
            // two digits, so 0x1234 gives "3412" and 0 gives ""; -1 gives "ffffffff" because >>>
            // ends the loop after four passes.
            String hexSingle = Integer.toString(decimal & 0xff, 16);
            if ((hexSingle.length() & 1) == 1) {
                hexSingle = '0' + hexSingle;
            }
            hex = hex + hexSingle;
            decimal >>>= 8;
        }
        return hex;
    }



}
