package com.brilevex.snoppaeditor.myview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * 视频播放控件：MediaPlayer 画在 TextureView 上，播放时定时回报进度
 */
public class TextureVideoPlayer extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "TextureVideoPlayer";
    private static final int PROGRESS_INTERVAL = 200;

    public enum VideoState {
        init, palying, pause, stop
    }

    public interface OnVideoPlayingListener {
        void onSurfaceTextureAvailable();

        void onPlaying(int duration, int currentDuration);

        void onPlayingFinish();

        void error();

        void prepare();
    }

    public VideoState mState = VideoState.init;
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private String mUrl;
    private int mVideoMode = 1;
    private OnVideoPlayingListener mOnVideoPlayingListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer != null && mState == VideoState.palying) {
                if (mOnVideoPlayingListener != null) {
                    mOnVideoPlayingListener.onPlaying(mMediaPlayer.getDuration(), mMediaPlayer.getCurrentPosition());
                }
                mHandler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public TextureVideoPlayer(Context context) {
        this(context, null);
    }

    public TextureVideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextureVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
    }

    public void setOnVideoPlayingListener(OnVideoPlayingListener listener) {
        mOnVideoPlayingListener = listener;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * @param mode 1：铺满裁剪，2：完整显示
     */
    public void setVideoMode(int mode) {
        mVideoMode = mode;
    }

    public void play() {
        stop();
        mMediaPlayer = new MediaPlayer();
        try {
            mMediaPlayer.setDataSource(mUrl);
            if (mSurface != null) {
                mMediaPlayer.setSurface(mSurface);
            }
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    mState = VideoState.palying;
                    updateTextureViewSize(mVideoMode);
                    if (mOnVideoPlayingListener != null) {
                        mOnVideoPlayingListener.prepare();
                    }
                    mHandler.post(progressRunnable);
                }
            });
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mState = VideoState.stop;
                    if (mOnVideoPlayingListener != null) {
                        mOnVideoPlayingListener.onPlayingFinish();
                    }
                }
            });
            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(TAG, "onError: " + what + "," + extra);
                    mState = VideoState.stop;
                    if (mOnVideoPlayingListener != null) {
                        mOnVideoPlayingListener.error();
                    }
                    return true;
                }
            });
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "play: ", e);
            if (mOnVideoPlayingListener != null) {
                mOnVideoPlayingListener.error();
            }
        }
    }

    public void pause() {
        if (mMediaPlayer != null && mState == VideoState.palying) {
            mMediaPlayer.pause();
            mState = VideoState.pause;
        }
    }

    public void resume() {
        if (mMediaPlayer != null && mState == VideoState.pause) {
            mMediaPlayer.start();
            mState = VideoState.palying;
            mHandler.removeCallbacks(progressRunnable);
            mHandler.post(progressRunnable);
        }
    }

    public void stop() {
        mHandler.removeCallbacks(progressRunnable);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mState = VideoState.stop;
    }

    public void seekToTime(int time) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo(time);
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mState == VideoState.palying;
    }

    public int getCurrentPosition() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentPosition();
    }

    public int getDuration() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getDuration();
    }

    /**
     * 按视频宽高比缩放画面
     *
     * @param mode 1：铺满裁剪，2：完整显示
     */
    public void updateTextureViewSize(int mode) {
        if (mMediaPlayer == null || mMediaPlayer.getVideoWidth() == 0 || mMediaPlayer.getVideoHeight() == 0
                || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float sx = (float) getWidth() / mMediaPlayer.getVideoWidth();
        float sy = (float) getHeight() / mMediaPlayer.getVideoHeight();
        float s = mode == 2 ? Math.min(sx, sy) : Math.max(sx, sy);
        Matrix matrix = new Matrix();
        matrix.setScale(s / sx, s / sy, getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        }
        if (mOnVideoPlayingListener != null) {
            mOnVideoPlayingListener.onSurfaceTextureAvailable();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        updateTextureViewSize(mVideoMode);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        stop();
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
