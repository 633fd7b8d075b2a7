/*
 * Helpers for Bluetooth LE byte data: hex conversion, slicing and equality checks on byte or
 * string arrays, and a parser for raw advertising data. parseData reads the data as a series of
 * length-type-value structures from one little-endian ByteBuffer and fills a ParsedAd. Each case
 * must consume only the bytes its structure holds, and any unread remainder is skipped before the
 * next length byte is read.
 */
package com.brilevex.snoppam1.utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.UUID;

public class BluetoothLeUtils {

    public static String[] intsToHexs(byte[] advertiseValue){
        String hexs[] = new String[advertiseValue.length];
        for (int i = 0; i< hexs.length;i++){
            // Masking with 0xff turns a signed byte into 0 to 255 before formatting, so -1 gives
            // "ff"; no zero padding is added, so 0x0a becomes "a".
            hexs[i] = Integer.toHexString(advertiseValue[i] & 0xff);
        }

        return hexs;
    }
    public static byte[] cutoutOrderByte(byte[] value,int start,int length){
        // Returns null when the slice runs past the end; e.g., a 5-element array with start 3 and
        // length 3 needs 6 elements.
        if(value.length < start+length){
            return  null;
        }
        byte[] data = new byte[length];
        int j = 0;
        for (int i = 0; i< value.length;i++){
            if(i>=start && i< start +length){
                data[j] = value[i];
                j ++;
            }
        }
        return data;
    }
    public static String[] cutoutOrderByte(String[] value,int start,int length){
        if(value.length < start+length){
            return  null;
        }
        String[] data = new String[length];
        int j = 0;
        for (int i = 0; i< value.length;i++){
            if(i>=start && i< start +length){
                data[j] = value[i];
                j ++;
            }
        }
        return data;
    }
    public static boolean compareStrings(String[] value1,String[] value2){
        if(value1.length != value2.length){
            return false;
        }
        for(int i=0;i<value1.length;i++){
            if(!value1[i].equals(value2[i])){
                return false;
            }
        }
        return true;
    }
    public static boolean compareByte(byte[] value1,byte[] value2){
        if(value1.length != value2.length){
            return false;
        }
        for(int i=0;i<value1.length;i++){
            if(value1[i]!=value2[i]){
                return false;
            }
        }

        return true;
    }

    /**
     * Fields parsed from one advertisement; later structures of the same type overwrite flags,
     * localName and manufacturer, while UUIDs accumulate in the order found.
     */
    public static class ParsedAd {
        byte flags;

        String localName;
        short manufacturer;
        ArrayList<UUID> uuids = new ArrayList<>();
        @Override
        public String toString() {
            return "ParsedAd{" +
                    "flags=" + flags +
                    ", uuids=" + uuids +
                    ", localName='" + localName + '\'' +
                    ", manufacturer=" + manufacturer +
                    '}';
        }

        void add(String s) {}
    }

    public static ParsedAd parseData(byte[] adv_data){
        ParsedAd parsedAd = new ParsedAd();
        ByteBuffer buffer = ByteBuffer.wrap(adv_data).order(ByteOrder.LITTLE_ENDIAN);
        // Stops once two or fewer bytes remain, so a structure is read only when its length byte,
        // type byte and at least one more byte are left; a zero length byte also ends parsing.
        while (buffer.remaining() > 2){
            int length = buffer.get() & 0xff;
            if(length==0){
                break;
            }
            // The length byte counts the type byte plus the data, so it must fit in what is left;
            // otherwise parsing stops and the fields found so far are returned.
            if(length > buffer.remaining()){
                break;
            }
            byte type = buffer.get();
            // From here length counts only the data bytes still unread in this structure; each
            // case lowers it by what it consumes.
            length -= 1;
            switch (type){
                case 0x01:
                    if(length>=1){
                        parsedAd.flags = buffer.get();
                        length --;
                    }
                    break;
                case 0x04:
                case 0x05:
                    // Each 4-byte value is read little-endian and placed in the first group of the
                    // Bluetooth base UUID; e.g., bytes 0d 18 00 00 give
                    // 0000180d-0000-1000-8000-00805f9b34fb.
                    for (;length>=4;length -=4){
                        parsedAd.uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb",buffer.getInt())));
                    }
                    break;
                case 0x06:
                case 0x07:
                    for (;length>=16;length -=16){
                        // The 16 bytes arrive least significant first, so the first long read is
                        // the low half of the UUID.
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        parsedAd.uuids.add(new UUID(msb,lsb));
                    }
                    break;
                case 0x08:
                case 0x09:
                    byte[] name_raw = new byte[length];
                    buffer.get(name_raw,0,length);
                    length = 0;
                    parsedAd.localName = new String(name_raw).trim();
                    break;
                case 0x14:
                case 0x15:
                    for (;length>=16;length -=16){
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        parsedAd.uuids.add(new UUID(msb,lsb));
                    }
                    break;
                case (byte)0xff:
                    if(length>=2){
                        // Only the first two data bytes are kept, read little-endian as the
                        // company identifier; the rest of the manufacturer data is skipped below.
                        parsedAd.manufacturer = buffer.getShort();
                        length -= 2;
                    }
                    break;
            }
            // skip whatever is left of this AD structure
            if(length>0){
                ((Buffer) buffer).position(buffer.position() + length);
            }
        }

        return parsedAd;
    }
}
