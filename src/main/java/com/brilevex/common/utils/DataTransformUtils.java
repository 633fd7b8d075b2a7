/*
 * Converts between Java numbers and byte arrays in both byte orders, renders bytes as hex, and
 * builds checksummed command frames. Each frame starts with 0xA5 and ends with 0x5A, and carries a
 * length byte equal to the whole frame size, then the command and data bytes, then a checksum that
 * is the low 8 bits of the sum of the length, command and data bytes. The little-endian helpers
 * pair up as inverses: float2byte with byte2float, and intTo2Byte with bytesToInt.
 */
package com.brilevex.common.utils;

import android.util.Log;

public class DataTransformUtils {

   public static final String TAG = "DataTransformUtils";
   /**
    * 将int转换成指定的数组类型
    *
    * @param value     需要转换的数值
    * @param dateCount 返回的数组长度
    * @return
    */
   public static byte[] intToByteArray(int value, int dateCount) {
      byte[] byteValue = new byte[dateCount];

      // Writes big-endian into the first min(4, dateCount) slots and leaves any extra slots zero:
      // 0x01020304 with dateCount 6 gives 01 02 03 04 00 00.
      for (int i = 0; i < 4 && i < dateCount; i++) {
         byteValue[i] = (byte) ((value >> (8 * (3 - i))) & 0xFF);
      }
      return byteValue;
   }

   /**
    * 数组转换成int
    *
    * @param b
    * @return
    */
   public static int byte2Int(byte[] b) {
      int res = 0;
      // Treats b as the high-order bytes of a big-endian int, so {0x01, 0x02} gives 0x01020000
      // rather than 0x0102.
      for (int i = 0; i < b.length; i++) {
         res += (b[i] & 0xff) << (8 * (3 - i));
      }
      return res;
   }


   public static int bytesToInt(byte[] bytes, int offset) {
      int lowByte = 0xff & bytes[offset];
      // Little-endian unsigned 16-bit read; the 0xff00 mask drops the sign extension, so FF FF
      // gives 65535.
      int highByte = 0xff00 & ((int) bytes[offset + 1] << 8);
      return lowByte | highByte;
   }


   public static byte[] float2byte(float f) {
      // 把float转换为byte[]
      int fbit = Float.floatToIntBits(f);
      byte[] b = new byte[4];
      for (int i = 0; i < 4; i++) {
         b[i] = (byte) (fbit >> (24 - i * 8));
      }
      // Bits are laid out big-endian first and reversed below, so the result is little-endian IEEE
      // 754: 1.0f (0x3F800000) becomes 00 00 80 3F.
      int len = b.length;
      byte[] dest = new byte[len];
      System.arraycopy(b, 0, dest, 0, len);
      // 翻转数组
      byte temp;
      for (int i = 0; i < len / 2; ++i) {
         temp = dest[i];
         dest[i] = dest[len - i - 1];
         dest[len - i - 1] = temp;
      }
      return dest;
   }


   /**
    * @param intSource
    * @param len
    * @Description: int转byte[]
    */
   public static byte[] intToBytes(int intSource, int len) {
      Log.i(TAG, "intToBytes: intSource= " + intSource + ",len = " + len);
      byte[] intBytes = new byte[len];
      for (int i = 0; i < len; i++) {
         // Little-endian: byte i holds bits 8i to 8i+7, so 0x0102 with len 2 gives 02 01.
         intBytes[i] = (byte) (intSource >> 8 * i & 0xFF);
      }
      return intBytes;
   }


   public static int twoByteToInt(byte[] src) {
      // Little-endian signed 16-bit read: the high byte keeps its sign, so FF FF gives -1, unlike
      // bytesToInt.
      return (src[1] << 8) + (src[0] & 0xFF);
   }

   /**
    * 将字节数组转换成16进制字符串
    *
    * @param b
    * @return
    */
   public static String byteArrayToHexStr(byte[] b) {
      if (b == null) return null;
      char[] hexCh = "0123456789ABCDEF".toCharArray();
      char[] result = new char[b.length * 2];
      for (int i = 0; i < b.length; i++) {
         // Masking gives 0..255 so both nibble lookups stay in range; output is uppercase with two
         // characters per byte.
         final int j = b[i] & 0xFF;
         result[i * 2] = hexCh[j >>> 4];
         result[i * 2 + 1] = hexCh[j & 0xf];
      }
      return new String(result);
   }


   /**
    * 将一个字节转换成两位16进制字符串
    */
   public static String byteArrayToHexStr(byte b) {
      return byteArrayToHexStr(new byte[]{b});
   }

   public static float byte2float(byte[] b, int index) {
      int l;
      // Builds a little-endian int from the four bytes at index; each mask clears the sign
      // extension left by the byte just ORed in, and the top byte's extra bits are dropped by the
      // int cast.
      l = b[index + 0];
      l &= 0xff;
      l |= ((long) b[index + 1] << 8);
      l &= 0xffff;
      l |= ((long) b[index + 2] << 16);
      l &= 0xffffff;
      l |= ((long) b[index + 3] << 24);
      return Float.intBitsToFloat(l);
   }

   /**
    * Builds a fixed 6-byte frame whose length byte is 0x06; cmd 0x01 with data 0x02 gives A5 06 01
    * 02 09 5A.
    */
   public static byte[] createSingleMeassage(byte ecmd, byte edata) {
      try {
         byte tmp = 0;
         byte[] mData = new byte[3];
         mData[0] = 0x06;
         mData[1] = ecmd;
         mData[2] = edata;
         for (int i = 0; i < mData.length; i++) {
            tmp = (byte) (tmp + mData[i]);
         }
         byte checksum = tmp;

         byte[] result = new byte[6];
         result[0] = (byte) 0xA5;
         result[1] = mData[0];
         result[2] = mData[1];
         result[3] = mData[2];
         result[4] = checksum;
         result[5] = (byte) 0x5A;
         return result;
      } catch (Exception e) {
         return null;
      }
   }


   //生成byte[] 类型数据
   public static byte[] createMessage(byte ecmd, byte[] eData) {
      byte tmp = 0;
      byte[] mData = new byte[eData.length + 2];
      //筛选 有效数据 命令
      mData[0] = (byte) (eData.length + 5);
      mData[1] = ecmd;

      for (int i = 0; i < eData.length; i++) {
         mData[i + 2] = eData[i];
      }

      for (int i = 0; i < mData.length; i++) {
         tmp = (byte) (tmp + mData[i]);
      }
      //得出校验值
      byte checksum = tmp;
      byte[] result = new byte[eData.length + 5];

      result[0] = (byte) -91;
      result[result.length - 2] = checksum;
      result[result.length - 1] = (byte) 90;

      for (int i = 0; i < mData.length; i++) {
         result[i + 1] = mData[i];
      }
      return result;
   }


   //生成byte[] 类型数据
   public static byte[] createMessage(byte[] ecmd, byte[] eData) {
      byte[] mData = new byte[eData.length + ecmd.length];
      //筛选命令
      System.arraycopy(ecmd, 0, mData, 0, ecmd.length);
      //筛选控制值
      System.arraycopy(eData, 0, mData, ecmd.length, eData.length);

      // 校验值以总长度为初值
      byte tmp = (byte) (ecmd.length + 4 + eData.length);
      // Seeding with the length keeps this checksum equal to the other builders' rule; ecmd
      // {0x01,0x02} with eData {0x03} gives A5 07 01 02 03 0D 5A.
      for (int i = 0; i < mData.length; i++) {
         tmp = (byte) (tmp + mData[i]);
      }
      //得出校验值
      byte checksum = tmp;
      byte[] result = new byte[eData.length + 4 + ecmd.length];

      result[0] = (byte) -91;
      result[1] = (byte) (mData.length + 4);
      result[result.length - 2] = checksum;
      result[result.length - 1] = (byte) 90;
      for (int i = 0; i < mData.length; i++) {
         result[i + 2] = mData[i];
      }
      return result;
   }

   //生成byte[] 类型数据
   public static byte[] createMessage(byte ecmd, String valueStr) {
      // The payload is the string's bytes in the platform default charset; the framing matches the
      // byte-array overload.
      byte[] eData = valueStr.getBytes();
      byte tmp = 0;
      byte[] mData = new byte[eData.length + 2];
      //筛选 有效数据 命令
      mData[0] = (byte) (eData.length + 5);
      mData[1] = ecmd;

      for (int i = 0; i < eData.length; i++) {
         mData[i + 2] = eData[i];
      }
      //得出校验值
      for (int i = 0; i < mData.length; i++) {
         tmp = (byte) (tmp + mData[i]);
      }
      byte checksum = tmp;
      byte[] result = new byte[eData.length + 5];
      result[0] = (byte) -91;
      result[result.length - 2] = checksum;
      result[result.length - 1] = (byte) 90;

      for (int i = 0; i < mData.length; i++) {
         result[i + 1] = mData[i];
      }
      return result;
   }

   /**
    * 低位在前，高位在后
    *
    * @param v0
    * @param v1
    * @return
    */
   public static int convertTwoBytesToInt1(byte v0, byte v1) {
      // Gives the same result as twoByteToInt: v1 is sign-extended, so 0xFF, 0xFF gives -1.
      return (v0 & 0xFF) | (v1 << 8);
   }

   public static byte[] intTo2Byte(int res) {
      // Keeps only the low 16 bits, little-endian; 0x012345 gives 45 23.
      byte[] targets = new byte[2];
      targets[0] = (byte) (res & 0xff);// 最低位
      targets[1] = (byte) ((res >> 8) & 0xff);// 次低位

      return targets;
   }


}
