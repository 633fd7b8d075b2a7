package com.brilevex.atom2.filter.makeup;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.filter.utils.TextureRotationUtils;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * A filter that draws into its own framebuffer: onDraw returns the texture holding the result,
 * so filters chain by passing that texture on. Input is the camera (OES) texture unless the
 * fragment shader samples a sampler2D.
 */
public class AtomGPUImageFilter {
    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "uniform int mirrorX;\n" +
            "uniform int mirrorY;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    vec2 coordinate = inputTextureCoordinate.xy;\n" +
            "    if (mirrorX > 0) coordinate.x = 1.0 - coordinate.x;\n" +
            "    if (mirrorY > 0) coordinate.y = 1.0 - coordinate.y;\n" +
            "    textureCoordinate = coordinate;\n" +
            "}";

    public static final String NO_FILTER_FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputTexture;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_FragColor = texture2D(inputTexture, textureCoordinate);\n" +
            "}";

    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<>();
    protected String mVertexShader;
    protected String mFragmentShader;
    protected int mGLProgId;
    protected int mGLAttribPosition;
    protected int mGLUniformTexture;
    protected int mGLAttribTextureCoordinate;
    protected int mOutputWidth;
    protected int mOutputHeight;
    protected boolean mIsInitialized;
    protected FloatBuffer mGLCubeBuffer;
    protected FloatBuffer mGLTextureBuffer;
    protected boolean isImage;
    protected boolean isVideo;
    protected boolean isTest;

    private int[] mFrameBuffers;
    private int[] mFrameBufferTextures;
    private int mMirrorXLocation;
    private int mMirrorYLocation;
    private boolean mMirrorX;
    private boolean mMirrorY;

    public AtomGPUImageFilter() {
        this(NO_FILTER_VERTEX_SHADER, NO_FILTER_FRAGMENT_SHADER);
    }

    public AtomGPUImageFilter(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
        mGLCubeBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtils.CubeVertices);
        mGLTextureBuffer = OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices);
    }

    public void init() {
        onInit();
        mIsInitialized = true;
        onInitialized();
    }

    public void onInit() {
        mGLProgId = OpenGLUtils.createProgram(mVertexShader, mFragmentShader);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputTexture");
        mMirrorXLocation = GLES20.glGetUniformLocation(mGLProgId, "mirrorX");
        mMirrorYLocation = GLES20.glGetUniformLocation(mGLProgId, "mirrorY");
        mIsInitialized = true;
    }

    public void onInitialized() {
        setInteger(mMirrorXLocation, mMirrorX ? 1 : 0);
        setInteger(mMirrorYLocation, mMirrorY ? 1 : 0);
    }

    public void destroy() {
        mIsInitialized = false;
        destroyFrameBuffer();
        GLES20.glDeleteProgram(mGLProgId);
        onDestroy();
    }

    public void onDestroy() {
    }

    public void onOutputSizeChanged(int width, int height) {
        if (mFrameBuffers != null && (mOutputWidth != width || mOutputHeight != height)) {
            destroyFrameBuffer();
        }
        mOutputWidth = width;
        mOutputHeight = height;
        if (mFrameBuffers == null && width > 0 && height > 0) {
            createFrameBuffer(width, height);
        }
    }

    private void createFrameBuffer(int width, int height) {
        mFrameBuffers = new int[1];
        mFrameBufferTextures = new int[1];
        GLES20.glGenFramebuffers(1, mFrameBuffers, 0);
        GLES20.glGenTextures(1, mFrameBufferTextures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTextures[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mFrameBufferTextures[0], 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void destroyFrameBuffer() {
        if (mFrameBufferTextures != null) {
            GLES20.glDeleteTextures(1, mFrameBufferTextures, 0);
            mFrameBufferTextures = null;
        }
        if (mFrameBuffers != null) {
            GLES20.glDeleteFramebuffers(1, mFrameBuffers, 0);
            mFrameBuffers = null;
        }
    }

    /**
     * Directs the following draw into this filter's framebuffer.
     */
    protected void bindFrameBuffer() {
        if (mFrameBuffers != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[0]);
            GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        }
    }

    /**
     * Goes back to the screen and returns the texture the draw went into (-1 before the size is set).
     */
    protected int unBindFrameBuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return mFrameBufferTextures != null ? mFrameBufferTextures[0] : OpenGLUtils.NO_TEXTURE;
    }

    protected int getTextureTarget() {
        return mFragmentShader != null && mFragmentShader.contains("samplerExternalOES")
                ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
    }

    public int onDraw(int textureId) {
        return onDraw(textureId, mGLCubeBuffer, mGLTextureBuffer);
    }

    public int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        bindFrameBuffer();
        drawQuad(textureId, cubeBuffer, textureBuffer);
        return unBindFrameBuffer();
    }

    /**
     * Draws the texture through the program into whatever is bound.
     */
    protected boolean drawQuad(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        if (!mIsInitialized) {
            return false;
        }
        cubeBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        if (textureId != OpenGLUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(getTextureTarget(), textureId);
            GLES20.glUniform1i(mGLUniformTexture, 0);
        }
        onDrawArraysPre();
        onDrawFrameBegin();
        onDrawFrame();
        onDrawFrameAfter();
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        GLES20.glBindTexture(getTextureTarget(), 0);
        return true;
    }

    protected void onDrawArraysPre() {
    }

    public void onDrawFrameBegin() {
    }

    public void onDrawFrame() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void onDrawFrameAfter() {
    }

    public void mirrorX(boolean mirrorX) {
        mMirrorX = mirrorX;
        setInteger(mMirrorXLocation, mirrorX ? 1 : 0);
    }

    public void mirrorY(boolean mirrorY) {
        mMirrorY = mirrorY;
        setInteger(mMirrorYLocation, mirrorY ? 1 : 0);
    }

    /**
     * The picture is a still image: face and body data come from the image engines.
     */
    public void setIsImage(boolean isImage) {
        this.isImage = isImage;
    }

    /**
     * The picture goes to the video encoder: face and body data come from the video engines.
     */
    public void setIsVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    public void setTest(boolean isTest) {
        this.isTest = isTest;
    }

    public int getProgram() {
        return mGLProgId;
    }

    public int getOutputWidth() {
        return mOutputWidth;
    }

    public int getOutputHeight() {
        return mOutputHeight;
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    protected void runPendingOnDrawTasks() {
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    protected void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }

    // Uniform setters: they take effect on the GL thread before the next draw. Before init the
    // locations are unknown, so subclasses keep their values and send them from onInitialized.

    protected void setInteger(final int location, final int intValue) {
        if (!mIsInitialized) return;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1i(location, intValue);
            }
        });
    }

    protected void setFloat(final int location, final float floatValue) {
        if (!mIsInitialized) return;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    protected void setFloatVec2(final int location, final float[] arrayValue) {
        if (!mIsInitialized) return;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(location, 1, FloatBuffer.wrap(arrayValue));
            }
        });
    }

    /**
     * Sends count vec2 values at once (a uniform vec2 array), right away: call it on the GL thread.
     */
    protected void setFloatVec2New(final int location, final int count, final FloatBuffer buffer) {
        buffer.position(0);
        GLES20.glUniform2fv(location, count, buffer);
    }

    protected void setFloatArray(final int location, final float[] arrayValue) {
        if (!mIsInitialized) return;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1fv(location, arrayValue.length, FloatBuffer.wrap(arrayValue));
            }
        });
    }
}
