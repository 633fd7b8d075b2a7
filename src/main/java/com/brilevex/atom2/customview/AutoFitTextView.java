package com.brilevex.atom2.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoFitTextView extends TextView {
    private float mTextSize;
    private Paint mTextPaint;

    public AutoFitTextView(Context context) {
        super(context);

    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Re size the font so the specified text fits in the view's available width.
     */
    private void refitText(String text, int textWidth)
    {
        if (text != null && textWidth > 0)
        {
            mTextPaint = new Paint();
            mTextPaint.set(getPaint());

            int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            // Get the bounds of the text, using the current text size.
            Rect bounds = new Rect();
            mTextPaint.getTextBounds(text, 0, text.length(), bounds);
            int bounds_width = bounds.width();

            mTextSize = getTextSize();
            // Shrink the text size if the drawn text is wider than the available width

            if (bounds_width > availableWidth)
            {
                // The new size scales with the ratio of available to drawn width, then drops one
                // more pixel so rounding cannot leave the text just too wide. For example, at 40px
                // with text 500px wide in 400px: 40 * 400 / 500 = 32, so 31px.
                mTextSize = (mTextSize * (float) availableWidth / (float) bounds_width) * 1.0f-1;
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // This runs after every draw. Before layout the width is 0, and refitText then changes
        // nothing.
        refitText(getText().toString(), getWidth());
    }
}
