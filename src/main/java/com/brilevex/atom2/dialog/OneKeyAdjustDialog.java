/*
 * Runs a one-key adjustment as a full-screen, non-cancelable dialog with three states: prepare,
 * running and finished. Pressing start sends the request through the Communication singleton,
 * retrying on an RxTimer while the send returns false, and arms a 2-second timeout. updateProgress
 * moves the dialog to the running state when needed and pushes the timeout to 300 seconds with
 * each report. A finishAdjust call to updateAdjustStatu shows success or failure and closes the
 * dialog 5 seconds later, and a timeout is handled as a failed finish.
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
import com.brilevex.atom2.customview.UpdateProgress;
import com.brilevex.atom2.utils.RxTimer;

import java.lang.ref.WeakReference;

public class OneKeyAdjustDialog extends BaseDialog {
    private static final String TAG = "OneKeyAdjustDialog";
    private static final int msg_adjust_time_out = 1;
    private static final int msg_dissmiss_dialog = 2;
    public static final int prepareAdjust = 0;
    public static final int startAdjust = 1;
    public static final int finishAdjust = 2;
    private MyHandler mHandler = new MyHandler(this);
    private View rootView;
    private ImageView back;
    private TextView adjustResult;
    private View initAjustView;
    private TextView start_ajust_bt;
    private View adjustingView;
    private TextView adjustProgress;
    private UpdateProgress updateProgressSeekbar;
    private ImageView nullView1, nullView2, nullView3, nullView4;
    private int adjustStatu;
    private boolean isAdjusting;
    private RxTimer adjustRxTimer;

    public OneKeyAdjustDialog(Context context, final int theme, boolean hideNullView) {
        super(context, theme);
        rootView = LayoutInflater.from(context).inflate(R.layout.atom2_adjust_start_hint_dialog, null);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // show() triggers onCreate, which sets the content view; the findViewById calls below
        // depend on that order.
        show();
        back = findViewById(R.id.back);
        adjustResult = findViewById(R.id.adjustResult);
        initAjustView = findViewById(R.id.initAjustView);
        start_ajust_bt = findViewById(R.id.start_ajust_bt);
        adjustingView = findViewById(R.id.adjustingView);
        adjustProgress = findViewById(R.id.adjustProgress);
        updateProgressSeekbar = findViewById(R.id.updateProgressSeekbar);
        nullView1 = findViewById(R.id.nullView1);
        nullView2 = findViewById(R.id.nullView2);
        nullView3 = findViewById(R.id.nullView3);
        nullView4 = findViewById(R.id.nullView4);



        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        start_ajust_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAdjusting = true;
                startRequestYunTaiOneKeyAdjust();
                // Passing false keeps the 2-second timeout armed just before, so if no progress
                // report arrives the screen ends in failure after 2 seconds.
                updateAdjustStatu(startAdjust, false);
            }
        });
        adjustStatu = prepareAdjust;
        updateAdjustStatu(prepareAdjust, true);
        resetView(hideNullView);
    }


    public boolean isAdjusting() {
        // True only in the running state; a finish or a return to prepare makes it false.
        return adjustStatu == startAdjust;
    }

    public void resetView(boolean hideNullView) {
        // true hides all four null views and false shows them; nothing else in the layout changes.
        if (hideNullView) {
            nullView1.setVisibility(View.GONE);
            nullView2.setVisibility(View.GONE);
            nullView3.setVisibility(View.GONE);
            nullView4.setVisibility(View.GONE);
        } else {
            nullView1.setVisibility(View.VISIBLE);
            nullView2.setVisibility(View.VISIBLE);
            nullView3.setVisibility(View.VISIBLE);
            nullView4.setVisibility(View.VISIBLE);
        }

    }

    private void startRequestYunTaiOneKeyAdjust() {
        // Each click replaces any pending timeout with a fresh 2-second one.
        mHandler.removeMessages(msg_adjust_time_out);
        mHandler.sendEmptyMessageDelayed(msg_adjust_time_out, 2 * 1000);
        if (!Communication.getInstance().requestYunTaiOneKeyALIGNMENT(1)) {
            if (adjustRxTimer == null) {
                adjustRxTimer = new RxTimer();
            }
            adjustRxTimer.cancel();
            // Any earlier retry loop is cancelled before a new one starts. Each tick sends the
            // request again with the same argument 1, and the loop stops on the first true result
            // or once the tick number exceeds 5.
            adjustRxTimer.interval(20, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    if (Communication.getInstance().requestYunTaiOneKeyALIGNMENT(1) || number > 5) {
                        adjustRxTimer.cancel();
                        adjustRxTimer = null;
                    }
                }
            });
        }
    }

    public void updateProgress(int progress) {
        Log.e(TAG, "updateProgress: progress =" + progress + ",adjustStatu =" + adjustStatu);
        if (progress < 100) {
            if (adjustStatu != startAdjust) {
                // A report that arrives in any other state moves the dialog to the running screen.
                // With true, this branch removes the pending timeout and resets the display to 0%,
                // before this report arms its timeout and shows its progress below.
                updateAdjustStatu(startAdjust, true);
            }
        }
        // Every report, 100 included, replaces the pending timeout with a 300-second one, so the
        // run fails only after 300 seconds with no report. Example: a click arms 2 s, and a report
        // of 10 in the running state then moves the failure to 300 s after that report. A value of
        // 100 does not finish the run; only updateAdjustStatu with finishAdjust does.
        mHandler.removeMessages(msg_adjust_time_out);
        mHandler.sendEmptyMessageDelayed(msg_adjust_time_out, 300 * 1000);
        adjustProgress.setText(progress + "%");
        updateProgressSeekbar.setCurrentProgress(progress);
    }

    public int getCurrentAdjustStatu() {
        return adjustStatu;
    }


    public void updateAdjustStatu(int statu, boolean adjustSucced) {
        Log.w(TAG, "updateAdjustStatu: statu =" + statu + ",adjustSucced =" + adjustSucced);
        adjustStatu = statu;
        // Values other than the three constants are stored in adjustStatu with no change to the
        // views.
        switch (statu) {
            case prepareAdjust:
                back.setVisibility(View.VISIBLE);
                initAjustView.setVisibility(View.VISIBLE);
                adjustingView.setVisibility(View.GONE);
                adjustResult.setVisibility(View.GONE);
                break;
            case finishAdjust:
                // Cancels the timeout and replaces any earlier dismiss, so the dialog closes 5
                // seconds after the latest finish; adjustSucced chooses the success or failure
                // text.
                mHandler.removeMessages(msg_adjust_time_out);
                mHandler.removeMessages(msg_dissmiss_dialog);
                mHandler.sendEmptyMessageDelayed(msg_dissmiss_dialog, 5 * 1000);
                back.setVisibility(View.VISIBLE);
                initAjustView.setVisibility(View.GONE);
                adjustingView.setVisibility(View.GONE);
                adjustResult.setVisibility(View.VISIBLE);
                if (adjustSucced) {
                    adjustResult.setText(R.string.calibration_succeed);
                } else {
                    adjustResult.setText(R.string.calibration_failure);
                }
                isAdjusting = false;
                break;
            case startAdjust:
                // In this state the flag decides whether the pending timeout is cancelled: the
                // click passes false to keep it, and updateProgress passes true. Either way the
                // display is reset to 0%.
                if (adjustSucced) {
                    mHandler.removeMessages(msg_adjust_time_out);
                }
                adjustProgress.setText("0%");
                updateProgressSeekbar.setCurrentProgress(0);
                back.setVisibility(View.GONE);
                initAjustView.setVisibility(View.GONE);
                adjustingView.setVisibility(View.VISIBLE);
                adjustResult.setVisibility(View.GONE);
                break;
        }
    }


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
     * Static, holding the dialog weakly, so queued messages do not keep a closed dialog alive;
     * messages are ignored once it is gone.
     */
    private static class MyHandler extends Handler {
        private WeakReference<OneKeyAdjustDialog> weakReference;

        MyHandler(OneKeyAdjustDialog dialog) {
            weakReference = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            OneKeyAdjustDialog dialog = weakReference.get();
            if (dialog == null || dialog.mHandler == null) return;
            switch (msg.what) {
                case msg_adjust_time_out:
                    // A timeout ends as a failed finish, which then schedules the dismiss.
                    dialog.updateAdjustStatu(finishAdjust, false);
                    break;
                case msg_dissmiss_dialog:
                    dialog.dismiss();
                    break;
            }
        }
    }
}
