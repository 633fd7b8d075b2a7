// Stands in for libyuvutil (the native side of com.brilevex.common.utils.YuvUtil): the crops,
// scales and format conversions the app calls, done in Java on the bytes.
package com.brilevex.stubs.natives;

import com.brilevex.common.utils.YuvUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(YuvUtil.class)
public class ShadowYuvUtil {

    /** The encoder thread the library was bound to; the Java stand-in needs no binding. */
    static volatile long boundThreadId;

    @Implementation
    protected static void bindId(long id) {
        boundThreadId = id;
    }

    /**
     * Crops an I420 frame: the caller passes the crop's width and height, then its left and top
     * (even values).
     */
    @Implementation
    protected static void cropYUV(byte[] src, int width, int height, byte[] dst, int cropWidth, int cropHeight, int left, int top) {
        copyPlane(src, 0, width, dst, 0, cropWidth, left, top, cropWidth, cropHeight);
        int srcU = width * height;
        int srcV = srcU + (width / 2) * (height / 2);
        int dstU = cropWidth * cropHeight;
        int dstV = dstU + (cropWidth / 2) * (cropHeight / 2);
        copyPlane(src, srcU, width / 2, dst, dstU, cropWidth / 2, left / 2, top / 2, cropWidth / 2, cropHeight / 2);
        copyPlane(src, srcV, width / 2, dst, dstV, cropWidth / 2, left / 2, top / 2, cropWidth / 2, cropHeight / 2);
    }

    private static void copyPlane(byte[] src, int srcOffset, int srcStride, byte[] dst, int dstOffset, int dstStride,
                                  int left, int top, int w, int h) {
        for (int row = 0; row < h; row++) {
            System.arraycopy(src, srcOffset + (top + row) * srcStride + left, dst, dstOffset + row * dstStride, w);
        }
    }

    /** Scales an I420 frame; mode 0 takes the nearest pixel, any other mode interpolates. */
    @Implementation
    protected static void scalei420(byte[] src, int inWidth, int inHeight, byte[] dst, int outWidth, int outHeight, int mode) {
        scalePlane(src, 0, inWidth, inHeight, dst, 0, outWidth, outHeight, mode);
        int inU = inWidth * inHeight;
        int inV = inU + (inWidth / 2) * (inHeight / 2);
        int outU = outWidth * outHeight;
        int outV = outU + (outWidth / 2) * (outHeight / 2);
        scalePlane(src, inU, inWidth / 2, inHeight / 2, dst, outU, outWidth / 2, outHeight / 2, mode);
        scalePlane(src, inV, inWidth / 2, inHeight / 2, dst, outV, outWidth / 2, outHeight / 2, mode);
    }

    private static void scalePlane(byte[] src, int srcOffset, int sw, int sh, byte[] dst, int dstOffset, int dw, int dh, int mode) {
        for (int y = 0; y < dh; y++) {
            // sample centres of the output pixels mapped into the source
            float fy = Math.max(0, Math.min(sh - 1, (y + 0.5f) * sh / dh - 0.5f));
            for (int x = 0; x < dw; x++) {
                float fx = Math.max(0, Math.min(sw - 1, (x + 0.5f) * sw / dw - 0.5f));
                int value;
                if (mode == 0) {
                    value = src[srcOffset + Math.round(fy) * sw + Math.round(fx)] & 0xff;
                } else {
                    int x0 = (int) fx, y0 = (int) fy;
                    int x1 = Math.min(x0 + 1, sw - 1), y1 = Math.min(y0 + 1, sh - 1);
                    float ax = fx - x0, ay = fy - y0;
                    float top = (src[srcOffset + y0 * sw + x0] & 0xff) * (1 - ax) + (src[srcOffset + y0 * sw + x1] & 0xff) * ax;
                    float bottom = (src[srcOffset + y1 * sw + x0] & 0xff) * (1 - ax) + (src[srcOffset + y1 * sw + x1] & 0xff) * ax;
                    value = Math.round(top * (1 - ay) + bottom * ay);
                }
                dst[dstOffset + y * dw + x] = (byte) value;
            }
        }
    }

    /** I420 (Y, U, V planes) to NV12 (Y plane, then U V pairs). */
    @Implementation
    protected static void i420ToNv12(byte[] src, byte[] dst, int width, int height) {
        int ySize = width * height;
        int quarter = ySize / 4;
        System.arraycopy(src, 0, dst, 0, ySize);
        for (int i = 0; i < quarter; i++) {
            dst[ySize + 2 * i] = src[ySize + i];
            dst[ySize + 2 * i + 1] = src[ySize + quarter + i];
        }
    }

    /** NV21 (Y plane, then V U pairs) to I420 (Y, U, V planes). */
    @Implementation
    protected static void nv21ToI420(byte[] src, byte[] dst, int width, int height) {
        int ySize = width * height;
        int quarter = ySize / 4;
        System.arraycopy(src, 0, dst, 0, ySize);
        for (int i = 0; i < quarter; i++) {
            dst[ySize + i] = src[ySize + 2 * i + 1];
            dst[ySize + quarter + i] = src[ySize + 2 * i];
        }
    }
}
