// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// the image handed to the detector.
package com.huawei.hms.mlkit.handkeypoint.data;

import android.graphics.Bitmap;

public class ImageData {
    private byte[] bytes;
    private int width;
    private int height;
    private int rotation;
    private int format;
    private Bitmap bitmap;

    public static ImageData createFromFrame(byte[] bytes, int width, int height, int rotation, int format, Bitmap bitmap) {
        ImageData data = new ImageData();
        data.bytes = bytes;
        data.width = width;
        data.height = height;
        data.rotation = rotation;
        data.format = format;
        data.bitmap = bitmap;
        return data;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public int getFormat() {
        return format;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
