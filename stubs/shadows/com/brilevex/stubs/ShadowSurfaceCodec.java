/*
 * Stand-in for what a hardware MediaCodec does with surfaces (Robolectric's ShadowMediaCodec only
 * takes byte buffers): an encoder's input surface (createInputSurface) takes one raw frame each
 * time the GL code swaps the EGL window surface made on it (see ShadowEGLStandIn), stamped with the
 * presentation time set for that swap; signalEndOfInputStream queues the end of stream. A decoder
 * that renders an output buffer to a SurfaceTexture's surface (the one it was configured with or
 * set to) tells the SurfaceTexture a frame is available, stamped with the buffer's presentation
 * time, as the hardware does (in either graphics mode: the SurfaceTexture is found by the name the
 * Surface made from it carries, see CameraStandIn.Preview). Frames drawn by Robolectric's no-op GL
 * are blank.
 */
package com.brilevex.stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

@Implements(MediaCodec.class)
public class ShadowSurfaceCodec extends ShadowMediaCodec {
    private static final Map<Surface, ShadowSurfaceCodec> INPUT_SURFACES =
            Collections.synchronizedMap(new IdentityHashMap<>());
    private static final long DEQUEUE_TIMEOUT_US = 2000000;

    private Surface outputSurface;
    private long lastPresentationUs;

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        INPUT_SURFACES.put(surface, this);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queueFrame(lastPresentationUs, true);
    }

    @Implementation(minSdk = 27)
    protected void native_configure(String[] keys, Object[] values, Surface surface, android.media.MediaCrypto crypto,
                                    @ClassName("android.os.IHwBinder") Object descrambler, int flags) {
        outputSurface = surface;
        super.native_configure(keys, values, surface, crypto, descrambler, flags);
    }

    @Implementation
    protected void native_setSurface(Surface surface) {
        outputSurface = surface;
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        long presentationUs = ReflectionHelpers.<MediaCodec.BufferInfo[]>getField(this, "outputBufferInfos")[index].presentationTimeUs;
        super.releaseOutputBuffer(index, render);
        SurfaceTexture texture = render && outputSurface != null ? CameraStandIn.Preview.forSurface(outputSurface) : null;
        if (texture != null) {
            CameraStandIn.Preview preview = Shadow.extract(texture);
            preview.queue(presentationUs * 1000);
        }
    }

    /** The codec whose input surface this is, or null. */
    static ShadowSurfaceCodec forInputSurface(Object surface) {
        return INPUT_SURFACES.get(surface);
    }

    /**
     * Queues one raw frame of the configured size (YUV 4:2:0), or the end of stream.
     */
    void queueFrame(long presentationUs, boolean endOfStream) {
        lastPresentationUs = presentationUs;
        int index = native_dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
        if (index < 0) {
            return;
        }
        ByteBuffer input = getBuffer(true, index);
        input.clear();
        int size = 0;
        if (!endOfStream) {
            MediaFormat format = getInputFormat();
            size = Math.min(input.capacity(),
                    format.getInteger(MediaFormat.KEY_WIDTH) * format.getInteger(MediaFormat.KEY_HEIGHT) * 3 / 2);
            input.put(new byte[size]);
        }
        native_queueInputBuffer(index, 0, size, presentationUs, endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
    }
}
