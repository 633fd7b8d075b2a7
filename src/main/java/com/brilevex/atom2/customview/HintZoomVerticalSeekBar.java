/*
 * Draws a static vertical slider with the same track, tick dots and knob as the focus bars,
 * labelled "X" plus the value to one decimal. Its range is 1..10 and its value 4.7. No shown code
 * changes them, so the knob sits at a fixed height and the label always reads "X4.7".
 */
package com.brilevex.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;

public class HintZoomVerticalSeekBar extends View {
    private static final String TAG = "ZoomSeekBar";


    private Paint mPaint;
    private TextPaint mTextPaint;

    /**
     * minProgress is 1, so onDraw subtracts it before scaling; the range of 9 is never zero.
     */
    private float maxProgress = 10;
    private float minProgress = 1;
    private float currentProgress = 4.7f;


    public HintZoomVerticalSeekBar(Context context) {
        super(context);
        init();
    }

    public HintZoomVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HintZoomVerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public HintZoomVerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }
    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.WHITE);
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(Color.parseColor("#F6544D"));
        mTextPaint.setTextSize(40);

    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Integer arithmetic happens before conversion, so width 50 gives a stroke of 4.
        float strk = getWidth() * 4 / 50;

        float trackStart = getWidth() / 2 + getHeight() - getWidth();

        // With width 50 and height 550, trackStart is 525 and the knob centre is 525 - (3.7 / 9) *
        // 500, about 319.4.
        float currentTrillY = trackStart - (currentProgress-minProgress)/(maxProgress-minProgress)*(getHeight()-getWidth());


        mPaint.setColor(Color.parseColor("#D8D8D8"));
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), getWidth() / 2, getWidth() / 2, mPaint);

        mPaint.setColor(Color.WHITE);
        // A white fill from half a width above the knob down to the bottom shows the part between
        // minProgress and the value.
        canvas.drawRoundRect(0, currentTrillY - getWidth() / 2, getWidth(), getHeight(), getWidth() / 2, getWidth() / 2, mPaint);


        float kedu = getWidth() * 3 / 50;
        //刻度
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#C8C8C8"));
        // The dots are placed by geometry alone: dot i from the top matches the value 10 - 0.9 *
        // i, so with this range they do not land on whole numbers.
        for (int i = 0; i < 11; i++) {
            canvas.drawCircle(getWidth() / 2, getWidth() / 2 + (getHeight() - getWidth()) / 10 * i, kedu, mPaint);
        }

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.parseColor("#F6544D"));
        mPaint.setStrokeWidth(strk);

        // A red ring and a slightly smaller white disc form the knob, with radii 21 and 19 at
        // width 50.
        canvas.drawCircle(getWidth() / 2, currentTrillY, getWidth() / 2 - strk, mPaint);

        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(getWidth() / 2, currentTrillY, getWidth() / 2 - strk - strk / 2, mPaint);


        DecimalFormat df = new DecimalFormat("##0.0");
        // "##0.0" keeps one decimal, so 4.7 prints as "X4.7".
        CharSequence progressText = "X"+df.format(currentProgress);

        // The layout is as wide as the view, so dx is zero and ALIGN_CENTER centres the text; dy
        // centres it on the knob.
        StaticLayout staticLayout = new StaticLayout(progressText, 0,
                progressText.length(), mTextPaint, getWidth(),
                Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true, null, 0);
        float textWidth = staticLayout.getWidth();
        float dx = (getWidth() - textWidth) / 2;
        float dy = currentTrillY -  staticLayout.getHeight() / 2;

        canvas.save();
        canvas.translate(dx, dy);

        staticLayout.draw(canvas);

        canvas.restore();



    }
}
