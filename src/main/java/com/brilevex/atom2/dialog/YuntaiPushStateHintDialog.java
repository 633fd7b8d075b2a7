/*
 * Shows a full-screen, non-cancellable hint that pairs an icon with a message for one of four push
 * states, and counter-rotates its content to match the current orientation. The constructor
 * inflates the layout, picks the state through setPushType and calls show(), which leads to
 * onCreate attaching the inflated view. derecitonChange stores the angle in the inherited
 * currentDegress and rotates rotateView, and onWindowFocusChanged reapplies that angle. Tapping
 * anywhere on the root view dismisses the dialog.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.atom2.R;

public class YuntaiPushStateHintDialog extends BaseDialog {
    /**
     * Push-type codes accepted by the constructor and setPushType; each selects one case of the
     * switch there.
     */
    public static final int lowBattery = 0;
    public static final int protect = 1;
    public static final int zeroLose = 2;
    public static final int switchPortraitFaile = 3;

    private View rotateView;
    private View view;
    /**
     * Public so callers can see which hint is showing; setPushType leaves at most one of these
     * flags true.
     */
    public boolean showLowBattery = false;
    public boolean showProtect = false;
    public boolean showZeroLose = false;
    public boolean showSwitchPortraitFaile = false;

    private ImageView imageView;
    private TextView textView;

    private View whole_view;

    public YuntaiPushStateHintDialog(Context context, int push_type, int currentDegress) {
        super(context, R.style.NoDialogTitlAndTransparent);
        // Stored before show() so the first focus change can apply the angle straight away.
        this.currentDegress = currentDegress;
        // The view is inflated here, before show(), because onCreate passes it to setContentView.
        view = LayoutInflater.from(context).inflate(R.layout.atom2_yuntai_push_state_hint_dialog_layout, null);
        rotateView = view.findViewById(R.id.rotateView);
        whole_view = view.findViewById(R.id.whole_view);
        imageView = view.findViewById(R.id.iamge);
        textView = view.findViewById(R.id.text);
        whole_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setPushType(push_type);
        this.setCanceledOnTouchOutside(false);
        // With both turned off, the back key and outside touches do nothing, so tapping whole_view
        // is the only way to close the dialog.
        this.setCancelable(false);
        this.show();
    }

    private void reset(){
        showLowBattery = false;
        showProtect = false;
        showZeroLose = false;
        showSwitchPortraitFaile = false;
    }

    public void setPushType(int push_type) {
        int res = 0, text = 0;
        // Clearing every flag first keeps the previous hint's flag from staying true; an unknown
        // type leaves all flags false and res and text at 0.
        reset();
        switch (push_type) {
            case lowBattery:
                res = R.mipmap.icon_charge_tips;
                text = R.string.low_battery_hint;
                showLowBattery = true;
                break;
            case protect:
                res = R.mipmap.icon_restorebuttom_tips;
                text = R.string.yuntai_protect_hint;
                showProtect = true;
                break;
            case zeroLose:
                res = R.mipmap.icon_restorebuttom_tips;
                text = R.string.zero_lose_hint;
                showZeroLose = true;
                break;
            case switchPortraitFaile:
                res = R.mipmap.icon_move_tips;
                text = R.string.switch_portrait_faile_hint;
                showSwitchPortraitFaile = true;
                break;
        }
        imageView.setBackgroundResource(res);
        textView.setText(text);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on both gaining and losing focus, reapplying the stored angle.
        derecitonChange(currentDegress);
        if (rotateView != null) {
            derecitonChange(currentDegress);
        }
    }

    @Override
    public void derecitonChange(int degress) {
        // The angle is saved even when rotateView is null, so a later call can still use it.
        currentDegress = degress;
        if (rotateView == null)
            return;

        AnimatorSet set = new AnimatorSet();
        // The negative angle undoes the device turn: at 90 degrees the content is rotated to -90.
        set.playTogether(ObjectAnimator.ofFloat(rotateView, "rotation", -degress));
        // A zero duration makes the rotation take effect at once, without animating.
        set.setDuration(0);
        set.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {//创建的时候的回调
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature can no longer be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
