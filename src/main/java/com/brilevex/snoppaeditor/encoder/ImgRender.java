/*
 * Turns a source bitmap into an output bitmap of a chosen size in one of two ways. When the
 * default filter is requested, it rotates and scales the bitmap on the CPU through a Matrix.
 * Otherwise it draws the bitmap through a GPUImageFilter2D into an offscreen EGL surface and reads
 * the pixels back. One shared instance serves all callers: prepare stores the source, size,
 * rotation and filter and rebuilds the coordinate buffers, draw sets up EGL, filter and texture on
 * its first call after prepare, and release frees them and resets the flags so the cycle can
 * repeat.
 */
package com.brilevex.snoppaeditor.encoder;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import com.brilevex.atom2.filter.GPUImageFilter2D;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.atom2.encoder.EglCore;
import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.filter.Rotation;
import com.brilevex.atom2.filter.TextureRotationUtil;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.helper.AppControlModel;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Locale;

public class ImgRender {
    private static final String TAG = "ImgRender";//渲染
    /**
     * Adjusted widths and heights are rounded down to a multiple of this by integer division and
     * multiplication.
     */
    private static final int HEIGHT_COEFFICIENT=16;

    //渲染监听
    public interface ImgRenderListner {
        void onImgRendered(Bitmap bm, int width, int height);
    }

    private int mWidth;//渲染宽度
    private int mHeight;//渲染高度
    private Bitmap src;//需要处理的bitmap
    private FloatBuffer mGLCubeBuffer;//顶点缓冲
    private FloatBuffer mGLTextureBuffer;//纹理缓冲
    private IntBuffer mIntBuffer;//读取像素的缓冲
    /**
     * -1 means no texture is loaded; draw runs init again while it holds this value.
     */
    private int mTextureId = -1;//TextureId
    private EGLContext mContext;//共享的EGL上下文

    private boolean isInit;//surface和render是否初始化完成
    private boolean isPrepare;//是否准备完成
    private boolean recycle;//是否回收src
    private boolean isDefaultFilter;
    private ImgRenderListner listner;//渲染监听
    private GPUImageFilter2D mFilter;//EffectFilter渲染特效纹理并绘制
    private EglCore mEglCore;//share context
    private OffscreenSurface offscreenSurface;



    /**
     *  双重检查锁创建单例
     */
    private static volatile ImgRender imageRender;
    /**
     * The volatile field lets the unlocked first check see a fully built instance, and the second
     * check inside the lock stops a second thread from building another.
     */
    public static ImgRender getInstance(){
        if (imageRender==null){
            synchronized (ImgRender.class){
                if (imageRender==null){
                    imageRender=new ImgRender();
                }
            }
        }
        return imageRender;
    }

    public boolean isPrepare() {
        // Taking imageLock makes this wait while draw is rendering.
        synchronized (imageLock) {
            Log.d(TAG, "isPrepare: isPrepare = " + isPrepare);
            return isPrepare;
        }
    }

    public void setPrepare(boolean prepare) {
        isPrepare = prepare;
    }

    /**
     * 初始化渲染器
     * @param bm            需要渲染的图片
     * @param recycle       是否回收原图片
     * @param rot           渲染过程中图片旋转角度
     * @param flipHorizontal 是否水平翻转
     * @param flipVertical  是否垂直翻转
     * @param width         渲染图片的宽度
     * @param height        渲染图片的高度
     * @param listner       渲染的监听
     * @param effectType    添加的滤镜
     * @param isDefault     是否使用默认滤镜
     * @param context       上下文
     */

    public void prepare(Bitmap bm, boolean recycle, int rot, boolean flipHorizontal, boolean flipVertical, int width, int height,
                        ImgRenderListner listner, GPUImageFilter2D effectType, boolean isDefault, EGLContext context) {

        // Marks the renderer busy before any other field changes; release clears the flag again.
        isPrepare = true;
        this.src = bm;

        mWidth = width;
        mHeight = height;
        int rotation;

        // On this brand with rot zero or negative, the texture is not rotated (rotation becomes 0)
        // and rot only picks the side to stretch: (-1 * rot) % 180 is 0 for 0 or -180, which
        // stretches the height, and 90 for -90, which stretches the width.
        if (Build.BRAND.toLowerCase(Locale.US).contains("xiaomi") && rot <= 0) {
            if (isNeedAdjustHeight()) {//根据相机的转向调整高度或宽度
                if (-1 * rot % 180 == 0) {
                    // Example: height 1080 with a coefficient of 1.33 gives 1436, which the next
                    // line rounds down to 89 * 16 = 1424.
                    mHeight = (int) (height * AtomAcount.getInstance().userInfo.HcameraParameter.getCoefficient());
                    mHeight = mHeight / HEIGHT_COEFFICIENT * HEIGHT_COEFFICIENT;
                } else {
                    mWidth = (int) (width * AtomAcount.getInstance().userInfo.HcameraParameter.getCoefficient());
                    mWidth = mWidth / HEIGHT_COEFFICIENT * HEIGHT_COEFFICIENT;
                }
            }
            rotation = 0;
        } else {
            if (isNeedAdjustHeight()) {
                // On other devices only the height is stretched, whatever rot is, and rot is kept
                // as the texture rotation.
                mHeight = (int) (height * AtomAcount.getInstance().userInfo.HcameraParameter.getCoefficient());
                mHeight = mHeight / HEIGHT_COEFFICIENT * HEIGHT_COEFFICIENT;
            }
            rotation = rot;
        }
        this.listner = listner;
        mFilter = effectType;
        mContext = context;
        this.recycle = recycle;
        this.isDefaultFilter=isDefault;
        Log.d(TAG, "prepare: mWidth = " + mWidth + " , mHeight = " + mHeight + " , isDefaultFilter = " + isDefault + " , rotation = " + rot);
        // Must come after the size adjustment above, because the matrix scale is derived from
        // mWidth and mHeight.
        initMatrix(rotation,flipHorizontal,flipVertical);
        //默认的正方形纹理
        if (mGLCubeBuffer == null) {
            mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
        }
        mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);
        //根据旋转角度选择纹理坐标
        switch (rotation) {
            case 90:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_90.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, flipHorizontal, flipVertical));
                break;
            case 180:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_180.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_180, flipHorizontal, flipVertical));
                break;
            case 270:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_270.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, flipHorizontal, flipVertical));
                break;
            case 0:
            default:
                mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, flipHorizontal, flipVertical));
                break;
        }
        // Forces the next draw to rebuild the EGL surface, filter and texture for the new source
        // and size.
        isInit = false;
    }


    private Matrix matrix;
    /**
     * 初始化渲染过程中图片的Matrix Rotation
     * @param rotate
     * @param flipHorizontal
     * @param flipVertical
     */
    private void initMatrix(int rotate,boolean flipHorizontal,boolean flipVertical){
        // Only the default-filter path draws with the matrix; otherwise the matrix is left as it
        // is and draw skips it.
        if (!isDefaultFilter){
            return;
        }
        if (matrix==null){
            matrix=new Matrix();
        }else {
            matrix.reset();
        }
        matrix.postRotate(rotate);
        // Each scale is target size over source size rounded half up to two places, e.g. 1920 /
        // 1280 = 1.5 and 1000 / 3000 = 0.33; posted after the rotation, the scales act on the
        // already rotated axes.
        float scaleX=new BigDecimal((float)mWidth/(float)src.getWidth()).setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
        float scaleY=new BigDecimal((float)mHeight/(float)src.getHeight()).setScale(2,BigDecimal.ROUND_HALF_UP).floatValue();
        matrix.postScale(scaleX,scaleY);
    }

    /**
     * 初始化OpenGLEs2以及相关数据
     * @param context
     */
    private void init(EGLContext context) {
        // Drops any previous surface and EGL core first, so each init starts from a fresh context.
        if (offscreenSurface != null) {
            offscreenSurface.release();
        }
        if (mEglCore != null) {
            mEglCore.release();
        }
        // With a context passed to prepare, the new core shares it; without one, a standalone
        // context is created.
        if (context != null) {
            mEglCore = new EglCore(context, EglCore.FLAG_RECORDABLE);
        } else {
            mEglCore = new EglCore();
        }
        offscreenSurface = new OffscreenSurface(mEglCore, mWidth, mHeight);
        // Binds the context to the calling thread, so the GL calls made later in draw must run on
        // that same thread.
        offscreenSurface.makeCurrent();
        if (null == mFilter) {//如果上层没有添加滤镜，此处使用默认
            mFilter = new GPUImageFilter2D();
        }
        mFilter.init();
        mFilter.onOutputSizeChanged(mWidth, mHeight);
        // Uploads src as a texture, so src must still be unrecycled at the first draw after
        // prepare.
        mTextureId = OpenGLUtils.loadTexture(src, -1, false);
        // The pixel buffer is reused while it is large enough and only replaced when too small,
        // with its limit set to the size this frame needs.
        if (null == mIntBuffer || mIntBuffer.capacity() < mWidth * mHeight * 4) {
            mIntBuffer = IntBuffer.allocate(mWidth * mHeight * 4);
        }
        mIntBuffer.clear();
        mIntBuffer.limit(mWidth * mHeight * 4);
        isInit = true;
        Log.i(TAG, "on render init completed");
    }

    /**
     * Shared by draw and isPrepare, so neither runs while the other holds it.
     */
    private final Object imageLock = new Object();
    public Bitmap draw() {
        try {
            synchronized (imageLock) {
                Log.d(TAG, "draw: mTextureId = " + mTextureId);
                Bitmap bp;
                // Default filter: no GL is used; the source is rotated and scaled on the CPU, with
                // the true argument asking for filtered sampling.
                if (isDefaultFilter&&matrix!=null){
                    Log.d(TAG, "draw: -----------------------");
                    bp =Bitmap.createBitmap(src,0,0,src.getWidth(),src.getHeight(),matrix,true);
                }else {
                    // Builds the GL state lazily on the first draw after prepare or release.
                    if (!isInit||mTextureId==-1||mIntBuffer==null) {//未初始化时先初始化EGL环境和纹理
                        init(mContext);
                    }
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    mFilter.onDraw(mTextureId, mGLCubeBuffer, mGLTextureBuffer);
                    mIntBuffer.position(0);
                    // Reads the whole frame as RGBA bytes, one int per pixel, starting at the
                    // bottom-left corner of the offscreen surface.
                    GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mIntBuffer);
                    bp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                    bp.copyPixelsFromBuffer(mIntBuffer);
                    offscreenSurface.swapBuffers();
                }
                return bp;
            }
        }catch (RuntimeException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Frees the GL objects and recycles the source only when prepare was told to; the finally
     * block resets flags and ids even if a step throws, so the next draw after prepare runs init
     * again.
     */
    public void release(){
        try{
            if (mFilter != null) {
                mFilter.destroy();
            }
            if (offscreenSurface != null) {
                offscreenSurface.release();
            }
            if (mEglCore != null) {
                mEglCore.release();
            }
            if (recycle && src != null) {
                src.recycle();
            }
            if (mIntBuffer != null) {
                mIntBuffer.clear();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            isInit = false;
            isPrepare = false;
            listner = null;
            mFilter = null;
            mEglCore = null;
            offscreenSurface = null;
            mTextureId = -1;
            // The coordinate buffers are kept for reuse by the next prepare and only rewound here.
            if (mGLCubeBuffer != null) {
                mGLCubeBuffer.position(0);
            }
            if (mGLTextureBuffer != null) {
                mGLTextureBuffer.position(0);
            }
            Log.i(TAG, "release img render completed");
        }
    }


    /**
     * Light painting mode never stretches; in other modes the anamorphic lens setting decides.
     */
    private boolean isNeedAdjustHeight() {
        if (AppControlModel.getInstance().currentModelID == R.string.m2_light_painting) {
            return false;
        }
        if (AtomAcount.getInstance().userInfo.HcameraParameter.anamorphic_lens_mode) {
            return true;
        }
        return false;
    }
}
