/*
 * Shows the footer bar used during recording: an elapsed-time label, a stop area, and a pause
 * button and a resume button that clicks swap between. Clicks become calls on an
 * OnFootRecordListener set by the host. updataRecordTime takes a start timestamp, and mHandler
 * writes the formatted elapsed time into the label on the Handler's own thread. showRecordView
 * switches which parts are shown.
 */
package com.brilevex.snoppam1.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.utils.AppUtils;
import com.brilevex.snoppam1.view.base.AbsLinearView;

public class CameraFooterRecordView extends AbsLinearView implements View.OnClickListener {

    private RelativeLayout stopRecordLayout;
    private ImageView resumeBtn,pauseBtn;
    private TextView timeTextView;
    private OnFootRecordListener onFootRecordListener;
    /**
     * The only what value the Handler acts on, and the only one updataRecordTime sends.
     */
    private final int MSG_UPDATA_TIME = 1;
    /**
     * Elapsed milliseconds. updataRecordTime writes it and the Handler reads it when the message
     * is handled; it stays 0 until the first update.
     */
    private long recordTime;
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * view, and time updates posted from other threads still set the label on that thread.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_UPDATA_TIME) {
                String timeStr = AppUtils.getModifyTime("HH:mm:ss",recordTime);
                timeTextView.setText(timeStr);
            }
        }
    };

    public CameraFooterRecordView(Context context) {
        super(context);
        recordTime = 0;
    }

    public CameraFooterRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recordTime = 0;
    }

    public CameraFooterRecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        recordTime = 0;
    }

    @Override
    public int setContentResID() {
        return R.layout.view_camera_footer_record;
    }

    @Override
    public void initData() {

    }

    @Override
    public void onCreateView() {
        timeTextView = (TextView) findViewById(R.id.view_camera_footer_record_layout_time_text);
        resumeBtn = (ImageView) absView.findViewById(R.id.view_camera_footer_record_layout_btn_resume);
        pauseBtn = (ImageView) absView.findViewById(R.id.view_camera_footer_record_layout_btn_pause);
        stopRecordLayout = (RelativeLayout) absView.findViewById(R.id.view_camera_footer_record_layout_stop_layout);
        stopRecordLayout.setOnClickListener(this);
        pauseBtn.setOnClickListener(this);
        resumeBtn.setOnClickListener(this);
        // Starts in the recording state: pause is offered and resume is hidden.
        resumeBtn.setVisibility(View.GONE);
        pauseBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the label directly on the calling thread, unlike updataRecordTime, which goes through
     * mHandler.
     */
    public void setTime(String timeStr){
        timeTextView.setText(timeStr);
    }

    @Override
    public void onDirectionChange(Activity activity, int changeUi) {

    }


    public void setOnFootRecordListener(OnFootRecordListener onFootRecordListener) {
        this.onFootRecordListener = onFootRecordListener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.view_camera_footer_record_layout_stop_layout){//停止录屏
            if(onFootRecordListener != null){
                onFootRecordListener.stopRecord();
            }
        }else if(id == R.id.view_camera_footer_record_layout_btn_pause){//暂停录屏
            // The buttons swap before the listener is notified, so the UI shows the paused state
            // even when no listener is set.
            pauseBtn.setVisibility(View.GONE);
            resumeBtn.setVisibility(View.VISIBLE);
            if(onFootRecordListener != null){
                onFootRecordListener.pauseRecord();
            }
        }else if(id == R.id.view_camera_footer_record_layout_btn_resume){
            resumeBtn.setVisibility(View.GONE);
            pauseBtn.setVisibility(View.VISIBLE);
            if(onFootRecordListener != null){
                onFootRecordListener.resumeRecord();
            }
        }
    }

    /**
     * time is a start timestamp from System.currentTimeMillis. For example, a start 65000 ms ago
     * gives recordTime 65000, which the Handler formats with the HH:mm:ss pattern.
     */
    public void updataRecordTime(long time){
        recordTime = System.currentTimeMillis() - time;
        mHandler.sendEmptyMessage(MSG_UPDATA_TIME);
    }

    /**
     * Tags other than 7, 8 and 9 change nothing. No case touches resumeBtn, so its current
     * visibility is kept.
     */
    public void showRecordView(int tag){
        switch (tag){
            case 7:
                timeTextView.setVisibility(View.GONE);
                pauseBtn.setVisibility(View.GONE);
                break;
            case 8:
                timeTextView.setVisibility(View.VISIBLE);
                pauseBtn.setVisibility(View.GONE);
                break;
            case 9:
                timeTextView.setVisibility(View.VISIBLE);
                pauseBtn.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Host callbacks for the three footer actions; pause and resume fire only after the button
     * swap.
     */
    public static abstract  class  OnFootRecordListener{
        public abstract void pauseRecord();
        public abstract void resumeRecord();
        public abstract void stopRecord();
    }

}
