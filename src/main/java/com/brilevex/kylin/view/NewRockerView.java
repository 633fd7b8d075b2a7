package com.brilevex.kylin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Joystick: a ring with a knob that follows the finger. While dragged it reports the direction in
 * degrees (0 right, 90 up, counter-clockwise) and the knob's offset from the centre on x and y as
 * a fraction of the ring radius (screen axes, so up is negative y).
 */
public class NewRockerView extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float knobX, knobY;
    private boolean touching = false;
    private OnAngleChangeListener onAngleChangeListener;

    public NewRockerView(Context context) {
        this(context, null);
    }

    public NewRockerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewRockerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ringPaint.setColor(Color.GRAY);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4);
        knobPaint.setColor(Color.WHITE);
    }

    public void setOnAngleChangeListener(OnAngleChangeListener listener) {
        this.onAngleChangeListener = listener;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        canvas.drawCircle(cx, cy, r - 2, ringPaint);
        canvas.drawCircle(touching ? knobX : cx, touching ? knobY : cy, r / 3, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                if (onAngleChangeListener != null) onAngleChangeListener.onStart();
                // fall through: the press point is the first position
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - cx, dy = event.getY() - cy;
                double len = Math.hypot(dx, dy);
                if (r > 0 && len > r) {
                    dx = (float) (dx * r / len);
                    dy = (float) (dy * r / len);
                }
                knobX = cx + dx;
                knobY = cy + dy;
                double angle = Math.toDegrees(Math.atan2(-dy, dx));
                if (angle < 0) angle += 360;
                if (onAngleChangeListener != null && r > 0) {
                    onAngleChangeListener.angle(angle, dx / r, dy / r);
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                if (onAngleChangeListener != null) onAngleChangeListener.onFinish();
                invalidate();
                break;
        }
        return true;
    }

    public interface OnAngleChangeListener {
        void onStart();

        void angle(double angle, float xdegree, float ydegree);

        void onFinish();
    }
}
