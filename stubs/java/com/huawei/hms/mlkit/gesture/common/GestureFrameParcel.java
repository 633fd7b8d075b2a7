// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// a frame handed to the gesture module.
package com.huawei.hms.mlkit.gesture.common;

import android.graphics.Bitmap;

public class GestureFrameParcel {
    public byte[] bytes;
    public int width;
    public int height;
    public int rotation;
    public int format;
    public Bitmap bitmap;

    public GestureFrameParcel(byte[] bytes, int width, int height, int rotation, int format, Bitmap bitmap) {
        this.bytes = bytes;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.format = format;
        this.bitmap = bitmap;
    }
}
