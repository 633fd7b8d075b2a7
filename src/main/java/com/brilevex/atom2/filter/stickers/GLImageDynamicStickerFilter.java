package com.brilevex.atom2.filter.stickers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.os.SystemClock;

import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.filter.makeup.AtomGPUImageFilter2D;
import com.brilevex.atom2.filter.stickers.bean.DynamicSticker;
import com.brilevex.atom2.filter.stickers.bean.DynamicStickerData;
import com.brilevex.atom2.filter.utils.TextureRotationUtils;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngine;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngineImage;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngineVideo;
import com.zeusee.main.hyperlandmark.jni.landmark.OneFace;

import java.io.File;
import java.nio.FloatBuffer;

/**
 * Draws the picture, then the stickers of a pack over it: frame stickers over the whole picture,
 * the others on the first face (centred on its centerIndexList points, sized by the face width).
 * Animated stickers step through their frames by duration.
 */
public class GLImageDynamicStickerFilter extends AtomGPUImageFilter2D {
    private final DynamicSticker mSticker;
    private final int[] mTextures;
    private final int[] mLoadedFrames;
    private final long mStartTime = SystemClock.uptimeMillis();

    public GLImageDynamicStickerFilter(Context context, DynamicSticker sticker) {
        super();
        mSticker = sticker;
        mTextures = new int[sticker.dataList.size()];
        mLoadedFrames = new int[sticker.dataList.size()];
        for (int i = 0; i < mTextures.length; i++) {
            mTextures[i] = OpenGLUtils.NO_TEXTURE;
            mLoadedFrames[i] = -1;
        }
    }

    @Override
    public int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        bindFrameBuffer();
        drawQuad(textureId, cubeBuffer, textureBuffer);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (int i = 0; i < mSticker.dataList.size(); i++) {
            DynamicStickerData data = mSticker.dataList.get(i);
            float[] quad = stickerQuad(data);
            if (quad == null || !loadFrame(i, data)) {
                continue;
            }
            drawQuad(mTextures[i], OpenGLUtils.createFloatBuffer(quad),
                    OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices));
        }
        GLES20.glDisable(GLES20.GL_BLEND);
        return unBindFrameBuffer();
    }

    private LandmarkEngine engine() {
        if (isImage) {
            return LandmarkEngineImage.getInstance();
        }
        return isVideo ? LandmarkEngineVideo.getInstance() : LandmarkEngine.getInstance();
    }

    /**
     * Where the sticker goes, as a quad in GL coordinates; null when it follows a face and there
     * is none.
     */
    float[] stickerQuad(DynamicStickerData data) {
        if (DynamicStickerData.TYPE_FRAME.equals(data.type) || data.centerIndexList.length == 0) {
            return TextureRotationUtils.CubeVertices;
        }
        LandmarkEngine engine = engine();
        if (!engine.hasFace()) {
            return null;
        }
        OneFace face = engine.getOneFace(0);
        if (face.vertexPoints == null) {
            return null;
        }
        float cx = 0, cy = 0;
        for (int index : data.centerIndexList) {
            cx += face.vertexPoints[index * 2];
            cy += face.vertexPoints[index * 2 + 1];
        }
        cx /= data.centerIndexList.length;
        cy /= data.centerIndexList.length;
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        for (int i = 0; i < face.vertexPoints.length; i += 2) {
            minX = Math.min(minX, face.vertexPoints[i]);
            maxX = Math.max(maxX, face.vertexPoints[i]);
        }
        float halfWidth = (maxX - minX) * data.baseScale / 2;
        float halfHeight = data.width > 0 ? halfWidth * data.height / data.width : halfWidth;
        cx += data.offsetX * halfWidth * 2;
        cy += data.offsetY * halfHeight * 2;
        return new float[]{
                cx - halfWidth, cy - halfHeight,
                cx + halfWidth, cy - halfHeight,
                cx - halfWidth, cy + halfHeight,
                cx + halfWidth, cy + halfHeight,
        };
    }

    private boolean loadFrame(int index, DynamicStickerData data) {
        int frames = Math.max(1, data.frames);
        long step = (SystemClock.uptimeMillis() - mStartTime) / Math.max(1, data.duration);
        int frame = data.stickerLooping ? (int) (step % frames) : (int) Math.min(step, frames - 1);
        if (frame == mLoadedFrames[index]) {
            return mTextures[index] != OpenGLUtils.NO_TEXTURE;
        }
        File file = new File(new File(mSticker.unzipPath, data.stickerName),
                String.format(java.util.Locale.US, "%s_%03d.png", data.stickerName, frame));
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) {
            return mTextures[index] != OpenGLUtils.NO_TEXTURE;
        }
        mTextures[index] = OpenGLUtils.loadTexture(bitmap, mTextures[index], true);
        mLoadedFrames[index] = frame;
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(mTextures.length, mTextures, 0);
    }
}
