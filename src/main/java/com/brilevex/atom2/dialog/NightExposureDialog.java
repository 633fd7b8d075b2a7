/*
 * Shows a full-screen, non-cancelable dialog while a night exposure photo is taken, then closes it
 * once the result is known. The constructor shows the recording layout, turns it to match the
 * angle kept in the inherited currentDegress field, and arms a 60-second timeout that calls the
 * listener's timeOut. showResultView cancels that timeout and closes the dialog after a short
 * delay, showing a failure message first when the shot failed. A weakly referenced handler
 * delivers both delayed messages.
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
import com.brilevex.atom2.myinterface.NightExposureDialogLisener;

import java.lang.ref.WeakReference;

public class NightExposureDialog extends BaseDialog {

    private static final String TAG = "TakingPictureDialog";
    private static final int MSG_DISSSMISS_DIALOG = 1;
    private static final int MSG_SHOOTING_TIME_OUT = 2;
     private MyHandler mHandler;
    private NightExposureDialogLisener nightExposureDialogLisener;


     private View previewdialog;
     private View whole_view;
    private View ll_recorder_layout;
    private TextView resultText;

    public NightExposureDialog(Context context, final int theme, int degrees,
                               NightExposureDialogLisener nightExposureDialogLisener) {
        super(context, theme);
        currentDegress = degrees;
         this.nightExposureDialogLisener = nightExposureDialogLisener;
        mHandler = new MyHandler(this);
        previewdialog = LayoutInflater.from(context).inflate(R.layout.atom2_nigth_exposure_dialog, null);
        // The views are looked up on the inflated layout itself, not through the dialog, so they
        // can be reached before show() has set the content view.
        whole_view = previewdialog.findViewById(R.id.whole_view);
        ll_recorder_layout = previewdialog.findViewById(R.id.ll_recorder_layout);
        ll_recorder_layout.setVisibility(View.VISIBLE);
        resultText = previewdialog.findViewById(R.id.resultText);
        resultText.setVisibility(View.GONE);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();
        // The views may not be measured yet right after show(), so the widths read here can be 0;
        // onWindowFocusChanged repeats the call with the same angle.
        derecitonChange(currentDegress);
        // The timeout only informs the listener; it does not dismiss the dialog.
        mHandler.sendEmptyMessageDelayed(MSG_SHOOTING_TIME_OUT, 60 * 1000);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        derecitonChange(currentDegress);
    }

    /**
     * Turns false once showResultView has run.
     */
    public boolean isRecoderViewVisible() {
        return ll_recorder_layout.getVisibility() == View.VISIBLE;
    }

    public void showResultView(boolean isSucces) {
        ll_recorder_layout.setVisibility(View.GONE);
        mHandler.removeMessages(MSG_SHOOTING_TIME_OUT);
        mHandler.removeMessages(MSG_DISSSMISS_DIALOG);
        // Both messages are removed first, so a repeated call replaces the pending dismiss instead
        // of adding a second one. Success closes after 100 ms with no text; failure shows the
        // failure string and closes after 1500 ms.
        if (isSucces) {
            resultText.setVisibility(View.GONE);
            mHandler.sendEmptyMessageDelayed(MSG_DISSSMISS_DIALOG, 100);
        } else {
            mHandler.sendEmptyMessageDelayed(MSG_DISSSMISS_DIALOG, 1500);
            resultText.setVisibility(View.VISIBLE);
            resultText.setText(R.string.take_photo_faild);
        }
    }


    @Override
    public void derecitonChange(int decrees) {
        //添加调整拍照按钮方向
        if (resultText == null || ll_recorder_layout == null)
            return;
        // For 90 and 270 degrees the recording layout moves toward a screen edge, and both it and
        // the result text turn by the negative angle. Example with a 1080×1920 whole view, a
        // 200-px-high layout and a 30-px margin: at 90 degrees startX = -(540 - 100 - 30) = -410
        // and startY = 960 - 100 - 30 = 830, so it moves left and down; 270 gives +410 and 830.
        AnimatorSet animatorSet = new AnimatorSet();
        int width = whole_view.getWidth();
        int height = whole_view.getHeight();
        float margin = dp2px(10f);
        int startX = 0;
        int startY = 0;
        // Any other angle, such as 180, leaves both offsets at 0 but still applies the rotation.
        switch (decrees) {
            case 0:
                startX = 0;
                startY = 0;
                break;
            case 90:
                startX = (int) -(width / 2 - ll_recorder_layout.getHeight() / 2 - margin);
                startY = (int) (height / 2 - ll_recorder_layout.getHeight() / 2 - margin);
                break;
            case 270:
                startX = (int) (width / 2 - ll_recorder_layout.getHeight() / 2 - margin);
                startY = (int) (height / 2 - ll_recorder_layout.getHeight() / 2 - margin);
                break;

        }
        // Each playTogether call adds one animator to the set, and with duration 0 all of them
        // take effect at once. The translations always start from 0, so each offset is absolute
        // and is not added to the last one.
        animatorSet.playTogether(ObjectAnimator.ofFloat(resultText, "rotation", -decrees));
        animatorSet.playTogether(ObjectAnimator.ofFloat(ll_recorder_layout, "rotation", -decrees));
        animatorSet.playTogether(ObjectAnimator.ofFloat(ll_recorder_layout, "translationX", 0, startX));
        animatorSet.playTogether(ObjectAnimator.ofFloat(ll_recorder_layout, "translationY", 0, startY));
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(previewdialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,//此处为隐藏状态栏的代码
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    /**
     * Holds the dialog weakly; once the dialog is collected, pending messages are ignored.
     */
    private static class MyHandler extends Handler {

        private WeakReference<NightExposureDialog> weakReference;

        MyHandler(NightExposureDialog dialog) {
            weakReference = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            NightExposureDialog dialog = weakReference.get();
            if (dialog == null || dialog.mHandler == null) return;
            Log.d(TAG, "handleMessage: msg.what =" + msg.what);
            switch (msg.what) {
                case MSG_DISSSMISS_DIALOG:
                    dialog.dismiss();
                    break;
                case MSG_SHOOTING_TIME_OUT:
                    if (dialog.nightExposureDialogLisener != null) {
                        dialog.nightExposureDialogLisener.timeOut();
                    }
                    break;
            }
        }
    }


}
