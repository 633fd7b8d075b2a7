// Stands in for libglcopy (the native side of com.brilevex.common.utils.GLCopyJni): uploads each
// I420 frame to the texture as a luminance image width wide and height * 3 / 2 high.
package com.brilevex.stubs.natives;

import android.opengl.GLES20;

import com.brilevex.common.utils.GLCopyJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(GLCopyJni.class)
public class ShadowGLCopyJni {

    private static final AtomicLong nextHandle = new AtomicLong(1);
    static final Map<Long, int[]> targets = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeInit(int width, int height, int textureId) {
        long handle = nextHandle.getAndIncrement();
        targets.put(handle, new int[]{width, height, textureId});
        return handle;
    }

    @Implementation
    protected static void nativeSetBuffer(long handle, byte[] i420) {
        int[] t = targets.get(handle);
        if (t == null || i420 == null || i420.length < t[0] * t[1] * 3 / 2) {
            return;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, t[2]);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, t[0], t[1] * 3 / 2, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(i420));
    }

    @Implementation
    protected static void nativeRelease(long handle) {
        targets.remove(handle);
    }
}
