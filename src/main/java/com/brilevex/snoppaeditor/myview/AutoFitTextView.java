/*
 * Shrinks the text size whenever the text would be wider than the view. After each normal draw,
 * the current text is measured with a copy of the view's paint and compared with the width left
 * after horizontal padding. When it is too wide, the size is scaled down in proportion and applied
 * in pixels. Text that already fits keeps its current size.
 */
package com.brilevex.snoppaeditor.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

public class AutoFitTextView extends AppCompatTextView {

    private Paint mTextPaint;
    private float mTextSize;


    //构造函数
    public AutoFitTextView(Context context) {
        super(context);
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns without changes for null text or a non-positive view width. The width argument only
     * acts as this guard; the drawable width is recomputed from getWidth() minus both paddings.
     */
    private void refitText(String string, int width) {
        if (string == null || width <= 0) {
            return;
        }

        //Text画笔
        mTextPaint = new Paint();
        mTextPaint.set(this.getPaint());
        //计算TextView显示宽度
        int drawwidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        Rect bounds = new Rect();
        mTextPaint.getTextBounds(string, 0, string.length(), bounds);
        int textWidth = bounds.width();
        //最初textsize值
        mTextSize = this.getTextSize();
        //按比例减小textsize, 使Textview可显示
        if (textWidth > drawwidth) {
            // Example: a 40px size, 200px of measured text and 150px of room give 40 * 150 / 200 -
            // 1 = 29px. The extra pixel makes the result slightly smaller than the exact ratio.
            mTextSize = mTextSize * drawwidth * 1.0f / textWidth * 1.0f - 1.0f;
        }
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        refitText(this.getText().toString(), this.getWidth());

    }
}
