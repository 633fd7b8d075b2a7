/*
 * A grid-backed curve editor. A tap adds a key point snapped by the grid attacher, and pressing
 * near a key point selects it for dragging. Each change regenerates an interpolated curve, which
 * is then drawn progressively. Touch events flow through actionDown, actionMove and actionUp,
 * which share the selection fields and the drag flag. start() fills curvePoints and resets
 * curvePath, then handler message 0 appends a batch of points to the path every 10 ms. The view
 * must sit inside a CurveHorizontalScrollView grandparent, which clear() and the edge auto-scroll
 * messages depend on.
 */
package com.brilevex.common.widget.curve;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.brilevex.common.R;
import com.brilevex.common.utils.DensityUtils;
import com.brilevex.common.widget.curve.attacher.DefaultGridAttacher;
import com.brilevex.common.widget.curve.attacher.GridAttacher;
import com.brilevex.common.widget.curve.gen.BezierGenerator2;
import com.brilevex.common.widget.curve.gen.CurveGenerator;

import java.util.ArrayList;
import java.util.List;

public class CurveView extends AppCompatImageView {

    /**曲线宽度*/
    private static final int LINE_WIDTH = 2;

    /**
     * Assigned in onAttachedToWindow from getParent().getParent(). clear() and handler messages 1
     * and 2 dereference it, so they require the view to be attached.
     */
    private CurveHorizontalScrollView curveHorizontalScrollView;

    /**右侧文字填补空间*/
    private static int RIGHT_TEXT_PADDING;
    /**底部文字填补空间*/
    private static int BOTTOM_TEXT_PADDING;
    /**顶部空间*/
    private static int TOP_TEXT_PADDING;

    /**点绘制宽度*/
    private static int POINT_WIDTH;
    /**曲线颜色*/
    private static final int LINE_COLOR = 0xFFFFFFFF;
    /**点中心颜色*/
    private static final int POINT_COLOR = 0xFF000000;
    /**点外圈颜色*/
    private static final int POINT_OUT_COLOR = 0xFFFFFFFF;
    /**格栅宽度*/
    private static final float GRID_WIDTH = 0.5f;

    /**用于绘制关键点和关键线*/
    private Paint pointPaint, pointPaint2;
    /**用于绘制插补点*/
    private Paint curvePaint;

    /**用于绘制格栅*/
    private Paint gridPaint;

    /**用于绘制文字*/
    private Paint textPaint;

    /**
     * Side of one grid cell in pixels, set in onMeasure as the plot height divided into 12 rows.
     * It also serves as the left margin: curve points are clamped to x ≥ line_interval and output
     * x is shifted by it. Example: a 536 px height with 56 px of top plus bottom padding gives 480
     * / 12 = 40.
     */
    private int line_interval;

    /**
     * Screen width in pixels. Raw touch X is compared against it for auto-scroll, and it sets
     * SIDE_SLIDE_PADDING.
     */
    private int phoneWidth;

    /**插值器采样点数*/
    private static final int RATE = 1000;

    /**格栅处理*/
    private GridAttacher gridAttacher = null;
    /**插值器*/
    private CurveGenerator curveGenerator = null;
    /**插补点*/
    private List<PointF> curvePoints = new ArrayList<>();
    /**关键点*/
    private List<PointF> pointFS = new ArrayList<>();

    /**编辑标志位*/
    private boolean editable = true;
    /**RUN 通讯频率*/
    private int speed = 1000;
    /**点计数*/
    private int currentPointIndex = 0;
    /**每10ms需要绘制的点数*/
    private int pointPer10ms;

    /**
     * Receives grid-relative copies from correctedPoint, not the view coordinates that are stored
     * in pointFS.
     */
    private PointListener pointListener;

    /**用于绘制*/
    private Path curvePath = new Path();

    /**
     * Measured size. onMeasure overwrites mWidth with the 26-cell width used by the grid, labels
     * and clamping.
     */
    private int mWidth = 0, mHeight = 0;


    /**
     * Created on the first measure only and installed as the grid shader. Later size changes keep
     * the first gradient's span.
     */
    private LinearGradient linearGradient;

    /**容错率*/
    private float tolerateDistance = 16;

    /**标记发送数据开始绘制图形*/
    private boolean startShow = false;


    /**
     * Both callbacks receive new PointF objects offset by correctedPoint, so changing them does
     * not move the stored key point.
     */
    public interface PointListener{
        void onNewPoint(PointF pointF);
        void onPointMove(PointF pointF);
    }

    /**
     * select_point is the key point under the current press and is cleared on release.
     * last_select_point survives release so drawPoint keeps it highlighted; that check compares by
     * reference, not by coordinates.
     */
    private PointF select_point = null;
    private PointF last_select_point = null;

    /**
     * Returns the live list, so external edits change what is drawn and what the next start()
     * interpolates.
     */
    public List<PointF> getPointFS() {
        return pointFS;
    }

    /**
     * Replaces the list and immediately regenerates and animates the curve; start() returns early
     * on null or empty.
     */
    public void setPointFS(List<PointF> pointFS) {
        this.pointFS = pointFS;
        start();
    }

    public void setPointSelectListener(PointSelectListener listener) {
        this.listener = listener;
    }

    /**是否按住 移动点*/
    private boolean flag_long_press = false;

    private float long_press_distance = 0f;

    private PointSelectListener listener = null;
    /**
     * Carries only the 10 ms drag-mode runnable posted by actionDown. It is cleared on release, or
     * when the finger leaves the tolerance radius before the runnable fires.
     */
    private Handler mHandler = new Handler();

    /**
     * One eighth of the screen width. The right auto-scroll zone is the last eighth; the left zone
     * is twice as wide.
     */
    private static int SIDE_SLIDE_PADDING = 0;
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The cast throws ClassCastException if the grandparent is not a
        // CurveHorizontalScrollView.
        curveHorizontalScrollView = ((CurveHorizontalScrollView)getParent().getParent());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the self-rescheduling scroll loops so they stop scrolling after detach.
        handler.removeMessages(1);
        handler.removeMessages(2);
        super.onDetachedFromWindow();
    }

    /**0: 逐步绘制曲线, 1: 向右滚动, 2: 向左滚动*/
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 0 is the animation tick. Messages 1 and 2 scroll the parent by one pixel and
            // repost themselves every 10 ms until removeMessages stops them.
            switch (msg.what) {
                case 0: {
                    // The last batch is cut short so get() stays in range. Example: with 1000
                    // curve points and pointPer10ms = 10, the path completes after 100 ticks,
                    // about 1 s. The index advances by the full batch size, which only matters for
                    // the end check.
                    int ct = pointPer10ms;
                    if(currentPointIndex + pointPer10ms > curvePoints.size()){
                        ct = curvePoints.size() - currentPointIndex;
                    }
                    for (int i = 0; i < ct; i++) {
                        PointF point = curvePoints.get(currentPointIndex+i);
                        curvePath.lineTo(point.x, point.y);
                    }
                    currentPointIndex += pointPer10ms;
                    invalidate();
                    if (currentPointIndex < curvePoints.size()) {
                        handler.sendEmptyMessageDelayed(0, 10);
                    }
                }break;
                case 1:{
                    curveHorizontalScrollView.scrollBy(1, 0);
                    handler.sendEmptyMessageDelayed(1, 10);
                }break;
                case 2:{
                    curveHorizontalScrollView.scrollBy(-1, 0);
                    handler.sendEmptyMessageDelayed(2, 10);
                }break;
            }
            return true;
        }
    });


    public CurveView(Context context) {
        super(context);
        init();
    }

    public CurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CurveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * Every constructor runs this. Each instance reassigns the static paddings, point radius and
     * side padding from its own context. tolerateDistance starts at 16 and is passed through dp2px
     * here to give the touch radius.
     */
    private void init() {
        phoneWidth = getResources().getDisplayMetrics().widthPixels;
        // The generator is built with RATE samples; setCurveGenerator can replace it.
        curveGenerator = new BezierGenerator2(RATE);

        /**绘制点*/
        pointPaint = new Paint();
        pointPaint.setColor(LINE_COLOR);
        pointPaint.setStrokeWidth(DensityUtils.dp2px(getContext(), LINE_WIDTH));
        pointPaint.setStyle(Paint.Style.STROKE);
        pointPaint.setAntiAlias(true);

        /**绘制点*/
        pointPaint2 = new Paint();
        pointPaint2.setColor(POINT_COLOR);
        pointPaint2.setStrokeWidth(1);
        pointPaint2.setStyle(Paint.Style.FILL);
        pointPaint2.setAntiAlias(true);

        /**绘制曲线*/
        curvePaint = new Paint();
        curvePaint.setColor(LINE_COLOR);
        curvePaint.setStrokeWidth(DensityUtils.dp2px(getContext(), LINE_WIDTH));
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setAntiAlias(true);

        /**绘制格栅*/
        gridPaint = new Paint();
        gridPaint.setColor(LINE_COLOR);
        gridPaint.setStrokeWidth(DensityUtils.dp2px(getContext(), GRID_WIDTH));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(true);

        /**绘制文字*/
        textPaint = new Paint();
        textPaint.setColor(LINE_COLOR);
        textPaint.setStrokeWidth(1);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);

        textPaint.setTextSize(DensityUtils.sp2px(getContext(), 11));

        RIGHT_TEXT_PADDING = DensityUtils.dp2px(getContext(), 0);
        BOTTOM_TEXT_PADDING = DensityUtils.dp2px(getContext(), 20);
        TOP_TEXT_PADDING = DensityUtils.dp2px(getContext(), 20);
        POINT_WIDTH = DensityUtils.dp2px(getContext(), 9);
        tolerateDistance = DensityUtils.dp2px(getContext(), tolerateDistance);
        SIDE_SLIDE_PADDING = phoneWidth / 8;
    }

    /**
     * Drops all key points, the curve and the selection, hides the curve and scrolls the parent
     * back to the start.
     */
    public void clear(){
        pointFS.clear();
        curvePoints.clear();
        curvePath.reset();
        last_select_point = null;
        select_point = null;
        startShow = false;
        curveHorizontalScrollView.smoothScrollTo(0,0);
        invalidate();
    }

    public int getSpeed() {
        return speed;
    }

    /**
     * Read only by start(), so a new speed applies from the next regeneration.
     */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With editing off, touches go to the default handling and no points are added or moved.
        if(!editable){
            return super.onTouchEvent(event);
        }
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                return actionDown(event);
            case MotionEvent.ACTION_UP:
                return actionUp(event);
            case MotionEvent.ACTION_MOVE:{
                return actionMove(event);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * There are three cases. In drag mode the selected point follows the finger. If a point is
     * pressed but drag mode has not started, the finger may wander within the tolerance radius.
     * With nothing selected, only the pending runnable is cancelled.
     */
    private boolean actionMove(MotionEvent event) {
        if(flag_long_press && select_point != null) {
            if(flag_long_press){
                // The listener gets the raw finger position before grid snapping; the stored point
                // is then overwritten with the snapped position.
                select_point.x = event.getX();
                select_point.y = event.getY();
                if(pointListener != null){
                    pointListener.onPointMove(correctedPoint(select_point));
                }
                if(gridAttacher!=null){
                    PointF newPointF = gridAttacher.getGridAttachPoint(select_point);
                    select_point.x = newPointF.x;
                    select_point.y = newPointF.y;

                }
                /**拖动到屏幕边缘时自动滚动*/
                if(event.getRawX() >= phoneWidth - SIDE_SLIDE_PADDING){
                    handler.removeMessages(1);
                    handler.removeMessages(2);
                    handler.sendEmptyMessage(1);
                }else if(event.getRawX() <= SIDE_SLIDE_PADDING * 2){
                    handler.removeMessages(1);
                    handler.removeMessages(2);
                    handler.sendEmptyMessage(2);
                }else{
                    handler.removeMessages(1);
                    handler.removeMessages(2);
                }
                // Every move restarts the animation from index 0 with the new curve.
                if (pointFS.size() >= 2) {
                    start();
                }
                invalidate();
                return true;

            }
        }else if(select_point != null){
            // Leaving the radius before the 10 ms runnable fires cancels drag mode and reports
            // deselection. Returning false lets the gesture fall through.
            float distance = getDistance(select_point,new PointF(event.getX(),event.getY()));
            if(distance < tolerateDistance){
                long_press_distance = getDistance(select_point,new PointF(event.getX(),event.getY()));
                return true;
            }else{
                mHandler.removeCallbacksAndMessages(null);
                flag_long_press = false;
                if (listener != null) listener.onPointSelect(false);
                return false;
            }
        }else{
            mHandler.removeCallbacksAndMessages(null);
        }
        return false;
    }

    /**
     * Stops any edge scrolling and resets the drag state. The loop does not break, so when several
     * key points lie within tolerance the last one in list order ends up selected. Returning true
     * keeps the gesture coming to this view.
     */
    private boolean actionDown(MotionEvent event) {
        handler.removeMessages(1);
        handler.removeMessages(2);
        long_press_distance = 0;
        flag_long_press = false;
        PointF currentPoint = new PointF(event.getX(), event.getY());
        for (PointF p : pointFS) {
            float distance = getDistance(currentPoint, p);
            if (distance < tolerateDistance) {
                select_point = p;
                last_select_point = select_point;
                if (listener != null) listener.onPointSelect(last_select_point != null);

                // After 10 ms the view enters drag mode and hides the curve until the next
                // start(); this runnable is what sets flag_long_press.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        long_press_distance = 0;
                        flag_long_press = true;
                        curvePoints.clear();
                        curvePath.reset();
                        startShow = false;
                        invalidate();
                    }
                }, 10);
            }
        }
        return true;
    }

    /**
     * Releasing a pressed or dragged point only ends the selection and adds nothing. Releasing
     * with no point selected appends a new grid-snapped key point.
     */
    private boolean actionUp(MotionEvent event) {
        handler.removeMessages(1);
        handler.removeMessages(2);
        mHandler.removeCallbacksAndMessages(null);
        if(select_point != null){
            select_point = null;
            long_press_distance = 0;
            flag_long_press = false;
            if (listener != null) listener.onPointSelect(false);
            return false;
        }else {


            PointF pointF = new PointF(event.getX(), event.getY());
            if (gridAttacher != null) {
                pointF = gridAttacher.getGridAttachPoint(pointF);
            }
            pointFS.add(pointF);
            invalidate();

            flag_long_press = false;
            if (listener != null) listener.onPointSelect(false);
            if (pointListener != null) {
                pointListener.onNewPoint(correctedPoint(pointF));
            }
            // A curve needs at least two key points; a single point is drawn alone.
            if (pointFS.size() >= 2) {
                start();
            }
        }

        return true;
    }

    /**
     * The width is forced to exactly 26 cells plus RIGHT_TEXT_PADDING, whatever the parent offers,
     * while the height spec is kept. Example: line_interval 40 gives a width of 1040.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        mWidth = width;
        mHeight = height;

        line_interval = (mHeight - TOP_TEXT_PADDING - BOTTOM_TEXT_PADDING) / 12;
        if (mWidth - RIGHT_TEXT_PADDING !=line_interval * 26) {
            mWidth = RIGHT_TEXT_PADDING + line_interval * 26;
            setMeasuredDimension(
                    MeasureSpec.makeMeasureSpec(mWidth, MeasureSpec.getMode(widthMeasureSpec)), heightMeasureSpec);
        }else {
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }

        if(linearGradient == null){
            linearGradient = new LinearGradient(mWidth / 2, 0, mWidth / 2, mHeight,
                    getContext().getResources().getColor(R.color.text_coclorGray4),getContext().getResources().getColor(R.color.text_coclorGray7), Shader.TileMode.CLAMP);

            gridPaint.setShader(linearGradient);
        }

        // Built once with the first measured values. A setGridAttacher call made before the first
        // measure prevents this default.
        if (gridAttacher == null) {
            gridAttacher = new DefaultGridAttacher(line_interval, TOP_TEXT_PADDING, line_interval, line_interval, mHeight, mWidth);
        }
    }

    /**
     * The order sets the layering: grid, then curve, then key points on top, then axis labels.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGridLines(canvas);
        drawCurve(canvas);
        drawPoint(canvas);
        drawText(canvas);
    }

    private void drawGridLines(Canvas canvas) {
        drawGridLines_v(canvas);
        drawGridLines_h(canvas);
    }

    private void drawCurve(Canvas canvas) {
        if (curvePoints != null && !curvePoints.isEmpty()) {
            canvas.drawPath(curvePath, curvePaint);
        }
    }

    /**
     * Fills are drawn in a first pass and outlines in a second, so every outline sits above every
     * fill when points overlap. The color is restored so other points keep the default fill.
     */
    private void drawPoint(Canvas canvas) {
        for (PointF pointF : pointFS) {
            if(pointF == last_select_point){
                int color = pointPaint2.getColor();
                pointPaint2.setColor(getContext().getResources().getColor(R.color.sp_colorOrange));
                canvas.drawCircle(pointF.x, pointF.y, POINT_WIDTH, pointPaint2);
                pointPaint2.setColor(color);
            }else {
                canvas.drawCircle(pointF.x, pointF.y, POINT_WIDTH, pointPaint2);
            }
        }
        for (PointF pointF : pointFS) {
            canvas.drawCircle(pointF.x, pointF.y, POINT_WIDTH, pointPaint);
        }
    }

    /**
     * Labels go on every even-indexed vertical line: i = 0..24 gives h = 0..12, reading 0° to 360°
     * in 30° steps. Each label is shifted left by half the width of the sample text "000°", and
     * its baseline is the view's bottom edge.
     */
    private void drawText(Canvas canvas) {
        String text = "000°";
        float text_width = textPaint.measureText(text);
        float start_x = text_width / 2;
        /**绘制水平坐标*/
        for (int i = 0; i < 25; i++) {
            int h = i / 2;
            if (i % 2 == 0) {
                canvas.drawText(h * 30 + "°", line_interval * (i+1) + RIGHT_TEXT_PADDING - start_x, mHeight, textPaint);
            }
        }
    }

    /**
     * Draws 13 horizontal lines from RIGHT_TEXT_PADDING to mWidth, one per row boundary starting
     * at TOP_TEXT_PADDING, enclosing the 12 rows.
     */
    private void drawGridLines_v(Canvas canvas) {
        /**绘制垂直线*/
        float[] pts = new float[13 * 4];
        for (int i = 0; i < 13; i++) {
            pts[i * 4] = RIGHT_TEXT_PADDING;
            pts[i * 4 + 1] = TOP_TEXT_PADDING + line_interval * i;
        }
        for (int i = 0; i < 13; i++) {
            pts[i * 4 + 2] = mWidth;
            pts[i * 4 + 3] = TOP_TEXT_PADDING + line_interval * i;
        }
        canvas.drawLines(pts, gridPaint);
    }

    /**
     * Draws 25 vertical lines at x = line_interval × (i + 1), from the top edge to 6 px below the
     * plot bottom.
     */
    private void drawGridLines_h( Canvas canvas) {
        /**绘制水平线*/
        float[] pts = new float[25 * 4];
        for (int i = 0; i < 25; i++) {
            pts[i * 4] = RIGHT_TEXT_PADDING + line_interval * (i + 1);
            pts[i * 4 + 1] = 0;
        }
        for (int i = 0; i < 25; i++) {
            pts[i * 4 + 2] = RIGHT_TEXT_PADDING + line_interval * (i + 1);
            pts[i * 4 + 3] = mHeight - BOTTOM_TEXT_PADDING + 6;
        }
        canvas.drawLines(pts, gridPaint);
    }

    /**
     * Example of the batch size: speed 1000 gives 1000 / 1000 × 10 = 10 points per tick, speed
     * 5000 gives 2, and any speed above 10000 is held at 1.
     */
    public void start() {
        if (pointFS == null || pointFS.isEmpty()) {
            return;
        }
        handler.removeMessages(0);
        currentPointIndex = 0;
        pointPer10ms = Math.max(1, (int) (RATE / (float) speed*10f));
        updatePoint();
        // If the generator returns nothing, the previous path and startShow are left unchanged.
        if (curvePoints == null || curvePoints.isEmpty()) {
            return;
        }
        curvePath.reset();
        curvePath.moveTo(curvePoints.get(0).x, curvePoints.get(0).y);
        startShow = true;
        handler.sendEmptyMessageDelayed(0, 10);
    }

    /**
     * Clamps the generated points in place to the plot rectangle: one cell in from the left and
     * right, between the top padding and the bottom padding.
     */
    private void updatePoint() {

        curvePoints = buildCurve();
        /**将插补点限制在格栅范围内*/
        int y = mHeight - BOTTOM_TEXT_PADDING;
        for(PointF point : curvePoints){
            if(point.x<line_interval)
                point.x = line_interval;
            if(point.y<TOP_TEXT_PADDING)
                point.y = TOP_TEXT_PADDING;
            if(point.x>mWidth - line_interval )
                point.x = mWidth - line_interval;
            if(point.y>y)
                point.y = y;
        }
    }

    private List<PointF> buildCurve() {
        return curveGenerator.buildPoints(pointFS);
    }



    /**
     * Returns new grid-relative copies, so callers cannot move the drawn curve through them.
     */
    public List<PointF> getCurvePointList() {
        return correctedPoints(curvePoints);
    }

    private List<PointF> correctedPoints(List<PointF> points) {
        List<PointF> originPoints = new ArrayList<>();
        for (PointF pointF : points) {
            originPoints.add(correctedPoint(pointF));
        }
        return originPoints;
    }

    /**
     * Shifts x by one cell and y by the top padding, so output coordinates start at the first grid line.
     */
    private PointF correctedPoint(PointF pointF) {
        return new PointF(pointF.x - line_interval, pointF.y - TOP_TEXT_PADDING);
    }

    private PointF reverseCorrectedPoint(PointF pointF) {
        return new PointF(pointF.x + line_interval, pointF.y);
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setCurveGenerator(CurveGenerator curveGenerator) {
        this.curveGenerator = curveGenerator;
    }

    public void setPointListener(PointListener pointListener) {
        this.pointListener = pointListener;
    }

    /**
     * Euclidean distance, used against tolerateDistance for hit testing.
     */
    private static float getDistance(PointF p1, PointF p2) {
        return (float) Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    public boolean isStartShow() {
        return startShow;
    }

    /**
     * The plot width without one cell of margin on each side. Example: 1040 - 2 × 40 = 960.
     */
    public int getOutputWidth() {
        return getWidth() - line_interval * 2;
    }

    /**
     * The plot height between the top and bottom label padding.
     */
    public int getOutputHeight() {
        return getHeight() - TOP_TEXT_PADDING - BOTTOM_TEXT_PADDING;
    }

    public void setGridAttacher(GridAttacher gridAttacher) {
        this.gridAttacher = gridAttacher;
    }

    /**
     * Reports true when a press lands on a key point, and false on release or when the finger
     * leaves the tolerance radius.
     */
    public interface PointSelectListener{
        void onPointSelect(boolean selected);
    }
}
