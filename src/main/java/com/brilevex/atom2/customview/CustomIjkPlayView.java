/*
 * Wraps an IjkPlayVideoView in a player widget with a thumbnail overlay, a loading spinner, a
 * replay button and a bottom control bar holding a play/pause icon, a seek bar and time labels. A
 * caller sets a URL with setPlayUrl and then calls startPlay, which does nothing while no URL is
 * set. The player's prepared, completion, error and info callbacks switch the overlays and report
 * to an optional PlayLisener. A weakly referencing Handler runs two timed jobs: a seek bar refresh
 * every second while playing, and hiding the control bar five seconds after it is shown. Detaching
 * the view releases the player and cancels both jobs.
 */
package com.brilevex.atom2.customview;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.brilevex.atom2.R;
import com.brilevex.atom2.media.IjkPlayVideoView;
import com.brilevex.common.utils.DateUtils;

import java.lang.ref.WeakReference;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class CustomIjkPlayView extends FrameLayout implements View.OnClickListener, IMediaPlayer.OnPreparedListener,
        IMediaPlayer.OnCompletionListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnErrorListener {
    private static final String TAG = CustomIjkPlayView.class.getSimpleName();
    private String playUrl;
    private String thumbnailUrl;
    private Context context;
    private MyHandler handler;
    /**
     * Message codes for the handler: one hides the control bar, the other refreshes the seek bar
     * and reschedules itself.
     */
    private static final int msg_bottom_view_gone = 0X0FA1;
    private static final int msg_update_seekbar = 0X0FA2;

    private View wholeijkplayview;
    private IjkPlayVideoView ijkvideoplayview;
    private ProgressBar videoloading;
    private View bottomcontrolview;
    private TextView video_currenttime;
    private SeekBar videotimeseekBar;

    private TextView video_endTime;
    private ImageView videoplayicon;
    private View videothumbnaillayout;
    private ImageView videothumbnail;
    private ImageView videoreplaycom;
    /**
     * ijkDuration is the seek bar maximum from the last refresh; duration is the length passed to
     * setPlayUrl and serves as a lower bound for it.
     */
    private int ijkDuration;
    private int duration;
    /**
     * When false, a tap on the video does not show the control bar, but the auto-hide timer and
     * the listener callback still run.
     */
    private boolean showControlView;

    private PlayLisener playLisener;


    public interface PlayLisener {
        void videoViewClick(boolean isplaying, boolean isShow, boolean isFromUser);

        void videoPausePlay(CustomIjkPlayView customIjkPlayView, boolean isFromUser);

        void videoResumePlay(CustomIjkPlayView customIjkPlayView);

        void videoPlayComplete(CustomIjkPlayView customIjkPlayView);

        void videoPlayError(CustomIjkPlayView customIjkPlayView);

        void clickThumail();

        void onPrepared(CustomIjkPlayView customIjkPlayView);

    }

    public CustomIjkPlayView(Context context) {
        super(context);
        this.context = context;
        creaView();
    }

    public CustomIjkPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        creaView();
    }

    public CustomIjkPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        creaView();
    }

    public CustomIjkPlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        creaView();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (ijkvideoplayview != null) {
            ijkvideoplayview.release(true);
        }
        handler.removeMessages(msg_update_seekbar);
        handler.removeMessages(msg_bottom_view_gone);
    }

    public String getPlayUrl() {
        return playUrl;
    }

    /**
     * Inflates the layout with this view as its root, creates the handler before any click can
     * post to it, and starts in the idle state: thumbnail shown, spinner and controls hidden.
     */
    private void creaView() {
        View view = LayoutInflater.from(context).inflate(R.layout.atom2_ijkvideplaylayout, this);
        handler = new MyHandler(this);

        wholeijkplayview = view.findViewById(R.id.wholeijkplayview);
        ijkvideoplayview = (IjkPlayVideoView) view.findViewById(R.id.ijkvideoplayview);
        videoloading = (ProgressBar) view.findViewById(R.id.videoloading);
        bottomcontrolview = view.findViewById(R.id.bottomcontrolview);
        video_currenttime = (TextView) view.findViewById(R.id.video_currenttime);
        videotimeseekBar = (SeekBar) view.findViewById(R.id.videotimeseekBar);
        video_endTime = (TextView) view.findViewById(R.id.video_endTime);
        videoplayicon = (ImageView) view.findViewById(R.id.videoplayicon);
        videothumbnaillayout = view.findViewById(R.id.videothumbnaillayout);
        videothumbnail = (ImageView) view.findViewById(R.id.videothumbnail);
        videoreplaycom = (ImageView) view.findViewById(R.id.videoreplaycom);

        wholeijkplayview.setOnClickListener(this);
        videoplayicon.setOnClickListener(this);
        videoreplaycom.setOnClickListener(this);
        videothumbnaillayout.setOnClickListener(this);

        ijkvideoplayview.setOnPreparedListener(this);
        ijkvideoplayview.setOnCompletionListener(this);
        ijkvideoplayview.setOnErrorListener(this);
        ijkvideoplayview.setOnInfoListener(this);
        ijkvideoplayview.setOnInfoListener(this);

        videoloading.setVisibility(View.GONE);
        bottomcontrolview.setVisibility(View.GONE);
        videothumbnaillayout.setVisibility(View.VISIBLE);
        videotimeseekBar.setOnSeekBarChangeListener(playTimeSeekBarChangeListener);
        // Consume touches so they don't reach the view underneath the controls
        bottomcontrolview.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        showControlView = true;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.videoplayicon) {
            if (ijkvideoplayview.isPlaying()) {
                pausePlay(true);
            } else {
                resumePlay();
            }
            handler.removeMessages(msg_bottom_view_gone);
            handler.sendEmptyMessageDelayed(msg_bottom_view_gone, 5 * 1000);
        } else if (view.getId() == R.id.videoreplaycom) {
            startPlay(true);
        } else if (view.getId() == R.id.wholeijkplayview) {
            // Taps on the video are ignored while the thumbnail covers it, which is before prepare
            // finishes and after completion, error or stop.
            if (videothumbnaillayout.getVisibility() != View.VISIBLE) {
                handler.removeMessages(msg_bottom_view_gone);
                if (bottomcontrolview.getVisibility() == View.VISIBLE) {
                    bottomcontrolview.setVisibility(View.GONE);
                    if (playLisener != null)
                        playLisener.videoViewClick(ijkvideoplayview.isPlaying(), false, true);
                } else {
                    if (showControlView) {
                        bottomcontrolview.setVisibility(View.VISIBLE);

                    }
                    handler.sendEmptyMessageDelayed(msg_bottom_view_gone, 5 * 1000);
                    if (playLisener != null)
                        playLisener.videoViewClick(ijkvideoplayview.isPlaying(), true, true);
                }
            }

        } else if (view.getId() == R.id.videothumbnaillayout) {
            if (playLisener != null) {
                playLisener.clickThumail();
            }
        }
    }

    public void setShowControlView(boolean showControlView) {
        this.showControlView = showControlView;
    }

    public boolean isShowControlView() {
        return showControlView;
    }

    public void setPlayUrl(String playUrl, String thumbnailUrl, int duration) {
        // A null playUrl is ignored and no state changes. A null thumbnailUrl makes Glide load the
        // playUrl itself, with black shown while loading and on failure. The control bar is hidden
        // and the thumbnail shown, so each new URL starts from the idle look.
        if (playUrl != null) {
            bottomcontrolview.setVisibility(GONE);
            this.playUrl = playUrl;
            this.duration = duration;
            this.thumbnailUrl = thumbnailUrl;
            if (this.thumbnailUrl == null) {
                this.thumbnailUrl = this.playUrl;
            }
            RequestOptions options = new RequestOptions();
            options.placeholder(R.color.black);
            options.error(R.color.black);
            options.fitCenter();
            options.dontAnimate();
            Glide.with(context)
                    .load(this.thumbnailUrl)
                    .apply(options)
                    .into(videothumbnail);
            videothumbnaillayout.setVisibility(View.VISIBLE);
            videoloading.setVisibility(GONE);
        }
    }

    /**
     * Unlike the three-argument form, this keeps any thumbnailUrl set earlier and falls back to
     * playUrl only if none was ever set. It leaves the control bar's visibility as it is.
     */
    public void setPlayUrl(String playUrl, int duration) {
        Log.d(TAG, "setPlayUrl: playpath =" + playUrl);

        if (playUrl != null) {
            this.duration = duration;
            this.playUrl = playUrl;
            if (this.thumbnailUrl == null) {
                this.thumbnailUrl = this.playUrl;
            }
            RequestOptions options = new RequestOptions();
            options.placeholder(R.color.black);
            options.error(R.color.black);
            options.fitCenter();
            options.dontAnimate();
            Glide.with(context)
                    .load(this.thumbnailUrl)
                    .apply(options)
                    .into(videothumbnail);
            videothumbnaillayout.setVisibility(View.VISIBLE);
            videoloading.setVisibility(GONE);
        }
    }

    /**
     * The spinner stays up until onPrepared or a buffering-end info. Exceptions from setting the
     * URI or starting are only printed. The icon is switched to the pause image even if one was
     * thrown.
     */
    public void startPlay(boolean isWithAudioPlay) {
        if (playUrl == null)
            return;
        videoreplaycom.setVisibility(View.GONE);
        videoloading.setVisibility(View.VISIBLE);
        try {
            ijkvideoplayview.setVideoURI(Uri.parse(playUrl));
            if (isWithAudioPlay) {
                setAudioStatus(true);
            } else {
                setAudioStatus(false);
            }
            ijkvideoplayview.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
        videoplayicon.setBackgroundResource(R.mipmap.icon_pause_album_c);
    }

    public void setAudioStatus(boolean isWithAudio) {
        ijkvideoplayview.setAudioStatus(isWithAudio);
    }

    /**
     * Stopping the refresh loop freezes the seek bar at its last position. isFromUser is false
     * when a seek bar drag triggers the pause.
     */
    public void pausePlay(boolean isFromUser) {
        ijkvideoplayview.pause();
        handler.removeMessages(msg_update_seekbar);
        videoplayicon.setBackgroundResource(R.mipmap.icon_play_album_sc);
        if (playLisener != null)
            playLisener.videoPausePlay(this, isFromUser);
    }

    /**
     * The refresh message is posted without removing pending ones. updateSeekBarProgress removes
     * them before it reschedules, so only one loop keeps running.
     */
    public void resumePlay() {
        ijkvideoplayview.start();
        handler.sendEmptyMessage(msg_update_seekbar);
        videoplayicon.setBackgroundResource(R.mipmap.icon_pause_album_c);
        if (playLisener != null)
            playLisener.videoResumePlay(this);
    }

    /**
     * Releases the player and shows the thumbnail and replay button, but sends no listener
     * callback. A later startPlay sets the URI again.
     */
    public void stoptPlay() {
        videothumbnaillayout.setVisibility(View.VISIBLE);
        videoreplaycom.setVisibility(View.VISIBLE);
        ijkvideoplayview.release(true);
        handler.removeMessages(msg_update_seekbar);
        handler.removeMessages(msg_bottom_view_gone);
        videoplayicon.setBackgroundResource(R.mipmap.icon_play_album_sc);

    }

    /**
     * The seek bar maximum is the larger of the player's duration and the caller's. For example, a
     * player reporting 0 before it knows the length, with a caller value of 30000, gives a maximum
     * of 30000.
     */
    private void updateSeekBarProgress() {
        ijkDuration = ijkvideoplayview.getDuration();
        if (ijkDuration < duration) {
            ijkDuration = duration;
        }
        videotimeseekBar.setMax(ijkDuration);
        videotimeseekBar.setProgress(ijkvideoplayview.getCurrentPosition());
        video_currenttime.setText(generateTime(ijkvideoplayview.getCurrentPosition()));
        video_endTime.setText(generateTime(ijkDuration));
        // Clearing any pending refresh before posting the next one keeps a single one-second loop
        // alive, even when several paths start it.
        handler.removeMessages(msg_update_seekbar);
        handler.sendEmptyMessageDelayed(msg_update_seekbar, 1000);
    }

    private SeekBar.OnSeekBarChangeListener playTimeSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
            // Only user drags seek. setProgress in updateSeekBarProgress fires this callback too,
            // with fromUser false. The label shows the player's position before the seek, not the dragged
            // one.
            if (!fromUser)
                return;
            video_currenttime.setText(generateTime(ijkvideoplayview.getCurrentPosition()));
            ijkvideoplayview.seekTo(position);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            handler.removeMessages(msg_update_seekbar);
            handler.removeMessages(msg_bottom_view_gone);
            pausePlay(false);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            ijkvideoplayview.seekTo(seekBar.getProgress());
            handler.sendEmptyMessage(msg_update_seekbar);
            handler.sendEmptyMessageDelayed(msg_bottom_view_gone, 5 * 1000);
            resumePlay();
        }
    };

    /**
     * Narrows to int before formatting with DateUtils.formatetime.
     */
    private String generateTime(long time) {
        return DateUtils.formatetime((int) time);
    }


    @Override
    public void onPrepared(IMediaPlayer mp) {
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(250);
        animation.setRepeatCount(0);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                videothumbnaillayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        videothumbnaillayout.startAnimation(animation);
        videoloading.setVisibility(View.GONE);
        videoplayicon.setBackgroundResource(R.mipmap.icon_pause_album_c);
        handler.removeMessages(msg_update_seekbar);
        handler.sendEmptyMessage(msg_update_seekbar);
        if (playLisener != null)
            playLisener.onPrepared(this);
        videoreplaycom.setVisibility(View.GONE);
    }

    @Override
    public void onCompletion(IMediaPlayer mp) {
        videothumbnaillayout.setVisibility(View.VISIBLE);
        videoloading.setVisibility(View.GONE);
        videoreplaycom.setVisibility(View.VISIBLE);
        handler.removeMessages(msg_update_seekbar);
        videoplayicon.setBackgroundResource(R.mipmap.icon_play_album_sc);
        if (playLisener != null)
            playLisener.videoPlayComplete(this);
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        videothumbnaillayout.setVisibility(View.VISIBLE);
        videoloading.setVisibility(View.GONE);
        videoreplaycom.setVisibility(View.VISIBLE);
        handler.removeMessages(msg_update_seekbar);
        videoplayicon.setBackgroundResource(R.mipmap.icon_play_album_sc);
        if (playLisener != null)
            playLisener.videoPlayError(this);
        return true;
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        switch (what) {
            case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
                videoloading.setVisibility(View.VISIBLE);
                break;
            case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
                videoloading.setVisibility(View.GONE);
                break;
        }
        return true;
    }


    /**
     * Static and holding only a weak reference, so delayed messages do not keep a detached view
     * alive. Once the view has been collected, messages are dropped.
     */
    private static class MyHandler extends Handler {
        private WeakReference<CustomIjkPlayView> weakReference;

        MyHandler(CustomIjkPlayView customIjkPlayView) {
            weakReference = new WeakReference<>(customIjkPlayView);
        }

        @Override
        public void handleMessage(Message msg) {
            CustomIjkPlayView view = weakReference.get();
            if (view != null && view.handler != null) {
                switch (msg.what) {
                    // The timer hides the bar and tells the listener isShow false and isFromUser
                    // false, which tells it apart from a tap that hides the bar.
                    case msg_bottom_view_gone:
                        view.bottomcontrolview.setVisibility(View.GONE);
                        if (view.playLisener != null)
                            view.playLisener.videoViewClick(view.ijkvideoplayview.isPlaying(), false, false);
                        break;
                    case msg_update_seekbar:
                        view.updateSeekBarProgress();
                        break;
                }
            }
        }
    }


    /**
     * Passing null turns callbacks off, since every call site checks for null.
     */
    public void setPlayLisener(PlayLisener playLisener) {
        this.playLisener = playLisener;
    }

}
