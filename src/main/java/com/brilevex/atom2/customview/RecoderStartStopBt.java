package com.brilevex.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.ScaleAnimation;

/**
 * The shutter / record button. Its style follows the shooting mode (BottomControlLayout passes
 * 3 for the photo modes, 2, 0 and 1 for the others); while recording it shows a square.
 */
public class RecoderStartStopBt extends View {

    public interface ClickLiener {
        void onclick();
    }

    private ClickLiener clickLiener;
    private boolean recording;
    private int style = 3;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RecoderStartStopBt(Context context) {
        super(context);
        init();
    }

    public RecoderStartStopBt(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecoderStartStopBt(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickLiener != null) {
                    clickLiener.onclick();
                }
            }
        });
    }

    public void setClickLiener(ClickLiener clickLiener) {
        this.clickLiener = clickLiener;
    }

    public void setRecoderUI(boolean recording, int style, boolean animation) {
        this.recording = recording;
        this.style = style;
        if (animation) {
            ScaleAnimation scale = new ScaleAnimation(0.9f, 1f, 0.9f, 1f, getWidth() / 2f, getHeight() / 2f);
            scale.setDuration(200);
            startAnimation(scale);
        }
        postInvalidate();
    }

    public boolean isRecording() {
        return recording;
    }

    public int getStyle() {
        return style;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r / 10f);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r * 0.9f, paint);
        paint.setStyle(Paint.Style.FILL);
        // 3: photo (white); 2, 1, 0: video-like modes (red)
        paint.setColor(style == 3 ? Color.WHITE : Color.parseColor("#F6544D"));
        if (recording) {
            float s = r * 0.35f;
            canvas.drawRect(cx - s, cy - s, cx + s, cy + s, paint);
        } else {
            canvas.drawCircle(cx, cy, r * 0.7f, paint);
        }
    }
}
