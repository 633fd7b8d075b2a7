// Stands in for libcnn-lib (the native side of com.brilevex.common.utils.CNNUtils): the tracker,
// face, gesture and pose models are plain stand-ins. Each init hands out a handle; detections
// find nothing, and the tracker keeps the object where it was first marked.
package com.brilevex.stubs.natives;

import android.graphics.Bitmap;

import com.brilevex.common.model.Rect2D;
import com.brilevex.common.utils.CNNUtils;
import com.brilevex.common.utils.FaceLandMarkResult;
import com.brilevex.common.utils.RectGestures;
import com.brilevex.common.utils.SimplePoseResult;
import com.brilevex.common.utils.YoloObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(CNNUtils.class)
public class ShadowCNNUtils {

    private static final AtomicLong nextHandle = new AtomicLong(1);
    /** Open handles, each with the box its tracker follows (an empty box for the other models). */
    static final Map<Long, Rect2D> handles = new ConcurrentHashMap<>();

    private static long open(Rect2D box) {
        long handle = nextHandle.getAndIncrement();
        handles.put(handle, box == null ? new Rect2D() : box);
        return handle;
    }

    private static Rect2D copy(Object rect) {
        if (!(rect instanceof Rect2D)) {
            return new Rect2D();
        }
        Rect2D r = (Rect2D) rect;
        return new Rect2D(r.x, r.y, r.width, r.height, true);
    }

    @Implementation
    protected static long trackerinit(Object magic, int[] bm, int width, int height, Object initRect, boolean useInstantAsset) {
        return open(copy(initRect));
    }

    @Implementation
    protected static long trackerInitFix(Object magic, int[] bm, int width, int height, Object initResult, Object outArg) {
        return open(copy(initResult));
    }

    @Implementation
    protected static void trackerinitv2(long pointer, int[] bm, int width, int height, Object magic, boolean useInstantAsset) {
    }

    @Implementation
    protected static long trackercreate(Object magic) {
        return open(null);
    }

    @Implementation
    protected static void trackerrelease(long objId) {
        handles.remove(objId);
    }

    /** The object is reported where the tracker was started on it. */
    @Implementation
    protected static void trackerupdate(long objId, int[] bm, int width, int height, Object trackResult) {
        Rect2D box = handles.get(objId);
        if (box != null && trackResult instanceof Rect2D) {
            Rect2D out = (Rect2D) trackResult;
            out.x = box.x;
            out.y = box.y;
            out.width = box.width;
            out.height = box.height;
            out.isTracked = true;
        }
    }

    @Implementation
    protected static YoloObject[] trackerdetect(long objId, int[] bm, int width, int height) {
        return new YoloObject[0];
    }

    @Implementation
    protected static long faceLandmarkinit(Object magic) {
        return open(null);
    }

    @Implementation
    protected static void faceLandmarkrelease(long objId) {
        handles.remove(objId);
    }

    @Implementation
    protected static FaceLandMarkResult[] facelandmarkdetect(long objId, int[] bm, int width, int height) {
        return new FaceLandMarkResult[0];
    }

    @Implementation
    protected static FaceLandMarkResult[] facelandmarkdetectNew(long objId, Bitmap bm, int width, int height) {
        return new FaceLandMarkResult[0];
    }

    @Implementation
    protected static YoloObject[] faceInfodetect(long objId, int[] bm, int width, int height) {
        return new YoloObject[0];
    }

    @Implementation
    protected static long gesturesInit(Object magic, int[] bm, int width, int height) {
        return open(null);
    }

    @Implementation
    protected static void gesturesRelease(long objId) {
        handles.remove(objId);
    }

    @Implementation
    protected static RectGestures[] gesturesUpdate(long objId, int[] bm, int width, int height) {
        return new RectGestures[0];
    }

    @Implementation
    protected static long simplePoseInit(Object magic) {
        return open(null);
    }

    @Implementation
    protected static void simplePoseRelease(long objId) {
        handles.remove(objId);
    }

    @Implementation
    protected static SimplePoseResult[] simplePoseUpdate(long objId, int[] bm, int width, int height) {
        return new SimplePoseResult[0];
    }

    @Implementation
    protected static SimplePoseResult[] simplePoseUpdateNew(long objId, Bitmap bm, int width, int height) {
        return new SimplePoseResult[0];
    }
}
