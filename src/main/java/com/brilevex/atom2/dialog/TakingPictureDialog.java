/*
 * Shows a full-screen, non-cancellable dialog that counts down a given number of seconds and then
 * asks the callback to take a picture. A separate timeout reports startTakePictureTimeout and
 * closes the dialog. Two RxTimers tick once a second, one for the visible countdown and one for
 * the timeout; the dismiss listener cancels both and stops the loading animation. derecitonChange
 * turns rotateView opposite to the given angle.
 */
package com.brilevex.atom2.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.customview.LoadingView;
import com.brilevex.atom2.myinterface.TakingPictureInterface;
import com.brilevex.atom2.utils.RxTimer;

public class TakingPictureDialog extends BaseDialog {
    private static final String TAG = "TakingPictureDialog";
    Context context;
    private View previewdialog;
    private LoadingView loadingView;
    private TakingPictureInterface takingPictureInterface;
    /**
     * Runs for the life of the dialog whether or not a countdown is shown, and is cancelled in the
     * dismiss listener.
     */
    private RxTimer TimerOutTimer;
    /**
     * Created only when time is non-zero, so it may be null in the dismiss listener.
     */
    private RxTimer rxTimer;
    /**
     * Seconds left, decremented on each call of the countdown action.
     */
    private int countDown;
    private TextView textView;
    private View rotateView;

    public TakingPictureDialog(Context context, int theme, int currentDegress, int time, boolean hasLoadingView, TakingPictureInterface takingPictureInterface) {
        super(context, theme);
        this.context = context;
        this.countDown = time;
        this.currentDegress = currentDegress;
        this.takingPictureInterface = takingPictureInterface;
        previewdialog = LayoutInflater.from(context).inflate(R.layout.atom2_takingpictue_dialog, null);
        loadingView = (LoadingView) previewdialog.findViewById(R.id.loadingView);
        textView = (TextView) previewdialog.findViewById(R.id.timer);
        rotateView = previewdialog.findViewById(R.id.rotateView);

        TimerOutTimer = new RxTimer();
        Log.d(TAG, "TakingPictureDialog: countDown =" + countDown);
        // Fires once the tick number exceeds time + 12. A time of 5 gives 17, so it fires when
        // number reaches 18.
        TimerOutTimer.interval(1000, new RxTimer.RxAction() {
            @Override
            public void action(long number) {
                Log.d(TAG, "action: number =" + number);
                if (number > time+12) {
                    // Calls back before dismiss, and the dismiss listener then cancels both
                    // timers.
                    TakingPictureDialog.this.takingPictureInterface.startTakePictureTimeout();
                    dismiss();
                }
            }
        }, "TimerOutTimer");

        // A time of 0 skips the countdown and starts the picture at once; the loading view stays
        // only when hasLoadingView is true.
        if (countDown == 0) {
            textView.setVisibility(View.GONE);
            if (!hasLoadingView){
                loadingView.setVisibility(View.GONE);
            }
            takingPictureInterface.startTakePicture();
        } else {
            textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "abc.ttf"));
            rxTimer = new RxTimer();
            textView.setText(time + "");
            textView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            // countDownTime receives true only when one second remains. With time 3, the first
            // tick shows 2 and passes false, and the second shows 1 and passes true. The third
            // reaches 0, hides the number, shows loading and calls startTakePicture.
            this.takingPictureInterface.countDownTime(false);
            rxTimer.interval(1000, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    countDown--;
                    Log.d(TAG, "TakingPictureDialog: countDown =" + countDown);
                    textView.setText(countDown + "");
                    if (countDown == 0) {
                        // Cancelling first stops further ticks, so countDown does not drop below 0
                        // and startTakePicture runs once.
                        rxTimer.cancel();
                        textView.setVisibility(View.GONE);
                        loadingView.setVisibility(View.VISIBLE);
                        TakingPictureDialog.this.takingPictureInterface.startTakePicture();
                    } else {
                        TakingPictureDialog.this.takingPictureInterface.countDownTime(countDown == 1);
                    }
                }
            });
        }
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();
        loadingView.start();
        // Set after show(); any dismiss, including the timeout's, releases both timers and the
        // loading animation.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                loadingView.stop();
                if (rxTimer != null) {
                    rxTimer.cancel();
                }
                if (TimerOutTimer != null) {
                    TimerOutTimer.cancel();
                }

            }
        });
        derecitonChange(currentDegress);
    }

    @Override
    public void derecitonChange(int derection) {
        // Applies minus the angle to rotateView at once through a zero-duration animation.
        AnimatorSet btnSet = new AnimatorSet();
        btnSet.playTogether(ObjectAnimator.ofFloat(rotateView, "rotation", new float[]{-derection}));
        btnSet.setDuration(0);
        btnSet.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(previewdialog);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }
}
