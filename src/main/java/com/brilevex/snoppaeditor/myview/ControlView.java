/*
 * Draws and handles touch on an overlay above the camera preview: a dragged or tracked object
 * rectangle, detected face boxes, optional grid lines, and a pulsing focus ring with an
 * exposure-compensation slider. onTouchEvent routes each gesture one of several ways: to the
 * compensation slider, to an object rectangle that restarts the tracker through PreviewThread and
 * CameraRender, to a swipe reported to ChangeScrollPickerView, or on release to face selection or
 * tap-to-focus. setStart_focus_time starts the focus ring, and SurfaceHandler keeps it animating
 * by re-posting MSG_POSTINVALIDATE through onFrameAvailable until MSG_CLEAR_FOCUS_ROUND resets the
 * shared ring and slider state. The snapped device orientation from setOrientationListener picks
 * the axis of both the swipe and the slider; until that listener is installed, degress stays 0.
 * Face data arrive through setface and object coordinates through drawObjectRect, and both are
 * redrawn with postInvalidate.
 */
package com.brilevex.snoppaeditor.myview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Scroller;

import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.encoder.CameraRender;
import com.brilevex.snoppaeditor.encoder.preview_thread.PreviewThread;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.myutils.BottomMenuPictureUtils;
import com.brilevex.snoppaeditor.myutils.BottomMenuVideoUtils;
import com.brilevex.snoppaeditor.myutils.CameraUtils;
import com.brilevex.snoppaeditor.utils.CameraFace;

public class ControlView extends View {

    private final static String TAG = "ControlView";
    /**
     * Handler message that ends the focus ring and compensation slider and resets all their state.
     */
    private final static int MSG_CLEAR_FOCUS_ROUND = 1;
    /**
     * Handler message that advances the focus ring animation one step; onFrameAvailable sends it
     * again, so it loops until start_focus_time is cleared.
     */
    private final static int MSG_POSTINVALIDATE = 2;
    /**
     * Number of leading faceList entries that are current; onDraw clears any entry at or past this
     * index.
     */
    private int faceCount;
    private CameraFace[] faceList;
    private CameraRender cameraRender;
    private boolean locked;
    private Context mContext;
    private ChangeScrollPickerView changeScrollPickerView;
    /**
     * When false, scrollViewTouch ignores orientation and treats every swipe as if the device were
     * at 0 degrees.
     */
    private boolean hasconnect;
    /**
     * Device rotation snapped to 0, 90, 180 or 270 by the orientation listener; it picks the swipe
     * axis and the slider layout, and preDegress holds the value before the latest update.
     */
    private int degress;
    private int preDegress;
    private CameraSize surfaceSize;
    /**
     * Touch-down position; downX becomes -1 once a release starts the snap-back scroll, and MOVE
     * events then return before the swipe logic.
     */
    private float downX;
    private float downY;
    /**
     * Offset from the down point to the finger, computed as down minus current, so moving left or
     * up gives a positive value.
     */
    private float moveX;
    private float moveY;
    /**
     * Set once a swipe has fired onScrollPickerViewTouch in the current gesture, so the picker
     * fires at most once per touch and the dragged object rectangle is zeroed.
     */
    private boolean doneScrollView;
    private OrientationEventListener mOrientationListener;
    private float currentX;
    /**
     * 1 when the finger is right of downX, otherwise -1.
     */
    private int derection;
    private Scroller scroller;
    private int offset;

    /**
     * Committed object rectangle, drawn in red and used as the tracking target; it can be the same
     * instance as preObjectRect.
     */
    private RectF objectRectF;

    //当前拖动的矩形
    private RectF objectCurrentRectF;

    /**
     * Empty rectangle that drawCanvas draws in place of any rectangle it rejects.
     */
    private RectF zeroRectF;

    private Paint mPaint;
    /**
     * Grid lines built by setLines; each Rect holds a start point in left and top and an end point
     * in right and bottom, not a box.
     */
    private Rect[] lines;
    /**
     * Eight corner-bracket segments filled by setFocusRect and zeroed by clearFocusRect.
     */
    private RectF[] focusRectF;
    /**
     * 是否选中了人脸
     */
    private boolean isSelectedFaceRect;
    private boolean isClickInId = true;
    /**
     * Face the user picked; an id of -1 means no face is selected by id, while its rectangle can
     * still hold a face box.
     */
    private CameraFace selectedFace;
    private Bitmap compensationBitmap;
    private boolean isShowFaceRect = false;
    private boolean isShowObjectRect = false;
    /**
     * Copy of isShowObjectRect taken at touch-down, so switching object mode mid-gesture does not
     * change how the current drag is handled.
     */
    private boolean isDownObject = false;
    /**
     * When true, onDraw clears every face box so only the object rectangle shows, and a tap inside
     * the object rectangle cancels tracking.
     */
    private boolean isDrawObjectInFaveMode = false;
    /**
     * Touch point the slider track was last laid out around, kept so an orientation change can
     * rebuild the track in place.
     */
    private float initCompensationX;
    private float initCompensationY;
    /**
     * Last finger position passed to moveFocusCompensation, reused when the orientation changes.
     */
    private float moveCompensationX;
    private float moveCompensationY;
    /**
     * Slider position from 0 to 1 where 0.5 means zero compensation; saved into compensationInfo
     * on release so the next drag continues from it.
     */
    private float progress;

    /**
     * Set once the finger has moved more than 50 px during a slider drag; only then are the track
     * lines drawn.
     */
    private boolean isShowCompensation = false;
    private RectF compensationBitmapRect;
    /**
     * True while a focus ring accepts slider drags; DOWN, MOVE and UP go to the slider only while
     * this flag and the Camera2 checks hold.
     */
    private boolean isReadyChangeCompensation = false;
    /**
     * Records which icon compensationBitmap holds, so the pressed icon is decoded only once per
     * drag.
     */
    private boolean isBitmapPress = false;
    /**
     * Start time in ms of the focus ring animation; 0 means no ring is shown.
     */
    private long start_focus_time = 0;
    private Point start_focus_point = new Point();
    /**
     * Display density used to turn the 40 and 45 dp ring radii into pixels.
     */
    private float scale;
    /**
     * Last object rectangle applied, used by drawObjectRect to ignore moves of less than 5 px.
     */
    private RectF preObjectRect;
    private CompensationInfo compensationInfo;
    /**
     * Radius of the white pulsing ring; the orange inner ring is a quarter of it.
     */
    private float focusRoundRadius = 0;
    private float focusRoundRadius_Orange = 0;
    /**
     * Width of the camera's exposure compensation range, max minus min; stays 0 when the range
     * does not span zero, which disables every slider path.
     */
    private float compensationDuration = 0;
    private RectF newRect;
    private SurfaceHandler surfaceHandler;

    /**
     * Each constructor creates the Scroller used for the snap-back animation and then shares the
     * rest of the setup through init.
     */
    public ControlView(Context context) {
        super(context);
        if (scroller == null) {
            scroller = new Scroller(context);
        }
        init(context);

    }

    public ControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (scroller == null) {
            scroller = new Scroller(context);
        }
        init(context);
    }

    public ControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (scroller == null) {
            scroller = new Scroller(context);
        }
        init(context);
    }

    /**
     * Receives swipe, touch-down and touch-up callbacks; every call site checks it for null, so
     * leaving it unset only disables those callbacks.
     */
    public void setChangeScrollPickerView(ChangeScrollPickerView changeScrollPickerView) {
        this.changeScrollPickerView = changeScrollPickerView;
    }

    public void setHasconnect(boolean hasconnect) {
        this.hasconnect = hasconnect;
    }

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

    public void setCameraRender(CameraRender cameraRender) {
        this.cameraRender = cameraRender;
    }

    public CameraRender getCameraRender() {
        return cameraRender;
    }

    public RectF getCurrentObjectRect() {
        return objectRectF;
    }


    /**
     * Creates the handler, paint and empty rectangles, reads the preview surface size and derives
     * compensationDuration; for example a range of -12 to 12 gives 24, while 0 to 12 leaves it 0.
     */
    private void init(Context context) {
        surfaceHandler = new SurfaceHandler();
        compensationInfo = new CompensationInfo();
        this.mContext = context;
        this.scale = context.getResources().getDisplayMetrics().density;
        mPaint = new Paint();
        preObjectRect = new RectF(0, 0, 0, 0);
        objectRectF = new RectF(0,0,0,0);
        objectCurrentRectF = new RectF(0, 0, 0, 0);
        zeroRectF = new RectF(0, 0, 0, 0);
        // Cached here but reread on each touch-down and each draw, so later surface size changes
        // are picked up.
        surfaceSize = AtomAcount.getInstance().userInfo.LcameraParameters.getSurfaceSize();
        //人脸初始化
        faceList = new CameraFace[maxFace];
        for (int i = 0; i < maxFace; i++) {
            faceList[i] = new CameraFace(0, 0, 0, 0, -1);
        }
        //焦点初始化
        focusRectF = new RectF[8];
        for (int i = 0; i < focusRectF.length; i++) {
            focusRectF[i] = new RectF(0, 0, 0, 0);
        }
        selectedFace = new CameraFace(0, 0, 0, 0, -1);
        int max_exposure_compensation = AtomAcount.getInstance().userInfo.camera2Parameters.getMax_exposure_compensation();
        int min_exposure_compensation = AtomAcount.getInstance().userInfo.camera2Parameters.getMin_exposure_compensation();
        // Only a range spanning zero is used, because the slider maps its midpoint 0.5 to zero
        // compensation.
        if (max_exposure_compensation > 0 && min_exposure_compensation < 0) {

            compensationDuration = (max_exposure_compensation - min_exposure_compensation);
        }


    }

    /**
     * Draws, in order, the object rectangles, the face boxes, the grid lines, and the focus ring
     * with the slider; each layer reconfigures mPaint because all layers share it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(5);
        mPaint.setColor(Color.RED);
        // 画对象区域
        drawCanvas(objectRectF, canvas, mPaint, false);
        drawCanvas(objectCurrentRectF, canvas, mPaint, false);

        //画人脸
        int faceIndex = 0;
        // Clearing entries here mutates faceList itself, so a box hidden in one frame stays empty
        // until new face data replace that entry.
        for (CameraFace camerarectF : faceList) {
            if (faceIndex >= faceCount || isDrawObjectInFaveMode) {
                camerarectF.clearRectF();
            }
            // With a face selected by id, only that box keeps its rectangle and is drawn red, and
            // the other boxes are cleared; branches that set no colour reuse the colour left from
            // the previous iteration.
            if (isSelectedFaceRect) {
                if (selectedFace.getId() == -1) {
                    mPaint.setColor(Color.YELLOW);
                } else {
                    if (camerarectF.getId() == selectedFace.getId()) {
                        mPaint.setColor(Color.RED);

                    } else {
                        camerarectF.clearRectF();

                        mPaint.setColor(Color.YELLOW);
                    }
                }
            } else {
                // Without isSelectedFaceRect, faces other than the selected one stay yellow,
                // except during video recording, when they are cleared.
                if (selectedFace.getId() != -1) {
                    if (selectedFace.getId() == camerarectF.getId()) {
                        mPaint.setColor(Color.RED);
                    } else {
                        if (BottomMenuVideoUtils.getInstance().currentRecorderStatue == BottomMenuVideoUtils.is_Recordering_Statu) {
                            camerarectF.clearRectF();
                        } else {
                            mPaint.setColor(Color.YELLOW);
                        }
                    }
                } else {
                    // With no id selected, a face equal to selectedFace is drawn red and the rest
                    // yellow.
                    if (selectedFace.equals(camerarectF)) {
                        mPaint.setColor(Color.RED);
                    } else {
                        mPaint.setColor(Color.YELLOW);
                    }
                }

            }
            drawCanvas(camerarectF.getRectF(), canvas, mPaint, true);
            faceIndex++;
        }

        //画线
        if (lines != null) {
            mPaint.setStrokeWidth(2);
            mPaint.setColor(Color.GRAY);
            for (Rect rect : lines) {
                canvas.drawLine(rect.left, rect.top, rect.right, rect.bottom, mPaint);
            }
        }

        //画补偿
        if (start_focus_time != 0) {
            mPaint.setStrokeWidth(4);
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(start_focus_point.x, start_focus_point.y, focusRoundRadius, mPaint);
            mPaint.setColor(getResources().getColor(R.color.orange));
            canvas.drawCircle(start_focus_point.x, start_focus_point.y, focusRoundRadius_Orange, mPaint);

            if (isShowCompensationBitmap()) {
                // The track is split at the handle: gray from the start point to the handle,
                // orange from the handle to the stop point.
                if (isShowCompensation) {
                    mPaint.setColor(Color.GRAY);
                    canvas.drawLine(compensationInfo.getStartX(), compensationInfo.getStartY(), compensationInfo.getMiddleX(), compensationInfo.getMiddleY(), mPaint);
                    mPaint.setColor(getResources().getColor(R.color.orange));
                    canvas.drawLine(compensationInfo.getMiddleX(), compensationInfo.getMiddleY(), compensationInfo.getStopX(), compensationInfo.getStopY(), mPaint);
                }

                // Both can be null after a clear or a failed decode, and the icon is then skipped.
                if (compensationBitmapRect != null && compensationBitmap != null) {
                    canvas.drawBitmap(compensationBitmap, compensationBitmapRect.left, compensationBitmapRect.top, mPaint);

                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (AppControlModel.getInstance().currentModelID == com.brilevex.snoppaeditor.R.string.m2_light_field) {
            if (BottomMenuPictureUtils.getInstance().isTakingPicture) {
                return true;
            }
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (changeScrollPickerView != null) {
                    changeScrollPickerView.onTouchDownGLView();
                }
                // Stored truncated to whole pixels; setStart_focus_time later centres the ring on
                // this point.
                downX = (int) event.getX();
                downY = (int) event.getY();
                moveX = 0;
                moveY = 0;
                // While a focus ring accepts slider input, the gesture belongs to the slider, so
                // no object rectangle or swipe is started.
                if (isReadyChangeCompensation && isShowCompensationBitmap() && CameraUtils.getInstance().isUseCamera2() && compensationDuration > 0) {
                    return true;
                }
                // Starts a zero-size drag rectangle at the touch point.
                objectCurrentRectF.left = downX;
                objectCurrentRectF.top = downY;
                objectCurrentRectF.right = objectCurrentRectF.left;
                objectCurrentRectF.bottom = objectCurrentRectF.top;
                doneScrollView = false;
                isDownObject = isShowObjectRect;
                surfaceSize = AtomAcount.getInstance().userInfo.LcameraParameters.getSurfaceSize();
                if (changeScrollPickerView != null && !isShowObjectRect) {
                    changeScrollPickerView.onScrollViewEvent(event);
                }
                if (!BottomMenuVideoUtils.getInstance().isObjectTouchMove()) {
                    BottomMenuVideoUtils.getInstance().setObjectTouchMove(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = downX - event.getX();
                moveY = downY - event.getY();
                // Slider drag: moveFocusCompensation turns the distance from the down point into a
                // new progress and camera compensation.
                if (isReadyChangeCompensation && isShowCompensationBitmap() && CameraUtils.getInstance().isUseCamera2() && compensationDuration > 0) {
                    moveFocusCompensation(event.getX(), event.getY(), false, degress);
                    postInvalidate();
                    return true;
                }
                if (isDownObject) {
                    // getRect orders the corners, so dragging up or left still yields a valid
                    // rectangle.
                    newRect = getRect(downX, downY, event.getX(), event.getY());
                    //新打开的矩形，更新当前矩形，为了覆盖之前矩形

                    if (doneScrollView) {
                        objectCurrentRectF.left = 0;
                        objectCurrentRectF.top = 0;
                        objectCurrentRectF.right = 0;
                        objectCurrentRectF.bottom = 0;
                    } else {
                        objectCurrentRectF.left = newRect.left;
                        objectCurrentRectF.top = newRect.top;
                        objectCurrentRectF.right = newRect.right;
                        objectCurrentRectF.bottom = newRect.bottom;
                    }
                    postInvalidate();
                    // Once the drag exceeds 5% of the surface in both axes, e.g. 54 by 96 px on a
                    // 1080 by 1920 surface, the running tracker and preview thread are stopped so
                    // a new target can be drawn.
                    if (Math.abs(event.getX() - downX) > surfaceSize.getWidth() * 0.05 && Math.abs(event.getY() - downY) > surfaceSize.getHeight() * 0.05) {
                        BottomMenuVideoUtils.getInstance().stopTracker(this);
                        cameraRender.stopPreviewThread();
                    }
                }

                if (downX == -1)
                    return true;
                currentX = event.getX();
                if (currentX > downX) {
                    derection = 1;
                } else {
                    derection = -1;
                }
                // Absolute horizontal distance from the down point, used by the snap-back scroll
                // on release.
                offset = (int) (Math.abs(currentX - downX));
                scrollViewTouch();
                if (changeScrollPickerView != null && !doneScrollView && !isShowObjectRect) {
                    changeScrollPickerView.onScrollViewEvent(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Slider release: the normal icon replaces the pressed one, the ring is cleared
                // after 1 s unless touched again, and progress is stored so the next drag starts
                // from the current handle.
                if (isReadyChangeCompensation && isShowCompensationBitmap() && CameraUtils.getInstance().isUseCamera2()&& compensationDuration > 0) {
                    if (compensationBitmap != null && !compensationBitmap.isRecycled()) {
                        compensationBitmap.recycle();
                        compensationBitmap = null;
                    }
                    try {
                        compensationBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_exposure);

                        isBitmapPress = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    surfaceHandler.removeMessages(MSG_CLEAR_FOCUS_ROUND);
                    surfaceHandler.sendEmptyMessageDelayed(MSG_CLEAR_FOCUS_ROUND, 1000);
                    compensationInfo.setProgress(progress);
                    // A drag of more than 50 px ends here, so finishing a slider move never also
                    // counts as a tap for focus or face selection.
                    if (Math.abs(downX - event.getX()) > 50 || Math.abs(downY - event.getY()) > 50) {
                        return true;
                    }
                }
                if (changeScrollPickerView != null) {
                    changeScrollPickerView.onTouchUpGLView();
                }
                // Broadcasts the light_painting_exposure action on every release that reaches here
                // while the camera reports a focal length above 0.
                if (AtomAcount.getInstance().userInfo.camera2Parameters.getFocal_length() > 0) {
                    Intent intent = new Intent("light_painting_exposure");
                    mContext.sendBroadcast(intent);
                }
                if (BottomMenuVideoUtils.getInstance().isObjectTouchMove()) {
                    BottomMenuVideoUtils.getInstance().setObjectTouchMove(false);
                }
                if (changeScrollPickerView != null && !doneScrollView && !isShowObjectRect) {
                    changeScrollPickerView.onScrollViewEvent(event);
                }
                // preObjectRect takes the same instance as objectRectF, which drawObjectRect later
                // compares against.
                preObjectRect = objectRectF;
                Log.d(TAG, "onTouchEvent: " + event.getX() + " , " + downX);
                // In object mode a drag larger than 5% of the surface in both axes becomes the new
                // object and tracking restarts on it; a smaller drag removes the current object.
                if (isShowObjectRect && surfaceSize != null && Math.abs(event.getX() - downX) > surfaceSize.getWidth() * 0.05 && Math.abs(event.getY() - downY) > surfaceSize.getHeight() * 0.05) {
                    objectRectF = objectCurrentRectF;
                    PreviewThread.getInstance().initTracker();
                    cameraRender.startPreviewThread();
                } else if (isShowObjectRect) {

                    clearObjectRect();
                }
                // A fresh instance is needed because objectRectF may now refer to the old one;
                // reusing it would move the committed object on the next touch.
                objectCurrentRectF = new RectF(0, 0, 0, 0);
                // Face selection and tap-to-focus are resolved at the release point.
                findClickCameraFace(event.getX(), event.getY());

                //锁定并归位
                if (downX != -1)
                    break;
                if (offset == 0)
                    break;

                locked = true;
                downX = -1;

                // Past a third of the view width the scroller runs on to the full width, otherwise
                // back to 0.
                if (offset > getMeasuredWidth() / 3) {
                    scroller.startScroll(offset, 0, getMeasuredWidth() - offset, 0, (100 * (1 - offset / getMeasuredWidth())));
                } else {
                    scroller.startScroll(offset, 0, -offset, 0, (100 * (offset / getMeasuredWidth())));
                }
                break;
            default:
                break;
        }
        return true;
    }


    //方向监听
    public void setOrientationListener(Context context) {

        // Maps the raw sensor angle to a right angle only inside a band of 10 degrees either side;
        // angles outside the bands, such as 45, keep the previous value.
        mOrientationListener = new OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int i) {
                if (i == ORIENTATION_UNKNOWN) {
                    return;
                }
                // The raw, unsnapped angle goes to CameraUtils.
                CameraUtils.getInstance().setCameraRotation(i);
                preDegress = degress;
                if (i > 350 || i < 10) {
                    //0度
                    degress = 0;
                } else if (i > 80 && i < 100) {
                    //90度
                    degress = 90;
                } else if (i > 170 && i < 190) {
                    //180度
                    degress = 180;
                } else if (i > 260 && i < 280) {
                    //270度
                    degress = 270;
                }
                // When the snapped angle changes while the slider is active, the track is rebuilt
                // around the original touch point for the new axis, the handle is set from the
                // camera's current compensation, and the 1 s clear is restarted.
                if (preDegress != degress && isReadyChangeCompensation && CameraUtils.getInstance().isUseCamera2() && compensationDuration > 0) {
                    Log.d(TAG, "onOrientationChanged: degress = " + degress);
                    initCompensationInfo(initCompensationX, initCompensationY, degress);

                    moveFocusCompensation(moveCompensationX, moveCompensationY, true, degress);
                    surfaceHandler.removeMessages(MSG_CLEAR_FOCUS_ROUND);
                    surfaceHandler.sendEmptyMessageDelayed(MSG_CLEAR_FOCUS_ROUND, 1000);


                }
            }
        };

        //判断 如果设备禁止旋转就不启用 方向传感器
        if (mOrientationListener.canDetectOrientation()) {

            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }
    }

    //解绑方向传感器
    public void unregestOrientationLister() {
        // Does nothing if setOrientationListener was never called.
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
    }

    //添加画线
    public void setLines(int grid) {
        // Builds the grid from the surface size: grid 2 leaves all six entries as zero-length
        // lines at the origin, any other value draws a rule-of-thirds grid, and grid 1 adds both
        // diagonals; for 1080 by 1920 the lines sit at y 640 and 1280 and x 360 and 720.
        Log.d(TAG, "setLines: " + grid);
        int width = AtomAcount.getInstance().userInfo.LcameraParameters.getSurfaceSize().getWidth();
        int height = AtomAcount.getInstance().userInfo.LcameraParameters.getSurfaceSize().getHeight();
        lines = new Rect[6];
        for (int i = 0; i < 6; i++) {
            lines[i] = new Rect(0, 0, 0, 0);
        }
        if (grid != 2) {
            lines[0] = new Rect(0, height / 3, width, height / 3);
            Log.d(TAG, "setLines: " + lines[0].toString());
            // Integer division runs first, so height / 3 * 2 gives 1332 for a height of 2000, not
            // 1333.
            lines[1] = new Rect(0, height / 3 * 2, width, height / 3 * 2);
            lines[2] = new Rect(width / 3, 0, width / 3, height);
            lines[3] = new Rect(width / 3 * 2, 0, width / 3 * 2, height);
            if (grid == 1) {
                lines[4] = new Rect(0, 0, width, height);
                lines[5] = new Rect(0, height, width, 0);
            }
        }
        postInvalidate();
        // The chosen grid is also stored in HcameraParameter.grid.
        AtomAcount.getInstance().userInfo.HcameraParameter.grid = grid;


    }

    /**
     * 画对象
     */
    public void drawObjectRect(Double left, Double top, Double right, Double bottom) {

        // Applies tracker output in place on objectRectF; if every edge moved less than 5 px from
        // the previous rectangle, nothing changes and no redraw is requested.
        if (Math.abs(preObjectRect.left - left.floatValue()) < 5 && Math.abs(preObjectRect.top - top.floatValue()) < 5 && Math.abs(preObjectRect.right - right.floatValue()) < 5 && Math.abs(preObjectRect.bottom - bottom.floatValue()) < 5) {
            objectRectF = preObjectRect;
            return;
        }
        objectRectF.left = left.floatValue();
        objectRectF.top = top.floatValue();
        objectRectF.right = right.floatValue();
        objectRectF.bottom = bottom.floatValue();
        // From here preObjectRect and objectRectF are the same object, so the next call compares
        // against these values.
        preObjectRect = objectRectF;
        postInvalidate();

    }

    //是否显示人脸框
    public void showFaceRect(boolean isshow) {
        // Repeated calls with the same value are ignored; hiding clears every face box, and either
        // change resets faceCount to 0 so no boxes show until setface reports new ones.
        if (isShowFaceRect == isshow) {
            return;
        }
        if (isshow == false) {
            //先清除现有人脸信息
            for (CameraFace camerarectF : faceList) {
                camerarectF.clearRectF();
            }
        }
        faceCount = 0;
        isShowFaceRect = isshow;
        postInvalidate();
    }

    //显示人脸
    public void setface(CameraFace[] tempface, int faceCount) {
        // A null array keeps the previous faceList and only updates the count; onDraw clears
        // entries from faceCount onward.
        if (tempface != null) {
            faceList = tempface;
        }
        this.faceCount = faceCount;
        postInvalidate();

    }


    //显示对象
    public void showObjectRect(boolean isshow) {
        // Each real change drops the current object rectangle; repeated calls with the same value
        // keep it.
        if (isShowObjectRect == isshow) {
            return;
        }
        objectRectF = new RectF(0, 0, 0, 0);
        isShowObjectRect = isshow;
        postInvalidate();
    }

    /**
     * 清除objectRectF
     */
    public void clearObjectRect() {

        // The rectangle is replaced rather than zeroed, so a preObjectRect still referring to the
        // old instance keeps the old values.
        objectRectF = new RectF(0, 0, 0, 0);

        postInvalidate();
    }


    //滑动选择参数视图
    private void scrollViewTouch() {
        // Fires onScrollPickerViewTouch once per gesture when the finger travels further than 100
        // px along the swipe axis, or 500 px in object mode, while drifting less than 50 px across
        // it; e.g. moveX 150 with moveY 20 fires, moveY 60 does not.
        float roll;
        if (hasconnect) {
            // Axis and sign follow the orientation: at 0 degrees a leftward swipe sends true, at
            // 90 an upward swipe sends false, at 180 a leftward swipe sends false, and at 270 an
            // upward swipe sends true.
            switch (degress) {
                case 0:
                    if (!isShowObjectRect) {
                        roll = 100;
                    } else {
                        roll = 500;
                    }
                    if (!doneScrollView && changeScrollPickerView != null) {
                        if (Math.abs(moveX) > roll && Math.abs(moveY) < 50f) {

                            if (moveX > 0) {
                                changeScrollPickerView.onScrollPickerViewTouch(true);
                            } else {
                                changeScrollPickerView.onScrollPickerViewTouch(false);
                            }
                            doneScrollView = true;
                        }
                    }
                    break;
                case 90:
                    if (!isShowObjectRect) {
                        roll = 100;
                    } else {
                        roll = 500;
                    }
                    if (!doneScrollView && changeScrollPickerView != null) {
                        if (Math.abs(moveY) > roll && Math.abs(moveX) < 50f) {

                            if (moveY > 0) {
                                changeScrollPickerView.onScrollPickerViewTouch(false);
                            } else {
                                changeScrollPickerView.onScrollPickerViewTouch(true);
                            }
                            doneScrollView = true;
                        }
                    }
                    break;
                case 180:
                    if (!isShowObjectRect) {
                        roll = 100;
                    } else {
                        roll = 500;
                    }
                    if (!doneScrollView && changeScrollPickerView != null) {
                        if (Math.abs(moveX) > roll && Math.abs(moveY) < 50f) {

                            if (moveX > 0) {
                                changeScrollPickerView.onScrollPickerViewTouch(false);
                            } else {
                                changeScrollPickerView.onScrollPickerViewTouch(true);
                            }
                            doneScrollView = true;
                        }
                    }
                    break;
                case 270:
                    if (!isShowObjectRect) {
                        roll = 100;
                    } else {
                        roll = 500;
                    }
                    if (!doneScrollView && changeScrollPickerView != null) {
                        if (Math.abs(moveY) > roll && Math.abs(moveX) < 50f) {

                            if (moveY > 0) {
                                changeScrollPickerView.onScrollPickerViewTouch(true);
                            } else {
                                changeScrollPickerView.onScrollPickerViewTouch(false);
                            }
                            doneScrollView = true;
                        }
                    }
                    break;
                default:
            }
        } else {
            // Without a connection the 0-degree rule applies whatever the orientation.
            int roll1;
            if (!isShowObjectRect) {
                roll1 = 100;
            } else {
                roll1 = 500;
            }
            if (!doneScrollView && changeScrollPickerView != null) {
                if (Math.abs(moveX) > roll1 && Math.abs(moveY) < 50f) {

                    if (moveX > 0) {
                        changeScrollPickerView.onScrollPickerViewTouch(true);
                    } else {
                        changeScrollPickerView.onScrollPickerViewTouch(false);
                    }
                    doneScrollView = true;
                }
            }
        }

    }

    /**
     * Starts or stops the focus ring: with isReadyChangeCompensation false it clears at once, with
     * a zero time it clears after 1 s, and otherwise it centres the ring on the last touch-down
     * point, resets the slider, starts the animation loop and schedules a clear 4 s later.
     */
    public void setStart_focus_time(long start_focus_time, boolean isReadyChangeCompensation) {
        Log.d(TAG, "setStart_focus_time: " + start_focus_time + " , " + getWidth() + " , " + getHeight());

        if (surfaceHandler == null) {
            surfaceHandler = new SurfaceHandler();
        }
        if (compensationInfo == null) {
            compensationInfo = new CompensationInfo();
        }
        // Any earlier scheduled clear is dropped first so it cannot end the ring that starts now.
        surfaceHandler.removeMessages(MSG_CLEAR_FOCUS_ROUND);
        this.isReadyChangeCompensation = isReadyChangeCompensation;
        if (!this.isReadyChangeCompensation) {
            surfaceHandler.sendEmptyMessage(MSG_CLEAR_FOCUS_ROUND);
        } else if (start_focus_time == 0) {
            surfaceHandler.sendEmptyMessageDelayed(MSG_CLEAR_FOCUS_ROUND, 1000);
        } else {
            isShowCompensation = false;

            // 0.5 is the neutral point, so a new ring starts with the handle in the middle of the
            // track.
            compensationInfo.setProgress(0.5f);
            this.start_focus_time = start_focus_time;
            start_focus_point.set((int) downX, (int) downY);
            initCompensationInfo(downX, downY, degress);
            // Removing first keeps a single animation loop running.
            surfaceHandler.removeMessages(MSG_POSTINVALIDATE);
            surfaceHandler.sendEmptyMessage(MSG_POSTINVALIDATE);
            surfaceHandler.sendEmptyMessageDelayed(MSG_CLEAR_FOCUS_ROUND, 4000);
        }
        clearFocusRect();
        postInvalidate();
    }

    public void removeHandler() {
        // Drops every pending message, which stops the MSG_POSTINVALIDATE loop and also cancels a
        // scheduled clear, so its reset does not run.
        if (surfaceHandler != null) {
            surfaceHandler.removeCallbacksAndMessages(null);
        }
    }

    public void clearFocusRect() {
        // Zeroes the corner segments in place, keeping the array's instances.
        for (int i = 0; i < focusRectF.length; i++) {
            focusRectF[i] = getFocusRectF(focusRectF[i], 0, 0, 0, 0);
        }
        postInvalidate();
    }

    /**
     * Size of the initial faceList; instance initializers run before the constructor body, so it
     * is 0 when init runs and faceList starts empty until setface supplies an array.
     */
    private int maxFace = 0;

    /**
     * 跟踪工具初始化
     */
    public void startTrackAndRecorder() {
        // Picks the tracking target before recording: an empty selectedFace first takes the first
        // face entry, and tracking starts on it only when isSelectedFaceRect is false and no face
        // is selected by id.
        if (faceList.length < 1) {
            return;
        }
        if (selectedFace.getLeft() == selectedFace.getRight() || selectedFace.getTop() == selectedFace.getBottom()) {
            selectedFace.resetRectF(faceList[0].getRectF(), faceList[0].getId());
        }
        if (!isSelectedFaceRect && selectedFace.getId() == -1) {
            objectRectF.left = selectedFace.getLeft();
            objectRectF.top = selectedFace.getTop();
            objectRectF.right = selectedFace.getRight();
            objectRectF.bottom = selectedFace.getBottom();

            BottomMenuVideoUtils.getInstance().controlFaceListener(false);
            BottomMenuVideoUtils.getInstance().createTracker(this);
            PreviewThread.getInstance().initTracker();
            cameraRender.startPreviewThread();
        }

    }

    /**
     * Resolves a release point in priority order: inside the face selected by id deselects it; in
     * face-follow-object mode, inside the object rectangle stops tracking and re-enables face
     * detection; otherwise every face containing the point is handled, and a plain tap on empty
     * space sets focus and metering.
     */
    private void findClickCameraFace(float x, float y) {
        Log.d(TAG, "findClickCameraFace : " + x + " , " + y + " , " + selectedFace.toString() + " , " + objectRectF.toString());
        if (selectedFace.getId() != -1 && x >= selectedFace.getLeft() && x <= selectedFace.getRight() && y >= selectedFace.getTop() && y <= selectedFace.getBottom()) {
            Log.d(TAG, "findClickCameraFace: ---------------------------------");
            isSelectedFaceRect = false;
            isClickInId = false;
            // clearRectF empties the rectangle, so a later startTrackAndRecorder falls back to the
            // first face.
            selectedFace.clearRectF();

        } else if (isDrawObjectInFaveMode && x >= objectRectF.left && x <= objectRectF.right && y >= objectRectF.top && y <= objectRectF.bottom) {
            isSelectedFaceRect = false;
            // 取消跟随
            BottomMenuVideoUtils.getInstance().stopTracker(this);
            BottomMenuVideoUtils.getInstance().controlFaceListener(true);


        } else {
            boolean isEmptyClick = true;
            // Every face containing the point is processed, so overlapping boxes all act on the
            // same tap.
            for (CameraFace camerarectF : faceList) {
                if (x < camerarectF.getLeft() || x > camerarectF.getRight()) {
                    continue;
                } else if (y < camerarectF.getTop() || y > camerarectF.getBottom()) {
                    continue;
                } else {
                    //执行人脸跟随
                    if (camerarectF.getId() == -1) {
                        if (!BottomMenuVideoUtils.getInstance().isTracking()) {

                            objectRectF.left = camerarectF.getLeft();
                            objectRectF.top = camerarectF.getTop();
                            objectRectF.right = camerarectF.getRight();
                            objectRectF.bottom = camerarectF.getBottom();
                            BottomMenuVideoUtils.getInstance().controlFaceListener(false);
                            BottomMenuVideoUtils.getInstance().createTracker(this);
                            PreviewThread.getInstance().initTracker();
                            cameraRender.startPreviewThread();

                        }
                    } else {

                        // Tapping the face already selected keeps its box but sets id -1,
                        // deselecting it by id; tapping another face selects that one.
                        if (selectedFace.getId() == camerarectF.getId()) {
                            selectedFace.resetRectF(camerarectF.getRectF(), -1);
                        } else {
                            selectedFace.resetRectF(camerarectF.getRectF(), camerarectF.getId());
                        }

                        // The Point carries the box's width and height, not a position.
                        BottomMenuVideoUtils.getInstance().setIdFacePoint(new Point((int) (camerarectF.getRight() - camerarectF.getLeft()), (int) (camerarectF.getBottom() - camerarectF.getTop())));

                    }
                    isEmptyClick = false;
                    isSelectedFaceRect = true;
                    isClickInId = true;
                }
            }
            //点击空白处
            if (Math.abs(x - downX) <= 5f && Math.abs(y - downY) <= 5f && isEmptyClick && isNotClickFocus(x, y)) {
                BottomMenuPictureUtils.getInstance().setFocusAndMeteringArea(this, x, y, false);

            }

        }
    }

    public void onFrameAvailable(long elapsedTime) {
        // Advances the ring one step: over 500 ms the white radius grows from 40 dp to 45 dp and
        // shrinks back, then holds at 40 dp. At density 2 these are 80.5 and 90.5 px, so at 125 ms
        // progress 0.25 doubles to 0.5, giving 85.5 px and an orange ring of 21.375 px.
        focusRectF = setFocusRect(focusRectF, start_focus_point, start_focus_time, scale);
        float minRadius = 40 * scale + 0.5f;
        float maxRadius = 45 * scale + 0.5f;
        if (elapsedTime > 0) {
            float process = elapsedTime / 500.0f;
            if (process > 1) {
                process = 1;
            }
            if (process < 0.5f) {
                process = process * 2;
                focusRoundRadius = minRadius * (1 - process) + maxRadius * process;
            } else {
                process = (process - 0.5f) * 2;
                focusRoundRadius = maxRadius * (1 - process) + minRadius * process;
            }
            focusRoundRadius_Orange = focusRoundRadius / 4;
        }
        // Sending MSG_POSTINVALIDATE again keeps the loop going until the handler sees
        // start_focus_time at 0.
        surfaceHandler.sendEmptyMessage(MSG_POSTINVALIDATE);
    }

    /**
     * 初始化补偿相关
     *
     * @param degress 角度
     */
    private void initCompensationInfo(float x, float y, int degress) {
        // No ring is running, or a light-field picture is in progress, so the ring is cleared
        // instead.
        if (start_focus_time <= 0 || (BottomMenuPictureUtils.getInstance().isTakingPicture && AppControlModel.getInstance().currentModelID == com.brilevex.snoppaeditor.R.string.m2_light_field)) {
            surfaceHandler.sendEmptyMessage(MSG_CLEAR_FOCUS_ROUND);
            return;
        }
        initCompensationX = x;
        initCompensationY = y;
        // distance is 1.5 times the 40 dp ring radius, the same margin isNotClickFocus keeps from
        // the edges; at density 2 it is 120.75 px, so a touch at (500, 800) on a 1080 px wide view
        // at 0 degrees gives a track at x 620.75 from y 679.25 to 920.75 with the handle at y 800.
        float distance = (40 * scale + 0.5f) * 3 / 2;
        float targetX = initCompensationX + distance;
        Log.d(TAG, "initCompensationInfo: " + initCompensationX + " , " + targetX + " , " + degress);
        // At 0 degrees the track is vertical, right of the touch point, or left of it when the
        // right side would leave the view.
        if (degress == 0) {
            if (targetX >= getWidth()) {
                targetX = initCompensationX - distance;
                compensationInfo.setStartX(targetX);
                compensationInfo.setStopX(targetX);
                compensationInfo.setMiddleX(targetX);
            } else {
                compensationInfo.setStartX(targetX);
                compensationInfo.setStopX(targetX);
                compensationInfo.setMiddleX(targetX);
            }
            compensationInfo.setStartY(initCompensationY - distance);
            compensationInfo.setStopY(initCompensationY + distance);
            compensationInfo.setMiddleY(initCompensationY);
        } else if (degress == 270) {
            targetX = initCompensationY + distance;
            if (targetX >= getHeight()) {
                targetX = initCompensationY - distance;
                compensationInfo.setStartY(targetX);
                compensationInfo.setStopY(targetX);
                compensationInfo.setMiddleY(targetX);
            } else {
                compensationInfo.setStartY(targetX);
                compensationInfo.setStopY(targetX);
                compensationInfo.setMiddleY(targetX);
            }
            compensationInfo.setStartX(initCompensationX + distance);
            compensationInfo.setStopX(initCompensationX - distance);
            compensationInfo.setMiddleX(initCompensationX);

        } else if (degress == 90) {
            targetX = initCompensationY - distance;
            if (targetX <= 0) {
                targetX = initCompensationY + distance;
                compensationInfo.setStartY(targetX);
                compensationInfo.setStopY(targetX);
                compensationInfo.setMiddleY(targetX);
            } else {
                compensationInfo.setStartY(targetX);
                compensationInfo.setStopY(targetX);
                compensationInfo.setMiddleY(targetX);
            }
            compensationInfo.setStartX(initCompensationX - distance);
            compensationInfo.setStopX(initCompensationX + distance);
            compensationInfo.setMiddleX(initCompensationX);
        } else {
            targetX = initCompensationX - distance;
            if (targetX <= 0) {
                targetX = initCompensationX + distance;
                compensationInfo.setStartX(targetX);
                compensationInfo.setStopX(targetX);
                compensationInfo.setMiddleX(targetX);
            } else {
                compensationInfo.setStartX(targetX);
                compensationInfo.setStopX(targetX);
                compensationInfo.setMiddleX(targetX);
            }
            compensationInfo.setStartY(initCompensationY + distance);
            compensationInfo.setStopY(initCompensationY - distance);
            compensationInfo.setMiddleY(initCompensationY);
        }

        // The unpressed icon is reloaded and centred on the handle in a square box whose side is
        // the icon width plus 2 px.
        if (compensationBitmap != null && !compensationBitmap.isRecycled()) {
            compensationBitmap.recycle();
            compensationBitmap = null;
        }
        try {
            compensationBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_exposure);

            isBitmapPress = false;

            float width = compensationBitmap.getWidth() + 2;
            Log.d(TAG, "initCompensationInfo:----- " + compensationInfo.getMiddleX());
            compensationBitmapRect = new RectF(compensationInfo.getMiddleX() - width / 2, compensationInfo.getMiddleY() - width / 2, compensationInfo.getMiddleX() + width / 2, compensationInfo.getMiddleY() + width / 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        postInvalidate();
    }

    /**
     * 当手指点击点在是否是点击区域
     */
    private boolean isNotClickFocus(float x, float y) {
        // Returns true only when the point lies at least 1.5 ring radii from every edge, e.g. more
        // than 120.75 px in at density 2, leaving room for the slider track.
        float distance = (40 * scale + 0.5f) * 3 / 2;

        if (x - distance < 0) {
            return false;
        } else if (y - distance < 0) {
            return false;
        } else if (x > getWidth() - distance) {
            return false;
        } else if (y > getHeight() - distance) {
            return false;
        }
        return true;
    }

    /**
     * 移动补偿时间条
     *
     * @param isUpdate 是否是更新补偿  曝光值 或者  感应器的方向旋转
     * @param degress  角度
     */
    private void moveFocusCompensation(float x, float y, boolean isUpdate, int degress) {
        // Moves the slider handle and applies the matching compensation: a drag adds twice the
        // drag distance as a fraction of the view size to the stored progress, while an update
        // sets progress from the camera's current compensation; progress is clamped to 0..1 first.
        if (compensationInfo == null) {
            surfaceHandler.removeMessages(MSG_CLEAR_FOCUS_ROUND);
            return;
        }
        surfaceHandler.removeMessages(MSG_CLEAR_FOCUS_ROUND);
        moveCompensationX = x;
        moveCompensationY = y;
        float moveWidth = downX - x;
        float moveHeight = downY - y;
        if (!isUpdate) {
            if (degress == 0 || degress == 180) {
                // Example at 0 degrees: on a 2000 px tall view, dragging up 200 px gives 0.2,
                // which with a stored 0.5 makes 0.7.
                progress = moveHeight / getHeight() * 2;
            } else {
                progress = moveWidth / getWidth() * 2;
            }
            progress += compensationInfo.getProgress();
        } else {
            int exposure_compensation = AtomAcount.getInstance().userInfo.camera2Parameters.getExposure_compensation();
            // At 180 and 270 the mapping is mirrored, matching the mirrored conversion to
            // compensation below.
            if (degress == 180 || degress == 270) {
                progress = 0.5f - (exposure_compensation / compensationDuration);
            } else {
                progress = 0.5f + (exposure_compensation / compensationDuration);
            }
        }

        if (progress > 1) {
            progress = 1;
        } else if (progress < 0) {
            progress = 0;
        }
        // The handle sits progress of the way from the stop end back toward the start: with the
        // track from 679.25 to 920.75 and progress 0.7, middleY becomes 920.75 - 241.5 × 0.7 =
        // 751.7.
        if (degress == 0) {
            float distance = compensationInfo.getStopY() - compensationInfo.getStartY();
            compensationInfo.setMiddleY(compensationInfo.getStopY() - distance * progress);
        } else if (degress == 270) {
            float distance = compensationInfo.getStartX() - compensationInfo.getStopX();
            compensationInfo.setMiddleX(compensationInfo.getStartX() - distance * progress);
        } else if (degress == 90) {
            float distance = compensationInfo.getStopX() - compensationInfo.getStartX();
            compensationInfo.setMiddleX(compensationInfo.getStopX() - distance * progress);
        } else {

            float distance = compensationInfo.getStartY() - compensationInfo.getStopY();
            compensationInfo.setMiddleY(compensationInfo.getStartY() - distance * progress);
        }
        // Progress 0.5 sends exactly 0; otherwise the offset from 0.5 scales the range width and
        // is truncated toward zero, e.g. width 24 at progress 0.7 gives about 4.8, sent as 4.
        if (progress == 0.5f) {
            M2Camera2.getInstance().setCompensation(0);
        } else {
            if (degress == 180 || degress == 270) {
                M2Camera2.getInstance().setCompensation((int) (compensationDuration * (0.5f - progress)));
            } else {
                M2Camera2.getInstance().setCompensation((int) (compensationDuration * (progress - 0.5f)));

            }
        }
        if (compensationBitmap != null) {
            float width = compensationBitmap.getWidth() + 2;
            compensationBitmapRect = new RectF(compensationInfo.getMiddleX() - width / 2, compensationInfo.getMiddleY() - width / 2, compensationInfo.getMiddleX() + width / 2, compensationInfo.getMiddleY() + width / 2);
        }
        // The pressed icon is swapped in once a real drag has moved more than 50 px in either
        // axis.
        if (Math.abs(downX - x) > 50 || Math.abs(downY - y) > 50) {
            if (!isUpdate) {
                isShowCompensation = true;
                if (!isBitmapPress) {
                    if (compensationBitmap != null && !compensationBitmap.isRecycled()) {
                        compensationBitmap.recycle();
                        compensationBitmap = null;
                    }
                    try {
                        compensationBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_exposure_press);

                        isBitmapPress = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Drag calls are redrawn by onTouchEvent, so only orientation updates redraw here.
        if (isUpdate) {
            postInvalidate();
        }


    }

    /**
     * Overwrites the given rectangle's edges and returns it, so callers update array entries
     * without allocating.
     */
    private RectF getFocusRectF(RectF rectf, float left, float top, float right, float bottom) {
        rectf.left = left;
        rectf.top = top;
        rectf.right = right;
        rectf.bottom = bottom;
        return rectf;
    }

    /**
     * Computes eight corner-bracket segments of a square centred on point, whose half-size follows
     * the same 40 to 45 dp pulse as onFrameAvailable but timed from System.currentTimeMillis
     * against startTime; each is a zero-thickness rectangle covering the outer half of one side at
     * one corner, indices 0 to 3 horizontal and 4 to 7 vertical.
     */
    public RectF[] setFocusRect(RectF[] rectFS, Point point, long startTime, float scale) {
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - startTime;
        float minRadius = 40 * scale + 0.5f;
        float maxRadius = 45 * scale + 0.5f;
        if (elapsedTime > 0) {
            float process = elapsedTime / 500.0f;
            if (process > 1) {
                process = 1;
            }
            float radius = 0;
            float radius1 = 0;
            if (process < 0.5f) {
                process = process * 2;
                radius = minRadius * (1 - process);
                radius1 = maxRadius * process;
            } else {
                process = (process - 0.5f) * 2;
                radius = maxRadius * (1 - process);
                radius1 = minRadius * process;
            }
            // Both bounds take the interpolated radius, so the truncation below uses it whether or
            // not time has elapsed.
            maxRadius = radius + radius1;
            minRadius = maxRadius;
        }
        int focuse_radius = (int) (minRadius);
        int x = point.x;
        int y = point.y;
        RectF rectF = rectFS[0];
        //左上
        getFocusRectF(rectF, x - focuse_radius, y - focuse_radius, x - focuse_radius * 0.5f, y - focuse_radius);
        rectF = rectFS[1];
        //右上
        getFocusRectF(rectF, x + focuse_radius * 0.5f, y - focuse_radius, x + focuse_radius, y - focuse_radius);
        rectF = rectFS[2];
        //左下
        getFocusRectF(rectF, x - focuse_radius, y + focuse_radius, x - focuse_radius * 0.5f, y + focuse_radius);
        rectF = rectFS[3];
        //右下
        getFocusRectF(rectF, x + focuse_radius * 0.5f, y + focuse_radius, x + focuse_radius, y + focuse_radius);
        rectF = rectFS[4];
        //左上
        getFocusRectF(rectF, x - focuse_radius, y - focuse_radius, x - focuse_radius, y - focuse_radius * 0.5f);
        rectF = rectFS[5];
        //左下
        getFocusRectF(rectF, x - focuse_radius, y + focuse_radius * 0.5f, x - focuse_radius, y + focuse_radius);
        rectF = rectFS[6];
        //右上
        getFocusRectF(rectF, x + focuse_radius, y - focuse_radius, x + focuse_radius, y - focuse_radius * 0.5f);
        rectF = rectFS[7];
        //右下
        getFocusRectF(rectF, x + focuse_radius, y + focuse_radius * 0.5f, x + focuse_radius, y + focuse_radius);
        return rectFS;
    }


    /**
     * Orders two corners into a valid rectangle, e.g. (300, 400) and (100, 500) give left 100, top
     * 400, right 300, bottom 500.
     */
    private RectF getRect(float x,float y,float moveX,float moveY) {
        if(x>moveX) {
            float temp = x;
            x = moveX;
            moveX = temp;
        }
        if(!(y<moveY)) {
            float temp = y;
            y = moveY;
            moveY= temp;
        }
        return new RectF(x,y,moveX,moveY);
    }

    //是否显示补偿
    private boolean isShowCompensationBitmap() {

        // The slider is offered only with Camera2 and a usable range, and never in the night
        // exposure, static time delay or dynamic time delay modes.
        if (!CameraUtils.getInstance().isUseCamera2() || compensationDuration <= 0) {
            return false;

        } else if (R.string.m2_night_exposure == AppControlModel.getInstance().currentModelID) {
            return false;
        } else if (R.string.m2_static_time_delay == AppControlModel.getInstance().currentModelID) {
            return false;
        } else if (R.string.m2_dynamic_time_delay == AppControlModel.getInstance().currentModelID) {
            return false;
        }

        return true;
    }

    /**
     * Draws a rounded box unless it touches the surface border: face boxes within 6 px of any
     * edge, and other rectangles with an edge exactly on 0 or on the surface size, draw as
     * zeroRectF instead, which also covers cleared rectangles.
     */
    private void drawCanvas(RectF rectF, Canvas canvas, Paint mPaint, boolean isFace) {
        // Surface size is reread on every call, so the border test follows the current preview
        // size.
        surfaceSize = AtomAcount.getInstance().userInfo.LcameraParameters.getSurfaceSize();
        if (isFace) {
            if (rectF.top < 6 || rectF.left < 6 || rectF.right > surfaceSize.getWidth() - 6 || rectF.bottom > surfaceSize.getHeight() - 6) {
                canvas.drawRoundRect(zeroRectF, 10, 10, mPaint);
                return;
            }
        } else {
            if (rectF.top == 0 || rectF.left == 0 || rectF.right == surfaceSize.getWidth() || rectF.bottom == surfaceSize.getHeight()) {
                canvas.drawRoundRect(zeroRectF, 10, 10, mPaint);
                return;
            }
        }
        canvas.drawRoundRect(rectF, 10, 10, mPaint);
    }



    /**
     * Callbacks to the parameter picker: touch down and up on the preview, one
     * onScrollPickerViewTouch per qualifying swipe with the direction chosen by scrollViewTouch,
     * and the raw events while no swipe has fired and object mode is off.
     */
    public interface ChangeScrollPickerView {
        //手指松开之后
        void onTouchUpGLView();

        void onTouchDownGLView();

        void onScrollPickerViewTouch(boolean direction);

        void onScrollViewEvent(MotionEvent event);
    }

    /**
     * Geometry and state of the slider: start and stop are the track ends, middle is the handle,
     * and progress is the saved position from 0 to 1 with 0.5 as the neutral default.
     */
    private class CompensationInfo {
        private float startX;
        private float startY;
        private float stopX;
        private float stopY;
        private float middleX;
        private float middleY;
        private float progress = 0.5f;

        public float getStartX() {
            return startX;
        }

        public void setStartX(float startX) {
            this.startX = startX;
        }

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
     * Runs the focus ring timeline on the thread whose Looper was current when the view was
     * created, the same thread that reads these fields in onDraw and onTouchEvent.
     */
    private class SurfaceHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_POSTINVALIDATE:
                    // The loop ends by turning itself into a clear once start_focus_time is 0 or a
                    // light-field picture is being taken.
                    if (start_focus_time <= 0 || (BottomMenuPictureUtils.getInstance().isTakingPicture && AppControlModel.getInstance().currentModelID == com.brilevex.snoppaeditor.R.string.m2_light_field)) {
                        surfaceHandler.sendEmptyMessage(MSG_CLEAR_FOCUS_ROUND);
                        return;
                    }
                    long currentTime = System.currentTimeMillis();
                    long elapsedTime = currentTime - start_focus_time;
                    if (elapsedTime <= 0) {
                        surfaceHandler.sendEmptyMessage(MSG_CLEAR_FOCUS_ROUND);
                        return;
                    }
                    postInvalidate();
                    // onFrameAvailable posts the next MSG_POSTINVALIDATE straight away, so the
                    // animation runs as fast as the message queue allows.
                    onFrameAvailable(elapsedTime);
                    break;
                case MSG_CLEAR_FOCUS_ROUND:
                    Log.d(TAG, "handleMessage: MSG_CLEAR_FOCUS_ROUND  isShowCompensation  false");
                    // Resets all ring and slider state so onDraw skips the ring and the next touch
                    // takes the normal paths.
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
                    if (CameraUtils.getInstance().isUseCamera2()) {
                        M2Camera2.getInstance().setCameraConfig(true);
                    }
                    postInvalidate();
                    break;
                default:
                    break;
            }
        }


    }

}
