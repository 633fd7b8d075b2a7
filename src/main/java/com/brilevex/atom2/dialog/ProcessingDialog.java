/*
 * Shows a full-screen busy overlay with an animated loading view, turned to match the device
 * orientation. The user cannot cancel it. The constructor shows the dialog at once and starts the
 * animation. Only a call to dismiss closes it, and that also stops the animation.
 */
package com.brilevex.atom2.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.customview.LoadingView;

/**
 *
 * 处理中时弹出的controlDialog
 */

public class ProcessingDialog extends BaseDialog {

    private static final String TAG = "TakingPictureDialog";
    private View previewdialog;
    private LoadingView loadingView;
    private TextView describe;
    private View rotateView;

    public ProcessingDialog(Context context, int style, int currentDegress) {
        super(context, style);
        previewdialog = LayoutInflater.from(context).inflate(R.layout.atom2_processing_dialog, null);

        loadingView= (LoadingView) previewdialog.findViewById(R.id.loadingView);
        rotateView =previewdialog.findViewById(R.id.rotateView);
        describe= (TextView)previewdialog.findViewById(R.id.describe);
        // The text line stays hidden, so the overlay shows only the loading animation.
        describe.setVisibility(View.GONE);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();
        // The animation starts once show() has attached the layout. The dismiss listener stops it
        // so it does not keep running after the dialog closes.
        loadingView.start();
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                loadingView.stop();
            }
        });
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
        // Removing the title has to come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(previewdialog);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

}
