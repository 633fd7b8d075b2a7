package com.brilevex.atom2.filter.utils;

/**
 * Vertex and texture coordinates for the framebuffer filter chain (the makeup filters): a quad
 * as a triangle strip, with the texture upright in framebuffer orientation.
 */
public class TextureRotationUtils {

    public static final float[] CubeVertices = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    public static final float[] TextureVertices = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * TextureVertices mirrored left to right.
     */
    public static final float[] TextureVertices_flipx = {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f,
    };

    private TextureRotationUtils() {
    }
}
