/*
 * Stand-in for MediaMuxer's native MP4 writer: keeps each track's format and each sample with its
 * time and flags, and on stop writes them to the output file in the MediaContainer layout that
 * ShadowExtractorStandIn reads back. Opening the file and the muxer's states are Robolectric's
 * ShadowMediaMuxer's.
 */
package com.brilevex.stubs;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(MediaMuxer.class)
public class ShadowMuxerStandIn extends ShadowMediaMuxer {
    private static final Map<Long, MediaContainer> CONTAINERS = new ConcurrentHashMap<>();

    private static MediaContainer container(long id) {
        return CONTAINERS.computeIfAbsent(id, k -> new MediaContainer());
    }

    @Implementation
    protected static int nativeAddTrack(long nativeObject, String[] keys, Object[] values) {
        MediaFormat format = new MediaFormat();
        for (int i = 0; i < keys.length; i++) {
            Object v = values[i];
            if (v instanceof Integer) format.setInteger(keys[i], (Integer) v);
            else if (v instanceof Long) format.setLong(keys[i], (Long) v);
            else if (v instanceof Float) format.setFloat(keys[i], (Float) v);
            else if (v instanceof ByteBuffer) format.setByteBuffer(keys[i], (ByteBuffer) v);
            else format.setString(keys[i], String.valueOf(v));
        }
        MediaContainer c = container(nativeObject);
        synchronized (c) {
            c.formats.add(format);
            return c.formats.size() - 1;
        }
    }

    @Implementation
    protected static void nativeWriteSampleData(long nativeObject, int trackIndex, ByteBuffer buffer, int offset,
                                                int size, long presentationTimeUs, int flags) {
        byte[] data = new byte[size];
        ByteBuffer b = buffer.duplicate();
        b.position(offset);
        b.get(data, 0, size);
        MediaContainer c = container(nativeObject);
        synchronized (c) {
            c.samples.add(new MediaContainer.Sample(trackIndex, flags, presentationTimeUs, data));
        }
    }

    @Implementation
    protected static void nativeStop(long nativeObject) {
        MediaContainer c = CONTAINERS.remove(nativeObject);
        Map<Long, FileOutputStream> streams = ReflectionHelpers.getStaticField(ShadowMediaMuxer.class, "outputStreams");
        FileOutputStream stream = streams.get(nativeObject);
        if (c != null && stream != null) {
            try {
                c.write(stream);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowMediaMuxer.nativeStop(nativeObject);
    }
}
