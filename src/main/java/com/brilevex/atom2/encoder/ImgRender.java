/*
 * Renders one still photo through a chain of OpenGL beauty filters on an offscreen EGL surface and
 * reads the result back as a Bitmap. prepare() runs native face-landmark and body-pose detection
 * on the photo and stores the normalized points in LandmarkEngineImage and LandmarkEngineWaist for
 * the reshape and waist filters. It also works out the output size, which may be stretched for the
 * anamorphic lens, and fills the vertex and texture buffers. draw() creates the EGL context,
 * texture and filters on first use, applies the user's saved beauty, lookup, sticker, stretch and
 * waist settings, and runs the passes in a fixed order before glReadPixels. The expected order is
 * prepare, then draw, then release; release tears down the GL objects and the native detectors.
 */
package com.brilevex.atom2.encoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Environment;
import android.util.Log;

import com.brilevex.atom2.R;
import com.brilevex.atom2.encoder.ncnn_thread.NCNNThread;
import com.brilevex.atom2.filter.FilterTools;
import com.brilevex.atom2.filter.GPUImageFacePointsFilter2D;
import com.brilevex.atom2.filter.GPUImageFaceReshapeFilter;
import com.brilevex.atom2.filter.GPUImageFilter;
import com.brilevex.atom2.filter.GPUImageFilter2D;
import com.brilevex.atom2.filter.GPUImageFilterGroup2D;
import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.filter.Rotation;
import com.brilevex.atom2.filter.TextureRotationUtil;
import com.brilevex.atom2.filter.atom2.BeautyParameter;
import com.brilevex.atom2.filter.atom2.GPUImageHueFilter;
import com.brilevex.atom2.filter.makeup.AtomFaceReshapeFilter;
import com.brilevex.atom2.filter.makeup.AtomFilterTools;
import com.brilevex.atom2.filter.makeup.AtomGPUImageFilter;
import com.brilevex.atom2.filter.makeup.AtomGPUImageFilter2D;
import com.brilevex.atom2.filter.makeup.AtomIFImageLookupFilter;
import com.brilevex.atom2.filter.makeup.AtomStretchFilter2D;
import com.brilevex.atom2.filter.makeup.AtomWaistFilter;
import com.brilevex.atom2.filter.resource.ResourceHelper;
import com.brilevex.atom2.filter.resource.ResourceJsonCodec;
import com.brilevex.atom2.filter.stickers.GLImageDynamicStickerFilter;
import com.brilevex.atom2.filter.stickers.bean.DynamicSticker;
import com.brilevex.atom2.filter.utils.TextureRotationUtils;
import com.brilevex.atom2.helper.Picture;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.atom2.Atom2BeautyParam;
import com.brilevex.common.utils.CNNUtils;
import com.brilevex.common.utils.FaceKeyPoint;
import com.brilevex.common.utils.FaceLandMarkResult;
import com.brilevex.common.utils.SimplePosePoint;
import com.brilevex.common.utils.SimplePoseResult;
import com.zeusee.main.hyperlandmark.jni.engine.FaceTrackParam;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngine;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngineImage;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngineWaist;
import com.zeusee.main.hyperlandmark.jni.landmark.OneFace;
import com.zeusee.main.hyperlandmark.jni.utils.SensorEventUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * A single process-wide instance holds the GL objects and filters between calls, so each call to
 * prepare overwrites the state used by the next draw.
 */
public class ImgRender {

	private static final String TAG = "ImgRender";

	/**
	 * Set by prepare and cleared by release.
	 */
	private ImgRenderListner listner;

	/**
	 * The photo being rendered; release recycles it only when the recycle flag passed to prepare
	 * is true.
	 */
	private Bitmap src;
	private boolean recycle;
	/**
	 * When true, draw skips OpenGL entirely and returns src transformed by matrix.
	 */
	private boolean isDefaultFilter;

	/**
	 * Shared context passed to prepare; when non-null, init creates the EglCore on top of it,
	 * otherwise it creates a standalone one.
	 */
	private EGLContext mContext;
	private EglCore mEglCore;
	private OffscreenSurface offscreenSurface;

	/**
	 * Output size in pixels, possibly stretched by the anamorphic coefficient; the offscreen
	 * surface, the filters and the pixel readback all use it.
	 */
	private int mWidth;
	private int mHeight;
	/**
	 * Bitmap transform used only on the default-filter path; it is built by initMatrix.
	 */
	private Matrix matrix;
	private FloatBuffer mGLCubeBuffer;
	private FloatBuffer mGLTextureBuffer;
	private IntBuffer mIntBuffer;
	/**
	 * -1 means no texture has been uploaded yet, and draw treats it as a signal to run init.
	 */
	private int mTextureId = -1;

	private GPUImageFilter2D mFilter;

	private GPUImageFilter2D defaultFilter2D;
	private GPUImageFilterGroup2D gpuImageFilterGroup2D;

	/**
	 * isInit is cleared by prepare and release so that the next draw rebuilds the EGL surface for
	 * the new photo and size.
	 */
	private boolean isInit;
	private boolean isPrepare;
	/**
	 * Reads under imageLock, so it waits while a draw is in progress.
	 */
	public boolean isPrepare() {
		synchronized (imageLock){
			Log.d(TAG, "isPrepare: isPrepare = " + isPrepare);
			return isPrepare;
		}
	}

	/**
	 * Writes the flag without taking imageLock, unlike the getter.
	 */
	public void setPrepare(boolean prepare) {
		isPrepare = prepare;
	}

	private final Object imageLock = new Object();

	/**
	 * volatile so the double-checked lock in getInstance publishes a fully constructed object.
	 */
	private static volatile ImgRender imageRender;

	/**
	 * 美颜相机相关
	 * */
	public static final int NONE = 0;

	public static final int BEAUTY_INTENSITY = 1;	//美颜强度
	public static final int COMPLEXION_INTENSITY = 2;	//肤色调整

	public static final int FACE_LIFT = 3;	//瘦脸
	public static final int EYE_ENLARGE_INTENSITY = 4;	//大眼
	public static final int NOSE_THIN_INTENSITY = 5;    //瘦鼻
	public static final int RUDDY_INTENSITY = 8;    //红润

	/**
	 * These two codes have no case in adjustBeauty; draw reads list positions 6 and 7 directly for
	 * the stretch and waist filters.
	 */
	public static final int LEG_LIFT = 6;	//美腿
	public static final int WAIST_LIFT = 7;	//美腰

	private GPUImageFaceReshapeFilter gpuImageFaceReshapeFilter;

	/**
	 * saveFilterIndex and saveFilterValue let adjustFilter skip a repeat request with the same
	 * index and value.
	 */
	private int saveFilterIndex;
	private int saveFilterValue;
	private BeautyParameter saveBeautyParameter;
	/**
	 * Sticker track position loaded last; the starting value -1 differs from any real position, so
	 * the first sticker request always loads.
	 */
	int saveIndex = -1;

	public static ImgRender getInstance() {
		if (imageRender == null) {
			synchronized (ImgRender.class) {
				if (imageRender == null) {
					imageRender = new ImgRender();
				}
			}
		}
		return imageRender;
	}

	/**
	 * Runs detection on the full source bitmap, then works out the output size and buffers. A
	 * non-positive rotation under the picture-degree mode is reset to 0, so no rotation is applied
	 * to the texture coordinates. isInit is cleared so the next draw builds a fresh surface and
	 * texture.
	 */
	public void prepare(
			Bitmap src
			, boolean recycle
			, int mRotation
			, boolean mFlipHorizontal
			, boolean mFlipVertical
			, int mWidth
			, int mHeight
			, ImgRenderListner listner
			, GPUImageFilter2D filter
			, boolean isDefaultFilter
			, EGLContext outsideContext
	) {
		// Set before the detectors run, so isPrepare() reports true while detection is still in
		// progress.
		isPrepare = true;

		this.src = src;
		this.mWidth = mWidth;
		this.mHeight = mHeight;
		this.mRotation = mRotation;

		// A handle of -1 or below means the native detector failed to load; it is released at once
		// and the detection step is skipped.
		long cnnHandler = initFaceDetect();
		if (cnnHandler > -1) {
			detectFace(src, mWidth, mHeight);
		} else {
			releaseFaceDetect();
		}

		long simplePoseHandler = initSimplePose();
		if (simplePoseHandler > -1) {
			detectSimple(src, mWidth, mHeight);
		} else {
			releaseSimplePose();
		}

		Log.d(TAG, "prepare: mRotation = " + mRotation);
		// Local copy that the picture-degree branch may reset to 0; this.mRotation keeps the value
		// as passed.
		int rotation = mRotation;
		// anamorphic lens: stretch by the camera coefficient, rounded down to a multiple of 16
		if (Picture.needChangePictureDegrees()) {
			if (mRotation <= 0){
				if (isNeedAdjustHeight()) {
					// For non-positive rotations, 0 and -180 stretch the height, while other
					// values such as -90 stretch the width, because the photo's long side has
					// moved.
					if (mRotation * -1 % 180 == 0) {
						this.mHeight = (int) (mHeight * Atom2Account.getInstance().userInfo.cameraParameter.getCoefficient());
						this.mHeight = this.mHeight / 16;
						this.mHeight = this.mHeight * 16;
					} else {
						this.mWidth = (int) (mWidth * Atom2Account.getInstance().userInfo.cameraParameter.getCoefficient());
						this.mWidth = this.mWidth / 16;
						this.mWidth = this.mWidth * 16;
					}
				}
				rotation = 0;
			}else {
				// A positive rotation keeps its value for the texture coordinates and always
				// stretches the height.
				if (isNeedAdjustHeight()) {
					this.mHeight = (int) (mHeight * Atom2Account.getInstance().userInfo.cameraParameter.getCoefficient());
					this.mHeight = this.mHeight / 16;
					this.mHeight = this.mHeight * 16;
				}
			}
		}else if (isNeedAdjustHeight()) {
			this.mHeight = (int) (mHeight * Atom2Account.getInstance().userInfo.cameraParameter.getCoefficient());
			this.mHeight = this.mHeight / 16;
			this.mHeight = this.mHeight * 16;
		}

		this.listner = listner;
		this.mFilter = filter;
		this.mContext = outsideContext;
		this.recycle = recycle;
		this.isDefaultFilter = isDefaultFilter;

		Log.d(TAG, "prepare: mWidth = " + this.mWidth + " , mHeight = " + this.mHeight + " , isDefaultFilter = " + isDefaultFilter + " , rotation = " + mRotation);

		// Must come after the size adjustment and the isDefaultFilter assignment above, because
		// initMatrix reads both.
		initMatrix(rotation, mFlipHorizontal, mFlipVertical);

		// Allocated once with 4 bytes per float and refilled on every prepare; direct native-order
		// memory is needed so GL can read it.
		if (mGLCubeBuffer == null) {
			mGLCubeBuffer = ByteBuffer.allocateDirect(OpenGLUtils.CUBE.length * 4)
					.order(ByteOrder.nativeOrder())
					.asFloatBuffer();
		}

		mGLCubeBuffer.put(OpenGLUtils.CUBE).position(0);
		// Picks the texture coordinates for the rotation; any value other than 90, 180 or 270
		// falls back to the unrotated coordinates.
		switch (rotation) {
			case 0:
				mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
						.order(ByteOrder.nativeOrder())
						.asFloatBuffer();
				mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, mFlipHorizontal, mFlipVertical));
				break;
			case 90:
				mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_90.length * 4)
						.order(ByteOrder.nativeOrder())
						.asFloatBuffer();
				mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_90, mFlipHorizontal, mFlipVertical));
				break;
			case 180:
				mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_180.length * 4)
						.order(ByteOrder.nativeOrder())
						.asFloatBuffer();
				mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_180, mFlipHorizontal, mFlipVertical));
				break;
			case 270:
				mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_ROTATED_270.length * 4)
						.order(ByteOrder.nativeOrder())
						.asFloatBuffer();
				mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.ROTATION_270, mFlipHorizontal, mFlipVertical));
				break;
			default:
				mGLTextureBuffer = ByteBuffer.allocateDirect(TextureRotationUtil.TEXTURE_NO_ROTATION.length * 4)
						.order(ByteOrder.nativeOrder())
						.asFloatBuffer();
				mGLTextureBuffer.put(TextureRotationUtil.getRotation(Rotation.NORMAL, mFlipHorizontal, mFlipVertical));
				break;
		}
		isInit = false;
	}

	/**
	 * Rotates and flips first, then scales from the source size to the output size, rounding each
	 * ratio to two decimals. Example: an output height of 1424 over a source height of 1080 gives
	 * 1.3185, which rounds to 1.32. The ratios use the unrotated source dimensions.
	 */
	private void initMatrix(int mRotation, boolean mFlipHorizontal, boolean mFlipVertical) {
		if (!isDefaultFilter) {
			return;
		}
		if(matrix == null){
			matrix = new Matrix();
		}else {
			matrix.reset();
		}
		matrix.postRotate(mRotation);
		matrix.postScale(mFlipHorizontal ? -1 : 1, mFlipVertical ? -1 : 1);
		// 宽度缩放比例
		float scaleWidth = (float)mWidth / src.getWidth();
		float bitmapWidth = new BigDecimal(scaleWidth).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

		float scaleHeight = (float)mHeight / src.getHeight();

		float bitmapHeight = new BigDecimal(scaleHeight).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();

		matrix.postScale(bitmapWidth, bitmapHeight);
	}

	/**
	 * Adds the user's selected colour filter, or the pass-through filter when the group is still
	 * empty, followed by the outside filter. The filters are added to the existing group without
	 * clearing it first.
	 */
	private void initGpuImageGroup(GPUImageFilter2D outsideFilter) {
		if (gpuImageFilterGroup2D == null) {
			gpuImageFilterGroup2D = new GPUImageFilterGroup2D();
			gpuImageFilterGroup2D.init();
		}
		if (defaultFilter2D == null) {
			defaultFilter2D = new GPUImageFilter2D();
			defaultFilter2D.init();
		}
		// Position 0 means no colour filter is selected; any other value indexes
		// FilterTools.atom2Types.
		int index = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;
		if (index > 0){
			GPUImageFilter gpuImageFilter = FilterTools.getFilterByType(FilterTools.atom2Types[index]);
			gpuImageFilter.init();
			gpuImageFilterGroup2D.addFilter((GPUImageFilter2D) gpuImageFilter);
		}

		if (gpuImageFilterGroup2D.getFilters().size() < 1){
			gpuImageFilterGroup2D.addFilter(defaultFilter2D);
		}
		gpuImageFilterGroup2D.addFilter(outsideFilter);
		gpuImageFilterGroup2D.onOutputSizeChanged(mWidth, mHeight);
		Log.d(TAG, "initGpuImageGroup: index = " + index + " , " + gpuImageFilterGroup2D.getFilters().size());
	}

	/**
	 * Maps a 0–100 progress to the value for the given type. Shape types become progress/100, hue
	 * runs from 360 to 320, and skin smoothing and brightness run from 0 to 1. The shape
	 * parameters are pushed to the reshape filter after every call, including calls for unhandled
	 * types such as 6 and 7. The hue and reshape filters must already exist, which
	 * initDynamicStickerGroup ensures.
	 */
	public void adjustBeauty(int type, int progress) {
		Log.d(TAG, "adjustBeauty: beautyIndex = " + type + " , value = " + progress);

		if (saveBeautyParameter == null) {
			saveBeautyParameter = new BeautyParameter();
		}
		switch (type) {
			case FACE_LIFT://瘦脸
				saveBeautyParameter.faceNarrow = progress / 100.0f;
				break;
			case EYE_ENLARGE_INTENSITY://大眼
				saveBeautyParameter.eyeEnlargeIntensity = progress / 100.0f;
				break;
			case NOSE_THIN_INTENSITY://瘦鼻
				saveBeautyParameter.noseThinIntensity = progress / 100.0f;
				break;
			case RUDDY_INTENSITY://红润
				// Example: progress 50 gives (320 - 360) * 50 / 100 + 360 = 340.
				gpuImageHueFilter.setHue(range(progress, 360f, 320f));
				break;
			case BEAUTY_INTENSITY://美肤
				atomFaceReshapeFilter.setBeautyValue(range(progress, 0.0f, 1.0f));
				break;
			case COMPLEXION_INTENSITY://美白
				atomFaceReshapeFilter.setBrightLevel(range(progress, 0.0f, 1.0f));
				break;
		}

		atomFaceReshapeFilter.onBeauty(saveBeautyParameter);
	}

	/**
	 * Linear interpolation from start at 0 to end at 100; for example, progress 25 over 0..1 gives
	 * 0.25.
	 */
	protected float range(final int percentage, final float start, final float end) {
		return (end - start) * percentage / 100.0f + start;
	}

	/**
	 * Keeps exactly one lookup filter alive at the output size. Index 0 leaves the current one
	 * unchanged, and a repeated index and value pair is ignored. Any other valid index destroys
	 * the old filter and builds the one for that index, then applies the value through an adjuster
	 * when the filter supports it.
	 */
	public void adjustFilter(int index, int value) {
		Log.d(TAG, "adjustFilter: index = " + index + " , value = " + value);
		// Creates a starting lookup filter on the first call so that draw always has a lookup
		// filter to run; saveFilterIndex is reset to match it.
		if (atomIfImageLookupFilter == null){
			atomIfImageLookupFilter = new AtomIFImageLookupFilter(BrilevexApp.getContext(),0.0f, R.drawable.lut_115);
			atomIfImageLookupFilter.init();
			atomIfImageLookupFilter.onOutputSizeChanged(mWidth, mHeight);
			saveFilterIndex = 0;
		}

		if (index == 0) {
			return;
		}

		if (saveFilterIndex == index && saveFilterValue == value) {
			return;
		}

		saveFilterIndex = index;
		saveFilterValue = value;

		// An out-of-range index is treated like index 0: the current lookup filter stays. The saved
		// index keeps the value as passed.
		if (index > FilterTools.atom2Types.length - 1) {
			return;
		}

		// The old filter is destroyed before it is replaced, which releases its GL resources; this
		// needs the GL context to be current.
		if (atomIfImageLookupFilter != null) {
			atomIfImageLookupFilter.destroy();
			atomIfImageLookupFilter = null;
		}

		atomIfImageLookupFilter = (AtomIFImageLookupFilter) AtomFilterTools.getFilterByType(AtomFilterTools.atom2Types[index]);
		atomIfImageLookupFilter.init();
		atomIfImageLookupFilter.onOutputSizeChanged(mWidth, mHeight);
		AtomFilterTools.FilterAdjuster adjuster = new AtomFilterTools.FilterAdjuster(atomIfImageLookupFilter);

		if (adjuster.canAdjust()) {
			adjuster.adjust(value);
		}
	}

	/**
	 * Creates each missing filter at the current output size, which requires the offscreen context
	 * to be current, so it is only called from draw after init. It then reapplies the saved beauty
	 * and filter settings and loads, replaces or drops the sticker filter according to
	 * trackPosition.
	 */
	private void initDynamicStickerGroup() {
		if (gpuImageFacePointsFilter2D == null){
			gpuImageFacePointsFilter2D = new GPUImageFacePointsFilter2D();
			gpuImageFacePointsFilter2D.setImage(true);
			gpuImageFacePointsFilter2D.init();
			gpuImageFacePointsFilter2D.onOutputSizeChanged(mWidth, mHeight);
		}
		if (atomStretchFilter2D == null) {
			atomStretchFilter2D = new AtomStretchFilter2D();
			atomStretchFilter2D.init();
			atomStretchFilter2D.onOutputSizeChanged(mWidth, mHeight);
		}
		if (atomWaistFilter == null) {
			atomWaistFilter = new AtomWaistFilter();
			atomWaistFilter.setIsImage(true);
			atomWaistFilter.init();
			atomWaistFilter.onOutputSizeChanged(mWidth, mHeight);
		}
		if (atomGpuImageFilter == null) {
			atomGpuImageFilter = new AtomGPUImageFilter();
			atomGpuImageFilter.init();
			atomGpuImageFilter.onOutputSizeChanged(mWidth, mHeight);
		}
		if (atomGpuImageFilter2D == null) {
			atomGpuImageFilter2D = new AtomGPUImageFilter2D();
			atomGpuImageFilter2D.init();
			atomGpuImageFilter2D.onOutputSizeChanged(mWidth, mHeight);
		}
		if (atomFaceReshapeFilter == null) {
			atomFaceReshapeFilter = new AtomFaceReshapeFilter(BrilevexApp.getContext());
			atomFaceReshapeFilter.init();
			atomFaceReshapeFilter.setIsImage(true);
			atomFaceReshapeFilter.onOutputSizeChanged(mWidth, mHeight);
		}
		if (gpuImageHueFilter == null){
			gpuImageHueFilter = new GPUImageHueFilter();
			gpuImageHueFilter.init();
			gpuImageHueFilter.onOutputSizeChanged(mWidth, mHeight);
		}

		if (LandmarkEngine.getInstance().hasFace()) {
			atomFaceReshapeFilter.mirrorY(false);
		} else {
			atomFaceReshapeFilter.mirrorY(false);
		}

		ArrayList<Atom2BeautyParam.Beauty> faceBeautyList = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList();
		// The list position doubles as the beauty type code, so position 3 drives FACE_LIFT and
		// position 8 drives RUDDY_INTENSITY.
		for (int i = 0; i < faceBeautyList.size(); i++) {
			adjustBeauty(i, faceBeautyList.get(i).getCurrentProgress());
		}

		ArrayList<Atom2BeautyParam.Beauty> filterList = Atom2Account.getInstance().userInfo.beautyParam.getFilterList();
		int filterIndex = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;

		// filterPosition indexes both the filter list and the filter table, so the saved progress
		// belongs to the selected filter.
		adjustFilter(filterIndex, filterList.get(filterIndex).getCurrentProgress());

		int trackIndex = Atom2Account.getInstance().userInfo.beautyParam.trackPosition;

		// Track position 0 means no sticker; any existing sticker filter is destroyed, so draw
		// skips that pass.
		if (trackIndex == 0) {
			if (glImageDynamicStickerFilter != null) {
				glImageDynamicStickerFilter.destroy();
				glImageDynamicStickerFilter = null;
			}
			return;
		}

		// A sticker filter built for a different output size is discarded so that it is rebuilt
		// below at mWidth x mHeight.
		if (glImageDynamicStickerFilter != null && (glImageDynamicStickerFilter.getOutputWidth() != mWidth || glImageDynamicStickerFilter.getOutputHeight() != mHeight)) {
			if (glImageDynamicStickerFilter != null) {
				glImageDynamicStickerFilter.destroy();
				glImageDynamicStickerFilter = null;
			}
		}

		// The resource list is indexed from saveIndex - 1, so track 3 loads the third entry;
		// saveIndex is raised to at least 1 so the index never goes negative.
		if (glImageDynamicStickerFilter == null || trackIndex != saveIndex){
			saveIndex = trackIndex;
			if (saveIndex < 1){
				saveIndex = 1;
			}
			String folderPath = ResourceHelper.getResourceDirectory(BrilevexApp.getCurrentActivity())
					+ File.separator + ResourceHelper.getResourceList().get(saveIndex - 1).unzipFolder;

			Log.d(TAG, "initDynamicStickerGroup: folderPath = " + folderPath);

			// If decoding or construction throws, the sticker filter stays null and draw skips the
			// sticker pass.
			try {
				DynamicSticker dynamicSticker = ResourceJsonCodec.decodeStickerData(folderPath);
				Log.d(TAG, "initDynamicStickerGroup: sticker.dataList.size() = " + dynamicSticker.dataList.size());
				glImageDynamicStickerFilter = new GLImageDynamicStickerFilter(BrilevexApp.getCurrentActivity(), dynamicSticker);
				glImageDynamicStickerFilter.init();
				glImageDynamicStickerFilter.setIsImage(true);
				glImageDynamicStickerFilter.onOutputSizeChanged(mWidth, mHeight);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private GPUImageFacePointsFilter2D gpuImageFacePointsFilter2D;

	private AtomStretchFilter2D atomStretchFilter2D;

	private AtomWaistFilter atomWaistFilter;

	private GLImageDynamicStickerFilter glImageDynamicStickerFilter;

	private AtomFaceReshapeFilter atomFaceReshapeFilter;

	private AtomIFImageLookupFilter atomIfImageLookupFilter;

	private GPUImageHueFilter gpuImageHueFilter;

	private AtomGPUImageFilter atomGpuImageFilter;

	private AtomGPUImageFilter2D atomGpuImageFilter2D;

	/**
	 * Rebuilds the group from scratch with the pass-through filter followed by the face reshape
	 * filter. It then reapplies the saved beauty and filter settings and sets the group to the
	 * output size. Vertical mirroring is enabled only when a colour filter is selected and a face
	 * is tracked.
	 */
	private void initGpuImageGroup() {

		if (gpuImageFaceReshapeFilter == null) {
			gpuImageFaceReshapeFilter = new GPUImageFaceReshapeFilter(BrilevexApp.getContext());
			gpuImageFaceReshapeFilter.init();
		}

		int filterIndex = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;

		if (filterIndex == 0){
			gpuImageFaceReshapeFilter.mirrorY(false);
		}else {
			if (LandmarkEngine.getInstance().hasFace()) {
				gpuImageFaceReshapeFilter.mirrorY(true);
			} else {
				gpuImageFaceReshapeFilter.mirrorY(false);
			}
		}

		if (defaultFilter2D == null) {
			defaultFilter2D = new GPUImageFilter2D();
			defaultFilter2D.init();
		}

		if (gpuImageFilterGroup2D == null){
			gpuImageFilterGroup2D = new GPUImageFilterGroup2D();
			gpuImageFilterGroup2D.init();
		}

		gpuImageFilterGroup2D.clearFilter();
		gpuImageFilterGroup2D.addFilter(defaultFilter2D);
		gpuImageFilterGroup2D.addFilter(gpuImageFaceReshapeFilter);

		ArrayList<Atom2BeautyParam.Beauty> faceBeautyList = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList();
		Atom2BeautyParam.Beauty beauty = faceBeautyList.get(Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition);
		Log.d(TAG, "initGpuImageGroup: position = " + Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition);
		for (int i = 0; i < faceBeautyList.size(); i++) {
			adjustBeauty(i, faceBeautyList.get(i).getCurrentProgress());
		}

		ArrayList<Atom2BeautyParam.Beauty> filterList = Atom2Account.getInstance().userInfo.beautyParam.getFilterList();
		int filterIndex1 = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;

		adjustFilter(filterIndex1, filterList.get(filterIndex1).getCurrentProgress());
		gpuImageFilterGroup2D.onOutputSizeChanged(mWidth, mHeight);
	}

	/**
	 * Replaces any previous EGL core and surface with new ones at the current output size.
	 * makeCurrent must run before the filter init and the texture upload, because both issue GL
	 * calls on the current context. The pixel buffer is reused when it is already large enough and
	 * its limit is set to the required count.
	 */
	private void init(EGLContext context) {
		if (offscreenSurface != null) {
			offscreenSurface.release();
		}
		if (mEglCore != null) {
			mEglCore.release();
		}
		if (context != null) {
			mEglCore = new EglCore(context, EglCore.FLAG_RECORDABLE);
		} else {
			mEglCore = new EglCore();
		}
		offscreenSurface = new OffscreenSurface(mEglCore, mWidth, mHeight);
		offscreenSurface.makeCurrent();

		if (mFilter == null) {
			mFilter = new GPUImageFilter2D();
		}

		mFilter.init();

		initGpuImageGroup(mFilter);

		mTextureId = OpenGLUtils.loadTexture(src, -1, false);
		if (mIntBuffer == null || mIntBuffer.capacity() < mWidth * mHeight * 4) {
			mIntBuffer = IntBuffer.allocate(mWidth * mHeight * 4);
		}
		mIntBuffer.clear();
		mIntBuffer.limit(mWidth * mHeight * 4);
		isInit = true;
		Log.i(TAG, "on render init completed");
	}

	/**
	 * Runs entirely under imageLock. On the GL path the texture goes through a base mirror pass,
	 * then lookup, face reshape, sticker, stretch and waist, each gated by the saved positions. A
	 * final pass draws to the surface and the pixels are read into a new ARGB_8888 bitmap. Any
	 * RuntimeException is logged and turned into a null return.
	 */
	public Bitmap draw() {
		try {
			synchronized (imageLock) {
				Log.d(TAG, "draw: mTextureId = " + mTextureId);
				boolean needFlipX = Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror;

				boolean isBack;
				// Camera id 1 is treated as the front camera, and any other id as the back camera.
				if (Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1) {
					isBack = false;
				} else {
					isBack = true;
				}

				// Default-filter path: one CPU bitmap transform, plus a horizontal flip for the
				// front camera when selfie mirroring is on.
				if (isDefaultFilter && matrix != null){
					Log.d(TAG, "draw: -----------------------");
					Bitmap scaleBitmap = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

					if (needFlipX) {
						if (!isBack) {
							Matrix matrix = new Matrix();
							matrix.setScale(-1, 1);
							return Bitmap.createBitmap(scaleBitmap, 0, 0, scaleBitmap.getWidth(), scaleBitmap.getHeight(), matrix, true); //左右镜像
						}
					}
					return scaleBitmap;
				}

				// Rebuilds the surface, texture and pixel buffer after prepare or release has
				// cleared them.
				if (!isInit || mTextureId == -1 || mIntBuffer == null) {
					init(mContext);
				}

				initDynamicStickerGroup();
				GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_COLOR_BUFFER_BIT);

				// Temporary base pass created and destroyed on every draw; it mirrors X only for
				// the back camera and always mirrors Y.
				AtomGPUImageFilter2D atomGPUImageFilter2D = new AtomGPUImageFilter2D();

				atomGPUImageFilter2D.init();
				atomGPUImageFilter2D.onOutputSizeChanged(mWidth, mHeight);

				boolean mirrorX = true;

				boolean mirrorY;

				mirrorY = true;

				if (isBack){
					atomGPUImageFilter2D.mirrorX(mirrorX);
				}

				atomGPUImageFilter2D.mirrorY(mirrorY);

				Log.d(TAG, "draw: mirrorX = " + mirrorX + " , mirrorY = " + mirrorY + " , mirrorX_2 = " + false + " , mirrorY_2 = " + true);
				int texture = atomGPUImageFilter2D.onDraw(mTextureId, mGLCubeBuffer, mGLTextureBuffer);

				// The lookup filter exists here because initDynamicStickerGroup calls
				// adjustFilter, which creates one on its first call.
				if (Atom2Account.getInstance().userInfo.beautyParam.filterPosition > 0){
					texture = atomIfImageLookupFilter.onDraw(texture, mGLCubeBuffer, OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices));
				}
				// The back camera mirrors the reshape pass when there is no active sticker, while
				// the front camera mirrors the sticker pass instead.
				if (isBack){
					if (glImageDynamicStickerFilter == null || Atom2Account.getInstance().userInfo.beautyParam.trackPosition == 0) {
						atomFaceReshapeFilter.mirrorX(true);
					}
				}else {
					if (glImageDynamicStickerFilter != null) {
						glImageDynamicStickerFilter.mirrorX(true);
					}
				}
				if (Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition > 0){
					texture = atomFaceReshapeFilter.onDraw(texture, mGLCubeBuffer, OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices));
				}
				// A failing sticker pass is logged and the filter dropped; the next draw rebuilds
				// it because it is null and the track position is still non-zero.
				try {
					if(glImageDynamicStickerFilter != null && Atom2Account.getInstance().userInfo.beautyParam.trackPosition > 0){
						texture = glImageDynamicStickerFilter.onDraw(texture, mGLCubeBuffer, OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices_flipx));
					}
				}catch (Exception e){
					e.printStackTrace();
					glImageDynamicStickerFilter.destroy();
					glImageDynamicStickerFilter = null;
				}

				if (Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition > 0){

					ArrayList<Atom2BeautyParam.Beauty> faceBeautyList = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList();

					// Position 6 of the face beauty list drives the stretch; progress 50 gives
					// 0.05, passed along with the current device degrees.
					int waistSwell = faceBeautyList.get(6).getCurrentProgress();
					atomStretchFilter2D.setImageValue(waistSwell / 1000f, NCNNThread.getInstance().getCurrentDegrees());
					texture = atomStretchFilter2D.onDraw(texture);

					// Position 7 drives the waist filter; progress 50 gives 0.5.
					int waistLoach = faceBeautyList.get(7).getCurrentProgress();
					atomWaistFilter.mirrorY(false);
					atomWaistFilter.setWaistValue(waistLoach / 100f);
					texture = atomWaistFilter.onDraw(texture, mGLCubeBuffer, OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices));
				}

				// The final pass renders into the offscreen surface so that glReadPixels below
				// reads the finished image.
				atomGpuImageFilter2D.mirrorX(false);
				atomGpuImageFilter2D.mirrorY(true);

				atomGpuImageFilter2D.drawFrame(texture, mGLCubeBuffer, OpenGLUtils.createFloatBuffer(TextureRotationUtils.TextureVertices));

				// Rewinds the buffer so that the readback fills it from the first element.
				mIntBuffer.position(0);
				//如果使用的texture是纹理2D的话，我们此时获取的并不是Bitmap，是byte[]它的大小是width * height  * 4，这一点至关重要
				GLES20.glReadPixels(0, 0, mWidth, mHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mIntBuffer);
				atomGPUImageFilter2D.destroy();
				// Each pixel arrives as four RGBA bytes, which copyPixelsFromBuffer places
				// directly into the ARGB_8888 bitmap.
				Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
				bitmap.copyPixelsFromBuffer(mIntBuffer);

				offscreenSurface.swapBuffers();

				if (needFlipX) {
					if (!isBack) {
						Matrix matrix = new Matrix();
						matrix.setScale(-1, 1);
						return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true); //左右镜像
					}
				}
				return bitmap;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Destroys every filter, then the surface and EGL core, then the source bitmap when it is
	 * owned. The finally block resets flags, handles and buffer positions and releases both native
	 * detectors even if a destroy call throws, so a later prepare starts from a clean state.
	 */
	public void release() {
		try {
			if (mFilter != null) {
				mFilter.destroy();
			}
			if (defaultFilter2D != null){
				defaultFilter2D.destroy();
				defaultFilter2D = null;
			}
			if (gpuImageFaceReshapeFilter != null){
				gpuImageFaceReshapeFilter.destroy();
				gpuImageFaceReshapeFilter = null;
			}
			if (gpuImageFilterGroup2D != null){
				gpuImageFilterGroup2D.destroy();
				gpuImageFilterGroup2D = null;
			}
			if (atomGpuImageFilter != null){
				atomGpuImageFilter.destroy();
				atomGpuImageFilter = null;
			}
			if (atomGpuImageFilter2D != null){
				atomGpuImageFilter2D.destroy();
				atomGpuImageFilter2D = null;
			}

			if (glImageDynamicStickerFilter != null) {
				glImageDynamicStickerFilter.destroy();
				glImageDynamicStickerFilter = null;
			}
			if (atomFaceReshapeFilter != null) {
				atomFaceReshapeFilter.destroy();
				atomFaceReshapeFilter = null;
			}

			if (atomIfImageLookupFilter != null) {
				atomIfImageLookupFilter.destroy();
				atomIfImageLookupFilter = null;
			}
			if (gpuImageHueFilter != null) {
				gpuImageHueFilter.destroy();
				gpuImageHueFilter = null;
			}

			if (atomStretchFilter2D != null) {
				atomStretchFilter2D.destroy();
				atomStretchFilter2D = null;
			}

			if (atomWaistFilter != null) {
				atomWaistFilter.destroy();
				atomWaistFilter = null;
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
			if (mSensorUtil != null) {
				mSensorUtil.unregisterListener();
			}
			mSensorUtil = null;
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			isInit = false;
			isPrepare = false;
			listner = null;
			mFilter = null;
			defaultFilter2D = null;
			gpuImageFilterGroup2D = null;
			mEglCore = null;
			offscreenSurface = null;
			mTextureId = -1;
			// Rewinds the shared buffers so that later reads start from the first element.
			if (mGLCubeBuffer != null) {
				mGLCubeBuffer.position(0);
			}
			if (mGLTextureBuffer != null) {
				mGLTextureBuffer.position(0);
			}
			Log.i(TAG, "release img render completed");
			releaseFaceDetect();
			releaseSimplePose();
		}
	}

	/**
	 * True only when the user's anamorphic lens setting is on; prepare then stretches one side by
	 * the camera coefficient.
	 */
	private boolean isNeedAdjustHeight() {
		if (Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens) {
			return true;
		}
		return false;
	}

	private SensorEventUtil mSensorUtil;

	/**
	 * -1 marks no live native face detector; releaseFaceDetect checks for it and restores it.
	 */
	private long faceDetectCnnHandler = -1;

	/**
	 * Same convention for the pose detector handle.
	 */
	private long simpleCnnHandler = -1;

	/**
	 * Releases any earlier handle first so that calling prepare again does not keep two native
	 * detectors alive; the sensor helper is shared with pose detection.
	 */
	private long initFaceDetect() {
		Log.d(TAG, "initFaceDetect: ");
		releaseFaceDetect();
		faceDetectCnnHandler = CNNUtils.faceLandmarkinit(BrilevexApp.getContext().getAssets());

		if (mSensorUtil == null) {
			mSensorUtil = new SensorEventUtil(BrilevexApp.getContext());
		}
		return faceDetectCnnHandler;
	}

	/**
	 * Detects on the bitmap at its own size, ignoring the width and height arguments, and passes
	 * height before width to internalTrackFace.
	 */
	private void detectFace(Bitmap srcBitmap, int width, int height) {

		Log.d(TAG, "detectFace: start , " + srcBitmap.getWidth() + " , " + srcBitmap.getHeight());

		Bitmap resultBitmap = srcBitmap;

		Log.d(TAG, "detectFace: resultBitmap.getWidth() = " + resultBitmap.getWidth() + " , resultBitmap.getHeight() = " + resultBitmap.getHeight());

		FaceLandMarkResult[] faceLandMarkResults = CNNUtils.facelandmarkdetectNew(faceDetectCnnHandler, resultBitmap, resultBitmap.getWidth(), resultBitmap.getHeight());

		Log.d(TAG, "detectFace: faceLandMarkResults = " + faceLandMarkResults);

		if (faceLandMarkResults == null) {
			return;
		}
		Log.d(TAG, "detectFace: faceLandMarkResults.length = " + faceLandMarkResults.length);

		internalTrackFace(faceLandMarkResults, resultBitmap.getHeight(), resultBitmap.getWidth());
	}

	/**
	 * Safe to call repeatedly, because the handle is reset to -1 after the native release.
	 */
	private void releaseFaceDetect() {
		Log.d(TAG, "releaseFaceDetect: faceDetectCnnHandler = " + faceDetectCnnHandler);
		if (faceDetectCnnHandler != -1) {
			CNNUtils.faceLandmarkrelease(faceDetectCnnHandler);
			faceDetectCnnHandler = -1;
		}
	}

	/**
	 * Draws a green rounded box per face and a red dot with its index per keypoint over a copy of
	 * src, then writes the result through saveBitmap.
	 */
	private void drawCanvas(Bitmap src, FaceLandMarkResult[] mFaceLandMarkResults) {

		Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawBitmap(src, 0, 0, paint);

		if (mFaceLandMarkResults != null) {
			RectF rectF = new RectF();
			Log.d(TAG, "drawCanvas: mFaceLandMarkResults.length = " + mFaceLandMarkResults.length);
			for (int i = 0; i < mFaceLandMarkResults.length; i++) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.GREEN);
				if (mFaceLandMarkResults[i] != null && mFaceLandMarkResults[i].faceInfo != null) {
					Log.d(TAG, "drawCanvas: mFaceLandMarkResults[" + i + "].faceInfo.toString() = " + mFaceLandMarkResults[i].faceInfo.toString());
					rectF.set(mFaceLandMarkResults[i].faceInfo.x, mFaceLandMarkResults[i].faceInfo.y, mFaceLandMarkResults[i].faceInfo.x + mFaceLandMarkResults[i].faceInfo.w, mFaceLandMarkResults[i].faceInfo.y + mFaceLandMarkResults[i].faceInfo.h);
					canvas.drawRoundRect(rectF, 10, 10, paint);

					if (mFaceLandMarkResults[i] != null && mFaceLandMarkResults[i].keyPoints != null) {
						Log.d(TAG, "drawCanvas: mFaceLandMarkResults[" + i + "].keyPoints.length = " + mFaceLandMarkResults[i].keyPoints.length);
						for (int q = 0; q < mFaceLandMarkResults[i].keyPoints.length; q++) {
							paint.setColor(Color.RED);
							paint.setStyle(Paint.Style.FILL);
							canvas.drawCircle(mFaceLandMarkResults[i].keyPoints[q].x, mFaceLandMarkResults[i].keyPoints[q].y, 5, paint);
							paint.setColor(Color.GREEN);
							paint.setTextSize(30);
							DecimalFormat decimalFormat = new DecimalFormat("#.##");
							canvas.drawText(q + "", mFaceLandMarkResults[i].keyPoints[q].x, mFaceLandMarkResults[i].keyPoints[q].y, paint);
						}
					}
				}
			}
		}

		saveBitmap(result);
	}

	/**
	 * Rotation as passed to prepare, before the picture-degree branch may reset the local copy.
	 */
	private int mRotation;

	// callers pass the bitmap height first, then its width
	private synchronized void internalTrackFace(FaceLandMarkResult[] mFaceLandMarkResults, int width, int height) {
		try {
			FaceTrackParam param = FaceTrackParam.getInstance();
			// With no results, the face count is cleared and the callback still fires, so
			// listeners always see completion.
			if (mFaceLandMarkResults == null || mFaceLandMarkResults.length == 0) {
				Log.e(TAG, "internalTrackFace: faceLandMarkResults = " + mFaceLandMarkResults);
				LandmarkEngineImage.getInstance().setFaceSize(0);
				if (param.trackerCallback != null) {
					param.trackerCallback.onTrackingFinish();
				}
				return;
			}

			int orientation;
			// The sensor orientation is used only while preview tracking; still images use 0.
			if (param.previewTrack) {
				orientation = mSensorUtil.orientation;
			} else {
				orientation = 0;
			}
			int rotation = param.rotateAngle;

			Log.d(TAG, "internalTrackFace: orientation = " + orientation + " , rotation = " + rotation);
			LandmarkEngineImage.getInstance().setOrientation(orientation);
			LandmarkEngineImage.getInstance().setNeedFlip(false);

			// nFaceCount counts every result, including rejected ones; the size is forced to 0
			// below only when no face passed.
			int nFaceCount = 0;
			boolean hasValidFace = false;
			if (null != mFaceLandMarkResults && mFaceLandMarkResults.length > 0) {
				nFaceCount = mFaceLandMarkResults.length;
				for (int i = 0; i < mFaceLandMarkResults.length; i++) {
					FaceLandMarkResult oneFaceLandMarkResult = mFaceLandMarkResults[i];
					Log.d(TAG, "internalTrackFace: width  = " + width + " , height = " + height + " , " + oneFaceLandMarkResult.faceInfo);
					if (oneFaceLandMarkResult.keyPoints == null || oneFaceLandMarkResult.keyPoints.length < 106) {
						Log.w(TAG, "internalTrackFace: faceLandMarkResult.keyPoints = " + oneFaceLandMarkResult.keyPoints);
						continue;
					}
					if (oneFaceLandMarkResult.faceInfo == null) {
						Log.w(TAG, "internalTrackFace: " + oneFaceLandMarkResult);
						continue;
					}
					if (oneFaceLandMarkResult.faceInfo.score < 0.9f) {
						Log.w(TAG, "internalTrackFace: " + oneFaceLandMarkResult);
						continue;
					}
					OneFace oneFace = LandmarkEngineImage.getInstance().getOneFace(i);
					oneFace.pitch = 0;
					oneFace.yaw = 0;
					oneFace.confidence = 1.0f;
					boolean flip;
					if (param.previewTrack) {
						flip = param.isBackCamera;
					} else {
						flip = false;
					}
					// Allocates two floats per keypoint, as x then y.
					if (oneFace.vertexPoints == null
							|| oneFace.vertexPoints.length != oneFaceLandMarkResult.keyPoints.length) {
						oneFace.vertexPoints = new float[oneFaceLandMarkResult.keyPoints.length * 2];
					}
					// Roll comes from the angle of the vector from point 104 to point 105, minus
					// pi, then a camera- and rotation-dependent offset. Example: with 105 straight
					// below 104, atan2 gives pi/2 and dist is -pi/2; for the back camera at
					// rotation 0, adding 90 degrees gives 0, so roll is 0.
					FaceKeyPoint noseTip = oneFaceLandMarkResult.keyPoints[104];
					FaceKeyPoint chinCenter = oneFaceLandMarkResult.keyPoints[105];
					double dist = Math.atan2((chinCenter.y - noseTip.y), (chinCenter.x - noseTip.x));
					dist = dist - Math.PI;//旋转角度
					if (param.isBackCamera) {//后摄
						if (rotation == 0) {
							oneFace.roll = -(float) ((float) dist + (rotation + 90) * Math.PI / 180);
						} else if (rotation == 180) {
							oneFace.roll = -(float) ((float) dist + (rotation + 90) * Math.PI / 180);
						} else {
							oneFace.roll = -(float) ((float) dist + (rotation + 270) * Math.PI / 180);
						}
					} else {
						if (rotation == 0) {
							oneFace.roll = -(float) ((float) dist + (rotation - 90) * Math.PI / 180);
						} else if (rotation == 180) {
							oneFace.roll = -(float) ((float) dist + (rotation + 270) * Math.PI / 180);
						} else {
							oneFace.roll = -(float) ((float) dist + (rotation - 270) * Math.PI / 180);
						}
					}
					for (int j = 0; j < oneFaceLandMarkResult.keyPoints.length; j++) {
						float valueX = (float) oneFaceLandMarkResult.keyPoints[j].x / height * 2 - 1;
						float valueY = -((float) oneFaceLandMarkResult.keyPoints[j].y / width * 2 - 1);
						float[] touch = {valueX, valueY};
						if (param.previewTrack) {
							if (flip) {
								oneFace.vertexPoints[j * 2] = touch[0];
							} else {
								oneFace.vertexPoints[j * 2] = touch[0];
							}
						} else {
							oneFace.vertexPoints[j * 2] = touch[0];
						}
						oneFace.vertexPoints[j * 2 + 1] = touch[1];
					}
					LandmarkEngineImage.getInstance().putOneFace(i, oneFace);
					hasValidFace = true;
				}
			}
			LandmarkEngineImage.getInstance().setFaceSize(nFaceCount);
			if (!hasValidFace) {
				LandmarkEngineImage.getInstance().setFaceSize(0);
			}
			if (param.trackerCallback != null) {
				param.trackerCallback.onTrackingFinish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes a quality-100 JPEG named with the current time into ATOM2/test on external storage;
	 * failures are only logged.
	 */
	private void saveBitmap(Bitmap bitmap) {
		{
			File f = new File(Environment.getExternalStorageDirectory() + "/ATOM2/test/" + System.currentTimeMillis() + "_test.jpg");
			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			FileOutputStream fOut = null;
			try {
				fOut = new FileOutputStream(f);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				fOut.flush();
				fOut.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same pattern as initFaceDetect, for the body-pose detector.
	 */
	private long initSimplePose() {
		Log.d(TAG, "initFaceDetect: ");
		releaseSimplePose();
		simpleCnnHandler = CNNUtils.simplePoseInit(BrilevexApp.getContext().getAssets());

		if (mSensorUtil == null) {
			mSensorUtil = new SensorEventUtil(BrilevexApp.getContext());
		}
		return simpleCnnHandler;
	}

	/**
	 * Mirrors detectFace: detects at the bitmap's own size and passes height before width to
	 * internalSimplePose.
	 */
	private void detectSimple(Bitmap srcBitmap, int width, int height) {

		Log.d(TAG, "detectSimple: start , " + srcBitmap.getWidth() + " , " + srcBitmap.getHeight());

		Bitmap resultBitmap = srcBitmap;

		Log.d(TAG, "detectSimple: resultBitmap.getWidth() = " + resultBitmap.getWidth() + " , resultBitmap.getHeight() = " + resultBitmap.getHeight());

		SimplePoseResult[] simplePoseResults = CNNUtils.simplePoseUpdateNew(simpleCnnHandler, resultBitmap, resultBitmap.getWidth(), resultBitmap.getHeight());

		Log.d(TAG, "detectSimple: simplePoseResults = " + simplePoseResults);

		if (simplePoseResults == null) {
			return;
		}
		Log.d(TAG, "detectSimple: simplePoseResults.length = " + simplePoseResults.length);

		internalSimplePose(simplePoseResults, resultBitmap.getHeight(), resultBitmap.getWidth());
	}

	private void releaseSimplePose() {
		Log.d(TAG, "releaseSimplePose: simpleCnnHandler = " + simpleCnnHandler);
		if (simpleCnnHandler != -1) {
			CNNUtils.simplePoseRelease(simpleCnnHandler);
			simpleCnnHandler = -1;
		}
	}

	/**
	 * Overlay of each pose box and numbered points, saved through saveBitmap.
	 */
	private void drawCanvas(Bitmap src, SimplePoseResult[] simplePoseResults) {

		Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(result);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		canvas.drawBitmap(src, 0, 0, paint);

		if (simplePoseResults != null) {
			RectF rectF = new RectF();
			Log.d(TAG, "drawCanvas: simplePoseResults.length = " + simplePoseResults.length);
			for (int i = 0; i < simplePoseResults.length; i++) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(Color.GREEN);
				if (simplePoseResults[i] != null && simplePoseResults[i].simplePoseBoxInfo != null) {
					Log.d(TAG, "drawCanvas: simplePoseResults[" + i + "].simplePoseBoxInfo.toString() = " + simplePoseResults[i].simplePoseBoxInfo.toString());
					rectF.set(simplePoseResults[i].simplePoseBoxInfo.x1, simplePoseResults[i].simplePoseBoxInfo.y1, simplePoseResults[i].simplePoseBoxInfo.x2, simplePoseResults[i].simplePoseBoxInfo.y2);
					canvas.drawRoundRect(rectF, 10, 10, paint);

					if (simplePoseResults[i] != null && simplePoseResults[i].simplePosePoints != null) {
						Log.d(TAG, "drawCanvas: simplePoseResults[" + i + "].simplePosePoints.length = " + simplePoseResults[i].simplePosePoints.length);
						for (int q = 0; q < simplePoseResults[i].simplePosePoints.length; q++) {
							paint.setColor(Color.RED);
							paint.setStyle(Paint.Style.FILL);
							canvas.drawCircle(simplePoseResults[i].simplePosePoints[q].x, simplePoseResults[i].simplePosePoints[q].y, 5, paint);
							paint.setColor(Color.GREEN);
							paint.setTextSize(30);
							DecimalFormat decimalFormat = new DecimalFormat("#.##");
							canvas.drawText(q + "", simplePoseResults[i].simplePosePoints[q].x, simplePoseResults[i].simplePosePoints[q].y, paint);
						}
					}
				}
			}
		}

		saveBitmap(result);
	}

	/**
	 * Reused by getPointFs on every call, so each result must be copied out before the next body
	 * is processed.
	 */
	private PointF[] resultPointFs;

	// callers pass the bitmap height first, then its width
	private synchronized void internalSimplePose(SimplePoseResult[] simplePoseResults, int width, int height) {
		try {
			if (simplePoseResults == null || simplePoseResults.length == 0) {
				Log.e(TAG, "internalTrackFace: simplePoseResults = " + simplePoseResults);
				LandmarkEngineWaist.getInstance().setObjectSize(0, 1);
				return;
			}

			int nFaceCount = 0;
			if (null != simplePoseResults && simplePoseResults.length > 0) {
				for (int i = 0; i < simplePoseResults.length; i++) {
					SimplePoseResult simplePoseResult = simplePoseResults[i];
					if (simplePoseResult.simplePosePoints == null || simplePoseResult.simplePosePoints.length < 17) {
						Log.w(TAG, "internalSimplePose: simplePoseResult.simplePosePoints = " + simplePoseResult.simplePosePoints);
						continue;
					}

					if (!hasSimplePosePoints(simplePoseResult.simplePosePoints)) {
						Log.w(TAG, "internalSimplePose: hasSimplePosePoints ------ ");
						continue;
					}

					OneFace oneFace = LandmarkEngineWaist.getInstance().getOneFace(nFaceCount, 1);
					oneFace.pitch = 0;
					oneFace.yaw = 0;
					oneFace.confidence = 1.0f;
					// Slots 0–23 hold the 12 torso points and slots 24–31 hold the four corners,
					// which is why 32 floats are allocated.
					if (oneFace.vertexPoints == null || oneFace.vertexPoints.length != 16) {
						oneFace.vertexPoints = new float[32];
					}

					PointF[] pointFS = getPointFs(simplePoseResult.simplePosePoints);

					for (int j = 0; j < pointFS.length; j++) {
						float valueX = (float) pointFS[j].x / height * 2 - 1;
						float valueY = -((float) pointFS[j].y / width * 2 - 1);
						float[] touch = {valueX, valueY};

						oneFace.vertexPoints[j * 2] = touch[0];
						oneFace.vertexPoints[j * 2 + 1] = touch[1];
					}

					// image corners in normalized coordinates
					oneFace.vertexPoints[24] = -1;
					oneFace.vertexPoints[25] = -1;

					oneFace.vertexPoints[26] = 1;
					oneFace.vertexPoints[27] = -1;

					oneFace.vertexPoints[28] = -1;
					oneFace.vertexPoints[29] = 1;

					oneFace.vertexPoints[30] = 1;
					oneFace.vertexPoints[31] = 1;

					// Only accepted bodies are counted, and each is stored in the next free slot.
					LandmarkEngineWaist.getInstance().putOneFace(nFaceCount, oneFace, 1);

					nFaceCount++;
				}
			}
			LandmarkEngineWaist.getInstance().setObjectSize(nFaceCount, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Requires more than 16 points, hips 11 and 12 lower than shoulders 5 and 6, and the same
	 * left–right order at both hips and shoulders. Example: 5 at (100,200), 6 at (200,200), 11 at
	 * (110,400) and 12 at (190,400) passes; if 12 were left of 11 while 6 stayed right of 5, the
	 * crossed torso is rejected.
	 */
	private boolean hasSimplePosePoints(SimplePosePoint[] simplePosePoints) {
		Log.d(TAG, "hasSimplePosePoints: simplePosePoints.length = " + simplePosePoints.length);
		if (simplePosePoints.length > 16) {
			Log.d(TAG, "hasSimplePosePoints: simplePosePoints[5] = " + simplePosePoints[5].toString());
			Log.d(TAG, "hasSimplePosePoints: simplePosePoints[6] = " + simplePosePoints[6].toString());
			Log.d(TAG, "hasSimplePosePoints: simplePosePoints[11] = " + simplePosePoints[11].toString());
			Log.d(TAG, "hasSimplePosePoints: simplePosePoints[12] = " + simplePosePoints[12].toString());
			// hips below shoulders, with both sides ordered the same way
			if (simplePosePoints[12].y > simplePosePoints[6].y
					&& simplePosePoints[11].y > simplePosePoints[5].y
					&& simplePosePoints[12].x > simplePosePoints[11].x
					&& simplePosePoints[6].x > simplePosePoints[5].x) {
				return true;
			}
			if (simplePosePoints[12].y > simplePosePoints[6].y
					&& simplePosePoints[11].y > simplePosePoints[5].y
					&& simplePosePoints[12].x < simplePosePoints[11].x
					&& simplePosePoints[6].x < simplePosePoints[5].x) {
				return true;
			}
		}


		return false;
	}

	/**
	 * Derives a 12-point torso grid from shoulders 5 and 6 and hips 11 and 12. Points 3–5 lie one
	 * third of the way from the hips up toward the shoulders, points 6–8 one third down from the
	 * shoulders, and points 1, 4, 7 and 10 are midpoints. Example: with 5.y = 200 and 11.y = 500,
	 * point 3 has y = 400 and point 6 has y = 300.
	 */
	private PointF[] getPointFs(SimplePosePoint[] simplePosePoints) {
		if (resultPointFs == null) {
			resultPointFs = new PointF[12];
			for (int i = 0; i < resultPointFs.length; i++) {
				resultPointFs[i] = new PointF();
			}
		}

		resultPointFs[0].set(simplePosePoints[11].x, simplePosePoints[11].y);
		resultPointFs[2].set(simplePosePoints[12].x, simplePosePoints[12].y);
		resultPointFs[9].set(simplePosePoints[5].x, simplePosePoints[5].y);
		resultPointFs[11].set(simplePosePoints[6].x, simplePosePoints[6].y);

		resultPointFs[1].set((simplePosePoints[11].x + simplePosePoints[12].x) / 2.0f, simplePosePoints[12].y);
		resultPointFs[3].set(simplePosePoints[11].x, simplePosePoints[11].y - (simplePosePoints[11].y - simplePosePoints[5].y) / 3.0f);
		resultPointFs[4].set((simplePosePoints[11].x + simplePosePoints[12].x) / 2.0f, simplePosePoints[11].y - (simplePosePoints[11].y - simplePosePoints[5].y) / 3.0f);
		resultPointFs[5].set(simplePosePoints[12].x, simplePosePoints[12].y - (simplePosePoints[12].y - simplePosePoints[6].y) / 3.0f);
		resultPointFs[6].set(simplePosePoints[11].x, simplePosePoints[5].y + (simplePosePoints[11].y - simplePosePoints[5].y) / 3.0f);
		resultPointFs[7].set((simplePosePoints[11].x + simplePosePoints[12].x) / 2.0f, simplePosePoints[5].y + (simplePosePoints[11].y - simplePosePoints[5].y) / 3.0f);
		resultPointFs[8].set(simplePosePoints[12].x, simplePosePoints[6].y + (simplePosePoints[12].y - simplePosePoints[6].y) / 3.0f);
		resultPointFs[10].set((simplePosePoints[5].x + simplePosePoints[6].x) / 2.0f, simplePosePoints[5].y);

		return resultPointFs;
	}

	/**
	 * Callback type stored by prepare; it receives a bitmap together with two texture ids.
	 */
	public interface ImgRenderListner {

		void onImgRendered(Bitmap bitmap, int texture, int textureId);
	}
}
