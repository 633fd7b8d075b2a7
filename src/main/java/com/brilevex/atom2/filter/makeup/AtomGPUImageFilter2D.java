package com.brilevex.atom2.filter.makeup;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

/**
 * AtomGPUImageFilter reading a 2D texture (the output of an earlier filter). drawFrame draws to
 * the screen instead of the framebuffer.
 */
public class AtomGPUImageFilter2D extends AtomGPUImageFilter {
    public static final String NO_FILTER_FRAGMENT_SHADER_2D = "" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputTexture, textureCoordinate);\n" +
            "}";

    public AtomGPUImageFilter2D() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER_2D);
    }

    public AtomGPUImageFilter2D(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    /**
     * Draws the texture onto the current surface, filling the output size.
     */
    public boolean drawFrame(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (!mIsInitialized || textureId == -1) {
            return false;
        }
        GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        return drawQuad(textureId, cubeBuffer, textureBuffer);
    }
}
