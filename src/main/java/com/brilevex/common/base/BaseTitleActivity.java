/*
 * Adds a title bar on top of the landscape base. After the parent's initView, it finds the title
 * view in the layout and makes its back image call onKill. onTitleClickListener is only stored
 * here, for subclasses to call.
 */
package com.brilevex.common.base;

import android.view.View;

import com.brilevex.common.R;
import com.brilevex.common.view.BaseTitleView;

public abstract class BaseTitleActivity extends LandscapeActivity {
    public BaseTitleView titleView;
    public OnTitleClickListener onTitleClickListener;

    @Override
    protected void initView() {
        super.initView();
        titleView = findViewById(R.id.view_title_layout);
        titleView.backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onKill();
            }
        });
    }

    public void setOnTitleClickListener(OnTitleClickListener onTitleClickListener) {
        this.onTitleClickListener = onTitleClickListener;
    }

    public static abstract class OnTitleClickListener {
        public abstract void onBack();
        public abstract void onSure();
    }
}
