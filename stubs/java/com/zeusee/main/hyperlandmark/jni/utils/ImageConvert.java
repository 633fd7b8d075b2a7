// Stands in for com.zeusee.main.hyperlandmark.jni.utils.ImageConvert of the HyperLandmark face
// landmark library (no registry serves it): copies a YUV_420_888 camera Image into one byte array.
package com.zeusee.main.hyperlandmark.jni.utils;

import android.graphics.ImageFormat;
import android.media.Image;

import java.nio.ByteBuffer;

public class ImageConvert {
    /** Y plane, then U, then V. */
    public static final int COLOR_FormatI420 = 1;
    /** Y plane, then V and U interleaved. */
    public static final int COLOR_FormatNV21 = 2;

    private ImageConvert() {
    }

    public static byte[] getDataFromImage(Image image, int colorFormat) {
        if (colorFormat != COLOR_FormatI420 && colorFormat != COLOR_FormatNV21) {
            throw new IllegalArgumentException("only I420 and NV21 are supported");
        }
        int width = image.getCropRect().width();
        int height = image.getCropRect().height();
        int left = image.getCropRect().left;
        int top = image.getCropRect().top;
        Image.Plane[] planes = image.getPlanes();
        byte[] data = new byte[width * height * ImageFormat.getBitsPerPixel(ImageFormat.YUV_420_888) / 8];
        byte[] rowData = new byte[planes[0].getRowStride()];
        int channelOffset = 0;
        int outputStride = 1;
        for (int i = 0; i < planes.length; i++) {
            switch (i) {
                case 0:
                    channelOffset = 0;
                    outputStride = 1;
                    break;
                case 1:
                    channelOffset = colorFormat == COLOR_FormatI420 ? width * height : width * height + 1;
                    outputStride = colorFormat == COLOR_FormatI420 ? 1 : 2;
                    break;
                default:
                    channelOffset = colorFormat == COLOR_FormatI420 ? (int) (width * height * 1.25) : width * height;
                    outputStride = colorFormat == COLOR_FormatI420 ? 1 : 2;
                    break;
            }
            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            int shift = i == 0 ? 0 : 1;
            int w = width >> shift;
            int h = height >> shift;
            buffer.position(rowStride * (top >> shift) + pixelStride * (left >> shift));
            for (int row = 0; row < h; row++) {
                int length;
                if (pixelStride == 1 && outputStride == 1) {
                    length = w;
                    buffer.get(data, channelOffset, length);
                    channelOffset += length;
                } else {
                    length = (w - 1) * pixelStride + 1;
                    buffer.get(rowData, 0, length);
                    for (int col = 0; col < w; col++) {
                        data[channelOffset] = rowData[col * pixelStride];
                        channelOffset += outputStride;
                    }
                }
                if (row < h - 1) {
                    buffer.position(buffer.position() + rowStride - length);
                }
            }
        }
        return data;
    }
}
