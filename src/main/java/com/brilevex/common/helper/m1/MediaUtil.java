/*
 * Packs the Y plane and one chroma plane of an android.media.Image into a single byte array, and
 * reorders the chroma bytes of a packed frame. Each packing method copies plane 0 and then one
 * more plane. Sizes come from each buffer's remaining bytes, so the result length is whatever the
 * buffers hold rather than a value computed from width and height.
 */
package com.brilevex.common.helper.m1;

import android.media.Image;

import com.brilevex.common.utils.Logger;

import java.nio.ByteBuffer;

public class MediaUtil {
    private static final String TAG = MediaUtil.class.getSimpleName();

    public static byte[] packageYuv420ToN21(Image image) {
        byte[] data;
        Image.Plane[] planes = image.getPlanes();

        ByteBuffer y = planes[0].getBuffer();
        int ySize = y.remaining();

        // Plane 2 rather than plane 1 is appended here, which is the only difference from the N12
        // variants.
        ByteBuffer uv = planes[2].getBuffer();
        int uvSize = uv.remaining();


        data = new byte[ySize + uvSize];

        // Relative get advances each buffer's position, so calling this again on the same image
        // copies nothing more from those planes.
        y.get(data, 0, ySize);
        uv.get(data, ySize, uvSize);

        Logger.i(TAG, "packageYuv420ToN21:Planes=" + image.getPlanes().length + ",data=" + data.length);

        return data;
    }

    public static byte[] packageYuv420ToN12(Image.Plane[] planes) {
        byte[] data;

        ByteBuffer y = planes[0].getBuffer();
        int ySize = y.remaining();

        ByteBuffer uv = planes[1].getBuffer();
        int uvSize = uv.remaining();

        data = new byte[ySize + uvSize];

        y.get(data, 0, ySize);
        uv.get(data, ySize, uvSize);

        Logger.i(TAG, "packageYuv420ToN12:Planes=" + planes.length + ",data=" + data.length);

        return data;

    }

    public static byte[] packageYuv420ToN12(Image image) {
        byte[] data;
        Image.Plane[] planes = image.getPlanes();

        ByteBuffer y = planes[0].getBuffer();
        int ySize = y.remaining();

        ByteBuffer uv = planes[1].getBuffer();
        int uvSize = uv.remaining();

        data = new byte[ySize + uvSize];

        y.get(data, 0, ySize);
        uv.get(data, ySize, uvSize);

        Logger.i(TAG, "packageYuv420ToN12:Planes=" + image.getPlanes().length + ",data=" + data.length);

        return data;
    }

    //NV21--> NV12
    public static byte[] NV21ToNV12(byte[] nv21,int width,int height){
        byte[] nv12 = new byte[width*height*3/2];
        int framesize = width*height;
        System.arraycopy(nv21, 0, nv12, 0, framesize);
        for (int i = 0; i < framesize; i++) {
            nv12[i] = nv21[i];
        }
        // These two loops swap each byte pair in the chroma area after the Y bytes. With width 4
        // and height 2, framesize is 8, and bytes 8,9 and 10,11 are each exchanged. The input must
        // hold at least width*height*3/2 bytes.
        for (int i = 0; i < framesize/2; i+=2) {
            nv12[framesize + i] = nv21[i+framesize+1];
        }
        for (int j = 0; j < framesize/2; j+=2) {
            nv12[framesize + j+1] = nv21[j+framesize];
        }
        return nv12;
    }
}
