/*
 * Shows a full-screen error dialog that cannot be cancelled, with a back button and an open
 * button. Back only dismisses. Open calls the listener's gotoSystemBle and then dismisses. On each
 * window focus, derecitonChange resizes, shifts and rotates the content so it fills the screen at
 * 90 or 270 degrees, using the activity size passed in.
 */
package com.brilevex.atom2.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.myinterface.BleConnectErrorDialogLisener;

/**
 * 重连失败提示框/
 */

public class BleConnectErrorDialog extends BaseDialog {
    /**
     * Activity size in pixels from the caller, used to swap the content's width and height when
     * the device is sideways.
     */
    private int activityWidth,activityHeight;
    private View view;
    private View whole_view;
    private ImageView back;
    private TextView openble;
    private BleConnectErrorDialogLisener bleConnectErrorDialogLisener;


    public BleConnectErrorDialog(Context context,int currentDegress,int activityWidth,int activityHeight,
                                 BleConnectErrorDialogLisener bleConnectErrorDialogLisener) {
        super(context, R.style.NoDialogTitlAndTransparent);
        this.bleConnectErrorDialogLisener = bleConnectErrorDialogLisener;
        this.currentDegress = currentDegress;
        this.activityWidth = activityWidth;
        this.activityHeight = activityHeight;
        view = LayoutInflater.from(context).inflate(R.layout.atom2_bleconnecterrordialog_layout, null);
        whole_view = view.findViewById(R.id.whole_view);
        back = view.findViewById(R.id.back);
        openble = view.findViewById(R.id.openble);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }
        });
        openble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener may be null; the dialog still closes.
                if (bleConnectErrorDialogLisener != null) {
                    bleConnectErrorDialogLisener.gotoSystemBle();
                }
                dismiss();
            }
        });
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // The first show() runs onCreate, which uses the view inflated above.
        show();

    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Rotation and size are reapplied on every focus change.
        derecitonChange(currentDegress);
    }

    @Override
    public void derecitonChange(int currentDegress) {
        this.currentDegress = currentDegress;
        if (whole_view == null) {
            return;
        }
        AnimatorSet set = new AnimatorSet();
        ViewGroup.LayoutParams layoutParams = whole_view.getLayoutParams();
        // Upright (0 or 180): fill the parent with no shift; only the rotation below differs.
        if (currentDegress == 0 || currentDegress == 180) {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            set.playTogether(
                    ObjectAnimator.ofFloat(whole_view, "translationX", 0),
                    ObjectAnimator.ofFloat(whole_view, "translationY", 0));
        } else {
            // Sideways, the content is sized with width and height swapped and shifted so its
            // center stays at the activity center. For a 1080x1920 activity: 1920 wide and 1080
            // tall, translationX = (1080-1920)/2 = -420 and translationY = 420; rotating -90
            // degrees then covers 1080x1920.
            layoutParams.height = activityWidth;
            layoutParams.width = activityHeight;
            set.playTogether(
                    ObjectAnimator.ofFloat(whole_view, "translationX", (activityWidth - activityHeight)/2));
            // Each playTogether call adds to the set, so both translations, and the rotation added
            // below, run together.
            set.playTogether(
                    ObjectAnimator.ofFloat(whole_view, "translationY", (activityHeight - activityWidth)/2)
            );
        }
        whole_view.setLayoutParams(layoutParams);
        set.playTogether(ObjectAnimator.ofFloat(whole_view, "rotation", -currentDegress));
        // A duration of 0 applies all values at once.
        set.setDuration(0);
        set.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

}
