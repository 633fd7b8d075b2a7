/*
 * Shows a full-screen message dialog that closes itself two seconds after it appears or after its
 * text changes, or at once when its background view is tapped. Each constructor inflates the
 * layout and sets the text from a string resource or a String. It then shows the dialog and
 * rotates the text by the negative of the given angle. The timeout is a delayed message handled by
 * MyHandler, which reaches the dialog through a weak reference. Taps and setHint calls remove any
 * pending message before they dismiss or reschedule.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brilevex.atom2.R;

import java.lang.ref.WeakReference;

public class HintDialog extends BaseDialog {
    private static final int MSG_DISSSMISS_DIALOG = 1;
    private static final String TAG = "TakingPictureDialog";
    private View previewdialog;
    private View whole_view;
    private TextView describe;
    private MyHandler mHandler;
    /**
     * Only the five-argument constructor sets this; the other constructors and setHint(int) and
     * setHint(String) schedule the timeout regardless of it.
     */
    private boolean autoDissmiss = true;

    public HintDialog(Context context, int theme, int currentDegress, int describeId) {
        super(context, theme);
        this.currentDegress = currentDegress;
        mHandler = new MyHandler(this);
        previewdialog = LayoutInflater.from(context).inflate(R.layout.atom2_hint_dialog, null);
        whole_view = previewdialog.findViewById(R.id.whole_view);
        describe = previewdialog.findViewById(R.id.describe);
        describe.setText(describeId);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();
        derecitonChange(currentDegress);
        // After 2000 ms MyHandler receives this message and dismisses the dialog.
        mHandler.sendEmptyMessageDelayed(MSG_DISSSMISS_DIALOG, 2000);
        whole_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removing the pending message first keeps it from firing after the dialog was
                // closed by hand.
                mHandler.removeMessages(MSG_DISSSMISS_DIALOG);
                dismiss();
            }
        });
    }
    public HintDialog(Context context, int theme, int currentDegress, int describeId, boolean aufoDissmiss) {
        super(context, theme);
        this.autoDissmiss = aufoDissmiss;
        this.currentDegress = currentDegress;
        mHandler = new MyHandler(this);
        previewdialog = LayoutInflater.from(context).inflate(R.layout.atom2_hint_dialog, null);
        whole_view = previewdialog.findViewById(R.id.whole_view);
        describe = previewdialog.findViewById(R.id.describe);
        describe.setText(describeId);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();
        derecitonChange(currentDegress);
        // With false, no timeout is queued; the dialog stays until tapped or until a setHint call
        // schedules one.
        if (autoDissmiss) {
            mHandler.sendEmptyMessageDelayed(MSG_DISSSMISS_DIALOG, 2000);
        }
        whole_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandler.removeMessages(MSG_DISSSMISS_DIALOG);
                dismiss();
            }
        });
    }
    public HintDialog(Context context, int theme, int currentDegress, String describe) {
        super(context, theme);
        this.currentDegress = currentDegress;
        mHandler = new MyHandler(this);
        previewdialog = LayoutInflater.from(context).inflate(R.layout.atom2_hint_dialog, null);
        whole_view = previewdialog.findViewById(R.id.whole_view);
        this.describe = previewdialog.findViewById(R.id.describe);
        this.describe.setText(describe);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();
        derecitonChange(currentDegress);
        mHandler.sendEmptyMessageDelayed(MSG_DISSSMISS_DIALOG, 2000);
        whole_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHandler.removeMessages(MSG_DISSSMISS_DIALOG);
                dismiss();
            }
        });
    }

    /**
     * Removing and resending restarts the two-second window. Text changed 1.5 s after showing
     * keeps the dialog up 2 s more, 3.5 s in all.
     */
    public void setHint(int describeId) {
        describe.setText(describeId);
        mHandler.removeMessages(MSG_DISSSMISS_DIALOG);
        mHandler.sendEmptyMessageDelayed(MSG_DISSSMISS_DIALOG, 2000);
    }

    public void setHint(String describe) {
        this.describe.setText(describe);
        mHandler.removeMessages(MSG_DISSSMISS_DIALOG);
        mHandler.sendEmptyMessageDelayed(MSG_DISSSMISS_DIALOG, 2000);
    }
    /**
     * With false, any pending timeout is cancelled and none replaces it, so only a tap closes the
     * dialog.
     */
    public void setHint(int describeId,boolean autoDissmiss) {
        describe.setText(describeId);
        mHandler.removeMessages(MSG_DISSSMISS_DIALOG);
        if (autoDissmiss) {
            mHandler.sendEmptyMessageDelayed(MSG_DISSSMISS_DIALOG, 2000);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the stored angle whenever window focus changes.
        derecitonChange(currentDegress);
    }

    @Override
    public void derecitonChange(int currentDegress) {
        // Returns without work if describe has not been found yet.
        if (describe == null) {
            return;
        }
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(describe, "rotation", -currentDegress));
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

    /**
     * Created with the no-argument Handler constructor, so it uses the looper of the thread that
     * builds the dialog; that thread must have one.
     */
    private static class MyHandler extends Handler {

        /**
         * The weak reference means a queued message does not keep the dialog strongly reachable;
         * if it has been collected, the message is ignored.
         */
        private WeakReference<HintDialog> weakReference;

        MyHandler(HintDialog dialog) {
            weakReference = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            HintDialog dialog = weakReference.get();
            if (dialog == null || dialog.mHandler == null) return;
            Log.d(TAG, "handleMessage: msg.what =" + msg.what);
            switch (msg.what) {
                case MSG_DISSSMISS_DIALOG:
                    // Runs on the handler's thread after the delay and closes the dialog.
                    dialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    }
}
