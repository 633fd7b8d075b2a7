/*
 * A title bar that inflates a shared layout into itself. It exposes two image views and three text
 * views as public fields, which screens fill in directly. All three constructors go through the
 * same setup.
 */
package com.brilevex.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevex.common.R;

public class BaseTitleView extends LinearLayout {
    private final String TAG = getClass().getSimpleName();
    public ImageView backImage, sureImage;
    public TextView contentView, backView, sureView;
    public Context context;
    public LayoutInflater inflater;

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


    private void initView(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the inflated views become children of this view and the
        // findViewById calls below can find them. With false, those lookups would return null.
        inflater.inflate(R.layout.title_layout, this, true);
        sureImage = findViewById(R.id.view_title_sure_image);
        backImage = findViewById(R.id.view_title_back_image);
        backView = findViewById(R.id.view_title_back_text);
        contentView = findViewById(R.id.view_title_content_text);
        sureView = findViewById(R.id.view_title_sure_text);

    }
}
