/*
 * Title-bar screen whose back and sure text buttons pass clicks on to onTitleClickListener, and
 * whose setViewText fills or hides the parts of the bar.
 */
package com.brilevex.common.base;

import android.text.TextUtils;
import android.view.View;

import com.brilevex.common.R;

public abstract class SimpleTitleActivity extends BaseTitleActivity {

    @Override
    protected void initView() {
        super.initView();
        titleView.sureImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        titleView.backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are dropped while no listener is set; the same holds for the sure view
                // below.
                if (onTitleClickListener != null) {
                    onTitleClickListener.onBack();
                }
            }
        });
        titleView.sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onTitleClickListener != null) {
                    onTitleClickListener.onSure();
                }
            }
        });
    }

    /**
     * Shows only the title and hides both text buttons.
     */
    public void setViewText(String titleContent) {
        setViewText(titleContent, null, null);
    }

    /**
     * This must run after initView, which assigns titleView. Empty or null back and sure text
     * hides that view, and an empty title falls back to the sp_settings string. Example:
     * setViewText(null, "Back", "") shows back labelled "Back", hides sure and shows the default
     * title.
     */
    public void setViewText(String titleContent, String backContent, String sureContent) {
        if (TextUtils.isEmpty(backContent)) {
            titleView.backView.setVisibility(View.GONE);
        } else {
            titleView.backView.setText(backContent);
            titleView.backView.setVisibility(View.VISIBLE);
        }

        if (TextUtils.isEmpty(titleContent)) {
            titleView.contentView.setText(getString(R.string.sp_settings));
        } else {
            titleView.contentView.setText(titleContent);
        }

        if (TextUtils.isEmpty(sureContent)) {
            titleView.sureView.setVisibility(View.GONE);
        } else {
            titleView.sureView.setText(sureContent);
            titleView.sureView.setVisibility(View.VISIBLE);
        }
    }

}
