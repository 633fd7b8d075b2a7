/*
 * Stands in for YuvImage's native JPEG encoder (absent under Robolectric, where compressToJpeg
 * wrote nothing and returned false): the rectangle of the NV21 or YUY2 picture is turned into
 * colours (BT.601) on a Bitmap, which is compressed to the stream as a JPEG of the quality asked.
 */
package com.brilevex.stubs;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

@Implements(YuvImage.class)
public class ShadowYuvImageStandIn {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        Rect whole = new Rect(0, 0, image.getWidth(), image.getHeight());
        if (!whole.contains(rect)) {
            throw new IllegalArgumentException("rectangle is not inside the image");
        }
        if (quality < 0 || quality > 100) {
            throw new IllegalArgumentException("quality must be 0..100");
        }
        if (stream == null) {
            throw new IllegalArgumentException("stream cannot be null");
        }
        byte[] data = image.getYuvData();
        int[] strides = image.getStrides();
        int w = rect.width();
        int h = rect.height();
        int[] colors = new int[w * h];
        for (int y = 0; y < h; y++) {
            int row = rect.top + y;
            for (int x = 0; x < w; x++) {
                int col = rect.left + x;
                int luma;
                int u;
                int v;
                if (image.getYuvFormat() == ImageFormat.NV21) {
                    int chroma = image.getHeight() * strides[0] + (row / 2) * strides[1] + (col & ~1);
                    luma = data[row * strides[0] + col] & 0xff;
                    v = data[chroma] & 0xff;
                    u = data[chroma + 1] & 0xff;
                } else { // YUY2: Y0 U Y1 V for each pair of pixels
                    int pair = row * strides[0] + (col & ~1) * 2;
                    luma = data[pair + (col & 1) * 2] & 0xff;
                    u = data[pair + 1] & 0xff;
                    v = data[pair + 3] & 0xff;
                }
                colors[y * w + x] = rgb(luma, u, v);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
        boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        bitmap.recycle();
        return written;
    }

    /** One BT.601 YUV sample as an opaque ARGB colour. */
    static int rgb(int luma, int u, int v) {
        float yf = 1.164f * (luma - 16);
        int r = clamp(yf + 1.596f * (v - 128));
        int g = clamp(yf - 0.813f * (v - 128) - 0.391f * (u - 128));
        int b = clamp(yf + 2.018f * (u - 128));
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
