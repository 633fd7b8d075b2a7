/*
 * Shows an elapsed recording time that counts up once a second and checks free storage on each
 * tick, warning a listener when it gets low. click(true) makes the recorder row visible and starts
 * the count, and click(false) stops it, resets the count to zero and hides the row. start()
 * cancels any running timer first, so only one interval ticks at a time. derecitonChange() places
 * the inner row for the device rotation using a zero-length animator set, and onLayout replays the
 * last rotation once the row has a measured size.
 */
package com.brilevex.atom2.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.camera2.Device;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.atom2.utils.RxTimer;

public class RecorderLayout extends AbsLinearView {


    private static final String TAG = "RecorderLayout";
    /**
     * Seconds counted so far. stop() alone keeps this value, so a later start() resumes from it;
     * only clearCurrentTimes() sets it back to zero.
     */
    private int currenTime = 0;
    private RelativeLayout rl_recorder_layout;
    private LinearLayout ll_recorder_layout;
    private RxTimer recorderTimeTimer;
    private TextView tv_recorder_text;
    private long memory_total;
    private long memory_current;
    private RecorderLayoutMemoryListener memoryListener;
    private ImageView iv_recorder_circle;

    public RecorderLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RecorderLayout(Context context) {
        this(context, null);
    }

    public RecorderLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void setMemoryListener(RecorderLayoutMemoryListener recorderLayoutMemoryListener) {
        memoryListener = recorderLayoutMemoryListener;
    }

    @Override
    public int setContentResID() {
        return R.layout.atom2_recorder_layout;
    }

    @Override
    public void onCreateView() {
        init();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Reapplies the stored rotation on each layout pass, because derecitonChange bails out
        // while the row still has zero size.
        derecitonChange(currentDegress);
    }

    /**
     * Rotates the row and moves it to the screen edge for 90 and 270. Any other value, such as
     * 180, adds no animators, so the row keeps its last transform.
     */
    @Override
    public void derecitonChange(int degress) {
        currentDegress = degress;
        int llWidth = ll_recorder_layout.getWidth();
        int llHight = ll_recorder_layout.getHeight();
        rl_recorder_layout.getWidth();
        int rlHight = rl_recorder_layout.getHeight();
        // Before the first layout the sizes are 0 and the offsets below would be wrong, so it
        // returns and waits for onLayout to call it again.
        if (llWidth == 0 || llHight == 0) {
            return;
        }
        AnimatorSet animatorSet = new AnimatorSet();
        switch (degress) {
            case 0:
                animatorSet.playTogether(ObjectAnimator.ofFloat(ll_recorder_layout, "rotation", 0));
                animatorSet.playTogether(ObjectAnimator.ofFloat(ll_recorder_layout, "translationX", 0));
                animatorSet.playTogether(ObjectAnimator.ofFloat(ll_recorder_layout, "translationY", 0));
                animatorSet.playTogether(ObjectAnimator.ofFloat(iv_recorder_circle, "rotation", 0));
                animatorSet.playTogether(ObjectAnimator.ofFloat(tv_recorder_text, "rotation", 0));
                break;
            case 90:
                animatorSet.playTogether(ObjectAnimator.ofFloat(ll_recorder_layout, "rotation", -90));
                // Rotation pivots on the row's centre, so the row is shifted left to sit near the
                // edge. With a view width of 1080, llWidth 300 and llHight 100, the shift is
                // -(1080 - (150 + 50 + dp2px(20))). The division is integer division.
                animatorSet.playTogether(ObjectAnimator.ofFloat(ll_recorder_layout, "translationX", 0, -(getWidth() - (llWidth / 2 + llHight / 2 + dp2px(20)))));
                animatorSet.playTogether(ObjectAnimator.ofFloat(ll_recorder_layout, "translationY", 0, rlHight / 2 - llHight / 2));
                animatorSet.playTogether(ObjectAnimator.ofFloat(iv_recorder_circle, "rotation", 0));
                animatorSet.playTogether(ObjectAnimator.ofFloat(tv_recorder_text, "rotation", 0));
                break;
            case 270:
                animatorSet.playTogether(ObjectAnimator.ofFloat(ll_recorder_layout, "rotation", -270));
                // With llWidth 300 and llHight 100, the row shifts right by 150 - 50 = 100 px. It
                // is also lowered so that it is centred vertically in rl_recorder_layout.
                animatorSet.playTogether(ObjectAnimator.ofFloat(ll_recorder_layout, "translationX", 0, llWidth / 2 - llHight / 2));
                animatorSet.playTogether(ObjectAnimator.ofFloat(ll_recorder_layout, "translationY", 0, rlHight / 2 - llHight / 2));
                animatorSet.playTogether(ObjectAnimator.ofFloat(iv_recorder_circle, "rotation", 0));
                animatorSet.playTogether(ObjectAnimator.ofFloat(tv_recorder_text, "rotation", 0));
                break;
        }
        // A duration of 0 makes the animators jump straight to their end values, so the new
        // position is applied at once.
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    private void init() {
        rl_recorder_layout = findViewById(R.id.rl_recorder_view);
        ll_recorder_layout = findViewById(R.id.ll_recorder_layout);
        iv_recorder_circle = findViewById(R.id.iv_recorder_circle);
        tv_recorder_text = findViewById(R.id.tv_recorder_text);
    }

    public void click(boolean isStart) {
        if (isStart) {
            rl_recorder_layout.setVisibility(VISIBLE);
            start();
        } else {
            stop();
            clearCurrentTimes();
            rl_recorder_layout.setVisibility(INVISIBLE);
        }
    }

    public boolean isRecodingUI() {
        return rl_recorder_layout.getVisibility() == VISIBLE;
    }

    /**
     * Cancels any old timer before it makes a new one, and shows the current count at once instead
     * of waiting a second for the first tick.
     */
    public void start() {
        stop();
        recorderTimeTimer = new RxTimer();
        tv_recorder_text.setText(CameraUtils.getInstance().stringForTime1(currenTime));
        recorderTimeTimer.interval(1000, new RxTimer.RxAction() {
            @Override
            public void action(long number) {
                currenTime++;
                memory_current = Device.getSDAvailableSize();
                tv_recorder_text.setText(CameraUtils.getInstance().stringForTime1(currenTime));
                // Divides the available size by 1024*1024 and checks it against two limits. A
                // value of 314572800 gives 300, which falls between 200 and 500 and fires the
                // warning, while 150 fires recorderLayoutNoMemory instead. Both limits are tested
                // on every tick, so the listener is called once a second while the space stays
                // low.
                long remainMenory = memory_current / (1024 * 1024);
                Log.d(TAG, "handleMessage: remainMenory =" + remainMenory);
                if (remainMenory < 200) {
                    if (memoryListener != null) {
                        memoryListener.recorderLayoutNoMemory();
                    }

                } else if (remainMenory < 500) {
                    if (memoryListener != null) {
                        memoryListener.recorderLayoutMemoryWarning();
                    }

                }
            }
        }, "startRecodingTimeTimer");
    }


    /**
     * Does nothing when no timer is running, so calling it twice is harmless.
     */
    public void stop() {
        if (recorderTimeTimer != null) {
            recorderTimeTimer.cancel();
            recorderTimeTimer = null;
        }
    }

    public void clearCurrentTimes() {
        currenTime = 0;
    }

    /**
     * Receives the low-storage callbacks from the timer in start(). The timer checks for a null
     * listener before each call.
     */
    public interface RecorderLayoutMemoryListener {
        void recorderLayoutNoMemory();

        void recorderLayoutMemoryWarning();
    }


}
