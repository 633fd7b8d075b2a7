// Stands in for libndkloader (the native side of com.brilevex.common.utils.NDKLoader): averaging,
// brightness and pixel conversions done for real in Java; stitching lays the pictures side by
// side (no alignment model); the SoundTouch tempo change resamples; the object tracker keeps the
// object where it was marked.
package com.brilevex.stubs.natives;

import android.graphics.Bitmap;

import com.brilevex.common.model.Rect2D;
import com.brilevex.common.utils.ImageStruct;
import com.brilevex.common.utils.NDKLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(NDKLoader.class)
public class ShadowNDKLoader {

    private static final AtomicLong nextHandle = new AtomicLong(1);

    // ---- images

    @Implementation
    protected static int alignAndAverage(String pathPattern, ImageStruct out, int mode) {
        List<String> paths = Pictures.match(pathPattern);
        List<ImageStruct> images = paths.isEmpty() ? null : Pictures.loadAll(paths);
        if (images == null || out == null) {
            return -1;
        }
        Pictures.copy(Pictures.average(images), out);
        return 0;
    }

    @Implementation
    protected static double getAvgBrightness(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return 0;
        }
        int[] px = Pictures.fromBitmap(bitmap).image;
        double sum = 0;
        for (int p : px) {
            sum += 0.299 * ((p >> 16) & 0xff) + 0.587 * ((p >> 8) & 0xff) + 0.114 * (p & 0xff);
        }
        return sum / px.length;
    }

    @Implementation
    protected static Bitmap struct2Bitmap(ImageStruct struct, boolean release) {
        if (struct == null || struct.image == null) {
            return null;
        }
        Bitmap bitmap = Pictures.toBitmap(struct);
        if (release) {
            struct.image = null;
        }
        return bitmap;
    }

    @Implementation
    protected static void rgbPixel2Bitmap(byte[] rgb, int width, int height, int flipCode, ImageStruct out) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int sy = (flipCode == 0 || flipCode == -1) ? height - 1 - y : y;
            for (int x = 0; x < width; x++) {
                int sx = (flipCode == 1 || flipCode == -1) ? width - 1 - x : x;
                int i = 3 * (sy * width + sx);
                // the callers read GL_RGB (3 bytes a pixel); little-endian int whose bytes in memory are R, G, B, A
                pixels[y * width + x] = (rgb[i] & 0xff) | (rgb[i + 1] & 0xff) << 8
                        | (rgb[i + 2] & 0xff) << 16 | 0xff << 24;
            }
        }
        out.image = pixels;
        out.width = width;
        out.height = height;
    }

    @Implementation
    protected static int stitchP(ImageStruct out, String pathPattern) {
        List<String> paths = Pictures.match(pathPattern);
        List<ImageStruct> images = paths.isEmpty() ? null : Pictures.loadAll(paths);
        if (images == null || out == null) {
            return -1;
        }
        Pictures.copy(Pictures.tile(images, 1), out);
        return 0;
    }

    @Implementation
    protected static int startStitch(ImageStruct out, Object[] images) {
        List<ImageStruct> list = new ArrayList<>();
        if (images != null) {
            for (Object image : images) {
                if (image instanceof ImageStruct && ((ImageStruct) image).image != null) {
                    list.add((ImageStruct) image);
                } else if (image instanceof Bitmap && !((Bitmap) image).isRecycled()) {
                    list.add(Pictures.fromBitmap((Bitmap) image));
                }
            }
        }
        if (list.isEmpty() || out == null) {
            return -1;
        }
        Pictures.copy(Pictures.tile(list, 1), out);
        return 0;
    }

    // ---- SoundTouch: tempo by resampling (interleaved 16-bit samples)

    static final Map<Long, Stretcher> stretchers = new ConcurrentHashMap<>();

    static class Stretcher {
        int channels = 1;
        int sampleRate = 44100;
        float tempo = 1f;
        short[] pending = new short[0];
        double position;   // in frames, into pending

        synchronized void put(short[] samples, int offset, int length) {
            short[] joined = new short[pending.length + length];
            System.arraycopy(pending, 0, joined, 0, pending.length);
            System.arraycopy(samples, offset, joined, pending.length, length);
            pending = joined;
        }

        synchronized int receive(short[] out, int maxLength) {
            int frames = pending.length / channels;
            int written = 0;
            while (written + channels <= maxLength && position + 1 < frames) {
                int f = (int) position;
                double a = position - f;
                for (int c = 0; c < channels; c++) {
                    double v = pending[f * channels + c] * (1 - a) + pending[(f + 1) * channels + c] * a;
                    out[written++] = (short) Math.round(v);
                }
                position += tempo;
            }
            int used = Math.min((int) position, frames);
            short[] rest = new short[pending.length - used * channels];
            System.arraycopy(pending, used * channels, rest, 0, rest.length);
            pending = rest;
            position -= used;
            return written;
        }
    }

    @Implementation
    protected static long newSTInstance() {
        long handle = nextHandle.getAndIncrement();
        stretchers.put(handle, new Stretcher());
        return handle;
    }

    @Implementation
    protected static void deleteSTInstance(long handle) {
        stretchers.remove(handle);
    }

    @Implementation
    protected static void setSTChannels(long handle, int channels) {
        Stretcher s = stretchers.get(handle);
        if (s != null && channels > 0) {
            s.channels = channels;
        }
    }

    @Implementation
    protected static void setSTSampleRate(long handle, int sampleRate) {
        Stretcher s = stretchers.get(handle);
        if (s != null) {
            s.sampleRate = sampleRate;
        }
    }

    @Implementation
    protected static void setSTTempo(long handle, float tempo) {
        Stretcher s = stretchers.get(handle);
        if (s != null && tempo > 0) {
            s.tempo = tempo;
        }
    }

    @Implementation
    protected static double getInputOutputRatio(long handle) {
        Stretcher s = stretchers.get(handle);
        return s == null ? 1 : 1.0 / s.tempo;
    }

    @Implementation
    protected static void putSTShortSample(long handle, short[] samples, int offset, int length, int channels) {
        Stretcher s = stretchers.get(handle);
        if (s != null && samples != null) {
            s.put(samples, offset, length);
        }
    }

    @Implementation
    protected static int receiveSTShortSample(long handle, short[] out, int maxLength, int channels) {
        Stretcher s = stretchers.get(handle);
        return s == null || out == null ? 0 : s.receive(out, Math.min(maxLength, out.length));
    }

    // ---- object tracker: the object stays where it was marked

    static final Map<Long, Rect2D> trackers = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeCreateTracker(int type) {
        long handle = nextHandle.getAndIncrement();
        trackers.put(handle, new Rect2D());
        return handle;
    }

    @Implementation
    protected static int nativeInitTracker(long handle, Bitmap frame, Rect2D rect) {
        if (!trackers.containsKey(handle) || frame == null || rect == null || rect.width <= 0 || rect.height <= 0) {
            return -1;
        }
        trackers.put(handle, new Rect2D(rect.x, rect.y, rect.width, rect.height, true));
        return 0;
    }

    @Implementation
    protected static void nativeSetTrackerStatus(long handle, int status) {
    }

    @Implementation
    protected static void nativeTracking(long handle, Bitmap frame, Rect2D rect) {
        Rect2D box = trackers.get(handle);
        if (box == null || rect == null) {
            return;
        }
        rect.x = box.x;
        rect.y = box.y;
        rect.width = box.width;
        rect.height = box.height;
        rect.isTracked = box.isTracked;
    }

    @Implementation
    protected static void nativeStopTracking(long handle) {
        trackers.remove(handle);
    }
}
