/*
 * Custom overlay View over the camera preview that draws face boxes, object-tracking and
 * object-detection boxes, a grid, and a tap-to-focus animation with an exposure-compensation bar,
 * and turns touches into actions. Touches flow through onTouchEvent: ACTION_DOWN records the
 * anchor point, ACTION_MOVE either moves the compensation knob or rubber-bands a tracking
 * rectangle, and ACTION_UP commits a track, picks a detection box, selects a face or requests
 * focus through the listener interfaces. Callers push results in through setface, drawObjectRect,
 * drawObjectDetectRect and drawGesturesRect; each updates fields and calls postInvalidate, and
 * onDraw repaints from that shared state. The focus animation runs on SurfaceHandler:
 * MSG_POSTINVALIDATE repeatedly calls onFrameAvailable to resize the circles, and a delayed
 * MSG_CLEAR_FOCUS_ROUND resets the focus and compensation state. Surface size and
 * exposure-compensation limits are read from Atom2Account.
 */
package com.brilevex.atom2.encoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.brilevex.atom2.R;
import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.encoder.preview_thread.PreviewThread;
import com.brilevex.atom2.helper.GesturesInfo;
import com.brilevex.snoppaeditor.utils.CameraFace;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.common.utils.FaceLandMarkResult;
import com.brilevex.common.utils.SimplePoseResult;
import com.zeusee.main.hyperlandmark.jni.landmark.LandmarkEngine;

/**
 * Most mutators end in postInvalidate rather than invalidate, which the platform allows from any
 * thread; the actual drawing happens only in onDraw.
 */
public class ControlView extends View {
    private final static String TAG = "ControlView";

    /**
     * Message code that resets the focus circles and compensation state; scheduled 1 s or 4 s
     * after focus events and removed before each reschedule, so only the latest delay counts.
     */
    private final static int MSG_CLEAR_FOCUS_ROUND = 1;
    /**
     * Message code that drives the focus animation: handling it calls onFrameAvailable, which
     * sends this code again, forming a repaint loop through the handler's queue.
     */
    private final static int MSG_POSTINVALIDATE = 2;

    private Context mContext;
    private boolean hasconnect;
    /**
     * 最多检测人脸个数
     */
    private int maxFace = 0;
    private FaceLandMarkResult[] mFaceLandMarkResults;
    private SimplePoseResult[] mSimplePoseResults;
    /**
     * Face picked by tapping; id -1 means no id is held, and a zero-width or zero-height rect
     * means no box, in which case startTrackAndRecorder seeds it from faceList[0].
     */
    private CameraFace selectedFace;


    private boolean isShowFaceRect = false;
    private boolean isShowObjectRect = false;
    /**
     * Latched from isShowObjectRect on each ACTION_DOWN and read during ACTION_MOVE.
     */
    private boolean isDownObject = false; // 目标检测启动标记为true之后才放开检测跟踪的操作
    private boolean isDrawObjectInFaveMode = false;   // 是否画了目标跟踪框
    /**
     * 0 means no focus round is shown; onDraw checks it before drawing the circles and the bar.
     */
    private long start_focus_time = 0;//开始聚焦的时间戳
    private Point start_focus_point = new Point();//开始聚焦的点
    private Paint mPaint = new Paint();
    private boolean isSelectedFaceRect = false;
    private boolean isClickInId = true;

    private float focusRoundRadius = 0;    //聚焦  大圆的半径
    private float focusRoundRadius_Orange = 0;  //聚焦  小圆的半径
    /**
     * Display density copied in init; it scales the 40 dp and 45 dp focus radii and the
     * compensation bar length.
     */
    private float scale;
    /**
     * Camera surface size, reread from Atom2Account on each ACTION_DOWN and in every drawCanvas
     * call, so the 5% thresholds and edge checks follow the current settings.
     */
    private CameraSize surfaceSize;
    /**
     * Absolute horizontal drag distance truncated to int; ACTION_UP returns early while it is 0.
     */
    private int offset;//x轴偏移量
    private float currentX;//当前坐标x位置
    private boolean isShowCompensation = false;  //是否为手动调节焦距曝光补偿
    private boolean isReadyChangeCompensation = false;  //是否准备手动调节焦距曝光补偿
    /**
     * Geometry of the compensation bar: start and stop are its end points and middle is the knob,
     * which moveFocusCompensation slides between them.
     */
    private CompensationInfo compensationInfo;
    private SurfaceHandler surfaceHandler;
    /**
     * Knob image; every recycle in this class is followed by setting it to null, so a null check
     * is enough before drawing.
     */
    private Bitmap compensationBitmap;
    /**
     * Set true once a compensation drag passes 50 px; reset on ACTION_UP and when the bar is
     * rebuilt.
     */
    private boolean isBitmapPress = false;
    /**
     * Touch point the bar was last laid out around; onOrientationChanged reuses it to rebuild the
     * bar for a new rotation.
     */
    private float initCompensationX;
    private float initCompensationY;
    /**
     * Last finger position passed to moveFocusCompensation, replayed after a rotation.
     */
    private float moveCompensationX;
    private float moveCompensationY;
    /**
     * 20 dp in pixels, e.g. 55 px at density 2.75. It is the corner-bracket arm length in
     * drawTrackFram, and twice it is both the minimum box side for brackets and the drag distance
     * ACTION_UP needs to commit a tracking box.
     */
    private final int frameleng = dip2px(20);
    /**
     * Runs from 0 to 1 along the bar; 0.5 means zero compensation.
     */
    private float progress;     //补偿当前进度
    /**
     * Max minus min exposure compensation, e.g. 12 and -12 give 24; stays 0 unless the range
     * crosses zero, and 0 makes every compensation gesture check fail.
     */
    private float compensationDuration = 0;   //补偿的时长


    // 目标跟踪操作
    private RectF objectRectF = new RectF(0, 0, 0, 0);
    /**
     * Rectangle being dragged out by the finger; drawn without the close icon and replaced by a
     * new empty RectF on each ACTION_UP.
     */
    private RectF objectCurrentRectF = new RectF(0, 0, 0, 0);
    /**
     * Empty rectangle drawn instead of face boxes that touch the surface edge.
     */
    private RectF zeroRectF = new RectF(0, 0, 0, 0);
    private OnObjectTrackListener onObjectTrackListener;
    private float downX, downY, moveX, moveY;
    /**
     * Close icon at the tracked box's top-right corner, decoded lazily by drawTrackFram;
     * clickObjectDetectRectF hit-tests it only once it exists.
     */
    private Bitmap trackBitmap;
    /**
     * Eight degenerate rects, each a line segment, that together form the corner marks of a square
     * around the focus point; see setFocusRect.
     */
    private RectF[] focusRectF;
    private RectF newRect;
    /**
     * Face boxes drawn by onDraw; setface stores the caller's array reference, and onDraw and
     * showFaceRect clear entries in place, so those clears reach the caller's objects.
     */
    private CameraFace[] faceList;

    /**
     * Grid segments stored as Rects whose (left, top) and (right, bottom) are the two end points
     * of a line.
     */
    private Rect[] lines;
    private boolean isDrawObjectDetectInfos; // 是否画目标检测框

    private CameraRender cameraRender; //相机渲染回调

    public void setCameraRender(CameraRender cameraRender) {
        this.cameraRender = cameraRender;
    }

    private ControlViewInterfaceLisener controlViewInterfaceLisener;
    /**
     * Number of leading faceList entries that are live; onDraw clears the rest before drawing.
     */
    private int faceCount;

    public CameraFace getSelectedFace() {
        return selectedFace;
    }

    public void setSelectedFace(CameraFace selectedFace) {
        this.selectedFace = selectedFace;
    }

    public boolean isDrawObjectInFaveMode() {
        return isDrawObjectInFaveMode;
    }

    public void setDrawObjectInFaveMode(boolean drawObjectInFaveMode) {
        isDrawObjectInFaveMode = drawObjectInFaveMode;
    }

    public boolean isSelectedFaceRect() {
        return isSelectedFaceRect;
    }

    public void setSelectedFaceRect(boolean selectedFaceRect) {
        isSelectedFaceRect = selectedFaceRect;
    }

    public boolean isClickInId() {
        return isClickInId;
    }

    public void setClickInId(boolean clickInId) {
        isClickInId = clickInId;
    }

    public CameraRender getCameraRender() {
        return cameraRender;
    }

    /**
     * Callbacks raised from touch handling: onFocus gets a tap point in view pixels, the
     * touch-down and touch-up pair brackets each gesture, and onDetectObjectAreaTooSmall fires
     * when a drag is long on only one axis.
     */
    public interface ControlViewInterfaceLisener {
        void onFocus(float x, float y);

        void onTouchDownGLView();

        void onTouchUpGLView();

        void onDetectObjectAreaTooSmall();
    }

    public void setControlViewInterfaceLisener(ControlViewInterfaceLisener controlViewInterfaceLisener) {
        this.controlViewInterfaceLisener = controlViewInterfaceLisener;
    }

    /**
     * 补偿信息对象
     */
    private class CompensationInfo {
        public float getStartX() {
            return startX;
        }

        public void setStartX(float startX) {
            this.startX = startX;
        }

        private float startX;
        private float startY;
        private float stopX;
        private float stopY;
        private float middleX;
        private float middleY;
        /**
         * Progress saved at the end of each compensation drag; moveFocusCompensation adds the new
         * drag offset to it, so successive drags accumulate.
         */
        private float progress = 0.5f;

        public float getStartY() {
            return startY;
        }

        public void setStartY(float startY) {
            this.startY = startY;
        }

        public float getStopX() {
            return stopX;
        }

        public void setStopX(float stopX) {
            this.stopX = stopX;
        }

        public float getStopY() {
            return stopY;
        }

        public void setStopY(float stopY) {
            this.stopY = stopY;
        }

        public float getMiddleX() {
            return middleX;
        }

        public void setMiddleX(float middleX) {
            this.middleX = middleX;
        }

        public float getMiddleY() {
            return middleY;
        }

        public void setMiddleY(float middleY) {
            this.middleY = middleY;
        }

        public float getProgress() {
            return progress;
        }

        public void setProgress(float progress) {
            this.progress = progress;
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * constructs the view, and every state change in handleMessage happens there.
     */
    private class SurfaceHandler extends Handler {
        public SurfaceHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CLEAR_FOCUS_ROUND:
                    Log.d(TAG, "handleMessage: MSG_CLEAR_FOCUS_ROUND  isShowCompensation  false");
                    // Zeroing start_focus_time makes onDraw stop drawing the circles and the bar.
                    start_focus_time = 0;
                    focusRoundRadius = 0;
                    focusRoundRadius_Orange = 0;
                    isShowCompensation = false;
                    isReadyChangeCompensation = false;
                    compensationBitmapRect = null;
                    if (compensationBitmap != null && !compensationBitmap.isRecycled()) {
                        compensationBitmap.recycle();
                        compensationBitmap = null;
                    }

                    if (CameraUtils.getInstance().isUseCamera2())
                        M2Camera2.getInstance().setCameraConfig(true);
                    postInvalidate();
                    break;
                case MSG_POSTINVALIDATE:
                    // Elapsed time since the focus round started; a non-positive value, meaning
                    // the start time is not before now, clears the round instead of animating it.
                    long time = System.currentTimeMillis() - start_focus_time;
                    if (time <= 0) {
                        surfaceHandler.sendEmptyMessage(MSG_CLEAR_FOCUS_ROUND);
                        return;
                    }
                    postInvalidate();
                    // onFrameAvailable updates the radii and sends MSG_POSTINVALIDATE again, so
                    // this case keeps re-entering itself through the message queue.
                    onFrameAvailable(time);
                    break;
            }
        }
    }

    public ControlView(Context context) {
        super(context);
        init(context);
    }

    public ControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Sign of the last horizontal drag: 1 for rightward, -1 otherwise; set in ACTION_MOVE.
     */
    private int derection;
    /**
     * Set true at the end of a horizontal drag on ACTION_UP.
     */
    private boolean locked;

    /**
     * Last snapped device rotation (0, 90, 180 or 270); chooses the bar layout and which drag axis
     * moves the knob.
     */
    private int degress;
    /**
     * Rotation before the latest onOrientationChanged call, compared with degress to detect a
     * change.
     */
    private int preDegress;

    public void setHasconnect(boolean hasconnect) {
        this.hasconnect = hasconnect;
    }

    /**
     * Returns the live field object; clearObjectRect and showObjectRect replace that object
     * instead of zeroing it, so a reference held from here keeps the old values after they run.
     */
    public RectF getCurrentObjectRect() {
        return objectRectF;
    }

    /**
     * Called from every constructor; it reads density, surface size and compensation limits once
     * and builds the objects that onDraw uses without null checks.
     */
    private void init(Context context) {
        surfaceHandler = new SurfaceHandler();
        compensationInfo = new CompensationInfo();
        this.mContext = context;
        scale = context.getResources().getDisplayMetrics().density;
        surfaceSize = Atom2Account.getInstance().userInfo.camera2Parameters.getSurfaceSize();

        // maxFace is 0, so this array starts empty and onDraw draws no faces until setface
        // installs one.
        faceList = new CameraFace[maxFace];
        for (int i = 0; i < maxFace; i++) {
            faceList[i] = new CameraFace(0, 0, 0, 0, -1);
        }

        // Eight segments, two per corner of the focus square, rewritten in place by setFocusRect.
        focusRectF = new RectF[8];
        for (int i = 0; i < focusRectF.length; i++) {
            focusRectF[i] = new RectF(0, 0, 0, 0);
        }


        selectedFace = new CameraFace(0, 0, 0, 0, -1);
        preObjectRect = new RectF(0, 0, 0, 0);


        // Compensation is enabled only when the device range runs from below zero to above zero;
        // otherwise compensationDuration stays 0.
        int maxCompensation = Atom2Account.getInstance().userInfo.camera2Parameters.getMax_exposure_compensation();
        int minCompensation = Atom2Account.getInstance().userInfo.camera2Parameters.getMin_exposure_compensation();
        if (maxCompensation > 0 && minCompensation < 0)
            compensationDuration = maxCompensation - minCompensation;


        isDrawObjectDetectInfos = true;
        // -1 means no detection box is chosen for tracking.
        selectedObjectIndex = -1;


    }

    /**
     * Last box applied by drawObjectRect, used to ignore moves under 5 px per edge; ACTION_UP also
     * points it at the current tracked box.
     */
    private RectF preObjectRect;

    public void setOnObjectTrackListener(OnObjectTrackListener onObjectTrackListener) {
        this.onObjectTrackListener = onObjectTrackListener;
    }

    /**
     * 目标跟踪监听
     */
    public interface OnObjectTrackListener {
        /**
         * 关闭目标跟踪通知
         */
        void onCloseTrack();

        /**
         * 目标跟踪中拖动框取消通知
         */
        void onStopTrack();

        /**
         * 目标跟踪中手动编辑跟踪框通知
         *
         * @param isTouchMove true 手动编辑跟踪框开始，false手动编辑跟踪框结束
         */
        void onChangeObjectTouchMove(boolean isTouchMove);

        /**
         * 发起目标跟踪通知
         */
        void onStartTrack();

        /**
         * 强制取消目标跟踪的通知
         */
        void onCompelStopTrack(RectF rectF);

        /**
         * 停止目标检测通知
         */
        void onStopDetectObject();
    }

    /**
     * Paint order is committed tracking box, in-progress drag box, faces, grid, focus circles with
     * the compensation bar, then detection boxes, so later layers cover earlier ones. mPaint is
     * shared, so each section sets its own colour and width first.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5f);
        mPaint.setColor(Color.RED);
        // true shows the close icon on the committed box; the live drag box on the next call
        // passes false.
        drawTrackFram(canvas, objectRectF, true);

        drawTrackFram(canvas, objectCurrentRectF, false);
        int currentDetectNum = 0;

        for (CameraFace cameraFace : faceList) {
            // Entries past faceCount, or all entries while isDrawObjectInFaveMode is set, are
            // emptied in place before being drawn, so they draw as empty boxes.
            if (currentDetectNum >= faceCount || isDrawObjectInFaveMode)
                cameraFace.clearRectF();
            // With a tapped selection, the face sharing its id is red and every other face is
            // cleared and yellow; if the selection holds id -1 every face stays yellow and keeps
            // its box.
            if (isSelectedFaceRect) {
                if (selectedFace.getId() == -1)
                    mPaint.setColor(Color.YELLOW);
                else if (cameraFace.getId() == selectedFace.getId()) {  // 辨别选中的人脸
                    mPaint.setColor(Color.RED);
                } else {
                    cameraFace.clearRectF();
                    mPaint.setColor(Color.YELLOW);
                }
            } else {   //没选中人脸的时候
                // Without a tapped selection, a held id still marks its face red; with id -1,
                // selectedFace.equals decides which face is red.
                if (selectedFace.getId() != -1) {
                    if (selectedFace.getId() == cameraFace.getId())
                        mPaint.setColor(Color.RED);
                    else {
                        mPaint.setColor(Color.YELLOW);
                    }
                } else if (selectedFace.equals(cameraFace)) // 辨别选中的人脸
                    mPaint.setColor(Color.RED);
                else {
                    mPaint.setColor(Color.YELLOW);
                }
            }
            // drawCanvas hides boxes that come within 6 px of the surface edge.
            drawCanvas(cameraFace.getRectF(), canvas, mPaint, true);
            currentDetectNum++;
        }

        // setLines(2) leaves all six entries as zero-length segments at the origin.
        if (lines != null) {
            mPaint.setStrokeWidth(2);
            mPaint.setColor(Color.GRAY);
            for (Rect line : lines)
                canvas.drawLine(line.left, line.top, line.right, line.bottom, mPaint);
        }


        // Focus round: a white outer circle at focusRoundRadius and an inner circle a quarter of
        // that size, centred on the point saved by setStart_focus_time.
        if (start_focus_time != 0) {
            mPaint.setStrokeWidth(4);
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(start_focus_point.x, start_focus_point.y, focusRoundRadius, mPaint);

            mPaint.setColor(getResources().getColor(R.color.C_F6544D));
            canvas.drawCircle(start_focus_point.x, start_focus_point.y, focusRoundRadius_Orange, mPaint);

            if (isShowCompensationBitmap()) {
                if (isShowCompensation) {
                    mPaint.setColor(Color.GRAY);
                    // Grey from the start end to the knob and coloured from the knob to the stop
                    // end, so the split shows the current progress along the bar.
                    canvas.drawLine(compensationInfo.getStartX(), compensationInfo.getStartY(), compensationInfo.getMiddleX(), compensationInfo.getMiddleY(), mPaint);

                    mPaint.setColor(getResources().getColor(R.color.C_F6544D));
                    canvas.drawLine(compensationInfo.getMiddleX(), compensationInfo.getMiddleY(), compensationInfo.getStopX(), compensationInfo.getStopY(), mPaint);
                }


                if (compensationBitmapRect != null && compensationBitmap != null) {
                    canvas.drawBitmap(compensationBitmap, compensationBitmapRect.left, compensationBitmapRect.top, mPaint);
                }
            }
        }

        // All ten detection slots are drawn; emptied slots are zero rects at the origin. The slot
        // at selectedObjectIndex gets the yellow, thicker stroke.
        if (objectDetectInfos != null && isDrawObjectDetectInfos) {
            for (int i = 0; i < objectDetectInfos.length; i++) {
                if (i == selectedObjectIndex) {
                    mPaint.setColor(Color.YELLOW);
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeWidth(4);
                    mPaint.setTextSize(50);
                } else {
                    mPaint.setColor(Color.WHITE);
                    mPaint.setStyle(Paint.Style.STROKE);
                    mPaint.setStrokeWidth(2);
                    mPaint.setTextSize(50f);
                }

                canvas.drawRoundRect(objectDetectInfos[i].rectF, 10, 10, mPaint);
            }
        }
    }


    /**
     * 获取画笔框长度
     */
    public int getFrameleng() {
        return frameleng;
    }

    /**
     * Converts dp to px with the density, rounding half up: 20 dp at density 2.75 is 55.5,
     * truncated to 55. Without a context it returns the dp value unchanged.
     */
    private int dip2px(int dp) {
        Context context = getContext();
        if (context == null)
            return dp;
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Created lazily and reused for every box; drawTrackFram resets its style, colour and width on
     * each call because it switches between two strokes.
     */
    private Paint painTrack;

    /**
     * 绘制跟踪框线
     */
    private void drawTrackFram(Canvas canvas, RectF rectT, boolean isShowTrackBitmap) {
        // A box with zero width or height, such as the reset RectF(0, 0, 0, 0), draws nothing.
        if (rectT.width() != 0 && rectT.height() != 0) {
            if (painTrack == null) {
                painTrack = new Paint();
                painTrack.setAntiAlias(true);
                painTrack.setStyle(Paint.Style.STROKE);
                painTrack.setColor(Color.parseColor("#F8E71C"));
                painTrack.setStrokeWidth(3f);
            }
            painTrack.setStyle(Paint.Style.STROKE);
            painTrack.setColor(Color.parseColor("#33ffffff"));
            painTrack.setStrokeWidth(1.5f);
            // A thin 1.5 px outline of the whole box first, then thicker corner brackets in the
            // other colour.
            canvas.drawRoundRect(rectT, 8, 8, painTrack);


            painTrack.setStrokeWidth(5f);
            painTrack.setColor(Color.parseColor("#F8E71C"));
            // Brackets are drawn only when both sides are at least 2 × frameleng, so the two arms
            // on one edge never overlap; smaller boxes get only the outline.
            if (!(Math.abs(rectT.right - rectT.left) < frameleng * 2) && !(Math.abs(rectT.bottom - rectT.top) < frameleng * 2)) {

                Path path = new Path();

                // Each corner is an arm of frameleng along one edge, a 3 px quadratic curve round
                // the corner, then an arm along the other edge. The order is top-right,
                // bottom-right, bottom-left, top-left, reusing one Path after reset.
                path.moveTo(rectT.right - frameleng, rectT.top);
                path.lineTo(rectT.right - 3, rectT.top);
                path.quadTo(rectT.right - 3, rectT.top, rectT.right, rectT.top + 3);
                path.lineTo(rectT.right, rectT.top + frameleng);
                canvas.drawPath(path, painTrack);


                path.reset();
                path.moveTo(rectT.right - frameleng, rectT.bottom);
                path.lineTo(rectT.right - 3, rectT.bottom);
                path.quadTo(rectT.right - 3, rectT.bottom, rectT.right, rectT.bottom - 3);
                path.lineTo(rectT.right, rectT.bottom - frameleng);
                canvas.drawPath(path, painTrack);

                path.reset();
                path.moveTo(rectT.left, rectT.bottom - frameleng);
                path.lineTo(rectT.left, rectT.bottom - 3);
                path.quadTo(rectT.left, rectT.bottom - 3, rectT.left + 3, rectT.bottom);
                path.lineTo(rectT.left + frameleng, rectT.bottom);
                canvas.drawPath(path, painTrack);

                path.reset();
                path.moveTo(rectT.left, rectT.top + frameleng);
                path.lineTo(rectT.left, rectT.top + 3);
                path.quadTo(rectT.left, rectT.top + 3, rectT.left + 3, rectT.top);
                path.lineTo(rectT.left + frameleng, rectT.top);
                canvas.drawPath(path, painTrack);

                if (trackBitmap == null)
                    trackBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_focus_x);

                // The close icon is centred on the top-right corner; clickObjectDetectRectF treats
                // a release within half the icon size of that corner as a close.
                if (isShowTrackBitmap)
                    canvas.drawBitmap(trackBitmap, rectT.right - trackBitmap.getWidth() / 2, rectT.top - trackBitmap.getHeight() / 2, painTrack);
            }


        }

    }


    /**
     * Always consumes the event. When the four compensation conditions hold, each phase returns
     * early, so a knob drag never draws or commits a tracking box.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (controlViewInterfaceLisener != null) {
                    controlViewInterfaceLisener.onTouchDownGLView();
                }

                // Coordinates are truncated to whole pixels; this anchor serves the drag box, the
                // compensation offset and the tap tests on ACTION_UP.
                downX = (int) event.getX();
                downY = (int) event.getY();

                moveX = 0;
                moveY = 0;


                if (isReadyChangeCompensation && isShowCompensationBitmap() && CameraUtils.getInstance().isUseCamera2() && compensationDuration > 0) {
                    return true;
                }

                // Seeds a zero-size drag box at the touch point; drawTrackFram skips it until the
                // finger moves.
                this.objectCurrentRectF.left = downX;
                this.objectCurrentRectF.top = downY;
                this.objectCurrentRectF.right = this.objectCurrentRectF.left;
                this.objectCurrentRectF.bottom = this.objectCurrentRectF.top;


                // Latched here so switching object mode mid-gesture does not change how this
                // gesture is handled.
                isDownObject = isShowObjectRect;


                // Refreshed so the 5% drag thresholds use the current surface size.
                surfaceSize = Atom2Account.getInstance().userInfo.camera2Parameters.getSurfaceSize();

                if (onObjectTrackListener != null)
                    onObjectTrackListener.onChangeObjectTouchMove(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger has moved left or up from the anchor.
                moveX = downX - event.getX();
                moveY = downY - event.getY();

                if (isReadyChangeCompensation && isShowCompensationBitmap() && CameraUtils.getInstance().isUseCamera2() && compensationDuration > 0) {
                    moveFocusCompensation(event.getX(), event.getY(), false, degress);
                    postInvalidate();
                    return true;
                }


                if (isDownObject) {
                    // getRect orders the corners, so dragging in any direction yields left <=
                    // right and top <= bottom.
                    newRect = getRect(downX, downY, event.getX(), event.getY());
                    /**
                     * 重新设置当前框
                     */
                    this.objectCurrentRectF.left = newRect.left;
                    this.objectCurrentRectF.top = newRect.top;
                    this.objectCurrentRectF.right = newRect.right;
                    this.objectCurrentRectF.bottom = newRect.bottom;
                    postInvalidate();
                    // Past 5% of the surface on both axes, e.g. more than 54 px and 96 px on 1080
                    // × 1920, onStopTrack fires; it fires again on every later move event past
                    // that point.
                    if (Math.abs(event.getX() - downX) > surfaceSize.getWidth() * 0.05 && Math.abs(event.getY() - downY) > surfaceSize.getHeight() * 0.05) {
                        if (onObjectTrackListener != null)
                            onObjectTrackListener.onStopTrack();
                    }
                }

                // downX is -1 only after a drag has ended on ACTION_UP and before the next
                // ACTION_DOWN sets a new anchor.
                if (downX == -1) {
                    return true;
                } else {
                    currentX = event.getX();

                    if (currentX > downX)
                        derection = 1;
                    else
                        derection = -1;

                    offset = (int) Math.abs(currentX - downX);
                }
                break;
            case MotionEvent.ACTION_UP:
                // End of a knob drag: schedules the clear for 1 s later and saves progress so the
                // next drag continues from here. Returning for moves over 50 px keeps a knob drag
                // from also counting as a tap.
                if (isReadyChangeCompensation && isShowCompensationBitmap() && CameraUtils.getInstance().isUseCamera2() && compensationDuration > 0) {

                    if (compensationBitmap != null && !compensationBitmap.isRecycled()) {
                        compensationBitmap.recycle();
                        compensationBitmap = null;
                    }

                    try {
                        isBitmapPress = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    surfaceHandler.removeMessages(MSG_CLEAR_FOCUS_ROUND);
                    surfaceHandler.sendEmptyMessageDelayed(MSG_CLEAR_FOCUS_ROUND, 1000);
                    compensationInfo.setProgress(progress);
                    if (Math.abs(downX - event.getX()) > 50 || Math.abs(downY - event.getY()) > 50)
                        return true;
                }

                if (controlViewInterfaceLisener != null) {
                    controlViewInterfaceLisener.onTouchUpGLView();
                }

                if (onObjectTrackListener != null)
                    onObjectTrackListener.onChangeObjectTouchMove(false);

                // preObjectRect now refers to the same object as objectRectF.
                preObjectRect = objectRectF;
                Log.d(TAG, "onTouchEvent: " + event.getX() + " , " + downX);
                // A drag longer than 2 × frameleng on both axes, e.g. more than 120 px each at 60
                // px frameleng, becomes the tracked box; objectRectF takes the drag box object
                // itself, which is replaced by a new empty RectF below.
                if (isShowObjectRect && surfaceSize != null && Math.abs(event.getX() - downX) > frameleng * 2 && Math.abs(event.getY() - downY) > frameleng * 2) {
                    objectRectF = this.objectCurrentRectF;
                    if (onObjectTrackListener != null)
                        onObjectTrackListener.onStartTrack();
                } else if (isShowObjectRect) {
                    Log.d(TAG, "onTouchEvent: ----- : " + (event.getX() - downX) + " , " + (event.getY() - downY));
                    if (this.controlViewInterfaceLisener != null && (Math.abs(event.getX() - downX) > frameleng * 2 || Math.abs(event.getY() - downY) > frameleng * 2)) {
                        clearObjectRect();
                        this.controlViewInterfaceLisener.onDetectObjectAreaTooSmall();
                    }
                }
                // A fresh object, so the box just committed as objectRectF is not overwritten by
                // the next drag.
                this.objectCurrentRectF = new RectF(0, 0, 0, 0);


                // A release is tested first against the close icon and the detection boxes; only
                // when neither claims it is it tested against faces and focus.
                if (!clickObjectDetectRectF(downX, downY, event.getX(), event.getY())) {
                    findClickCameraFace(event.getX(), event.getY());
                }

                if (downX == -1) {
                    return true;
                }
                // While offset is 0 the gesture ends here and downX keeps the anchor.
                if (offset == 0) {
                    return true;
                }
                // Ends a drag by setting downX to -1 until the next ACTION_DOWN records a new
                // anchor.
                locked = true;
                downX = -1;
                break;
        }

        return true;
    }


    public void onOrientationChanged(int orientation) {
        // An orientation of -1 is ignored entirely, including the camera rotation update.
        if (orientation == -1) {
            return;
        }
        CameraUtils.getInstance().setCameraRotation(orientation);
        preDegress = degress;

        // Snaps to a right angle only inside a ±10° window with exclusive bounds: 355 gives 0 and
        // 95 gives 90, while 45 or 10 leave degress at its last snapped value.
        if (orientation > 350 || orientation < 10)
            degress = 0;
        else if (orientation > 80 && orientation < 100)
            degress = 90;
        else if (orientation > 170 && orientation < 190)
            degress = 180;
        else if (orientation > 260 && orientation < 280)
            degress = 270;

        // When the snapped rotation changes during compensation, the bar is rebuilt around the
        // original touch point for the new layout, the knob is placed from the camera's current
        // compensation value, and the 1 s clear is rescheduled.
        if (preDegress != degress && isReadyChangeCompensation && CameraUtils.getInstance().isUseCamera2() && compensationDuration > 0) {
            Log.d(TAG, "onOrientationChanged: degress = " + degress);
            initCompensationInfo(initCompensationX, initCompensationY, degress);
            moveFocusCompensation(moveCompensationX, moveCompensationY, true, degress);
            surfaceHandler.removeMessages(MSG_CLEAR_FOCUS_ROUND);
            surfaceHandler.sendEmptyMessageDelayed(MSG_CLEAR_FOCUS_ROUND, 1000);
        }

    }

    /**
     * Each layout change rebuilds the grid: openGrid true gives the thirds grid through
     * setLines(0), false gives the empty set through setLines(2).
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        if (Atom2Account.getInstance().userInfo.settingsParameter.openGrid)
            setLines(0);
        else
            setLines(2);
    }

    /**
     * 2 leaves all six segments at zero length, 1 draws the four thirds lines plus both diagonals,
     * and any other value draws the thirds lines only. Integer division is used: 1080 × 1920 gives
     * verticals at x 360 and 720 and horizontals at y 640 and 1280.
     */
    public void setLines(int number) {
        Log.d(TAG, "setLines: " + number);
        int surfaceWidth = Atom2Account.getInstance().userInfo.camera2Parameters.getSurfaceSize().getWidth();
        int surfaceHeight = Atom2Account.getInstance().userInfo.camera2Parameters.getSurfaceSize().getHeight();


        // Six fresh segments on every call, so a smaller grid never keeps lines from an earlier
        // call.
        lines = new Rect[6];
        for (int i = 0; i < lines.length; i++)
            lines[i] = new Rect(0, 0, 0, 0);
        if (number == 2) {
            postInvalidate();
            return;
        }

        lines[0] = new Rect(0, surfaceHeight / 3, surfaceWidth, surfaceHeight / 3);
        Log.d(TAG, "setLines: " + lines[0].toString());
        lines[1] = new Rect(0, surfaceHeight / 3 * 2, surfaceWidth, surfaceHeight / 3 * 2);
        lines[2] = new Rect(surfaceWidth / 3, 0, surfaceWidth / 3, surfaceHeight);
        lines[3] = new Rect(surfaceWidth / 3 * 2, 0, surfaceWidth / 3 * 2, surfaceHeight);
        if (number == 1) {
            lines[4] = new Rect(0, 0, surfaceWidth, surfaceHeight);
            // The second diagonal runs from bottom-left to top-right.
            lines[5] = new Rect(0, surfaceHeight, surfaceWidth, 0);
        }

        postInvalidate();
    }


    /**
     * 是否正在画目标框
     */
    private boolean isObjectTracking;

    /**
     * 绘制目标框
     */
    public void drawObjectRect(Double left, Double top, Double right, Double bottom) {
        // Marks tracking as running, which makes autoTrackObject and changeSelectedObjectIndex
        // return early until clearObjectRect runs.
        isObjectTracking = true;

        // If every edge is within 5 px of preObjectRect, the box is left as it was and only a
        // repaint is requested.
        if (Math.abs(preObjectRect.left - left.floatValue()) < 5 && Math.abs(preObjectRect.top - top.floatValue()) < 5 && Math.abs(preObjectRect.right - right.floatValue()) < 5 && Math.abs(preObjectRect.bottom - bottom.floatValue()) < 5) {
            objectRectF = preObjectRect;
            postInvalidate();
            return;
        }


        // Writes into the existing objectRectF object, so references obtained from
        // getCurrentObjectRect see the update.
        objectRectF.left = left.floatValue();
        objectRectF.top = top.floatValue();
        objectRectF.right = right.floatValue();
        objectRectF.bottom = bottom.floatValue();

        preObjectRect = objectRectF;
        postInvalidate();
    }


    public void showFaceRect(boolean isShowFaceRect) {
        // Does nothing when the flag is unchanged. Hiding empties every face box; both directions
        // zero faceCount, so onDraw clears all entries until setface supplies a count.
        if (this.isShowFaceRect == isShowFaceRect)
            return;
        if (!isShowFaceRect) {
            for (CameraFace cameraFace :
                    faceList) {
                cameraFace.clearRectF();
            }
        }
        faceCount = 0;
        this.isShowFaceRect = isShowFaceRect;
        postInvalidate();
    }

    public void setface(CameraFace[] cameraFaceList, int num) {
        // A null array keeps the previous list, but num is still taken as the live count.
        if (cameraFaceList != null)
            Integer.valueOf(cameraFaceList.length);
        if (cameraFaceList != null)
            this.faceList = cameraFaceList;
        faceCount = num;

        postInvalidate();

    }

    public void showObjectRect(boolean isShowObjectRect) {
        // A change of mode drops the tracked box by installing a new empty RectF.
        if (this.isShowObjectRect != isShowObjectRect) {
            this.objectRectF = new RectF(0, 0, 0, 0);
            this.isShowObjectRect = isShowObjectRect;
            postInvalidate();
        }
    }


    // 关闭目标框跟踪
    public void clearObjectRect() {
        // Clears the tracking flag and installs a new empty box, so autoTrackObject can start a
        // track again.
        isObjectTracking = false;
        this.objectRectF = new RectF(0, 0, 0, 0);
        postInvalidate();
    }


    /**
     * The pending clear is always cancelled first. Not ready: clear now. Ready with time 0: clear
     * after 1 s. Otherwise the focus round starts at the last ACTION_DOWN point, the knob is
     * centred, the animation loop restarts and the clear is scheduled after 4 s. The focus
     * segments are zeroed in every case.
     */
    public void setStart_focus_time(long start_focus_time, boolean isReadyChangeCompensation) {


        Log.d(TAG, "setStart_focus_time: " + start_focus_time + " , " + getWidth() + " , " + getHeight());
        if (surfaceHandler == null)
            surfaceHandler = new SurfaceHandler();

        if (compensationInfo == null)
            compensationInfo = new CompensationInfo();
        surfaceHandler.removeMessages(MSG_CLEAR_FOCUS_ROUND);
        this.isReadyChangeCompensation = isReadyChangeCompensation;
        if (!this.isReadyChangeCompensation) {
            surfaceHandler.sendEmptyMessage(MSG_CLEAR_FOCUS_ROUND);
        } else if (start_focus_time == 0) {
            surfaceHandler.sendEmptyMessageDelayed(MSG_CLEAR_FOCUS_ROUND, 1000);
        } else {
            isShowCompensation = false;
            compensationInfo.setProgress(0.5f);
            this.start_focus_time = start_focus_time;
            start_focus_point.set((int) downX, (int) downY);
            initCompensationInfo(downX, downY, degress);
            // Removing before sending keeps a single animation loop running instead of stacking
            // another one on each new focus.
            surfaceHandler.removeMessages(MSG_POSTINVALIDATE);
            surfaceHandler.sendEmptyMessage(MSG_POSTINVALIDATE);
            surfaceHandler.sendEmptyMessageDelayed(MSG_CLEAR_FOCUS_ROUND, 4000);
        }
        clearFocusRect();
        postInvalidate();
    }


    /**
     * Same flow as the two-argument version, but (x, y) first replaces the anchor, so focus can
     * start at a point that did not come from a touch on this view.
     */
    public void setStart_focus_time(long start_focus_time, boolean isReadyChangeCompensation, float x, float y) {


        Log.d(TAG, "setStart_focus_time: " + start_focus_time + " , " + getWidth() + " , " + getHeight());
        this.downX = x;
        this.downY = y;

        if (surfaceHandler == null)
            surfaceHandler = new SurfaceHandler();

        if (compensationInfo == null)
            compensationInfo = new CompensationInfo();
        surfaceHandler.removeMessages(MSG_CLEAR_FOCUS_ROUND);
        this.isReadyChangeCompensation = isReadyChangeCompensation;
        if (!this.isReadyChangeCompensation) {
            surfaceHandler.sendEmptyMessage(MSG_CLEAR_FOCUS_ROUND);
        } else if (start_focus_time == 0) {
            surfaceHandler.sendEmptyMessageDelayed(MSG_CLEAR_FOCUS_ROUND, 1000);
        } else {
            isShowCompensation = false;
            compensationInfo.setProgress(0.5f);
            this.start_focus_time = start_focus_time;
            start_focus_point.set((int) this.downX, (int) this.downY);
            initCompensationInfo(this.downX, this.downY, degress);
            surfaceHandler.removeMessages(MSG_POSTINVALIDATE);
            surfaceHandler.sendEmptyMessage(MSG_POSTINVALIDATE);
            surfaceHandler.sendEmptyMessageDelayed(MSG_CLEAR_FOCUS_ROUND, 4000);
        }
        clearFocusRect();
        postInvalidate();
    }


    /**
     * Drops every pending message, which ends the animation loop and also cancels any queued
     * clear, leaving the focus state as it is.
     */
    public void removeHandler() {
        if (surfaceHandler != null)
            surfaceHandler.removeCallbacksAndMessages(null);
    }


    /**
     * 清空聚焦框框
     */
    public void clearFocusRect() {
        // Zeroes the eight focus segments in place; the array keeps the same objects.
        for (int i = 0; i < focusRectF.length; i++) {
            focusRectF[i] = getFocusRectF(focusRectF[i], 0, 0, 0, 0);
        }
        postInvalidate();
    }

    /**
     * 人脸识别成功自动跟踪人脸
     */
    public void startTrackAndRecorder() {
        // Does nothing when faceList is empty.
        if (faceList.length < 1)
            return;
        // A selection with zero width or height is replaced with the first face's box and id.
        if (selectedFace.getLeft() == selectedFace.getRight() || selectedFace.getTop() == selectedFace.getBottom())
            selectedFace.resetRectF(faceList[0].getRectF(), faceList[0].getId());


        // Tracking starts only when no face was tapped and the selection holds id -1; cameraRender
        // must have been set through setCameraRender before this runs.
        if (!isSelectedFaceRect && selectedFace.getId() == -1) {
            objectRectF.left = selectedFace.getLeft();
            objectRectF.top = selectedFace.getTop();
            objectRectF.right = selectedFace.getRight();
            objectRectF.bottom = selectedFace.getBottom();

            PreviewThread.getInstance().initTracker();//开启目标跟踪

            cameraRender.startPreviewThread();
        }
    }


    public void findClickCameraFace(float x, float y) {
        // A release point is resolved in order: inside the selected face with an id deselects it;
        // inside the tracked box in face mode only drops the tap flag; otherwise each face
        // containing the point updates the selection, and a tap on no face can request focus.
        Log.d(TAG, "findClickCameraFace : " + x + " , " + y + " , " + selectedFace.toString() + " , " + objectRectF.toString());
        if (selectedFace.getId() != -1 && x >= selectedFace.getLeft() && x <= selectedFace.getRight() &&
                y >= selectedFace.getTop() && y <= selectedFace.getBottom()) {
            Log.d(TAG, "findClickCameraFace: ---------------------------------");
            isSelectedFaceRect = false;
            isClickInId = false;
            selectedFace.clearRectF();
            return;
        }

        if (isDrawObjectInFaveMode && x >= objectRectF.left && x <= objectRectF.right &&
                y >= objectRectF.top && y <= objectRectF.bottom) {
            isSelectedFaceRect = false;
            return;
        }


        boolean result = true;

        // Every face is checked, so with overlapping boxes the last one containing the point wins.
        // Tapping the face with the selected id keeps its box but sets the id to -1; faces with id
        // -1 leave selectedFace as it was but still set the flags.
        for (CameraFace cameraFace : faceList) {
            if (!(x < cameraFace.getLeft()) && !(x > cameraFace.getRight())
                    && !(y < cameraFace.getTop()) && !(y > cameraFace.getBottom())) {

                if (cameraFace.getId() != -1) {
                    if (selectedFace.getId() == cameraFace.getId()) { // 辨别选中的人脸
                        selectedFace.resetRectF(cameraFace.getRectF(), -1);
                    } else
                        selectedFace.resetRectF(cameraFace.getRectF(), cameraFace.getId());
                }
                isSelectedFaceRect = true;
                isClickInId = true;


                result = false;
            }
        }

        // Counts as a focus tap only within 5 px of the anchor on both axes, with no face hit and
        // with the point far enough from the edges for the compensation bar to fit
        // (isNotClickFocus).
        if (Math.abs(x - downX) <= 5 && Math.abs(y - downY) <= 5 && result) {
            if (isNotClickFocus(x, y)) {
                if (controlViewInterfaceLisener != null)
                    controlViewInterfaceLisener.onFocus(x, y);
            }
        }


    }

    /**
     * The radius pulses over 500 ms, growing from 40 dp to 45 dp in the first half, shrinking back
     * in the second, then holding at 40 dp. At density 2 the bounds are 80.5 and 90.5; time 125
     * gives ratio 0.25, doubled to 0.5, radius 85.5; time 500 or more gives 80.5.
     */
    public void onFrameAvailable(long time) {
        focusRectF = setFocusRect(focusRectF, start_focus_point, start_focus_time, scale);

        final float minRadius = 0.5f + 40f * scale;
        final float maxRadius = 0.5f + 45f * scale;
        /**
         * 聚焦圆的半径进行动态缩放
         */
        if (time > 0) {
            float ratio = time / 500f;
            if (ratio > 1) {
                ratio = 1;
            }

            if (ratio < 0.5f) {
                ratio = ratio * 2;
                focusRoundRadius = (1 - ratio) * minRadius + ratio * maxRadius;
            } else {
                ratio = (ratio - .5f) * 2;
                focusRoundRadius = (1 - ratio) * maxRadius + ratio * minRadius;
            }
            focusRoundRadius_Orange = focusRoundRadius / 4;
        }
        // Sends the animation message again, which calls back into this method through
        // handleMessage.
        surfaceHandler.sendEmptyMessage(MSG_POSTINVALIDATE);
    }


    /**
     * 根据当前方向初始化补偿条的位置
     */
    private void initCompensationInfo(float downX, float downY, int degress) {
        initCompensationX = downX;
        initCompensationY = downY;
        // The bar's half-length is 1.5 × (40 dp + 0.5), e.g. 120.75 px at density 2, so the bar is
        // 241.5 px long and sits one half-length away from the touch point.
        float compensationBase = 0.5f + 40f * scale;
        float compensationWidth = compensationBase * 3 / 2;
        float offsetStartX = downX + compensationWidth;
        Log.d(TAG, "initCompensationInfo: " + downX + " , " + offsetStartX + " , " + degress);
        // 0°: a vertical bar to the right of the point, moved to the left when it would reach the
        // right edge; start is the top end, stop the bottom end, and the knob sits at the touch
        // height.
        if (degress == 0) {
            if (offsetStartX >= getWidth()) {
                compensationInfo.setStartX(downX - compensationWidth);
                compensationInfo.setStopX(downX - compensationWidth);
                compensationInfo.setMiddleX(downX - compensationWidth);
            } else {
                compensationInfo.setStartX(offsetStartX);
                compensationInfo.setStopX(offsetStartX);
                compensationInfo.setMiddleX(offsetStartX);
            }
            compensationInfo.setStartY(downY - compensationWidth);
            compensationInfo.setStopY(downY + compensationWidth);
            compensationInfo.setMiddleY(downY);
        } else if (degress == 270) {
            offsetStartX = downY + compensationWidth;
            if (offsetStartX >= getHeight()) {
                compensationInfo.setStartY(downY - compensationWidth);
                compensationInfo.setStopY(downY - compensationWidth);
                compensationInfo.setMiddleY(downY - compensationWidth);
            } else {
                compensationInfo.setStartY(offsetStartX);
                compensationInfo.setStopY(offsetStartX);
                compensationInfo.setMiddleY(offsetStartX);
            }
            compensationInfo.setStartX(downX + compensationWidth);
            compensationInfo.setStopX(downX - compensationWidth);
            compensationInfo.setMiddleX(downX);
        } else if (degress == 90) {
            offsetStartX = downY - compensationWidth;
            if (offsetStartX <= 0) {
                compensationInfo.setStartY(downY + compensationWidth);
                compensationInfo.setStopY(downY + compensationWidth);
                compensationInfo.setMiddleY(downY + compensationWidth);
            } else {
                compensationInfo.setStartY(offsetStartX);
                compensationInfo.setStopY(offsetStartX);
                compensationInfo.setMiddleY(offsetStartX);
            }
            compensationInfo.setStartX(downX - compensationWidth);
            compensationInfo.setStopX(downX + compensationWidth);
            compensationInfo.setMiddleX(downX);
        } else {
            offsetStartX = downX - compensationWidth;
            if (offsetStartX <= 0) {
                compensationInfo.setStartX(downX + compensationWidth);
                compensationInfo.setStopX(downX + compensationWidth);
                compensationInfo.setMiddleX(downX + compensationWidth);
            } else {
                compensationInfo.setStartX(offsetStartX);
                compensationInfo.setStopX(offsetStartX);
                compensationInfo.setMiddleX(offsetStartX);
            }
            compensationInfo.setStartY(downY + compensationWidth);
            compensationInfo.setStopY(downY - compensationWidth);
            compensationInfo.setMiddleY(downY);
        }

        if (compensationBitmap != null && !compensationBitmap.isRecycled()) {
            compensationBitmap.recycle();
            compensationBitmap = null;
        }
        try {
            if (compensationBitmap == null) {
                return;
            }
            isBitmapPress = false;
            float height, width;
            width = compensationBitmap.getWidth() + 2;
            height = compensationBitmap.getWidth() + 2;
            Log.d(TAG, "initCompensationInfo:----- " + compensationInfo.getMiddleX());
            compensationBitmapRect = new RectF(compensationInfo.getMiddleX() - width / 2, compensationInfo.getMiddleY() - height / 2, compensationInfo.getMiddleX() + width / 2, compensationInfo.getMiddleY() + height / 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        postInvalidate();
    }

    /**
     * True only when the point is at least the bar's half-length from every edge; at density 2
     * that is 120.75 px, so on a 1080 px wide view x must lie between 120.75 and 959.25.
     */
    private boolean isNotClickFocus(float downX, float downY) {
        float compensationBase = 0.5f + 40f * scale;
        float compensationWidth = compensationBase * 3 / 2;

        if (downX - compensationWidth < 0 || downY - compensationWidth < 0)
            return false;

        if (downX > getWidth() - compensationWidth || downY > getHeight() - compensationWidth) {
            return false;
        }

        return true;
    }


    /**
     * 移动补偿球
     *
     * @param toX            当前位置x
     * @param toY            当前位置y
     * @param isDegressChage 方向是否发生变化
     * @param degrees        当前方向
     */
    private void moveFocusCompensation(float toX, float toY, boolean isDegressChage, int degrees) {
        if (compensationInfo == null) {
            surfaceHandler.removeMessages(MSG_CLEAR_FOCUS_ROUND);
            return;
        }
        // Cancelling the clear keeps the bar on screen while the knob moves; ACTION_UP schedules
        // it again.
        surfaceHandler.removeMessages(MSG_CLEAR_FOCUS_ROUND);

        moveCompensationX = toX;
        moveCompensationY = toY;

        float offsetX = downX - toX;
        float offsetY = downY - toY;

        if (!isDegressChage) {


            // Drag mode: vertical drags count at 0° and 180°, horizontal drags at 90° and 270°,
            // and a drag across the whole view equals 2. On a 2000 px tall view, 500 px up from a
            // saved progress of 0.5 gives 0.5 + 0.5 = 1.
            if (degrees == 0 || degrees == 180)
                progress = 2 * offsetY / getHeight();
            else
                progress = 2 * (offsetX) / getWidth();
            progress += compensationInfo.getProgress();
        } else {
            // Rotation mode takes progress from the camera's current value instead of the finger.
            // With a range of 24 and value 6 it is 0.75 at 0° and 90° and 0.25 at 180° and 270°,
            // mirroring the flipped layouts.
            int compensationValue = Atom2Account.getInstance().userInfo.camera2Parameters.getExposure_compensation();

            if (degrees == 180 || degrees == 270)
                progress = 0.5f - (compensationValue / compensationDuration);
            else
                progress = 0.5f + (compensationValue / compensationDuration);
        }

        // Clamped so the knob never leaves the bar.
        if (progress > 1) {
            progress = 1;
        } else if (progress < 0) {
            progress = 0;
        }

        // The knob is placed at stop minus progress × length: 0 puts it at the stop end, 1 at the
        // start end and 0.5 in the middle.
        if (degrees == 0){
            float length = (compensationInfo.getStopY() - compensationInfo.getStartY());
            compensationInfo.setMiddleY(compensationInfo.getStopY() - progress * length);
        }else if (degrees == 270){
            float length = (compensationInfo.getStartX() - compensationInfo.getStopX());
            compensationInfo.setMiddleX(compensationInfo.getStartX() - progress * length);
        }else if(degrees == 90){
            float length = (compensationInfo.getStopX() - compensationInfo.getStartX());
            compensationInfo.setMiddleX(compensationInfo.getStopX() - progress * length);
        }else{
            float length = (compensationInfo.getStartY() - compensationInfo.getStopY());
            compensationInfo.setMiddleY(compensationInfo.getStartY() - progress * length);
        }

        //设置补偿值
        if (progress == 0.5f) {
            M2Camera2.getInstance().setCompensation(0);
        } else {
            if (degrees == 180 || degrees == 270) {
                M2Camera2.getInstance().setCompensation((int) (compensationDuration * (0.5f - progress)));
            } else
                M2Camera2.getInstance().setCompensation((int) (compensationDuration * (progress - 0.5f)));
        }

        // Recentres the knob image on the new middle point as a square, using the bitmap's width
        // for both sides.
        if (compensationBitmap != null) {
            float width = compensationBitmap.getWidth() + 2;
            float height = compensationBitmap.getWidth() + 2;
            compensationBitmapRect = new RectF(compensationInfo.getMiddleX() - width / 2, compensationInfo.getMiddleY() - height / 2, compensationInfo.getMiddleX() + width / 2, compensationInfo.getMiddleY() + height / 2);
        }

        // A finger more than 50 px from the anchor on either axis turns on the two bar lines in
        // onDraw.
        if ((Math.abs(downX - toX) > 50 || Math.abs(downY - toY) > 50) && !isDegressChage) {
            isShowCompensation = true;
            if (!isBitmapPress) {
                if (compensationBitmap != null && !compensationBitmap.isRecycled()) {
                    compensationBitmap.recycle();
                    compensationBitmap = null;
                }

                try {
                    isBitmapPress = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // In drag mode ACTION_MOVE repaints after this call; in rotation mode this method repaints
        // itself.
        if (isDegressChage)
            postInvalidate();
    }


    /**
     * Overwrites rectF in place and returns it, so callers reuse the eight objects without
     * allocating.
     */
    private RectF getFocusRectF(RectF rectF, float left, float top, float right, float bottom) {
        rectF.left = left;
        rectF.top = top;
        rectF.right = right;
        rectF.bottom = bottom;
        return rectF;
    }

    /**
     * Uses the same 500 ms pulse as onFrameAvailable, then d is the radius truncated to int. Each
     * segment covers half of one side of a 2d square around the focus point, from a corner toward
     * the side's midpoint: with d 80 at (500, 500), segment 0 runs from (420, 420) to (460, 420).
     */
    public RectF[] setFocusRect(RectF[] rectF, Point focusPoint, long start, float scale) {
        long ft = System.currentTimeMillis() - start;
        float f1 = 0.5f + 40f * scale;
        float f2 = 0.5f + 45f * scale;
        if (ft > 0) {
            float ratio = ft / 500f;
            if (ratio > 1) {
                ratio = 1;
            }

            if (ratio < 0.5f) {
                ratio = ratio * 2;
                f1 = (1 - ratio) * f1 + ratio * f2;
            } else {
                ratio = (ratio - .5f) * 2;
                f1 = (1 - ratio) * f2 + ratio * f1;
            }
        }
        int d = (int) f1;
        int x = focusPoint.x, y = focusPoint.y;
        rectF[0] = getFocusRectF(rectF[0], x - d, y - d, x - d * 0.5f, y - d);

        rectF[1] = getFocusRectF(rectF[1], x + d * 0.5f, y - d, x + d, y - d);

        rectF[2] = getFocusRectF(rectF[2], x - d, y + d, x - d * 0.5f, y + d);

        rectF[3] = getFocusRectF(rectF[3], x + d * 0.5f, y + d, x + d, y + d);

        rectF[4] = getFocusRectF(rectF[4], x - d, y - d, x - d, y - d * 0.5f);

        rectF[5] = getFocusRectF(rectF[5], x - d, y + d * 0.5f, x - d, y + d);

        rectF[6] = getFocusRectF(rectF[6], x + d, y - d, x + d, y - d * 0.5f);

        rectF[7] = getFocusRectF(rectF[7], x + d, y + d * 0.5f, x + d, y + d);

        return rectF;
    }

    /**
     * Orders two corner points into a normalised RectF: (300, 400) and (100, 200) give left 100,
     * top 200, right 300, bottom 400.
     */
    private RectF getRect(float f1, float f2, float f3, float f4) {
        if (f1 > f3) {
            float f5 = f1;
            f1 = f3;
            f3 = f5;
        }
        if (!(f2 < f4)) {
            float f6 = f2;
            f2 = f4;
            f4 = f6;
        }
        return new RectF(f1, f2, f3, f4);
    }

    /**
     * Face boxes closer than 6 px to any surface edge are drawn as the empty zeroRectF, so faces
     * cut by the border get no outline; surfaceSize is reread on every call.
     */
    private void drawCanvas(RectF rectF, Canvas canvas, Paint paint, boolean isFace) {
        surfaceSize = Atom2Account.getInstance().userInfo.camera2Parameters.getSurfaceSize();
        if (isFace) {
            if (rectF.top < 6 || rectF.left < 6 || rectF.right > surfaceSize.getWidth() - 6 || rectF.bottom > surfaceSize.getHeight() - 6)
                canvas.drawRoundRect(zeroRectF, 10, 10, paint);
            else {
                canvas.drawRoundRect(rectF, 10, 10, paint);
            }
        } else {
            if (rectF.top == 0 || rectF.left == 0 || rectF.right == surfaceSize.getWidth() || rectF.bottom == surfaceSize.getHeight())
                canvas.drawRoundRect(zeroRectF, 10, 10, paint);
            else
                canvas.drawRoundRect(rectF, 10, 10, paint);
        }
    }

    /**
     * Fixed pool of ten slots reused between frames; emptied slots hold zero rects.
     */
    private GesturesInfo[] gesturesInfos;

    /**
     * Copies up to ten boxes with their label and score into the pool and zeroes the remaining
     * slots; a null input zeroes all of them, and input entries beyond ten are ignored.
     */
    public void drawGesturesRect(GesturesInfo[] gesturesInfo) {
        if (gesturesInfos == null) {
            gesturesInfos = new GesturesInfo[10];
            for (int i = 0; i < gesturesInfos.length; i++)
                gesturesInfos[i] = new GesturesInfo();
        }

        if (gesturesInfo == null) {
            for (int i = 0; i < gesturesInfos.length; i++)
                gesturesInfos[i].rectF.set(0, 0, 0, 0);
            postInvalidate();
            return;
        }

        for (int i = 0; i < 10; i++) {
            if (i < gesturesInfo.length) {
                gesturesInfos[i].rectF.set(gesturesInfo[i].rectF.left, gesturesInfo[i].rectF.top, gesturesInfo[i].rectF.right, gesturesInfo[i].rectF.bottom);
                gesturesInfos[i].label = gesturesInfo[i].label;
                gesturesInfos[i].score = gesturesInfo[i].score;
            } else {
                gesturesInfos[i].rectF.set(0, 0, 0, 0);
            }
        }
        postInvalidate();
    }

    /**
     * Flags stored by drawFaceDetect and drawSimplePose.
     */
    boolean isClearFaceDetect;
    boolean isClearSimplePose;

    /**
     * 设置是否画识别
     */
    public void setDrawObjectDetectInfos(boolean isDrawObjectDetectInfos) {
        this.isDrawObjectDetectInfos = isDrawObjectDetectInfos;
    }

    /**
     * Zeroes every slot in place and drops the count and the selection, so autoTrackObject returns
     * early until new detections arrive.
     */
    public void clearObjectDetectRect() {
        if (objectDetectInfos != null) {
            for (int i = 0; i < objectDetectInfos.length; i++)
                objectDetectInfos[i].rectF.set(0, 0, 0, 0);
            postInvalidate();
        }
        realObjectCount = 0;
        selectedObjectIndex = -1;
    }


    private GesturesInfo[] objectDetectInfos;
    private int selectedObjectIndex;  //选中要追踪的对象
    private int realObjectCount;  //有效的识别实例

    /**
     * 绘制目标检测框
     */
    public void drawObjectDetectRect(GesturesInfo[] objectDetectInfos) {
        // Same ten-slot pool handling as drawGesturesRect, but without scores; realObjectCount
        // takes the length of the incoming array.
        if (this.objectDetectInfos == null) {
            this.objectDetectInfos = new GesturesInfo[10];
            for (int i = 0; i < this.objectDetectInfos.length; i++)
                this.objectDetectInfos[i] = new GesturesInfo();
        }

        if (objectDetectInfos == null) {
            realObjectCount = 0;
            for (int i = 0; i < this.objectDetectInfos.length; i++)
                this.objectDetectInfos[i].rectF.set(0, 0, 0, 0);
            postInvalidate();
            return;
        }

        for (int i = 0; i < 10; i++) {
            if (i < objectDetectInfos.length) {
                this.objectDetectInfos[i].rectF.set(objectDetectInfos[i].rectF.left, objectDetectInfos[i].rectF.top, objectDetectInfos[i].rectF.right, objectDetectInfos[i].rectF.bottom);
                this.objectDetectInfos[i].label = objectDetectInfos[i].label;
            } else {
                this.objectDetectInfos[i].rectF.set(0, 0, 0, 0);
            }
        }
        realObjectCount = objectDetectInfos.length;

        // Camera id 1 is treated as the front camera; there a single detection is selected
        // automatically.
        int frontcameiId = 1;
        boolean isFrontCamera = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == frontcameiId;
        if (realObjectCount == 1 && isFrontCamera)
            selectedObjectIndex = 0;


        postInvalidate();
    }


    /**
     * 自动关闭目标追踪
     */
    public void autoCloseTrackObject() {
        // Acts only while a track is running; it zeroes the box in place and notifies
        // onCloseTrack.
        if (!isObjectTracking)
            return;

        // 关闭目标跟踪
        this.objectRectF.set(0, 0, 0, 0);
        if (onObjectTrackListener != null)
            onObjectTrackListener.onCloseTrack();

    }

    /**
     * 自动开启目标跟踪
     */
    public void autoTrackObject() {
        // Returns unless detections exist, the chosen slot (or 0 when none is chosen) is below
        // realObjectCount, and no track is running.
        if (objectDetectInfos == null || realObjectCount <= (selectedObjectIndex < 0 ? 0 : selectedObjectIndex) || isObjectTracking) {
            Log.e(TAG, "autoTrackObject: selectedObjectIndex = " + selectedObjectIndex + " , objectDetectInfos = " + objectDetectInfos + " , isObjectTracking = " + isObjectTracking);
            return;
        }

        int frontcameiId = 1;
        boolean isFrontCamera = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == frontcameiId;


        // With no selection the first detection is tracked; on the front camera it also becomes
        // the selection afterwards.
        int index = selectedObjectIndex < 0 ? 0 : selectedObjectIndex;
        this.objectRectF.set(objectDetectInfos[index].rectF.left, objectDetectInfos[index].rectF.top, objectDetectInfos[index].rectF.right, objectDetectInfos[index].rectF.bottom);
        onObjectTrackListener.onStartTrack();

        if (selectedObjectIndex < 0 && isFrontCamera) {
            selectedObjectIndex = 0;
        }
    }


    /**
     * 轮换跟踪对象
     */
    public void changeSelectedObjectIndex() {
        // Steps the selection through the detections and wraps at realObjectCount: with three
        // detections, -1 goes to 0, 1 to 2 and 2 back to 0. Each step passes the new box to
        // onCompelStopTrack.
        if (objectDetectInfos == null || objectDetectInfos.length <= selectedObjectIndex || isObjectTracking) {
            Log.e(TAG, "autoTrackObject: selectedObjectIndex = " + selectedObjectIndex + " , objectDetectInfos = " + objectDetectInfos + " , isObjectTracking = " + isObjectTracking);
            return;
        }

        Log.d(TAG, "changeSelectedObjectIndex: selectedObjectIndex = " + selectedObjectIndex + " , objectDetectInfos.length = " + objectDetectInfos.length + " , isObjectTracking = " + isObjectTracking);

        boolean isStopDetect = isObjectTracking;

        if (selectedObjectIndex == -1)
            selectedObjectIndex = 0;
        else
            selectedObjectIndex++;

        if (selectedObjectIndex >= realObjectCount)
            selectedObjectIndex = 0;
        if (onObjectTrackListener != null)
            onObjectTrackListener.onCompelStopTrack(objectDetectInfos[selectedObjectIndex].rectF);

        if (isStopDetect && onObjectTrackListener != null) {
            this.objectRectF.set(objectDetectInfos[selectedObjectIndex].rectF.left, objectDetectInfos[selectedObjectIndex].rectF.top, objectDetectInfos[selectedObjectIndex].rectF.right, objectDetectInfos[selectedObjectIndex].rectF.bottom);
            onObjectTrackListener.onStartTrack();
        }

    }


    /**
     * Returns true when the release point was claimed by the close icon or by picking a detection
     * box, which stops face and focus handling in ACTION_UP.
     */
    private boolean clickObjectDetectRectF(float x1, float y1, float x2, float y2) {
        if (trackBitmap != null && this.objectRectF != null && this.objectRectF.width() > 0 &&
                Math.abs(x2 - this.objectRectF.right) < trackBitmap.getWidth() / 2 && Math.abs(y2 - this.objectRectF.top) < trackBitmap.getHeight() / 2) {
            this.objectRectF.set(0, 0, 0, 0);
            if (onObjectTrackListener != null)
                onObjectTrackListener.onCloseTrack();
            return true;
        }

        // Picking needs object mode and a move of at most 5% of the surface on either axis; among
        // the boxes containing the release point the largest area wins, and the earlier slot wins
        // a tie.
        if (isShowObjectRect && surfaceSize != null && objectDetectInfos != null && objectDetectInfos.length >= 1 && (Math.abs(x2 - x1) <= surfaceSize.getWidth() * 0.05 || Math.abs(y2 - y1) <= surfaceSize.getHeight() * 0.05)) {
            int index = -1;
            float maxRectFSize = -1;
            for (int i = 0; i < objectDetectInfos.length; i++) {
                if (objectDetectInfos[i] == null || objectDetectInfos[i].rectF == null)
                    continue;

                RectF rectF = objectDetectInfos[i].rectF;

                if (!(x2 < rectF.left) && !(x2 > rectF.right)
                        && !(y2 < rectF.top) && !(y2 > rectF.bottom)) {
                    if (rectF.width() * rectF.height() > maxRectFSize) {
                        maxRectFSize = rectF.width() * rectF.height();
                        index = i;
                    }
                }
            }

            if (index != -1 && onObjectTrackListener != null) {
                this.objectRectF.set(objectDetectInfos[index].rectF.left, objectDetectInfos[index].rectF.top, objectDetectInfos[index].rectF.right, objectDetectInfos[index].rectF.bottom);
                onObjectTrackListener.onStartTrack();
                return true;
            }


        }

        return false;

    }


    public void drawSimplePose(boolean isClearSimplePose) {
        this.isClearSimplePose = isClearSimplePose;
        postInvalidate();
    }

    public void drawFaceDetect(boolean isClearFaceDetect) {
        // Clearing also sets the landmark engine's face size to 0 before the flag is stored.
        if (isClearFaceDetect)
            LandmarkEngine.getInstance().setFaceSize(0);
        this.isClearFaceDetect = isClearFaceDetect;
        postInvalidate();
    }


    /**
     * Screen square of the knob image, centred on the bar's middle point; set to null when the
     * focus round is cleared.
     */
    private RectF compensationBitmapRect;

    private boolean isShowCompensationBitmap() {
        return false;
    }
}
