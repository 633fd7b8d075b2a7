/*
 * Shows a full-screen, non-cancellable alert that closes when whole_view is tapped and keeps
 * rotateView turned opposite to the stored angle. The rotation is first applied when the window
 * gains focus, and again on each derecitonChange call.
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

import com.brilevex.atom2.R;

public class YuntaiHeatAlertDialog extends BaseDialog {
    private View view;
    private View whole_view;
    private View rotateView;
    public YuntaiHeatAlertDialog(Context context, int currentDegress, int theme) {
        super(context,R.style.NoDialogTitlAndTransparent);
        this.currentDegress = currentDegress;
        view = LayoutInflater.from(context).inflate(R.layout.atom2_yuntai_push_heat_alert_dialog_layout, null);
        rotateView = view.findViewById(R.id.rotateView);
        whole_view = view.findViewById(R.id.whole_view);
        // Tapping whole_view is the way to close the alert, since back and outside touches are
        // disabled below.
        whole_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();
    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The constructor does not rotate anything; the angle is applied here once the window gets
        // focus, and again on each later focus change.
        derecitonChange(currentDegress);
        if (rotateView != null) {
            derecitonChange(currentDegress);
        }
    }

    @Override
    public void derecitonChange(int derection) {
        currentDegress = derection;
        if (rotateView == null){
            return;
        }
        AnimatorSet btnSet = new AnimatorSet();
        btnSet.playTogether(ObjectAnimator.ofFloat(rotateView, "rotation", new float[]{-currentDegress}));
        btnSet.setDuration(0);
        btnSet.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
