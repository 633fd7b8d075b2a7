package com.brilevex.atom2.squeeze.codec;

import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.brilevex.atom2.task.LoopTask;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <p> This is a decoder for video and audio.</p>
 */
public class MediaDecoder {

    /**
     * Gradual frame rate changes take about this many milliseconds in total, however large the
     * jump between rates.
     */
    private static final String TAG = "MediaDecoder";

    /**
     * Total time of a gradual frame rate change.
     */
    private static final long SWITCH_TIME_OUT = 800;

    /**
     * Control the threshold of the background audio buffer set.
     * Audio and video extraction frame is too fast, you must control the audio buffer set vector of the upper limit.
     *
     * note : Audio vector will increase at a particularly fast speed.
     */
    private static final int VECTOR_LIMIT = 1000;

    public String file;

    /**
     * video and audio decoder timer , use to loop.
     */
    private Timer videoTimer, audioTimer;

    private Timer frameChangeTimer;

    public long startMs, endMs;

    private boolean playAudio, originPlayAudio;

    private long currentAudioSampleMs, currentVideoSampleMs;

    private volatile boolean isVideoPlaying, isAudioPlaying, isVideoDecoding, isAudioDecoding;

    public VideoDecodeCore videoCore;

    public AudioDecodeCore audioCore;

    public boolean slowlyChangedFrameRateIn, slowlyChangedFrameRateOut;

    private LoopTask decodeAudiotask, decodeVideoTask;

    private volatile int videoDecodeGeneration, audioDecodeGeneration;


    /**
     * Video is required: a failure in VideoDecodeCore propagates to the caller. Audio is optional,
     * and a failure there only disables audio.
     */
    public MediaDecoder(String file, long startMs, long endMs) throws Exception {
        this.startMs = startMs;
        this.endMs = endMs;
        this.file = file;
        videoCore = new VideoDecodeCore(file, startMs, endMs);

        // originPlayAudio records whether the file has usable audio. setPlayAudio can never turn
        // audio on when it is false.
        try {
            audioCore = new AudioDecodeCore(file);
            playAudio = true;
            originPlayAudio = true;
        } catch (Exception e) {
            Log.e(TAG, "init audio decode core exception");
            playAudio = false;
            originPlayAudio = false;
            currentAudioSampleMs = 0;
            e.printStackTrace();
        }

        isVideoPlaying = false;
        isAudioPlaying = false;
        isVideoDecoding = false;
        isAudioDecoding = false;
        slowlyChangedFrameRateIn = false;
        slowlyChangedFrameRateOut = false;
        // The playback interval starts from the file's own frame rate. setTargetFrameRate and the
        // gradual change later replace it.
        currentVideoSampleMs = videoCore.getVideoSampleIntervalMs(videoCore.getOriginFrameRate());
    }

    public void setPlayAudio(boolean play) {
        if (play && originPlayAudio) {
            playAudio = true;
        } else {
            playAudio = false;
        }
    }

    /**
     * Unlike setPlayAudio, this sets playAudio directly without checking originPlayAudio.
     */
    public void setEncodePlayAudio(boolean playAudio) {
        this.playAudio = playAudio;
    }

    public boolean getOriginPlayAudio() {
        return originPlayAudio;
    }

    /**
     * Steps the current frame rate by one per tick until it reaches the target, so speed changes
     * gradually rather than jumping.
     */
    public void changeFrameRateSlowly(int targetFrameRate) {
        // Also keeps the period division below away from a zero difference.
        if (videoCore.getCurrentFrameRate() == targetFrameRate) {
            return;
        }
        // A ramp is only started while video is playing or decoding.
        if (!isVideoPlaying && !isVideoDecoding) {
            return;
        }

        // Cancels any ramp still running, so two timers never step the rate at the same time.
        if (frameChangeTimer != null) {
            frameChangeTimer.cancel();
            frameChangeTimer = null;
        }

        final Timer timer = new Timer();
        frameChangeTimer = timer;

        // get different frame rate, time interval
        final long period = SWITCH_TIME_OUT / Math.abs(targetFrameRate - videoCore.getCurrentFrameRate());
        // Decide whether the forward / reversal
        final int step = videoCore.getCurrentFrameRate() - targetFrameRate > 0 ? -1 : 1;
        // The first tick runs at once. Example: going from 30 to 60 gives 30 steps every 800 / 30
        // = 26 ms, about 780 ms in all, plus one more tick that ends the timer.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The current frame rate and the target frame rate are different, always adjust.
                if (videoCore.getCurrentFrameRate() != targetFrameRate) {
                    videoCore.incOrDecFrameRate(step);
                    currentVideoSampleMs = videoCore.getVideoSampleIntervalMs(videoCore.getCurrentFrameRate());
                } else {
                    // The tick after the target is reached cancels this timer, not one a newer
                    // ramp has set.
                    timer.cancel();
                }
            }
        }, 0, period);

    }

    public void setCurrentVideoSampleMs(int targetFrameRate) {
        currentVideoSampleMs = videoCore.getVideoSampleIntervalMs(targetFrameRate);
    }

    public void onFrameRateChangeDone() {
        if (frameChangeTimer != null) {
            frameChangeTimer.cancel();
            frameChangeTimer = null;
        }
    }


    /**
     * start decode video in a loop task, extracting frames until decoding stops
     */
    public void decodeVideo() {
        // A second call restarts decoding from a reset extractor instead of running two loops.
        final int generation = ++videoDecodeGeneration;
        if (isVideoDecoding) {
            pauseVideo();
            if (decodeVideoTask != null) {
                decodeVideoTask.isLoop = false;
            }
            releaseVideoTask();
            resetVideo();
        }
        isVideoDecoding = true;

        decodeVideoTask = new LoopTask(new LoopTask.Task() {
            @Override
            public void onLoop() {
                videoCore.extractFrame(true, true, true, false);
                // The flag is checked after each extraction, so one more frame is extracted after
                // pauseVideo or release clears it.
                if (!isVideoDecoding && generation == videoDecodeGeneration) {
                    decodeVideoTask.isLoop = false;
                    releaseVideoTask();
                }
            }

            @Override
            public void onRun() {

            }

            @Override
            public void onStop() {

            }
        }).onStart();
    }

    /**
     * start decode audio in a loop task, extracting frames until decoding stops
     */
    public void decodeAudio() {
        if (audioCore == null) {
            return;
        }
        // If it is being decoded, stop it first.
        final int generation = ++audioDecodeGeneration;
        if (isAudioDecoding) {
            pauseAudio();
            if (decodeAudiotask != null) {
                decodeAudiotask.isLoop = false;
            }
            releaseAudioTesk();
            resetAudio();
        }

        isAudioDecoding = true;

        decodeAudiotask = new LoopTask(new LoopTask.Task() {
            // This is the value returned by the last extractFrame call, compared against
            // VECTOR_LIMIT.
            int count;

            @Override
            public void onLoop() {
                count = audioCore.extractFrame(true, true, false);
                if (!isAudioDecoding && generation == audioDecodeGeneration) {
                    decodeAudiotask.isLoop = false;
                    releaseAudioTesk();
                }
                // Above VECTOR_LIMIT (1000) the loop sleeps 100 ms, so extraction cannot grow the
                // audio buffer set without bound.
                if (count > VECTOR_LIMIT) {
                    Log.d(TAG, "onLoop: Audio  count = " + count);
                    sleepTask(100);
                }
            }

            @Override
            public void onRun() {

            }

            @Override
            public void onStop() {

            }
        }).onStart();
    }

    /**
     * begin decode
     */
    public void decode() {
        decodeVideo();
        if (playAudio) {
            decodeAudio();
        }
        // Reapplies the stored target rate when a gradual ramp-in is configured.
        if (slowlyChangedFrameRateIn) {
            videoCore.setTargetFrameRate(videoCore.getTargetFrameRate());
        }
    }

    /**
     * use to draw , continuous play will call it many times to , to display the video
     */
    public void playVideoWithTimer() {
        // The period is fixed when scheduled, so later changes to currentVideoSampleMs only take
        // effect after pause and play again.
        videoTimer = new Timer();
        videoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                videoCore.extractFrame(true, true, true, false);
            }
        }, 0, currentVideoSampleMs);
        isVideoPlaying = true;
    }

    /**
     * schedules the audio timer; its task does nothing
     */
    public void playAudioWithTimer() {
        audioTimer = new Timer();
        TimerTask audioTask = new TimerTask() {
            @Override
            public void run() {

            }
        };
        if (currentAudioSampleMs > 0) {
            audioTimer.schedule(audioTask, 0, currentAudioSampleMs);
        } else {
            audioTimer.schedule(audioTask, 0);
        }
        isAudioPlaying = true;
    }

    /**
     * start decode, and display into the surface.
     */
    public void playWithTimer() {
        // A no-op if either track is already playing, so repeated calls never stack timers.
        if (isVideoPlaying || isAudioPlaying) {
            return;
        } else {
            isVideoPlaying = true;
            playVideoWithTimer();

            if (playAudio) {
                isAudioPlaying = true;
                playAudioWithTimer();
            }

            if (slowlyChangedFrameRateIn) {
                videoCore.setTargetFrameRate(videoCore.getTargetFrameRate());
            }
        }
    }

    public void pauseVideo() {
        // Clearing isVideoDecoding also ends the decode loop on its next iteration.
        isVideoDecoding = false;
        isVideoPlaying = false;
        if (videoTimer != null) {
            videoTimer.cancel();
            videoTimer = null;
        }
    }

    public void pauseAudio() {
        isAudioDecoding = false;
        isAudioPlaying = false;
        if (audioTimer != null) {
            audioTimer.cancel();
            audioTimer = null;
        }
    }


    /**
     * release Video task
     */
    private void releaseVideoTask() {
        if (decodeVideoTask != null) {
            decodeVideoTask.onStop();
            decodeVideoTask = null;
        }
    }

    /**
     * release Audio task
     */
    private void releaseAudioTesk() {
        if (decodeAudiotask != null) {
            decodeAudiotask.onStop();
            decodeAudiotask = null;
        }
    }

    /**
     * pause the play.
     */
    public void pause() {
        pauseVideo();
        pauseAudio();
        // Also stops any frame rate ramp, so the rate does not keep changing while paused.
        onFrameRateChangeDone();
    }

    /**
     * set the display Surface
     *
     * @param surface
     */
    public void setSurface(Surface surface) {
        videoCore.setOutputSurface(surface);
    }

    public void switchSelfSurface(){
        videoCore.switchSelfSurface();
    }

    /**
     * set audio playback status.
     *
     * @param play
     */
    public void setAudioStatus(boolean play) {
        playAudio = play;
    }

    /**
     * drag the video to a place
     *
     * @param ms from where to play .
     */
    public void dragTo(long ms) {
        videoCore.dragTo(ms);
    }

    /**
     * seek the video to the current decode time
     *
     * @param ms current Decode time in video
     */
    public void seekTo(long ms) {
        videoCore.seekTo(ms);
    }

    public void setSlowlyChangedFrameRateIn(boolean slowlyChangedFrameRateIn) {
        this.slowlyChangedFrameRateIn = slowlyChangedFrameRateIn;
    }

    public void setSlowlyChangedFrameRateOut(boolean slowlyChangedFrameRateOut) {
        this.slowlyChangedFrameRateOut = slowlyChangedFrameRateOut;
    }

    /**
     * set video target frame rate; you can get different speed video with it
     *
     * @param targetFrameRate target frame rate
     */
    public void setTargetFrameRate(int targetFrameRate) {

        resetAudioEndMs(targetFrameRate);

        // Current and target are both set, so the change is immediate, with no gradual ramp.
        videoCore.setCurrentFrameRate(targetFrameRate);
        videoCore.setTargetFrameRate(targetFrameRate);

        // reset playback time interval
        currentVideoSampleMs = videoCore.getVideoSampleIntervalMs(videoCore.getCurrentFrameRate());
    }

    /**
     * set up the current frame rate,for the progress view transition
     *
     * @param currentFrameRate current frame rate
     */
    public void setCurrentFrameRate(int currentFrameRate) {
        resetAudioEndMs(currentFrameRate);
        videoCore.setCurrentFrameRate(currentFrameRate);
    }

    /**
     * get the effective time
     *
     * @return effective time
     */
    public long getEffecfMsByVideoCore() {
        // The frame count is truncated to whole frames and then rescaled to the target rate.
        // Example: with intervals of 33 ms at the origin rate and 16 ms at the target rate, 3300
        // ms gives 100 frames, which is 1600 ms.
        long frames = videoCore.getEffectMs() / videoCore.getVideoSampleIntervalMs(videoCore.getOriginFrameRate());
        return frames * videoCore.getVideoSampleIntervalMs(videoCore.getTargetFrameRate());
    }

    private void resetAudioEndMs(int targetFrameRate) {
    }

    /**
     * reset the Video MediaExtractor
     */
    public void resetVideo() {
        if (videoCore != null) {
            videoCore.reset();
        }
    }

    /**
     * reset the Audio MediaExtractor
     */
    public void resetAudio() {
        if (audioCore != null) {
            audioCore.reset();
        }
    }

    /**
     * reset all module
     */
    public void reset() {
        resetVideo();
        resetAudio();
    }

    /**
     * get audio format and back to Decode class
     *
     * @return audioFormat
     */
    public MediaFormat getAudioFormat() {
        // Null when the file has no usable audio or the audio core has already been released.
        if (audioCore == null) {
            return null;
        }
        return audioCore.getAudioFormat();
    }

    /**
     * set a callback interface ,let users get & process the video decoder data
     *
     * @param listner
     */
    public void setVideoDecodeListner(DecodeCore.DecoderListner listner) {
        if (videoCore != null) {
            videoCore.setDecoderListner(listner);
        }
    }

    /**
     * set a callback interface ,let users get & process the audio decoder data
     *
     * @param listner
     */
    public void setAudioDecodeListner(DecodeCore.DecoderListner listner) {
        if (audioCore != null) {
            audioCore.setDecoderListner(listner);
        }
    }

    public void releaseVideoCore() {
        if (videoCore != null) {
            videoCore.release();
        }
    }

    public void releaseAudioCore() {
        if (audioCore != null) {
            // audioCore is nulled, so decodeAudio and the audio setters become no-ops afterwards.
            audioCore.release();
            audioCore = null;
        }
    }

    public void release() {
        pause();
        releaseVideoCore();
        releaseAudioCore();
        // The flags are cleared and the timers cancelled before the cores are released, and any
        // decode loop stops on its next iteration.
        isAudioDecoding = false;
        isVideoDecoding = false;
        isVideoPlaying = false;
        isAudioPlaying = false;
    }

    public void setOriginPlayAudio(boolean originPlayAudio) {
    }
}
