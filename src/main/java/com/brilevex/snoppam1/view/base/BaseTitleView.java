/*
 * Title bar that inflates the title layout into itself and exposes its two images and three text
 * views as public fields. Every constructor routes through initView, so the fields are filled as
 * soon as construction finishes and callers can set text, images or click handlers on them
 * directly.
 */
package com.brilevex.snoppam1.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevex.snoppam1.R;

/**
 * 标题集合对象
 */
public class BaseTitleView extends LinearLayout {
    private final String TAG = getClass().getSimpleName();
    public ImageView sureImage;
    public ImageView backImage;
    public TextView backView;
    public TextView contentView;
    public TextView sureView;

    public Context context;

    public LayoutInflater inflater = null;

    public BaseTitleView(Context context) {
        super(context);
        initView(context);
    }

    public BaseTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public BaseTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }



    /**
     * Stores the context and inflater, then resolves the child views. The lookups work only
     * because the layout was first attached to this view, and any id missing from title_layout
     * leaves its field null.
     */
    private void initView(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // Passing true attaches the inflated children to this layout, which is why the following
        // findViewById calls on this view can find them.
        inflater.inflate(R.layout.title_layout, this, true);

        sureImage = (ImageView) this.findViewById(R.id.view_title_sure_image);
        backImage = (ImageView)  this.findViewById(R.id.view_title_back_image);

        backView = (TextView) this.findViewById(R.id.view_title_back_text);
        contentView = (TextView) findViewById(R.id.view_title_content_text);
        sureView = (TextView) findViewById(R.id.view_title_sure_text);

    }

}
