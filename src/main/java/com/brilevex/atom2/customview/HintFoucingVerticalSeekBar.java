/*
 * Draws the same vertical slider picture as FoucingVerticalSeekBar but has no setters, touch
 * handling or listener, so it is a static image. No shown code changes its fields, so it always
 * shows a value of 4 on a 0..10 track with the label "F4.0".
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

public class HintFoucingVerticalSeekBar extends View {

    private Paint mPaint;
    private TextPaint mTextPaint;

    /**
     * A fixed range and value. With width 50 and height 550 the knob centre lands at 525 - 0.4 *
     * 500 = 325.
     */
    private float maxProgress = 10;
    private float minProgress = 0;
    private float currentProgress = 4;


    public HintFoucingVerticalSeekBar(Context context) {
        super(context);
        init();
    }

    public HintFoucingVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HintFoucingVerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public HintFoucingVerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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

    /**
     * The track spans y = width/2 for maxProgress to height - width/2 for minProgress. Layers are
     * drawn back to front: grey capsule, white fill up to the knob, tick dots, red ring, white
     * disc, then the label, each covering the one before.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // trackEnd-TrackStart = getHeight()-getWidth()

        float trackStart = getWidth() / 2 + getHeight() - getWidth();

        float currentTrillY = trackStart - (currentProgress - minProgress) / (maxProgress - minProgress) * (getHeight() - getWidth());


        //滑轨
        float strk = getWidth() * 4 / 50;


        // strk and the dot radius are computed in integer arithmetic, so width 50 gives 4 and 3.
        mPaint.setColor(Color.parseColor("#D8D8D8"));
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), getWidth() / 2, getWidth() / 2, mPaint);

        mPaint.setColor(Color.WHITE);
        canvas.drawRoundRect(0, currentTrillY - getWidth() / 2, getWidth(), getHeight(), getWidth() / 2, getWidth() / 2, mPaint);


        float kedu = getWidth() * 3 / 50;
        //刻度
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor("#C8C8C8"));
        // Eleven dots at equal integer-divided steps of (height - width) / 10, running from the
        // top track end to the bottom one.
        for (int i = 0; i < 11; i++) {
            canvas.drawCircle(getWidth() / 2, getWidth() / 2 + (getHeight() - getWidth()) / 10 * i, kedu, mPaint);
        }

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.parseColor("#F6544D"));
        mPaint.setStrokeWidth(strk);

        // The ring has radius width/2 - strk and is drawn with stroke strk. The inner white disc
        // is strk/2 smaller again, giving 21 and 19 at width 50.
        canvas.drawCircle(getWidth() / 2, currentTrillY, getWidth() / 2 - strk, mPaint);

        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(getWidth() / 2, currentTrillY, getWidth() / 2 - strk - strk / 2, mPaint);

        DecimalFormat df = new DecimalFormat("##0.0");
        // "##0.0" keeps one decimal, giving "F4.0".
        CharSequence progressText = "F" + df.format(currentProgress);

        // The layout is as wide as the view, so dx is zero and centring comes from ALIGN_CENTER.
        // dy centres the text on the knob.
        StaticLayout staticLayout = new StaticLayout(progressText, 0,
                progressText.length(), mTextPaint, getWidth(),
                Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true, null, 0);
        float textWidth = staticLayout.getWidth();
        float dx = (getWidth() - textWidth) / 2;
        float dy = currentTrillY -  staticLayout.getHeight() / 2;

        // save and restore confine the translation to the label.
        canvas.save();
        canvas.translate(dx, dy);

        staticLayout.draw(canvas);

        canvas.restore();
    }
}
