/*
 * Shows a short hint text in a transparent, untitled dialog that is rotated and closes itself two
 * seconds after showing. The class extends Dialog, but what appears on screen is a separate inner
 * Dialog built by initPopupWindow. showPopupWindow fills in the text, rotates the content view,
 * shows the dialog and posts a delayed dismiss on a shared Handler. A dismiss listener clears that
 * Handler's queue, so an early close also cancels the timed dismiss.
 */
package com.brilevex.atom2.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.utils.UtilsTool;

/**
 * 自定义悬浮窗
 */

public class CustomPopupWindow extends Dialog {
    private final static String TAG="CustomPopupWindow";
    /**
     * The dialog that actually appears; it is set to null after a failed show, which makes the
     * next showPopupWindow rebuild it.
     */
    private Dialog customDialog;
    private TextView hintText;
    private View customDialogView;
    private Context context;
    /**
     * 自定义悬浮窗显示
     * @param context
     */
    public CustomPopupWindow(Context context) {
        super(context);
        Log.e(TAG,"CustomPopupWindow: ");
        initPopupWindow(context);
        this.context = context;
    }

    private void initPopupWindow(Context context) {
        Log.e(TAG,"initPopupWindow: ");
        // Cancels any previous inner dialog first, so a rebuild does not leave an old window open.
        if (customDialog != null) {
            customDialog.cancel();
        }
        customDialog = null;
        customDialog = new Dialog(context ,R.style.NoDialogTitlAndTransparent);
        customDialog.setCancelable(true);
        customDialog.setCanceledOnTouchOutside(true);//点击外部是否消失
        customDialog.setContentView(R.layout.atom2_popupwindow_custom);

        hintText = customDialog.findViewById(R.id.hint_connect);
        customDialogView = customDialog.findViewById(R.id.custompopupwindowview);
        // A tap on the content view also closes the hint, besides back and outside touches.
        customDialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customDialog!=null && customDialog.isShowing()){
                    customDialog.dismiss();//消失
                }
            }
        });
    }

    public void showPopupWindow(String hintString,int degrees) {
        Log.e(TAG,"showPopupWindow: hintString ="+hintString);
        // A null hint shows nothing and posts no timed dismiss.
        if (hintString == null){
            return;
        }
        if (customDialog == null) {
            initPopupWindow(context);
        }
        hintText.setText(hintString);
        degressPopupWindow(degrees);
        UtilsTool.dialogSetHideBottomUIMenu(customDialog);
        try {
            // The cast needs an Activity context; any other context throws here, and the catch
            // then drops the dialog.
            if (!((Activity)context).isFinishing()) {
                customDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (customDialog != null) {
                customDialog.cancel();
                customDialog = null;
            }
        }
        if (customDialog != null) {
            customDialog.setOnDismissListener(dismissListener);
        }
        // Auto-dismiss after 2000 ms; if the dialog is closed sooner, the dismiss listener removes
        // this runnable.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (customDialog!=null && customDialog.isShowing()){
                    try {
                        customDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG,"showPopupWindow: dismiss e="+ e);
                    }

                }
            }
        },2000);
    }

    /**
     * Field initializers run before the constructor body, so the handler already exists; it posts
     * to the looper of the thread that created this object.
     */
    private Handler handler = new Handler();
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            Log.e(TAG,"onDismiss: ");
            handler.removeCallbacksAndMessages(null);
        }
    };

    public void degressPopupWindow(int degrees) {
        Log.e(TAG,"degressPopupWindow: ");
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(customDialogView, "rotation", 0, -degrees)

        );
        // A zero duration applies the angle at once, without a visible animation.
        animatorSet.setDuration(0).start();

    }

}
