/*
 * Title-bar screen with text, image and colour setters over the shared title view. Here only the
 * back image, wired by the parent, reacts to clicks.
 */
package com.brilevex.common.base;

import android.text.TextUtils;
import android.view.View;

import com.brilevex.common.R;

public abstract class TitleActivity extends BaseTitleActivity {


    @Override
    protected void initView() {
        super.initView();
    }

    public void setViewText(String titleContent) {
        setViewText(titleContent, null, null);
    }

    /**
     * Empty or null back and sure text hides that view; an empty title uses the sp_settings
     * string. Call this only after initView has set titleView.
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

    /**
     * A resource id above zero shows that image and sets it; zero or a negative id hides it.
     * Example: setViewImage(0, id) hides back and shows sure.
     */
    public void setViewImage(int resBack, int resSure) {
        if (resBack > 0) {
            titleView.backImage.setVisibility(View.VISIBLE);
            titleView.backImage.setImageResource(resBack);
        } else {
            titleView.backImage.setVisibility(View.GONE);
        }
        if (resSure > 0) {
            titleView.sureImage.setVisibility(View.VISIBLE);
            titleView.sureImage.setImageResource(resSure);
        } else {
            titleView.sureImage.setVisibility(View.GONE);
        }
    }

    /**
     * Only backColer and suerColer are applied, as the text colours of the back and sure views.
     */
    public void setTitleColer(int background, int backColer, int suerColer) {
        titleView.backView.setTextColor(backColer);
        titleView.sureView.setTextColor(suerColer);
    }

}
