// Stand-in for the GPU behind android.opengl.GLES20: on top of Robolectric's ShadowGLES20 (which
// hands out texture, framebuffer, shader and program ids), it gives each uniform name of a program
// its own location and keeps the last value a filter sent to it, so tests can read what reached
// the shaders.
package com.brilevex.shadows;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

@Implements(GLES20.class)
public class ShadowGLES20Uniforms extends ShadowGLES20 {
    private static final Map<String, Integer> locations = new HashMap<>();
    private static final Map<Integer, float[]> values = new HashMap<>();

    @Resetter
    public static void reset() {
        locations.clear();
        values.clear();
    }

    /**
     * The last value sent to the uniform name of program, or null if none was.
     */
    public static float[] value(int program, String name) {
        Integer location = locations.get(program + "/" + name);
        return location == null ? null : values.get(location);
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        String key = program + "/" + name;
        Integer location = locations.get(key);
        if (location == null) {
            location = locations.size() + 1;
            locations.put(key, location);
        }
        return location;
    }

    private static void put(int location, float... value) {
        if (location > 0) {
            values.put(location, value);
        }
    }

    private static float[] read(FloatBuffer buffer, int length) {
        float[] value = new float[length];
        FloatBuffer copy = buffer.duplicate();
        copy.position(0);
        copy.get(value, 0, Math.min(length, copy.remaining()));
        return value;
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        put(location, x);
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        put(location, x);
    }

    @Implementation
    protected static void glUniform4f(int location, float x, float y, float z, float w) {
        put(location, x, y, z, w);
    }

    @Implementation
    protected static void glUniform1fv(int location, int count, FloatBuffer v) {
        put(location, read(v, count));
    }

    @Implementation
    protected static void glUniform2fv(int location, int count, FloatBuffer v) {
        put(location, read(v, count * 2));
    }

    @Implementation
    protected static void glUniform3fv(int location, int count, FloatBuffer v) {
        put(location, read(v, count * 3));
    }

    @Implementation
    protected static void glUniform4fv(int location, int count, FloatBuffer v) {
        put(location, read(v, count * 4));
    }

    @Implementation
    protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
        float[] copy = new float[16 * count];
        System.arraycopy(value, offset, copy, 0, copy.length);
        put(location, copy);
    }
}
