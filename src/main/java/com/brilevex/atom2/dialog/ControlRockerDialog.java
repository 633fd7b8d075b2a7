/*
 * Shows a short tip for the current control mode: the Javadoc names four-point adjustment for true
 * and joystick for false. The tip dismisses itself 1500 ms after the latest changeControlUI call,
 * or when tapped. A static Handler holding a weak reference posts the timed dismissal.
 * derecitonChange rotates only the inner rotateView, and it runs on each window focus change.
 */
package com.brilevex.atom2.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.atom2.R;

import java.lang.ref.WeakReference;

/**
 * 控制切换{四点调整摇杆}提示
 */

public class ControlRockerDialog extends BaseDialog implements View.OnClickListener {
    private View view;
    private View whole_view,rotateView;
    private ImageView control_image;
    private TextView control_text;
    private static final int msg_dissmiss = 1;
    /**
     * Static, with a WeakReference, so a queued delayed message does not hold a strong reference
     * to the dialog.
     */
    private static class MyHandler extends Handler {
        private WeakReference<ControlRockerDialog> weakReference;
        MyHandler(ControlRockerDialog dialog) {
            weakReference = new WeakReference<>(dialog);
        }
        @Override
        public void handleMessage(Message msg) {
            ControlRockerDialog controlRockerDialog = weakReference.get();
            // Drops the message if the dialog has been collected or its handler is gone.
            if (controlRockerDialog != null&&controlRockerDialog.mHandler != null) {
                switch (msg.what) {
                    case msg_dissmiss:
                        controlRockerDialog.dissmissDialog();
                        break;
                    default:
                        break;
                }
            }
        }
    }
    private MyHandler mHandler;
    public ControlRockerDialog(Context context, int theme, int currentDegress,boolean fourAdjustment) {
        super(context, theme);
        this.currentDegress = currentDegress;
        view = LayoutInflater.from(context).inflate(R.layout.atom2_control_rocker_dialog_layout, null);
        whole_view = view.findViewById(R.id.whole_view);
        rotateView = view.findViewById(R.id.rotateView);
        control_image = view.findViewById(R.id.control_image);
        control_text = view.findViewById(R.id.control_text);
        whole_view.setOnClickListener(this);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // mHandler is created after show() but must exist before changeControlUI, which uses it at
        // once; keep this order.
        show();
        mHandler = new MyHandler(this);
        changeControlUI(fourAdjustment);
    }

    /**
     * 更改控制UI
     * @param fourAdjustment true  四点调整(微动), false 摇杆控制
     */
    public void changeControlUI(boolean fourAdjustment) {
        Log.d("TAG", "changeControlUI: fourAdjustmen =" + fourAdjustment);
        // Removing before resending restarts the 1500 ms timer on each call. Calls at 0 ms and
        // 1000 ms therefore dismiss at 2500 ms.
        mHandler.removeMessages(msg_dissmiss);
        mHandler.sendEmptyMessageDelayed(msg_dissmiss,1500);
        if (fourAdjustment) {
            control_image.setBackgroundResource(R.mipmap.icon_fouradjust_tips);
            control_text.setText(R.string.four_adjustmen);
        } else {
            control_image.setBackgroundResource(R.mipmap.icon_joystick_tips);
            control_text.setText(R.string.control_direction);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        derecitonChange(currentDegress);
    }

    @Override
    public void derecitonChange(int currentDegress) {
        this.currentDegress = currentDegress;
        if (rotateView == null) {
            return;
        }
        AnimatorSet set = new AnimatorSet();
            // Only rotateView is rotated, by minus the angle; whole_view stays as laid out so taps
            // still reach it.
            set.playTogether(
                    ObjectAnimator.ofFloat(rotateView, "rotation", -currentDegress));
        set.setDuration(0);
        set.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.whole_view) {
            dissmissDialog();
        }
    }

    private void dissmissDialog() {
        // Clears any pending timer before closing, so no second dismissal is queued after a tap.
        mHandler.removeMessages(msg_dissmiss);
        dismiss();
    }


}
