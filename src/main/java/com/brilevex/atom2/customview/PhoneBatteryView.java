package com.brilevex.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The phone's battery: an outline filled to the level, green while charging.
 */
public class PhoneBatteryView extends View {

    private int curentProgress;
    private int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PhoneBatteryView(Context context) {
        super(context);
    }

    public PhoneBatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhoneBatteryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param progress level 0..100 from ACTION_BATTERY_CHANGED
     * @param status   BatteryManager.BATTERY_STATUS_*
     */
    public void setCurentProgress(int progress, int status) {
        this.curentProgress = Math.max(0, Math.min(100, progress));
        this.status = status;
        postInvalidate();
    }

    public int getCurentProgress() {
        return curentProgress;
    }

    public boolean isCharging() {
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float stroke = Math.max(1, h / 12f);
        float capW = w / 12f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.WHITE);
        canvas.drawRect(stroke, stroke, w - capW - stroke, h - stroke, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(w - capW, h / 3f, w, h * 2 / 3f, paint);
        if (isCharging()) {
            paint.setColor(Color.parseColor("#0BAE40"));
        } else if (curentProgress <= 20) {
            paint.setColor(Color.parseColor("#F9453D"));
        }
        float inner = (w - capW - 4 * stroke) * curentProgress / 100f;
        canvas.drawRect(2 * stroke, 2 * stroke, 2 * stroke + inner, h - 2 * stroke, paint);
    }
}
