/*
 * Keeps a downscaled, blurred snapshot of a supplied root view's content behind this layout and
 * paints it as a rounded-corner background. setRootView (or a deferred first layout) sizes an
 * off-screen bitmap and canvas, whose matrix maps the root's coordinates onto this view's area at
 * one eighth scale. A pre-draw listener then redraws the root into that canvas before each frame
 * and passes the bitmap to BlurUtils, unless an animation flag is set. onDraw scales the bitmap
 * back up, clips it to rounded corners and can tint it with an overlay color. Attach and detach
 * events register and remove the listener and create or release the BlurUtils instance.
 */
package com.brilevex.atom2.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.brilevex.atom2.utils.BlurUtils;

public class BackGroundBlurView extends LinearLayout {
    private static final String TAG = "CircleImageView";
    /**
     * The snapshot bitmap is this many times smaller than the view in each direction, before
     * rounding.
     */
    private static final float DEFAULT_SCALE_FACTOR = 8f;
    /**
     * Bitmap sides are rounded up to a multiple of this value, see roundSize.
     */
    private static final int ROUNDING_VALUE = 64;
    private static final int TRANSPARENT = 0;
    public Context mContext;

    private final float scaleFactor = DEFAULT_SCALE_FACTOR;
    private Bitmap internalBitmap;
    private View blurView;
    private boolean blurEnabled;
    private Canvas internalCanvas;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Drawable frameClearDrawable;
    private BlurUtils blurUtils;
    private int blurRadius;

    private int measuredWidth;
    private int measuredHeight;
    private float mScale;
    private int mRadius = 300;
    /**
     * Ratio of unrounded to rounded bitmap side, so that scaling by scaleFactor times this factor
     * maps the bitmap exactly onto the view.
     */
    private float roundingWidthScaleFactor = 1f;
    private float roundingHeightScaleFactor = 1f;

    private ViewGroup rootView;
    private final int[] rootLocation = new int[2];
    private final int[] blurViewLocation = new int[2];
    public BackGroundBlurView(Context context)
    {
        super(context);
        this.mContext = context;

        initAttributeSet(null, 0);
    }

    public BackGroundBlurView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.mContext = context;

        initAttributeSet(attrs, 0);
    }

    public BackGroundBlurView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.mContext = context;


        initAttributeSet(attrs, defStyle);
    }

    /**
     * While true, the pre-draw listener skips refreshing the blur and the last bitmap is shown as
     * is.
     */
    private boolean AnimationDoing = false;

    public void setAnimationDoing(boolean animationDoing) {
        AnimationDoing = animationDoing;
    }

    private void initAttributeSet(AttributeSet attrs, int defStyle)
    {
        blurRadius = 20;
    }
    private int mOverlayColor = TRANSPARENT;
    private boolean needColor;
    public void setOverlayColor(int overlayColor) {
        mOverlayColor = overlayColor;
        // 开启color
        needColor = true;
        invalidate();
    }
    @Override
    protected void onDraw(Canvas canvas)
    {

        // rootView.draw(internalCanvas) also draws this view into the snapshot, and returning here
        // keeps the view from painting its own bitmap into itself.
        if (canvas == internalCanvas) {
            return;
        }
        canvas.save();
        Path  path =  new Path();
        float lf = 0;
        float tf = 0 ;
        float rf = getWidth();
        float bf = getHeight();
        float rxf = 30, ryf= 30;
        // Clips to the full view bounds with 30 px corner radii.
        path.addRoundRect(lf, tf, rf, bf,  rxf, ryf,  Path.Direction.CCW);
        canvas.clipPath(path);

        // With a 1080 px wide view the bitmap is 192 px wide and the factor is 8 * 135/192 =
        // 5.625, so 192 * 5.625 = 1080 and the bitmap exactly covers the width.
        canvas.scale(scaleFactor * roundingWidthScaleFactor, scaleFactor * roundingHeightScaleFactor);
        canvas.drawBitmap(internalBitmap, 0, 0, mPaint);

        if (needColor) {
            canvas.drawColor(mOverlayColor);
        }
        canvas.restore();
        // Runs after restore, so it draws without the clip and the scale.
        super.onDraw(canvas);

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
        init(measuredWidth, measuredHeight);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setBlurAutoUpdateInternal(false);
        if (blurUtils != null) {
            blurUtils.onDestroy();
            blurUtils = null;
        }
        // blurView is set only by setRootView. The posted call removes the listener once more,
        // after any work already queued on the view.
        blurView.post(new Runnable() {
            @Override
            public void run() {
                setBlurAutoUpdateInternal(false);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(blurUtils == null) {
            blurUtils = new BlurUtils(mContext);
        }
        if (!isHardwareAccelerated()) {
            Log.e(TAG, "BlurView can't be used in not hardware-accelerated window!");
        } else {
            // The listener is added from a posted task, so it is registered after the current
            // message finishes.
            blurView.post(new Runnable() {
                @Override
                public void run() {
                    setBlurAutoUpdateInternal(true);
                }
            });

        }

    }


    /**
     * A width or height of 0 downscales to 0, and any positive size gives at least 1.
     */
    private boolean isZeroSized(int width, int height) {
        return downScaleSize(height) == 0 || downScaleSize(width) == 0;
    }

    private int downScaleSize(float realSize) {
        return (int) Math.ceil(realSize / scaleFactor);
    }


    public void setBlurRadius(int radius) {
        blurRadius = radius;

    }

    public void setFrameClearDrawable(Drawable windowBackground) {
        this.frameClearDrawable = windowBackground;

    }

    /**
     * Must be called before the blur can work, since it sets blurView and rootView. If the view
     * has no measured size yet, bitmap creation waits for the next layout pass.
     */
    public void setRootView(ViewGroup rootView) {
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();


        blurView = this;
        this.rootView = rootView;

        if (isZeroSized(measuredWidth, measuredHeight)) {
            deferBitmapCreation();
        } else {
            init(measuredWidth, measuredHeight);

        }

    }

    private void deferBitmapCreation(){
        // The listener removes itself at its first call, so init runs once with the size measured
        // in that layout.
        blurView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    blurView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    legacyRemoveOnGlobalLayoutListener();
                }

                int measuredWidth = blurView.getMeasuredWidth();
                int measuredHeight = blurView.getMeasuredHeight();
                init(measuredWidth, measuredHeight);
            }

            @SuppressWarnings("deprecation")
            void legacyRemoveOnGlobalLayoutListener(){
                //noinspection deprecation
                blurView.getViewTreeObserver().removeGlobalOnLayoutListener( this );
            }
        });
    }


    void init(int measuredWidth, int measuredHeight){

        // With no usable size the blur is turned off and setWillNotDraw(true) lets the framework
        // skip onDraw.
        if (isZeroSized(measuredWidth, measuredHeight)) {
            blurEnabled = false;
            blurView.setWillNotDraw(true);
            setBlurAutoUpdateInternal(false);
            return;
        } else {
            blurEnabled = true;
        }

        blurView.setWillNotDraw(false);
        allocateBitmap(measuredWidth, measuredHeight);
        internalCanvas = new Canvas(internalBitmap);
        // The canvas is created on the newly allocated bitmap, so its matrix is set up fresh on
        // each init.
        setBlurAutoUpdateInternal(true);
        setupInternalCanvasMatrix();
    }

    void setBlurAutoUpdateInternal(boolean enable) {
        // Removing first means the listener is never registered twice, whatever the earlier state.
        blurView.getViewTreeObserver().removeOnPreDrawListener(drawListener);
        if (enable) {
            blurView.getViewTreeObserver().addOnPreDrawListener(drawListener);
        }
    }

    private final ViewTreeObserver.OnPreDrawListener drawListener = new ViewTreeObserver.OnPreDrawListener(){
        @Override
        public boolean onPreDraw() {
            if(!AnimationDoing) {
                updateBlur();
            }
            // Returning true lets the current frame go on drawing.
            return true;
        }
    };

    private void allocateBitmap(int measuredWidth, int measuredHeight) {
        int bitmapWidth = downScaleSize(measuredWidth);
        int bitmapHeight = downScaleSize(measuredHeight);
        int roundedWidth = roundSize(bitmapWidth);
        int roundedHeight = roundSize(bitmapHeight);

        roundingHeightScaleFactor = (float) bitmapHeight / roundedHeight;
        roundingWidthScaleFactor = (float) bitmapWidth / roundedWidth;

        internalBitmap = Bitmap.createBitmap(roundedWidth, roundedHeight, Bitmap.Config.ARGB_8888);
    }

    private int roundSize(int size) {
        if (size % ROUNDING_VALUE == 0) {
            return size;
        }
        // For example, 135 % 64 = 7, giving 135 - 7 + 64 = 192.
        return (size - (size % ROUNDING_VALUE) + ROUNDING_VALUE);
    }

    private void setupInternalCanvasMatrix() {
        rootView.getLocationOnScreen(rootLocation);
        blurView.getLocationOnScreen(blurViewLocation);

        int left = blurViewLocation[0] - rootLocation[0];
        int top = blurViewLocation[1] - rootLocation[1];

        float scaleFactorHorizontal = scaleFactor * roundingWidthScaleFactor;
        float scaleFactorVertical = scaleFactor * roundingHeightScaleFactor;

        // The canvas maps a root point x to (x - left) / scaleFactorHorizontal, so the root
        // content at this view's left edge lands at bitmap x 0. With left = 100 and factor 5.625,
        // root x 100 maps to 0 and root x 662.5 maps to 100.
        float dx = -(left / scaleFactorHorizontal);
        float dy= -(top / scaleFactorVertical);
        internalCanvas.translate(dx, dy);
        internalCanvas.scale(1 / scaleFactorHorizontal, 1 / scaleFactorVertical);

    }

    void updateBlur() {
        if(!blurEnabled){
            return;
        }

        // Without a clear drawable the old frame is erased to transparent. Otherwise the drawable
        // is painted over it as the backdrop.
        if (frameClearDrawable == null) {
            internalBitmap.eraseColor(TRANSPARENT);
        } else {
            frameClearDrawable.draw(internalCanvas);
        }


        try {
            rootView.draw(internalCanvas);


        } catch (Exception e) {
            // A failed root draw is only logged, and the bitmap is still blurred with whatever was
            // drawn.
            e.printStackTrace();
        }

        blurAndSave();
    }


    private void blurAndSave() {
        // The bitmap that blur returns replaces the snapshot that onDraw paints.
        internalBitmap = blurUtils.blur(internalBitmap, blurRadius);
    }
}
