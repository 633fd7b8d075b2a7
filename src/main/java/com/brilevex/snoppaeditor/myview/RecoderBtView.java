/*
 * Draws a round capture button whose look is chosen by an integer state that setState stores and
 * onDraw reads. States 1 and 2 draw a ring of tick marks swept by an angle animation, plus an
 * orange shape that morphs between a circle and a rounded square. States 3 and 4 do the same morph
 * inside a white ring, and states 5 to 9 draw static ring-and-disc variants. Two animators write
 * currentAngleLength and timemer and call invalidate, so every update triggers onDraw. The isstart
 * flag makes the animators launch only on the first draw after a state change, and setState and
 * onDetachedFromWindow clear it.
 */
package com.brilevex.snoppaeditor.myview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.brilevex.snoppaeditor.R;

public class RecoderBtView extends View {
    private static final String TAG = "steparc111";
    /**
     * Sweeps 0 to 360 into currentAngleLength. It is discarded and rebuilt on each start or stop
     * of the tick sweep.
     */
    ValueAnimator progressAnimator;
    /**
     * Drives timemer from 0 to 10. It is created once and reused for every morph.
     */
    ValueAnimator roundAnimator;
    /**
     * Becomes true once the current state's animators are launched. onDraw runs on every
     * invalidate, so without this flag each frame would restart the animations.
     */
    private boolean isstart;
    private int state;//1 、开始转圈 2、停止转圈 3、开始录像 4、停止录像
    private float centerX;
    private float angleLength = 360;
    /**
     * Latest sweep angle in whole degrees; drawline divides it by intervalAngle to get how many
     * ticks to light.
     */
    private int currentAngleLength = 0;
    private int animationLength = 2000;
    /**
     * Degrees between ticks, giving 360 / 8 = 45 ticks around the ring.
     */
    private int intervalAngle = 8;
    /**
     * Flips each time the repeating sweep wraps, so alternate turns erase ticks instead of
     * revealing them.
     */
    private boolean againt;
    private int oldAngleLength;
    /**
     * Tick length in px; every fifth tick is drawn 5 px longer.
     */
    private int lineLength = 14;
    private int lineCount;
    /**
     * Morph progress from 0 to 10: 0 is the start shape and 10 is the end shape.
     */
    private int timemer = 0;

    public RecoderBtView(Context context) {
        super(context);
    }

    public RecoderBtView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecoderBtView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setState(int state) {
        // Repeating the current state returns early, so its running animations are left alone.
        if (this.state == state) {
            return;
        }
        Log.d(TAG, "setState: state = " + state);
        this.state = state;
        // Zeroing the previous sweep value keeps the first update of a new sweep from being read
        // as a wrap.
        oldAngleLength = 0;
        isstart = false;
        if (roundAnimator != null) {
            roundAnimator.cancel();
        }
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (roundAnimator != null) {
            roundAnimator.cancel();
        }
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        // Cleared so the next onDraw after a reattach starts this state's animations again.
        isstart = false;
        oldAngleLength = 0;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // centerX is also used as the y centre throughout, so all drawing is laid out in a
        // width-by-width square.
        centerX = getWidth() / 2;//得到中心点
        // The initial state 0, and any value outside 1 to 9, draws nothing.
        switch (state) {
            case 1:
                startDelay(canvas);
                break;
            case 2:
                stopDelay(canvas);
                break;
            case 3:
                startVideo(canvas);
                break;
            case 4:
                stopVideo(canvas);
                break;
            case 5:
                pictureNomal(canvas);
                break;
            case 6:
                VideoNormal(canvas);
                break;
            case 7:
                DelayNormal(canvas);
                break;
            case 8:
                pictureUnNomal(canvas);
                break;
            case 9:
                pictureStart(canvas);
                break;
        }
    }

    private void DelayNormal(Canvas canvas) {
        drawNormalLine(canvas);
        CircularCenter(canvas, getResources().getColor(R.color.orange));
    }


    /**
     * Draws all 45 ticks in white, from the outer edge inward. Angles start at the right-hand side
     * and, because screen y grows downward, advance clockwise.
     */
    private void drawNormalLine(Canvas canvas) {
        float radius = centerX;//半径
        Paint paint = new Paint();
        paint.setStrokeWidth(4);
        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.white));//画笔为白色
        PointF point1 = new PointF();
        PointF point2 = new PointF();
        for (int i = 0; i < 360 / intervalAngle; i++) {
            // 0.017453292519943295 converts degrees to radians. point1 lies on a circle of radius
            // centerX, which is the view's edge.
            point1.x = centerX + (float) Math.cos(intervalAngle * i * 0.017453292519943295) * radius;
            point1.y = centerX + (float) Math.sin(intervalAngle * i * 0.017453292519943295) * radius;
            // At i = 0, 5, 10 and so on (every 40 degrees), the tick reaches 5 px further inward.
            if (i % 5 == 0) {
                point2.x = centerX + (float) Math.cos(i * intervalAngle * 0.017453292519943295) * (radius - lineLength - 5);
                point2.y = centerX + (float) Math.sin(i * intervalAngle * 0.017453292519943295) * (radius - lineLength - 5);
            } else {
                point2.x = centerX + (float) Math.cos(i * intervalAngle * 0.017453292519943295) * (radius - lineLength);
                point2.y = centerX + (float) Math.sin(i * intervalAngle * 0.017453292519943295) * (radius - lineLength);
            }
            canvas.drawLine(point1.x, point1.y, point2.x, point2.y, paint);
        }
    }

    /**
     * 开始转圈
     *
     * @param canvas
     */
    private void startDelay(Canvas canvas) {
        drawline(canvas);
        // On the first frame of the state, timemer restarts at 0 so the morph begins from its
        // start shape.
        if (!isstart) {
            timemer = 0;
        }
        circleBecomeSquare(canvas);
        if (!isstart) {
            // Loops the tick sweep forever and runs the circle-to-square morph once over 300 ms.
            startAnimation();
            setRoundAnimation(300);
        }
        isstart = true;
    }

    /**
     * 暂停转圈
     *
     * @param canvas
     */
    private void stopDelay(Canvas canvas) {
        // Mirrors startDelay, but morphs the square back to a circle and runs a single sweep.
        drawline(canvas);
        if (!isstart) {
            timemer = 0;
        }
        squareBecomeCirele(canvas);
        if (!isstart) {
            // Plays one 500 ms sweep (animationLength / 4) with no repeat.
            stopAnimation();
            setRoundAnimation(300);
        }
        isstart = true;
    }

    /**
     * 开始录像
     *
     * @param canvas
     */
    private void startVideo(Canvas canvas) {
        // Only the morph animator runs here, so currentAngleLength and the tick phase are not
        // touched.
        Log.d(TAG, "startVideo: ");
        CircularRing(canvas, getResources().getColor(R.color.white));
        if (!isstart) {
            timemer = 0;
        }
        circleBecomeSquare(canvas);
        // Frames after the first return here, so the morph is started once per state.
        if (isstart) {
            return;
        }
        setRoundAnimation(300);
        isstart = true;
    }

    /**
     * 录像默认状态
     *
     * @param canvas
     */
    private void VideoNormal(Canvas canvas) {
        Log.d(TAG, "startVideo: ");
        CircularRing(canvas, getResources().getColor(R.color.white));
        CircularCenter(canvas, getResources().getColor(R.color.orange));
    }


    /**
     * 停止录像
     *
     * @param canvas
     */
    private void stopVideo(Canvas canvas) {
        // Same flow as startVideo, using the square-to-circle morph.
        Log.d(TAG, "stopVideo: ");
        CircularRing(canvas, getResources().getColor(R.color.white));
        if (!isstart) {
            timemer = 0;
        }
        squareBecomeCirele(canvas);
        if (isstart) {
            return;
        }
        setRoundAnimation(300);
        isstart = true;
    }

    /**
     * 拍照默认状态
     *
     * @param canvas
     */
    private void pictureNomal(Canvas canvas) {
        Log.d(TAG, "pictureNomal: ");
        CircularRing(canvas, getResources().getColor(R.color.white_50));
        CircularCenter(canvas, getResources().getColor(R.color.white));
    }

    /**
     * 开始拍照
     *
     * @param canvas
     */
    private void pictureStart(Canvas canvas) {
        Log.d(TAG, "pictureNomal: ");
        CircularRing(canvas, getResources().getColor(R.color.white));
        CircularCenter(canvas, getResources().getColor(R.color.white));
    }

    /**
     * 拍照灰色不可用
     *
     * @param canvas
     */
    private void pictureUnNomal(Canvas canvas) {
        Log.d(TAG, "pictureNomal: ");
        CircularRing(canvas, getResources().getColor(R.color.white_50));
        CircularCenter(canvas, getResources().getColor(R.color.white_50));
    }


    //画小圆圈
    private void CircularCenter(Canvas canvas, int color) {
        Paint paint = new Paint();
        paint.setColor(color);// 设置圆的颜色
        paint.setAntiAlias(true); // 消除锯齿
        paint.setStyle(Paint.Style.FILL); // 设置实心
        paint.setStrokeWidth(8); // 设置画笔宽度
        // The disc radius centerX - 23 leaves an outer band for the ring or ticks. The
        // square-to-circle morph ends at exactly this size.
        canvas.drawCircle(centerX, centerX, centerX - 23, paint); // 画圆圈
    }

    //画大圆环
    private void CircularRing(Canvas canvas, int color) {
        // The oval is inset 7 px and the stroke is 15 px wide, so the ring covers roughly the
        // outermost 14.5 px of the view.
        RectF oval = new RectF(7, 7, centerX * 2 - 7, centerX * 2 - 7);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true); // 消除锯齿
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE); // 设置空心
        paint.setStrokeWidth(15); // 设置圆环的宽度
        canvas.drawArc(oval, 0, 360, false, paint); // 画圆圈
    }


    //由圆变成方形 开始转动和播放时 效果
    private void circleBecomeSquare(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.orange));
        paint.setAntiAlias(true); // 消除锯齿
        paint.setStyle(Paint.Style.FILL); // 设置实心
        paint.setStrokeWidth(8); // 设置画笔宽度
        // Width divisions are integer. For width 300 at timemer 0: x = 50, the rect is 50..250,
        // and r = 100 + 10 = 110, which is over half the side, so it renders round. At timemer 10:
        // x = 100, the rect is 100..200, and r = 50 - 50 + 10 = 10, a small square with 10 px
        // corners.
        float x = getWidth() / 6 + timemer * ((getWidth() / 3 - getWidth() / 6)) / 10.0F;
        float x1 = getWidth() - x;
        float y = getWidth() - x;
        float r = (getWidth() - 2 * x) / 2 - (getWidth() - 2 * x) / 2 * timemer / 10 + 10;
        RectF rF = new RectF(x, x, x1, y);
        canvas.drawRoundRect(rF, r, r, paint);
    }

    //由方形变成圆形
    private void squareBecomeCirele(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.orange));
        paint.setAntiAlias(true); // 消除锯齿
        paint.setStyle(Paint.Style.FILL); // 设置实心
        paint.setStrokeWidth(8); // 设置画笔宽度
        // For width 300 at timemer 0: x = 100, a 100 px square with r = 10. At timemer 10: x = 100
        // - 10 * 77 / 10 = 23, the rect is 23..277, and r = 264, a disc matching CircularCenter.
        float x = getWidth() / 3 - timemer * ((getWidth() / 3 - 23)) / 10;
        float x1 = getWidth() - x;
        float y = getWidth() - x;
        float r = (getWidth() - 2 * x) * timemer / 10 + 10;

        RectF rF = new RectF(x, x, x1, y);
        canvas.drawRoundRect(rF, r, r, paint);
    }

    //画线条
    private void drawline(Canvas canvas) {
        float radius = centerX;//半径
        Paint paint = new Paint();
        paint.setStrokeWidth(4);
        paint.setAntiAlias(true);
        // For example, an angle of 100 gives 100 / 8 = 12 lit ticks (i from 0 to 11).
        lineCount = currentAngleLength / intervalAngle;//所需要画线的数量

        PointF point1 = new PointF();
        PointF point2 = new PointF();
        for (int i = 0; i < 360 / intervalAngle; i++) {
            point1.x = centerX + (float) Math.cos(intervalAngle * i * 0.017453292519943295) * radius;
            point1.y = centerX + (float) Math.sin(intervalAngle * i * 0.017453292519943295) * radius;
            // Every fifth tick stays white and long whatever the sweep progress is.
            if (i % 5 == 0) {
                paint.setColor(getResources().getColor(R.color.white));
                point2.x = centerX + (float) Math.cos(i * intervalAngle * 0.017453292519943295) * (radius - lineLength - 5);
                point2.y = centerX + (float) Math.sin(i * intervalAngle * 0.017453292519943295) * (radius - lineLength - 5);
            } else {
                // On odd turns the first lineCount ticks turn transparent and the rest white, so
                // the sweep erases what the previous turn revealed.
                if (againt) {
                    if (i < lineCount) {
                        paint.setColor(getResources().getColor(R.color.transparent));
                    } else {
                        paint.setColor(getResources().getColor(R.color.white));
                    }
                } else {
                    if (i < lineCount) {
                        paint.setColor(getResources().getColor(R.color.white));
                    } else {
                        paint.setColor(getResources().getColor(R.color.transparent));
                    }
                }
                point2.x = centerX + (float) Math.cos(i * intervalAngle * 0.017453292519943295) * (radius - lineLength);
                point2.y = centerX + (float) Math.sin(i * intervalAngle * 0.017453292519943295) * (radius - lineLength);
            }
            canvas.drawLine(point1.x, point1.y, point2.x, point2.y, paint);
        }
    }


    private void startAnimation() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        // Nulling forces setAnimation to build a fresh animator, so the old animator's update
        // listener goes with it.
        progressAnimator = null;
        againt = false;
        setAnimation(0, angleLength, animationLength, true);
    }

    private void stopAnimation() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        progressAnimator = null;
        againt = false;
        setAnimation(0, angleLength, animationLength / 4, false);
    }

    /**
     * 初始化动画动画时间
     */
    private void setAnimation(float startAngle, float currentAngle, int length, boolean repeat) {
        // A non-null animator would be reused with its original range and duration; both callers
        // null it first.
        if (progressAnimator == null) {
            progressAnimator = ValueAnimator.ofFloat(startAngle, currentAngle);
            progressAnimator.setDuration(length);
            progressAnimator.setTarget(currentAngleLength);
            progressAnimator.setInterpolator(new LinearInterpolator());
        }
        if (repeat) {
            progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
        } else {
            progressAnimator.setRepeatCount(0);
        }
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = (Float) animation.getAnimatedValue();
                currentAngleLength = (int) cVal;
                // A drop in value means the infinite repeat wrapped from near 360 back to near 0
                // (for example 352 then 4), which toggles the reveal/erase phase.
                if (oldAngleLength > currentAngleLength) {
                    againt = !againt;
                }
                oldAngleLength = currentAngleLength;
                invalidate();
            }
        });
        progressAnimator.start();
    }


    private void setRoundAnimation(int length) {
        if (roundAnimator == null) {
            roundAnimator = ValueAnimator.ofFloat(0, 10);
            roundAnimator.setDuration(length);
            roundAnimator.setTarget(0);
            roundAnimator.setInterpolator(new LinearInterpolator());
        }
        roundAnimator.setRepeatCount(0);
        // The animator is reused, so old listeners are cleared to keep one invalidate callback per
        // frame.
        roundAnimator.removeAllUpdateListeners();
        roundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float cVal = (Float) animation.getAnimatedValue();
                // Truncation makes timemer step in whole units, each about 30 ms of the 300 ms
                // run, and it reaches 10 only at the final frame.
                timemer = (int) cVal;
                invalidate();
            }
        });
        roundAnimator.start();
    }
}
