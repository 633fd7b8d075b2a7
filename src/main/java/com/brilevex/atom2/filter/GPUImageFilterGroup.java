package com.brilevex.atom2.filter;

import android.opengl.GLES20;

import com.brilevex.atom2.utils.FilterType;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs its filters one after another: each draws into a framebuffer whose texture the next one
 * reads, and the last draws to the current surface.
 */
public class GPUImageFilterGroup extends GPUImageFilter {
    protected final List<GPUImageFilter> mFilters;
    private int[] mFrameBuffers;
    private int[] mFrameBufferTextures;
    private final FloatBuffer mGLTextureFlipBuffer;
    private int mGroupWidth;
    private int mGroupHeight;

    public GPUImageFilterGroup() {
        this(null);
    }

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        mFilters = filters == null ? new ArrayList<GPUImageFilter>() : filters;
        mGLTextureFlipBuffer = OpenGLUtils.createFloatBuffer(
                TextureRotationUtil.getRotation(Rotation.NORMAL, false, true));
    }

    public void addFilter(GPUImageFilter filter) {
        if (filter == null) {
            return;
        }
        mFilters.add(filter);
    }

    /**
     * Takes the filter at index out of the group; the caller still owns it.
     */
    public void removeFilter(int index) {
        if (index >= 0 && index < mFilters.size()) {
            mFilters.remove(index);
        }
    }

    /**
     * Takes out the last filter of the kind FilterTools gives for type; the caller still owns it.
     */
    public void removeFilter(FilterType type) {
        GPUImageFilter sample = FilterTools.getFilterByType(type);
        if (sample == null) {
            return;
        }
        for (int i = mFilters.size() - 1; i >= 0; i--) {
            if (mFilters.get(i).getClass() == sample.getClass()) {
                mFilters.remove(i);
                return;
            }
        }
    }

    public void clearFilter() {
        mFilters.clear();
    }

    public List<GPUImageFilter> getFilters() {
        return mFilters;
    }

    @Override
    public void onInit() {
        super.onInit();
        for (GPUImageFilter filter : mFilters) {
            if (!filter.isInitialized()) {
                filter.init();
            }
        }
    }

    @Override
    public void onDestroy() {
        destroyFramebuffers();
        for (GPUImageFilter filter : mFilters) {
            filter.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
        mGroupWidth = width;
        mGroupHeight = height;
        destroyFramebuffers();
        for (GPUImageFilter filter : mFilters) {
            filter.onOutputSizeChanged(width, height);
        }
        int count = mFilters.size() - 1;
        if (count <= 0) {
            return;
        }
        mFrameBuffers = new int[count];
        mFrameBufferTextures = new int[count];
        GLES20.glGenFramebuffers(count, mFrameBuffers, 0);
        GLES20.glGenTextures(count, mFrameBufferTextures, 0);
        for (int i = 0; i < count; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTextures[i]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, mFrameBufferTextures[i], 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    private void destroyFramebuffers() {
        if (mFrameBufferTextures != null) {
            GLES20.glDeleteTextures(mFrameBufferTextures.length, mFrameBufferTextures, 0);
            mFrameBufferTextures = null;
        }
        if (mFrameBuffers != null) {
            GLES20.glDeleteFramebuffers(mFrameBuffers.length, mFrameBuffers, 0);
            mFrameBuffers = null;
        }
    }

    @Override
    public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
        if (!isInitialized() || mFilters.isEmpty()) {
            return;
        }
        boolean added = false;
        for (GPUImageFilter filter : mFilters) {
            if (!filter.isInitialized()) {
                filter.init();
                added = true;
            }
        }
        int frameBufferCount = mFrameBuffers == null ? 0 : mFrameBuffers.length;
        if (mGroupWidth > 0 && (added || frameBufferCount != Math.max(mFilters.size() - 1, 0))) {
            onOutputSizeChanged(mGroupWidth, mGroupHeight);
        }
        int previousTexture = textureId;
        int size = mFilters.size();
        for (int i = 0; i < size; i++) {
            GPUImageFilter filter = mFilters.get(i);
            boolean isLast = i == size - 1 || mFrameBuffers == null;
            if (!isLast) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
                GLES20.glClearColor(0, 0, 0, 0);
            }
            // The first filter reads the caller's texture; later ones read a framebuffer, which
            // is upside down relative to it.
            filter.onDraw(previousTexture, cubeBuffer, i == 0 ? textureBuffer : mGLTextureFlipBuffer);
            if (isLast) {
                break;
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            previousTexture = mFrameBufferTextures[i];
        }
    }
}
