/*
 * Runs an infrared sensor calibration screen as a full-screen dialog that cannot be closed by
 * touching outside or by the back key. Either start button sends the calibration request through
 * the Communication singleton, retrying on an RxTimer when the send returns false, and arms a
 * 2-second timeout on the handler. updateAdjustStatu records the status and chooses which of the
 * start, running and result views is shown; the click handlers, the handler's timeout and other
 * callers all go through it. A success or failure result makes the dialog close itself 5 seconds
 * later.
 */
package com.brilevex.atom2.dialog;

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
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.communication.Communication;
import com.brilevex.atom2.customview.LoadingView;
import com.brilevex.atom2.utils.RxTimer;

import java.lang.ref.WeakReference;

public class InfraredSensoCalibrationDialog extends BaseDialog{
    private static final String TAG = "OneKeyAdjustDialog";
    private static final int msg_adjust_time_out = 1;
    private static final int msg_dissmiss_dialog = 2;
    private final static byte AdjustFaild = -1;
    private final static byte AdjustSucceed = 0;
    private final static byte startAdjust = 1;
    private final static byte clickAdjust = 4;
    private final static byte prepareAdjust = 5;
    /**
     * Field initializers run before the constructor body, so the handler exists before any click
     * or status update. It holds the dialog weakly and carries the timeout and auto-dismiss
     * messages.
     */
    private MyHandler mHandler = new MyHandler(this);
    private boolean isLand;
    private View rootView;
    private ImageView back;
    private TextView adjustResult;
    private View initAjustViewP, initAjustViewL;
    private TextView start_ajust_btP, start_ajust_btL;
    private View adjustingView;
    private RxTimer adjustRxTimer;
    private LoadingView loading;
    /**
     * Holds the last status byte passed to updateAdjustStatu, widened to int; isAdjusting reads
     * it.
     */
    private int adjustStatu;

    public InfraredSensoCalibrationDialog(Context context, final int theme, boolean isLand) {
        super(context, theme);
        rootView = LayoutInflater.from(context).inflate(R.layout.atom2_infrared_sensorcalibration_dialog, null);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // show() runs onCreate, which sets rootView as the content view, so the findViewById calls
        // below must come after it or they would return null.
        show();
        back = findViewById(R.id.back);
        adjustResult = findViewById(R.id.adjustResult);
        initAjustViewP = findViewById(R.id.initAjustViewP);
        start_ajust_btP = findViewById(R.id.start_ajust_btP);
        initAjustViewL = findViewById(R.id.initAjustViewL);
        start_ajust_btL = findViewById(R.id.start_ajust_btL);
        adjustingView = findViewById(R.id.adjustingView);
        loading = findViewById(R.id.loading);


        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        start_ajust_btP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRequestInfraredSensorCalibration();
                updateAdjustStatu(clickAdjust);
            }
        });
        start_ajust_btL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRequestInfraredSensorCalibration();
                updateAdjustStatu(clickAdjust);
            }
        });

        // Runs before the isLand field is assigned, so the field still holds false and the
        // portrait start view is shown; resetView then swaps to the landscape view when isLand is
        // true.
        updateAdjustStatu(prepareAdjust);
        resetView(isLand);
    }


    public boolean isAdjusting() {
        // Counts both the clicked state and a start reported through updateAdjustStatu, so a click
        // counts as adjusting before any start is confirmed.
        return adjustStatu == startAdjust||adjustStatu == clickAdjust;
    }

    public void resetView(boolean isLand) {
        Log.e(TAG, "resetView: isLand =" + isLand);
        this.isLand = isLand;
        if (isLand) {
            // The swap happens only while one of the two start views is visible, that is in the
            // prepare state; in other states only the field changes, and the next prepareAdjust
            // uses it.
            if (initAjustViewP.getVisibility() == View.VISIBLE || initAjustViewL.getVisibility() == View.VISIBLE) {
                initAjustViewL.setVisibility(View.VISIBLE);
                initAjustViewP.setVisibility(View.GONE);
            }
        } else {
            if (initAjustViewP.getVisibility() == View.VISIBLE || initAjustViewL.getVisibility() == View.VISIBLE) {
                initAjustViewL.setVisibility(View.GONE);
                initAjustViewP.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startRequestInfraredSensorCalibration() {
        // Removing the pending timeout first restarts the 2-second window on each click instead of
        // queuing a second timeout.
        mHandler.removeMessages(msg_adjust_time_out);
        mHandler.sendEmptyMessageDelayed(msg_adjust_time_out, 2 * 1000);
        // When the first send returns false, retries run on the timer; cancelling it first stops
        // any earlier retry loop, so only one loop runs at a time.
        if (!Communication.getInstance().infraredSensorCalibration()) {
            if (adjustRxTimer == null) {
                adjustRxTimer = new RxTimer();
            }
            adjustRxTimer.cancel();
            adjustRxTimer.interval(20, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    // The loop ends when a send returns true or when the tick number it receives
                    // exceeds 5, whichever comes first. The 2-second timeout keeps running in both
                    // cases.
                    if (Communication.getInstance().infraredSensorCalibration() || number > 5) {
                        adjustRxTimer.cancel();
                        adjustRxTimer = null;
                    }
                }
            });
        }
    }


    /**
     * Statuses other than the five constants are stored in adjustStatu but change no view.
     */
    public void updateAdjustStatu(final byte status) {
        Log.w(TAG, "updateAdjustStatu: statu =" + status);
        adjustStatu = status;
        switch (status) {
            case prepareAdjust:

                back.setVisibility(View.VISIBLE);
                if (isLand) {
                    initAjustViewL.setVisibility(View.VISIBLE);
                    initAjustViewP.setVisibility(View.GONE);
                } else {
                    initAjustViewL.setVisibility(View.GONE);
                    initAjustViewP.setVisibility(View.VISIBLE);
                }
                adjustingView.setVisibility(View.GONE);
                loading.stop();
                adjustResult.setVisibility(View.GONE);
                break;
            // This state leaves the timeout from startRequestInfraredSensorCalibration in place, so a
            // click with no start reported still ends in failure after 2 seconds.
            case clickAdjust:
                back.setVisibility(View.GONE);
                initAjustViewL.setVisibility(View.GONE);
                initAjustViewP.setVisibility(View.GONE);
                adjustingView.setVisibility(View.VISIBLE);
                loading.start();
                adjustResult.setVisibility(View.GONE);
                break;
            case startAdjust:
                // A reported start cancels the 2-second timeout, so from here only a success or
                // failure call ends the running screen.
                mHandler.removeMessages(msg_adjust_time_out);
                back.setVisibility(View.GONE);
                initAjustViewL.setVisibility(View.GONE);
                initAjustViewP.setVisibility(View.GONE);
                adjustingView.setVisibility(View.VISIBLE);
                loading.start();
                adjustResult.setVisibility(View.GONE);
                break;
            case AdjustFaild:
            case AdjustSucceed:
                // Both results cancel the timeout and replace any earlier pending dismiss, so the
                // dialog closes 5 seconds after the latest result.
                mHandler.removeMessages(msg_adjust_time_out);
                mHandler.removeMessages(msg_dissmiss_dialog);
                mHandler.sendEmptyMessageDelayed(msg_dissmiss_dialog, 5 * 1000);
                back.setVisibility(View.VISIBLE);
                initAjustViewL.setVisibility(View.GONE);
                initAjustViewP.setVisibility(View.GONE);
                adjustingView.setVisibility(View.GONE);
                loading.stop();
                adjustResult.setVisibility(View.VISIBLE);
                if (status == AdjustSucceed) {
                    adjustResult.setText(R.string.calibration_succeed);
                } else {
                    adjustResult.setText(R.string.calibration_failure);
                }
                break;
        }
    }


    /**
     * requestWindowFeature must come before setContentView, because the window rejects feature
     * requests once content is set; the window is then stretched to fill the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(rootView);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,//此处为隐藏状态栏的代码
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    /**
     * Static, with a weak reference to the dialog, so queued timeout or dismiss messages do not
     * keep a closed dialog in memory. If the dialog has been collected, every message is ignored.
     */
    private static class MyHandler extends Handler {
        private WeakReference<InfraredSensoCalibrationDialog> weakReference;

        MyHandler(InfraredSensoCalibrationDialog dialog) {
            weakReference = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            InfraredSensoCalibrationDialog dialog = weakReference.get();
            if (dialog == null || dialog.mHandler == null) return;
            switch (msg.what) {
                case msg_adjust_time_out:
                    // A timeout is shown as a failure, and that failure then schedules the
                    // automatic dismiss.
                    dialog.updateAdjustStatu(AdjustFaild);
                    break;
                case msg_dissmiss_dialog:
                    dialog.dismiss();
                    break;
            }
        }
    }
}
