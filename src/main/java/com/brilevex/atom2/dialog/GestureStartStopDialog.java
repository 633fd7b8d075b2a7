/*
 * Shows a full-screen three-step countdown and reports each step to a
 * GestureStartStopDialogLisener. The constructor displays "3", reports countDownTime(false) and
 * starts a one-second RxTimer that lowers the number and dismisses at zero. A dismiss listener
 * cancels the timer and forwards dismiss() to the listener. The counter is rotated at once by the
 * negative of the angle passed in.
 */
package com.brilevex.atom2.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.myinterface.GestureStartStopDialogLisener;
import com.brilevex.atom2.utils.RxTimer;
import com.brilevex.common.model.atom2.Atom2Account;

public class GestureStartStopDialog extends BaseDialog {
    private static final String TAG = "TakingPictureDialog";
    private View previewdialog;
    private View rotateView;
    private RxTimer rxTimer;
    private TextView textView;
    Context context;

    public GestureStartStopDialog(Context context, int themeResId, int currentDegress, GestureStartStopDialogLisener gestureStartStopDialogLisener) {
        super(context, themeResId);
        this.context = context;
        this.currentDegress = currentDegress;
        previewdialog = LayoutInflater.from(context).inflate(R.layout.atom2_gesture_start_stop_dialog, null);
        textView = previewdialog.findViewById(R.id.timer);
        rotateView = previewdialog.findViewById(R.id.rotateView);
        Typeface typeFace =Typeface.createFromAsset(context.getAssets(),"abc.ttf");
        textView.setTypeface(typeFace);
        rxTimer = new RxTimer();
        // A local that the anonymous action reads, so it must stay effectively final.
        long overtime = 3;
        textView.setText("" + overtime);
        textView.setVisibility(View.VISIBLE);
        gestureStartStopDialogLisener.countDownTime(false);
        rxTimer.interval(1000, new RxTimer.RxAction() {
            @Override
            public void action(long number) {
                // For tick numbers 0, 1 and 2 the text becomes 2, 1 and 0. The tick that reaches 0
                // dismisses the dialog instead of reporting.
                textView.setText("" + (overtime - number - 1));
                if(overtime - number - 1 <= 0){
                    dismiss();
                }else {
                    // shooting model 2 is the picture model
                    boolean isSelfTime = ((overtime - number - 1) == 1 && (Atom2Account.getInstance().userInfo.currentShootingModel != 2 || Atom2Account.getInstance().userInfo.shootingModelParameter.pictureCountDown == 0));
                    gestureStartStopDialogLisener.countDownTime(isSelfTime);
                }
            }
        });
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();
        // Any dismissal, including the one at zero, passes through here, so the timer is cancelled
        // and the listener notified.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (rxTimer != null) rxTimer.cancel();
                gestureStartStopDialogLisener.dismiss();
            }
        });
        derecitonChange(currentDegress);
    }

    @Override
    public void derecitonChange(int currentDegress) {
        AnimatorSet animatorSet = new AnimatorSet();
        // A duration of 0 sets the rotation immediately.
        animatorSet.playTogether(ObjectAnimator.ofFloat(rotateView, "rotation", -currentDegress));
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(previewdialog);
        Window dialogWindow = getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
