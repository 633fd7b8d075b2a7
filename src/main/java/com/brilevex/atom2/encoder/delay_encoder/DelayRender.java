package com.brilevex.atom2.encoder.delay_encoder;

import android.graphics.Bitmap;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.util.Log;

import com.brilevex.atom2.encoder.EglCore;
import com.brilevex.atom2.encoder.WindowSurface;
import com.brilevex.atom2.filter.GPUImageFilter2D;
import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.filter.Rotation;
import com.brilevex.atom2.filter.TextureRotationUtil;

import java.io.File;
import java.nio.FloatBuffer;

/**
 * Draws time-lapse frames (bitmaps) through a filter into the DelayEncoder's input surface, on its
 * own EGL context shared with the preview's. Frame n is stamped n / frameRate seconds.
 */
public class DelayRender {
    private static final String TAG = "DelayRender";

    private DelayEncoder encoder;
    private EglCore eglCore;
    private WindowSurface windowSurface;
    private GPUImageFilter2D filter;
    private FloatBuffer cubeBuffer;
    private FloatBuffer textureBuffer;
    private int textureId = OpenGLUtils.NO_TEXTURE;
    private int width;
    private int height;
    private int frameRate;
    private long frameIndex;
    private Bitmap bitmap;
    private String filePath;

    /**
     * The bitmaps' rotation in degrees; their rows run top down, so they are flipped upright too.
     */
    public void prepareBuffer(int rotation) {
        cubeBuffer = OpenGLUtils.createFloatBuffer(OpenGLUtils.CUBE);
        textureBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtil.getRotation(Rotation.fromInt(rotation), false, true));
    }

    public void prepareEncoder(int width, int height, GPUImageFilter2D filter, EGLContext sharedContext, int frameRate,
                               int frameInterval, int bitRate, File outputFile,
                               DelayEncoder.OnEncoderFrameListener listener) throws Exception {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate > 0 ? frameRate : 30;
        this.filter = filter;
        filePath = outputFile.getPath();
        frameIndex = 0;
        encoder = new DelayEncoder(width, height, this.frameRate, frameInterval, bitRate, outputFile, listener);
        eglCore = new EglCore(sharedContext, EglCore.FLAG_RECORDABLE);
        windowSurface = new WindowSurface(eglCore, encoder.getInputSurface(), true);
        windowSurface.makeCurrent();
        filter.init();
        filter.onOutputSizeChanged(width, height);
        if (cubeBuffer == null) {
            prepareBuffer(0);
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Encodes the bitmap set last as the next frame; false if there is none or drawing failed.
     */
    public boolean draw() {
        if (encoder == null || bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        try {
            windowSurface.makeCurrent();
            textureId = OpenGLUtils.loadTexture(bitmap, textureId, false);
            GLES20.glViewport(0, 0, width, height);
            filter.onDraw(textureId, cubeBuffer, textureBuffer);
            windowSurface.setPresentationTime(frameIndex * 1000000000L / frameRate);
            windowSurface.swapBuffers();
            frameIndex++;
            encoder.drainEncoder(false);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "draw: " + e.getMessage());
            return false;
        }
    }

    /**
     * Finishes the file and frees the encoder and the EGL context.
     */
    public void release() {
        if (encoder != null) {
            try {
                encoder.drainEncoder(true);
            } catch (Exception e) {
                Log.e(TAG, "release: " + e.getMessage());
            }
            encoder.release();
            encoder = null;
        }
        if (filter != null) {
            filter.destroy();
        }
        if (textureId != OpenGLUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = OpenGLUtils.NO_TEXTURE;
        }
        if (windowSurface != null) {
            windowSurface.release();
            windowSurface = null;
        }
        if (eglCore != null) {
            eglCore.release();
            eglCore = null;
        }
    }
}
