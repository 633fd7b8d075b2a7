/*
 * Full-screen player for one video picked from a list passed in the launching Intent. initData
 * picks the item at the given position and initView wires the TextureVideoPlayer, the buttons and
 * the seek bar. Playback starts only when the player reports its surface is ready; the player's
 * callbacks are posted to mHandler, which shows the controls, sets the duration and runs the
 * opening zoom. A tap toggles the title, button row and seek bar, and they hide themselves 3
 * seconds after the last interaction. Completion, error or the back view pauses playback and
 * finishes the activity.
 */
package com.brilevex.snoppaeditor.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brilevex.common.model.atom.m2model.ImageTime;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.myutils.UtilFunction;
import com.brilevex.snoppaeditor.myview.TextureVideoPlayer;

import java.util.ArrayList;

public class PlayVideoActivity extends BasicAcitivityNoSensor implements View.OnClickListener{
    private static final String TAG = "PlayVideodebug";
    private View playvideoback;
    private ImageView btn_video_pre,btn_video_start,btn_video_next;
    private SeekBar sb_video_seek_bar;
    private TextView  tv_video_current ,tv_video_duration;
    private View playvideotitle;
    private LinearLayout video_btn_whole_view,seek_bar_whole_view;
    private TextureVideoPlayer textureView;
    /**
     * List of media items from the "medialist" extra; imageTime is the entry at clickposition and
     * is the only one played here.
     */
    private ArrayList<ImageTime> fileInfolocation;
    private ImageTime imageTime;
    private int clickposition;
    /**
     * Message codes handled by mHandler; player callbacks are turned into these so the view
     * updates run on the handler's thread.
     */
    private final static int msg_set_myplaytitleview_gone = 4;
    private final static int msg_prepare_video = 5;
    private final static int msg_error_video = 6;
    private final static int msg_completion_video = 7;
    /**
     * Last known playback position and total length, in the same units the player reports and the
     * seek bar uses as progress and max.
     */
    private int videoCurrentTime;
    private int  duration;
    boolean isBroadFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playvideoactivity);
        // initData must run before initView, because the player's surface callback can call
        // initVideo, which needs imageTime.
        initData();
        initView();
        isBroadFinish = false;
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (textureView != null) {
            // Re-sizes the video texture after a configuration change such as rotation.
            textureView.updateTextureViewSize(2);
        }
    }
    @Override
    public void onBackPressed() {
        finish();
    }
    /**
     * Reads the list and position from the Intent extras; a missing Intent ends the activity at
     * once.
     */
    private void initData() {
        Intent intent = this.getIntent();
        if (null == intent) {
            finish();
            return;
        }
        Bundle bundle = intent.getExtras();
        if (null != bundle) {
            fileInfolocation = (ArrayList<ImageTime>) intent
                    .getSerializableExtra("medialist");
            clickposition = bundle.getInt("position");
            Log.e(TAG, "initData: clickposition =" + clickposition);
           // If the list is null or the position is out of range, the exception is caught and
           // imageTime stays null, so initVideo later finishes the activity.
           try {
               imageTime = fileInfolocation.get(clickposition);
           }catch (Exception e){

           }
        }


    }
    /**
     * Called from onSurfaceTextureAvailable, so the URL is set and play starts only once the
     * surface exists.
     */
    private void initVideo(){
        if(imageTime==null){
            finish();
            return;
        }
        textureView.setUrl(imageTime.getFilePath());
        textureView.play();
    }

    /**
     * Bridges player events to the UI. onPlaying updates the seek bar and times directly, while
     * prepare, finish and error go through mHandler.
     */
    private TextureVideoPlayer.OnVideoPlayingListener mOnVideoPlayingListener = new TextureVideoPlayer.OnVideoPlayingListener() {
        @Override
        public void onSurfaceTextureAvailable() {
            initVideo();
        }

        @Override
        public void onPlaying(int duration,int currentDuration) {
            // Keeps videoCurrentTime and duration in step with the player, so the skip buttons and
            // the seek-bar limit use the latest values.
            videoCurrentTime = currentDuration;
            PlayVideoActivity.this.duration = duration;
            sb_video_seek_bar.setProgress(videoCurrentTime);
            tv_video_current.setText(UtilFunction.formatetime(videoCurrentTime));
            tv_video_duration.setText(UtilFunction.formatetime(PlayVideoActivity.this.duration));
        }

        @Override
        public void onPlayingFinish() {
            mHandler.sendEmptyMessage(msg_completion_video);
        }

        @Override
        public void error() {
            mHandler.sendEmptyMessage(msg_error_video);
        }

        @Override
        public void prepare() {
            mHandler.sendEmptyMessage(msg_prepare_video);
        }
    };
    private void initView() {
        playvideotitle =  findViewById(R.id.playvideotitle);
        playvideoback =  findViewById(R.id.playvideoback);
        btn_video_pre = (ImageView) findViewById(R.id.btn_video_pre);
        btn_video_start = (ImageView)findViewById(R.id.btn_video_start);
        btn_video_next = (ImageView) findViewById(R.id.btn_video_next);
        sb_video_seek_bar = (SeekBar) findViewById(R.id.sb_video_seek_bar);
        tv_video_current = (TextView)findViewById(R.id.tv_video_current);
        tv_video_duration = (TextView)findViewById(R.id.tv_video_duration);
        video_btn_whole_view = (LinearLayout)findViewById(R.id.ll_video_btn);
        seek_bar_whole_view = (LinearLayout)findViewById(R.id.ll_video_seek_bar);
        textureView =(TextureVideoPlayer)findViewById(R.id.videoview);
        textureView.setVideoMode(2);
        textureView.setOnVideoPlayingListener(mOnVideoPlayingListener);
        playvideoback.setOnClickListener(this);
        btn_video_pre.setOnClickListener(this);
        btn_video_start.setOnClickListener(this);
        btn_video_next.setOnClickListener(this);
        setVideoViewTouchLister();
        sb_video_seek_bar.setOnSeekBarChangeListener(videoSeekBarListener);

    }
    private void setVideoViewTouchLister(){
        textureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN cancels any pending auto-hide and flips all three control areas
                // together. ACTION_UP re-arms the 3-second hide only if the tap left them visible.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mHandler.removeMessages(msg_set_myplaytitleview_gone);
                        if(playvideotitle.getVisibility()==View.VISIBLE) {
                            playvideotitle.setVisibility(View.GONE);
                            video_btn_whole_view.setVisibility(View.GONE);
                            seek_bar_whole_view.setVisibility(View.GONE);
                        }else{
                            playvideotitle.setVisibility(View.VISIBLE);
                            video_btn_whole_view.setVisibility(View.VISIBLE);
                            seek_bar_whole_view.setVisibility(View.VISIBLE);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if(playvideotitle.getVisibility()==View.VISIBLE) {
                            mHandler.sendEmptyMessageDelayed(msg_set_myplaytitleview_gone, 3000);
                        }
                        break;
                }
                // Consuming the event is what makes ACTION_UP follow ACTION_DOWN to this listener.
                return true;
            }
        });
    }
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Fired 3 seconds after the last interaction; every interaction removes the
                // pending message first, so only the newest timer hides the controls.
                case msg_set_myplaytitleview_gone:
                    playvideotitle.setVisibility(View.GONE);
                    video_btn_whole_view.setVisibility(View.GONE);
                    seek_bar_whole_view.setVisibility(View.GONE);
                    break;
                case msg_prepare_video:
                    // On prepare the controls are shown, the hide timer is armed, the zoom runs
                    // and the seek bar is reset to 0 with the chosen duration as its max.
                    playvideotitle.setVisibility(View.VISIBLE);
                    video_btn_whole_view.setVisibility(View.VISIBLE);
                    seek_bar_whole_view.setVisibility(View.VISIBLE);
                    mHandler.sendEmptyMessageDelayed(msg_set_myplaytitleview_gone, 3000);
                    setToStart(true);
                    // The item's own videotime wins when it is all digits: "12000" makes the max
                    // 12000. An empty or non-numeric value falls back to the player's duration.
                    String videotime = imageTime.getVideotime();
                    // The empty check must come first, because TextUtils.isDigitsOnly returns true
                    // for "" and parseInt("") would throw.
                    if(TextUtils.isEmpty(videotime)){
                        duration = PlayVideoActivity.this.textureView.getDuration();
                    }else if(TextUtils.isDigitsOnly(videotime)){
                        duration = Integer.parseInt(videotime);
                    }else{
                        duration = PlayVideoActivity.this.textureView.getDuration();
                    }
                    sb_video_seek_bar.setMax(duration);
                    videoCurrentTime = 0;
                    sb_video_seek_bar.setProgress(videoCurrentTime);
                    tv_video_current.setText(UtilFunction.formatetime(videoCurrentTime));
                    tv_video_duration.setText(UtilFunction.formatetime(duration));
                    break;
               case msg_error_video:
               // Error and completion both pause and close the player.
               case msg_completion_video:
                    setToStart(false);
                    break;
            }
        };
    };
    @Override
    protected void onResume() {
        super.onResume();
        textureView.setKeepScreenOn(true);
        // Resumes only when the player is in the pause state, as left by onPause, and sets the
        // button to the pause icon to match.
        if (textureView.mState == TextureVideoPlayer.VideoState.pause) {
            textureView.resume();
            btn_video_start.setImageResource(R.mipmap.icon_pause_video);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        textureView.setKeepScreenOn(false);
            // Always pauses on leaving the foreground and shows the start icon, so onResume can
            // resume from that state.
            textureView.pause();
            btn_video_start.setImageResource(R.mipmap.icon_start_video);
    }
    @Override
    public void releaseVideo(){
        isBroadFinish =true;
        textureView.stop();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_video_pre:
                // Steps back 5000 from the player's current position, clamped at 0. From 3000 this
                // gives -2000, so it seeks to 0.
                videoCurrentTime = textureView.getCurrentPosition()-5000;
                if(videoCurrentTime<0)
                    videoCurrentTime = 0;
                textureView.seekToTime(videoCurrentTime);
                sb_video_seek_bar.setProgress(videoCurrentTime);
                tv_video_current.setText(UtilFunction.formatetime(videoCurrentTime));
                mHandler.removeMessages(msg_set_myplaytitleview_gone);
                mHandler.sendEmptyMessageDelayed(msg_set_myplaytitleview_gone,3000);
                break;
            case R.id.btn_video_start:
                // Toggles on the player's own isPlaying state, and the icon shows the action the
                // next tap will take.
                if(textureView.isPlaying()) {
                    textureView.pause();
                    btn_video_start.setImageResource(R.mipmap.icon_start_video);
                }else{
                    textureView.resume();
                    btn_video_start.setImageResource(R.mipmap.icon_pause_video);
                }
                mHandler.removeMessages(msg_set_myplaytitleview_gone);
                mHandler.sendEmptyMessageDelayed(msg_set_myplaytitleview_gone,3000);
                break;
            case R.id.btn_video_next:
                // Steps forward 5000. If that reaches duration it backs off to duration-3000, then
                // clamps at 0. With position 8000 and duration 10000, 13000 becomes 7000. With
                // duration 2000, it becomes -1000 and then 0.
                videoCurrentTime = textureView.getCurrentPosition() +5000;
                if(videoCurrentTime>=duration)
                    videoCurrentTime = duration-3000;
                if(videoCurrentTime<0)
                    videoCurrentTime = 0;
                textureView.seekToTime(videoCurrentTime);
                sb_video_seek_bar.setProgress(videoCurrentTime);
                tv_video_current.setText(UtilFunction.formatetime(videoCurrentTime));
                mHandler.removeMessages(msg_set_myplaytitleview_gone);
                mHandler.sendEmptyMessageDelayed(msg_set_myplaytitleview_gone,3000);
                break;
            case R.id.playvideoback:
                // The back view closes the player the same way completion does.
                setToStart(false);
                break;
        }
    }
    private SeekBar.OnSeekBarChangeListener videoSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek. Progress set from onPlaying or the buttons does not feed back
            // into seekToTime.
            if(fromUser){
                if (textureView!=null)
                {
                    // Drags into the last 500 are ignored. With duration 10000, a drag to 9600
                    // neither seeks nor updates the time text.
                    if(progress<duration-500){
                    textureView.seekToTime(progress);
                    videoCurrentTime = progress;
                    tv_video_current.setText(UtilFunction.formatetime(videoCurrentTime));
                    }
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Holding the thumb pauses playback and keeps the controls on screen until release.
            mHandler.removeMessages(msg_set_myplaytitleview_gone);
            textureView.pause();
            btn_video_start.setImageResource(R.mipmap.icon_start_video);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // On release, playback resumes and the 3-second hide timer restarts.
            mHandler.removeMessages(msg_set_myplaytitleview_gone);
            mHandler.sendEmptyMessageDelayed(msg_set_myplaytitleview_gone,3000);
            textureView.resume();
            btn_video_start.setImageResource(R.mipmap.icon_pause_video);
        }
    };

    /**
     * true runs the opening effect: screen kept on, video scaled in, system bars hidden and the
     * pause icon shown. false releases keep-screen-on, pauses if playing and finishes the
     * activity.
     */
    private void setToStart(boolean fromCreat){
        if(fromCreat){
            textureView.setKeepScreenOn(true);
            AnimatorSet animatorSet = new AnimatorSet();
            // Both animators are added to the same set, so X and Y scale from 0.3 to 1.0 together
            // over 300 ms.
            animatorSet.playTogether(ObjectAnimator.ofFloat(textureView, "scaleY", 0.3f, 1.0f));
            animatorSet.playTogether(ObjectAnimator.ofFloat(textureView, "scaleX", 0.3f, 1.0f));
            animatorSet.setDuration(300).start();
            hideBottomUIMenu();
            btn_video_start.setImageResource(R.mipmap.icon_pause_video);
        }else{
            textureView.setKeepScreenOn(false);
            if(textureView.isPlaying()) {
                textureView.pause();
            }
            finish();
        }
    }

}
