/*
 * Switches a panorama overlay between hidden, a saving state and a step-by-step hint image, driven
 * by the three arguments of setUI. The overlay layout, spinner, hint image, text and Context are
 * captured once in the constructor and reused on every call. Because setUI touches Android views,
 * it has to run on the thread that owns them. A negative step count means saving. A count from 1
 * upward picks a per-step drawable whose set depends on the panorama type.
 */
package com.brilevex.snoppam1.utils.panoramic;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.snoppam1.R;

public class PanoramicBackgroudShowUtil {
    private RelativeLayout panoramic_rl;
    private ProgressBar panoramic_rotote;
    private ImageView panoramic_hint_img;
    private TextView panoramic_save_tex;
    private Context context;

    public PanoramicBackgroudShowUtil(RelativeLayout panoramic_rl, ProgressBar panoramic_rotote, ImageView panoramic_hint_img, TextView panoramic_save_tex,Context context) {
        this.panoramic_rl = panoramic_rl;
        this.panoramic_rotote = panoramic_rotote;
        this.panoramic_hint_img = panoramic_hint_img;
        this.panoramic_save_tex = panoramic_save_tex;
        this.context=context;
    }

    /**
     * When finishSampple is false, only the outer layout is hidden and the type and count are
     * ignored. When it is true, a count below zero selects the saving state, and zero or above
     * selects the hint state. Type 2 maps counts 1 to 14 onto pp1 to pp14, and type 1 maps 1 to 9
     * onto p91 to p99, so type 1 with count 3 shows p93. Any other type, or a count outside those
     * ranges such as 0, makes the hint visible while it keeps the drawable it already had.
     */
    public void setUI(boolean finishSampple, int panoramicType, int mUiCount) {
        if (finishSampple) {
            panoramic_rl.setVisibility(View.VISIBLE);
            // Saving state: the spinner and save text are shown and the hint image is hidden.
            if (mUiCount < 0) {
                panoramic_rotote.setVisibility(View.VISIBLE);
                panoramic_hint_img.setVisibility(View.GONE);
                panoramic_save_tex.setVisibility(View.VISIBLE);
            } else {
                panoramic_rotote.setVisibility(View.GONE);
                panoramic_hint_img.setVisibility(View.VISIBLE);
                panoramic_save_tex.setVisibility(View.GONE);
                // Fourteen hint steps for type 2. A count of 15 or more matches no case and
                // changes no image.
                if (panoramicType == 2) {
                    switch (mUiCount) {
                        case 1:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.pp1));
                            break;
                        case 2:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.pp2));
                            break;
                        case 3:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.pp3));
                            break;
                        case 4:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.pp4));
                            break;
                        case 5:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.pp5));
                            break;
                        case 6:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.pp6));
                            break;
                        case 7:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.pp7));
                            break;
                        case 8:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.pp8));
                            break;
                        case 9:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.pp9));
                            break;
                        case 10:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.pp10));
                            break;
                        case 11:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.pp11));
                            break;
                        case 12:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.pp12));
                            break;
                        case 13:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.pp13));
                            break;
                        case 14:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.pp14));
                            break;
                    }
                } else if (panoramicType == 1) {
                    // Nine hint steps for type 1.
                    switch (mUiCount) {
                        case 1:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.p91));
                            break;
                        case 2:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.p92));
                            break;
                        case 3:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.p93));
                            break;
                        case 4:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.p94));
                            break;
                        case 5:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.p95));
                            break;
                        case 6:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.p96));
                            break;
                        case 7:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.p97));
                            break;
                        case 8:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.p98));
                            break;
                        case 9:
                            panoramic_hint_img.setImageDrawable(context.getDrawable(R.mipmap.p99));
                            break;
                    }
                }
            }
        } else {
            // Hiding the parent hides all children without changing their own visibility. Those
            // are set again on the next call where finishSampple is true.
            panoramic_rl.setVisibility(View.GONE);
        }
    }
}
