// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// a frame to analyse, made from a bitmap; initialize() also gives its NV21 bytes.
package com.huawei.hms.mlsdk.common;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class MLFrame {
    public static final int IMAGE_FORMAT_NV21 = 17;

    private final Bitmap bitmap;
    private ByteBuffer byteBuffer;
    private final Property property;

    private MLFrame(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.property = new Property(bitmap.getWidth(), bitmap.getHeight(), 0, IMAGE_FORMAT_NV21);
    }

    public static MLFrame fromBitmap(Bitmap bitmap) {
        return new MLFrame(bitmap);
    }

    /** Makes the NV21 bytes of the bitmap (even width and height taken). */
    public void initialize() {
        if (byteBuffer != null) {
            return;
        }
        int w = bitmap.getWidth() & ~1;
        int h = bitmap.getHeight() & ~1;
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, w, h);
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = argb[y * w + x];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                nv21[y * w + x] = (byte) Math.max(0, Math.min(255, ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int i = w * h + (y / 2) * w + x;
                    nv21[i] = (byte) Math.max(0, Math.min(255, ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                    nv21[i + 1] = (byte) Math.max(0, Math.min(255, ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                }
            }
        }
        byteBuffer = ByteBuffer.wrap(nv21);
    }

    public MLFrame getFrame(boolean copy, boolean initialize) {
        if (initialize) {
            initialize();
        }
        return this;
    }

    public Property acquireProperty() {
        return property;
    }

    public ByteBuffer getByteBuffer() {
        return byteBuffer;
    }

    public Bitmap readBitmap() {
        return bitmap;
    }

    public static class Property {
        private final int width;
        private final int height;
        private final int quadrant;
        private final int formatType;

        public Property(int width, int height, int quadrant, int formatType) {
            this.width = width;
            this.height = height;
            this.quadrant = quadrant;
            this.formatType = formatType;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getQuadrant() {
            return quadrant;
        }

        public int getFormatType() {
            return formatType;
        }
    }
}
