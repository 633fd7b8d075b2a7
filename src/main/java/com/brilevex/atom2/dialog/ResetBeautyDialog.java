/*
 * Asks the user to confirm before resetting the beauty settings, in a full-screen dialog rotated
 * to match the device. Confirm calls the supplied listener's reSetBeautyEffect and then closes;
 * cancel only closes. Back and outside touches are disabled, so these two buttons are the only
 * ways the user can close it.
 */
package com.brilevex.atom2.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.myinterface.ResetBeautyDialogLisener;

/**
 *
 * 重置美颜Dialog
 */

public class ResetBeautyDialog extends BaseDialog {

    private View previewdialog;
    private View rotateView;
    private TextView cancle,confirm;
    /**
     * May be null, in which case confirm just closes the dialog.
     */
    private ResetBeautyDialogLisener resetBeautyDialogLisener;


    public ResetBeautyDialog(Context context, int style, int currentDegress,ResetBeautyDialogLisener resetBeautyDialogLisener) {
        super(context, style);
        this.resetBeautyDialogLisener =resetBeautyDialogLisener;
        previewdialog = LayoutInflater.from(context).inflate(R.layout.atom2_reset_beauty_dialog, null);
        rotateView =previewdialog.findViewById(R.id.rotateView);
        confirm = (TextView) previewdialog.findViewById(R.id.confirm);
        cancle = (TextView) previewdialog.findViewById(R.id.cancle);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it is called while the dialog is still
                // showing.
                if (ResetBeautyDialog.this.resetBeautyDialogLisener !=null){
                    ResetBeautyDialog.this.resetBeautyDialogLisener.reSetBeautyEffect();
                }
                dismiss();
            }
        });
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // show() runs onCreate, which installs the inflated layout as the dialog content.
        show();
        derecitonChange(currentDegress);
    }

    @Override
    public void derecitonChange(int currentDegress){
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(rotateView, "rotation",  -currentDegress));

        set.setDuration(0);
        set.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(previewdialog);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

}
