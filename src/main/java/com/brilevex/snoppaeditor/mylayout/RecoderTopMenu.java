/*
 * Drives the recording status bar: resolution label, frame rate, elapsed time, a blinking red dot,
 * a microphone level bar and an SD card space bar. startRecoder (or startDynamicTimer in the
 * dynamic time delay mode) starts two RxTimers and the animation; pauseRecoder, resumeRecoder and
 * stopRecoder stop or restart all three together. The 100 ms timer updates the level bar. The 1 s
 * timer counts elapsed seconds in currenTime, re-reads free space and reports low storage to the
 * MemoryListener. onCreateView must run first, since every other method uses the views it looks
 * up.
 */
package com.brilevex.snoppaeditor.mylayout;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.atom2.utils.RxTimer;
import com.brilevex.snoppaeditor.R;
import com.brilevex.atom2.camera2.Device;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.myutils.BottomMenuVideoUtils;
import com.brilevex.snoppaeditor.myutils.CameraUtils;
import com.brilevex.snoppaeditor.myview.MemoryView;
import com.brilevex.snoppaeditor.myview.MyRecoderSeekBar;

public class RecoderTopMenu extends BaseMenuView {
    private static final String TAG = "RecoderTopMenu";

    private MyRecoderSeekBar recoder_seekbar;
    private TextView resolution;
    private TextView frame;
    private TextView recoder_time;
    private MemoryView dump_memory;
    private long memory_total;
    private long memory_current;
    /**
     * Elapsed recording seconds, raised by one on each tick of recoderTimeTimer and kept through
     * pause and resume.
     */
    private int currenTime = 0;
    private ImageView recoder_point;
    private Animation alphaAnimation;
    /**
     * Running quietest and loudest microphone readings, used to stretch the level bar's range
     * while recording.
     */
    private int MinDB;
    private int MaxDB;
    private double voiceDB;
    private MemoryListener memoryListener;


    public RecoderTopMenu(Context context) {
        super(context);
    }

    public RecoderTopMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecoderTopMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDirectionChange(Activity activity, int direction) {

    }

    @Override
    public void onCreateView() {
        recoder_seekbar = (MyRecoderSeekBar) findViewById(R.id.recoder_seekbar);
        resolution = (TextView) findViewById(R.id.resolution);
        frame = (TextView) findViewById(R.id.frame);
        recoder_time = (TextView) findViewById(R.id.recoder_time);
        dump_memory = (MemoryView) findViewById(R.id.dump_memory);
        recoder_point = (ImageView) findViewById(R.id.recoder_point);
        // Both values are byte counts from the SD card; the memory bar shows available space
        // against total space.
        memory_total = Device.getSDTotalSize();
        memory_current = Device.getSDAvailableSize();
        dump_memory.setCurentProgress(memory_current);
        dump_memory.setMaxProgress(memory_total);

    }

    @Override
    public void initData() {

    }

    @Override
    public int setContentResID() {
        return R.layout.recodertopmenu;
    }


    //录像开始，更新分辨率、帧率和存储显示，并开启定时器（动态延时模式下先显示等待）
    public void startRecoder(CameraSize cameraSize, int frame, boolean isVideo) {
        memory_total = Device.getSDTotalSize();
        // memory_current is not re-read here, so the bar shows the value last read by onCreateView
        // or the one-second timer.
        dump_memory.setCurentProgress(memory_current);
        dump_memory.setMaxProgress(memory_total);
        String resolutionStr = "MAX";
        // In video mode the size comes from the saved camera2 parameters and cameraSize is
        // ignored. The label depends on the long and short sides. For example, 1920x1080 gives
        // long 1920 and short 1080, so "HD". 3840x2160 gives "UHD". Anything longer than 3840,
        // such as 4096x2160, keeps "MAX".
        if (isVideo) {
            CameraSize videoSize = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoSize();
            int resolution = videoSize.getWidth() > videoSize.getHeight() ? videoSize.getWidth() : videoSize.getHeight();
            int vidoeDemension = videoSize.getWidth() > videoSize.getHeight() ? videoSize.getHeight() : videoSize.getWidth();
            if (resolution <= 3840) {
                resolutionStr = (resolution == 3840) ? "UHD" : (vidoeDemension == 1080 ? "HD" : "LOW");
            }
        } else {
            int resolution = cameraSize.getWidth() > cameraSize.getHeight() ? cameraSize.getWidth() : cameraSize.getHeight();
            int vidoeDemension = cameraSize.getWidth() > cameraSize.getHeight() ? cameraSize.getHeight() : cameraSize.getWidth();
            if (resolution <= 3840) {
                resolutionStr = (resolution == 3840) ? "4K" : (vidoeDemension == 1080 ? "1080P" : "720P");
            }
        }
        currenTime = 0;
        dump_memory.setCurentProgress(memory_current);
        dump_memory.setMaxProgress(memory_total);
        // In dynamic time delay mode only a waiting text is shown. The timers and animation start
        // later through startDynamicTimer.
        if (AppControlModel.getInstance().currentModelID == R.string.m2_dynamic_time_delay) {
            recoder_time.setText(R.string.m2_dy_waiting);
        } else {
            recoder_time.setText(CameraUtils.getInstance().stringForTime1(currenTime));
            startVoidTimer();
            startRedPointAnimation();
            startRecodingTimeTimer();
        }
        resolution.setText(resolutionStr);
        // The frame parameter hides the field of the same name, so this.frame is needed to reach
        // the TextView.
        this.frame.setText(String.valueOf(frame));
    }

    public void startDynamicTimer() {
        recoder_time.setText(CameraUtils.getInstance().stringForTime1(0));
        startVoidTimer();
        startRedPointAnimation();
        startRecodingTimeTimer();
    }


    //录像结束，时长大于1秒返回true
    public boolean stopRecoder() {
        stopVoidTimer();
        cancleRedPointAnimation();
        stopRecodingTimeTimer();
        // currenTime counts whole timer ticks, so stopping after 1.5 s leaves it at 1 and returns
        // false. A true result needs at least two ticks. The counter is cleared either way.
        if (currenTime > 1) {
            currenTime = 0;
            return true;
        } else {
            currenTime = 0;
            return false;
        }
    }

    /**
     * Unlike stopRecoder, currenTime is kept, so resumeRecoder continues counting from the paused
     * value.
     */
    public void pauseRecoder() {
        cancleRedPointAnimation();
        stopVoidTimer();
        stopRecodingTimeTimer();
    }

    public void resumeRecoder() {
        startRedPointAnimation();
        startVoidTimer();
        startRecodingTimeTimer();
    }

    private void startRedPointAnimation() {
        if (context == null) return;
        // The animation is loaded once and reused on later starts.
        if (alphaAnimation == null) {
            alphaAnimation = AnimationUtils.loadAnimation(context, R.anim.recoderanimation);
        }
        recoder_point.startAnimation(alphaAnimation);
    }

    private void cancleRedPointAnimation() {
        // If the animation was never loaded, there is nothing to clear.
        if (alphaAnimation == null) return;
        recoder_point.clearAnimation();
    }

    private RxTimer voicetimer;

    private void startVoidTimer() {
        // The range starts inverted, with MaxDB below MinDB, so real readings set both ends. For
        // example, a first reading of 45 lowers MinDB to 45 and raises MaxDB to 45.
        MaxDB = 30;
        MinDB = 100;
        // Any running timer is cancelled first, so a repeated start never leaves two timers
        // updating the bar.
        stopVoidTimer();
        voicetimer = new RxTimer();
        voicetimer.interval(100, new RxTimer.RxAction() {
            @Override
            public void action(long number) {
                voiceDB = BottomMenuVideoUtils.getInstance().getMICStatus();
                // Infinite readings become 0. Zero is then excluded from lowering MinDB, so
                // silence or a bad reading does not pull the minimum down to zero.
                if (Double.isInfinite(voiceDB)) voiceDB = 0;
                if ((voiceDB != 0) && (voiceDB < MinDB)) {
                    MinDB = (int) voiceDB;
                    recoder_seekbar.setMinProgress(MinDB);
                }
                if (voiceDB > MaxDB) {
                    MaxDB = (int) voiceDB;
                    recoder_seekbar.setMaxProgress(MaxDB);
                }
                recoder_seekbar.setProgress((int) voiceDB);
            }
        }, "startVoidTimer");
    }

    private void stopVoidTimer() {
        if (voicetimer != null) {
            voicetimer.cancel();
            voicetimer = null;
        }
    }

    public void clearCurrentTimes() {
        currenTime = 0;
    }


    private RxTimer recoderTimeTimer;

    private void startRecodingTimeTimer() {
        // The previous timer is cancelled so that resuming or restarting does not make currenTime
        // rise twice per second.
        stopRecodingTimeTimer();
        recoderTimeTimer = new RxTimer();
        recoderTimeTimer.interval(1000, new RxTimer.RxAction() {
            @Override
            public void action(long number) {
                currenTime += 1;
                memory_current = Device.getSDAvailableSize();
                recoder_time.setText(CameraUtils.getInstance().stringForTime1(currenTime));
                dump_memory.setCurentProgress(memory_current);
                // The byte count is converted to MiB. Below 200 MiB noMemory fires, and from 200
                // to 499 MiB warning fires. Either call repeats every second while the condition
                // holds.
                long remainMenory = memory_current / (1024 * 1024);
                Log.d(TAG, "handleMessage: remainMenory =" + remainMenory);
                if (remainMenory < 200) {
                    if (memoryListener != null) memoryListener.noMemory();
                } else if (remainMenory < 500) {
                    if (memoryListener != null) memoryListener.warning();
                }
            }
        }, "startRecodingTimeTimer");
    }

    private void stopRecodingTimeTimer() {
        if (recoderTimeTimer != null) {
            recoderTimeTimer.cancel();
            recoderTimeTimer = null;
        }
    }

    public void setMemoryListener(MemoryListener memoryListener) {
        this.memoryListener = memoryListener;
    }

    /**
     * Callbacks from the one-second timer about low SD card space. Only one listener is kept, and
     * a null listener means no notification.
     */
    public interface MemoryListener {
        void warning();

        void noMemory();
    }


}
