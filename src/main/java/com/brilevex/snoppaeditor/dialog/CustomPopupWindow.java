/*
 * Shows a short hint in an inner themed Dialog that this class builds and keeps, along with that
 * dialog's content view and text view. showPopupWindow sets the text, rotates the content, shows
 * the dialog and posts an automatic dismiss two seconds later. A tap on the content, or any
 * dismiss, clears that pending timer through the dismiss listener.
 */
package com.brilevex.snoppaeditor.dialog;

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

import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.myutils.utilstool;

public class CustomPopupWindow extends Dialog {

    private Context context;

    private static final String TAG = "CustomPopupWindow";

    private View customDialogView;

    private Dialog customDialog;

    private TextView hintText;

    public CustomPopupWindow(Context context) {
        super(context);
        Log.e(TAG, "CustomPopupWindow: ");
        initPopupWindow(context);
        this.context = context;
    }

    /**
     * Cancels any earlier inner dialog before building a new one, so repeated calls leave no stray
     * window behind.
     */
    private void initPopupWindow(Context context) {
        Log.e(TAG, "initPopupWindow: ");
        if (customDialog != null) {
            customDialog.cancel();
        }
        customDialog = null;
        customDialog = new Dialog(context, R.style.NoDialogTitlAndTransparent);
        customDialog.setCancelable(true);
        customDialog.setCanceledOnTouchOutside(true);
        customDialog.setContentView(R.layout.popupwindow_custom);
        hintText = customDialog.findViewById(R.id.hint_connect);
        customDialogView = customDialog.findViewById(R.id.custompopupwindowview);

        customDialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (customDialog != null && customDialog.isShowing())
                    customDialog.dismiss();
            }
        });
    }

    /**
     * When the hint closes early, for example on a tap, this removes the queued auto-dismiss so no
     * stale timer stays pending.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            Log.e(TAG, "onDismiss: ");
            handler.removeCallbacksAndMessages(null);
        }
    };
    /**
     * The no-argument Handler posts to the looper of the thread that builds this object.
     */
    private Handler handler = new Handler();

    /**
     * A null hint returns before anything is shown; dangier is the rotation angle in degrees.
     */
    public void showPopupWindow(String hintString, int dangier) {
        Log.e(TAG, "showPopupWindow: hintString =" + hintString);
        if (hintString == null) {
            return;
        }
        if (customDialog == null) {
            initPopupWindow(context);
        }
        hintText.setText(hintString);
        degressPopupWindow(dangier); //rotation
        utilstool.dialogSetHideBottomUIMenu(customDialog);
        try {
            // The cast requires context to be an Activity. Any exception here, including a failed
            // cast, cancels and nulls the inner dialog so that the next call rebuilds it.
            if (!((Activity) context).isFinishing()) {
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
        // Clearing earlier callbacks restarts the timer on each call, so two hints shown 1500 ms
        // apart each stay up for a full 2000 ms.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (customDialog != null && customDialog.isShowing())
                    try {
                        customDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "showPopupWindow: dismiss e=" + e);
                    }
            }
        }, 2000);

    }

    /**
     * A zero-duration animation from 0 sets the angle at once without adding to any earlier
     * rotation; dangier 90 leaves the content view at -90 degrees.
     */
    public void degressPopupWindow(int dangier) {
        Log.e(TAG, "degressPopupWindow: ");
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(customDialogView, "rotation", 0, -dangier)
        );
        animatorSet.setDuration(0).start();
    }

}
