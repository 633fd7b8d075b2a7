/*
 * Drives decoding of one media file between startMs and endMs through a VideoDecodeCore and, when
 * one can be built, an AudioDecodeCore. Frames are pulled in one of two ways: decodeVideo and
 * decodeAudio run LoopTasks that call extractFrame again and again, while playWithTimer schedules
 * java.util.Timer tasks at the current video sample interval. Generation counters tie each loop to
 * the call that started it, so a replaced loop cannot release its successor. Frame rate changes
 * either at once through setTargetFrameRate or one step per tick through changeFrameRateSlowly.
 * pause stops timers, loops and any ramp, and release pauses before releasing both cores.
 */
package com.brilevex.snoppaeditor.squeeze.codec;

import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.brilevex.atom2.task.LoopTask;

import java.util.Timer;
import java.util.TimerTask;

public class MediaDecoder {
    private static final String TAG = "MediaDecoder";
    public String file;
    public long startMs;
    public long endMs;
    public VideoDecodeCore videoCore;
    private Timer videoTimer;
    private Timer frameChangeTimer;
    private LoopTask decodeVideoTask;
    private LoopTask decodeAudiotask;
    /**
     * Each decodeVideo or decodeAudio call increments its counter, and the loop it starts keeps
     * that value; only the loop whose value is still current may clear the shared task field when
     * it stops.
     */
    private volatile int videoDecodeGeneration, audioDecodeGeneration;

    public AudioDecodeCore audioCore;
    private Timer audioTimer;

    /**
     * playAudio is the live switch, while originPlayAudio records whether the audio core was
     * created; setPlayAudio cannot turn audio on past that, but setEncodePlayAudio and
     * setAudioStatus set playAudio directly.
     */
    private boolean playAudio;
    private boolean originPlayAudio;

    private long currentAudioSampleMs;
    private long currentVideoSampleMs;

    private volatile boolean isVideoPlaying;
    private volatile boolean isAudioPlaying;
    private volatile boolean isVideoDecoding;
    private volatile boolean isAudioDecoding;

    public boolean slowlyChangedFrameRateIn;
    public boolean slowlyChangedFrameRateOut;

    // Total time over which a slow frame rate change is spread
    private static final long SWITCH_TIME_OUT = 800;

    /**
     * A failure building the video core escapes to the caller, while an audio failure is caught
     * and leaves the decoder video-only with audioCore null and both audio flags false. The
     * starting sample interval comes from the original frame rate.
     */
    public MediaDecoder(String file, long startMs, long endMs) throws Exception {
        this.startMs = startMs;
        this.endMs = endMs;
        this.file = file;
        this.videoCore = new VideoDecodeCore(file, startMs, endMs);
        try{
            this.audioCore = new AudioDecodeCore(file);
            this.playAudio = true;
            this.originPlayAudio = this.playAudio;
        }catch (Exception e){
            Log.e(TAG, "init audio decode core exception");
            this.audioCore = null;
            this.playAudio = false;
            this.originPlayAudio =  this.playAudio;
            this.currentAudioSampleMs = 0;
            e.printStackTrace();
        }
        this.isVideoPlaying = false;
        this.isAudioPlaying = false;
        this.isVideoDecoding = false;
        this.isAudioDecoding = false;
        this.slowlyChangedFrameRateIn = false;
        this.slowlyChangedFrameRateOut = false;
        this.currentVideoSampleMs =  videoCore.getVideoSampleIntervalMs(videoCore.getOriginFrameRate());
    }

    /**
     * Audio is enabled only when it is both requested and available, e.g. (true, origin false)
     * still gives false.
     */
    public void setPlayAudio(boolean playAudio) {
        if(!playAudio || !originPlayAudio) {
            this.playAudio = false;
        }else {
            this.playAudio = true;
        }
    }

    public void setEncodePlayAudio(boolean playAudio){
        this.playAudio = playAudio;
    }

    public boolean getOriginPlayAudio(){
        return originPlayAudio;
    }

    public void setOriginPlayAudio(boolean audio){
    }

    /**
     * Ramps from the current rate to the target one frame per tick over about SWITCH_TIME_OUT.
     * Moving from 30 to 10 gives a difference of 20, a period of 800 / 20 = 40 ms and a step of
     * -1, so twenty ticks take roughly 800 ms. It does nothing when the rate already matches or
     * when neither playback nor decoding is running, and any earlier ramp is cancelled first.
     */
    public void changeFrameRateSlowly(final int rate) {
        if(this.videoCore.getCurrentFrameRate() == rate) {
            return;
        }
        if(!isVideoPlaying && !isVideoDecoding) return;
        if((frameChangeTimer != null)) {
            frameChangeTimer.cancel();
            frameChangeTimer = null;
        }
        final Timer timer = new Timer();
        frameChangeTimer = timer;
        final long periodMs = SWITCH_TIME_OUT / Math.abs((rate -  this.videoCore.getCurrentFrameRate()));
        final int frameRateStep = (this.videoCore.getCurrentFrameRate() - rate) > 0 ? -1 : 1;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The ramp ends itself once the core reports the target rate, cancelling only its
                // own timer, not one a newer ramp has set.
                if(MediaDecoder.this.videoCore.getCurrentFrameRate() != rate) {
                    MediaDecoder.this.videoCore.incOrDecFrameRate(frameRateStep);
                    // The new interval is stored here, but a video Timer that is already running
                    // keeps the period it was scheduled with until playVideoWithTimer runs again.
                    MediaDecoder.this.currentVideoSampleMs = videoCore.getVideoSampleIntervalMs(MediaDecoder.this.videoCore.getCurrentFrameRate());
                }else {
                    timer.cancel();
                }
            }
        }, 0, periodMs);
    }

    public void setCurrentVideoSampleMs(int rate){
        this.currentVideoSampleMs = videoCore.getVideoSampleIntervalMs(rate);
    }

    /**
     * Cancelling leaves the core at whatever rate the ramp had reached.
     */
    public void onFrameRateChangeDone() {
        if(frameChangeTimer != null) {
            frameChangeTimer.cancel();
            frameChangeTimer = null;
        }
    }

    public void decodeVideo() {
        // The counter is bumped before pauseVideo clears isVideoDecoding, so the old loop sees a
        // stale generation and cannot null the task field this call is about to fill.
        final int generation = ++videoDecodeGeneration;
        if(isVideoDecoding) {
            pauseVideo();
            if(decodeVideoTask != null) decodeVideoTask.isLoop = false;
            releaseVideoTask();
            resetVideo();
        }
        isVideoDecoding = true;
        decodeVideoTask = new LoopTask(new LoopTask.Task() {
            @Override
            public void onStop() {

            }

            @Override
            public void onRun() {

            }

            @Override
            public void onLoop() {
                videoCore.extractFrame(true,true, true, false);
                // The loop ends itself once something such as pauseVideo has cleared the decoding
                // flag, but only if no newer decodeVideo has started since.
                if(!isVideoDecoding && generation == videoDecodeGeneration){
                    decodeVideoTask.isLoop = false;
                    releaseVideoTask();
                }
            }
        }).onStart();
    }

    public void decodeAudio() {
        // Without an audio core this does nothing, so audio decoding never starts for a video-only
        // file.
        if(audioCore == null) return;
        final int generation = ++audioDecodeGeneration;
        if(isAudioDecoding) {
            pauseAudio();
            if(decodeAudiotask != null) decodeAudiotask.isLoop = false;
            releaseAudioTesk();
            resetAudio();
        }
        isAudioDecoding = true;
        decodeAudiotask = new LoopTask(new LoopTask.Task() {
            int count;
            @Override
            public void onStop() {

            }

            @Override
            public void onRun() {

            }

            @Override
            public void onLoop() {
                count = audioCore.extractFrame(true,true, false);
                if(!isAudioDecoding && generation == audioDecodeGeneration){
                    decodeAudiotask.isLoop = false;
                    releaseAudioTesk();
                }
                // When extractFrame reports more than VECTOR_LIMIT (1000), the loop pauses for 100
                // ms before its next pass.
                if(count > VECTOR_LIMIT){
                    Log.d(TAG, "onLoop: Audio  count = "+count);
                    sleepTask(100);
                }
            }
        }).onStart();
    }

    private static final int VECTOR_LIMIT = 1000;

    /**
     * Audio decoding starts only while playAudio is true. With slow fade-in on, the core's own
     * target rate is passed back to it.
     */
    public void decode() {
        decodeVideo();
        if(playAudio)
            decodeAudio();
        if(slowlyChangedFrameRateIn) {
            videoCore.setTargetFrameRate(videoCore.getTargetFrameRate());
        }
    }

    /**
     * The period is fixed at scheduling time from currentVideoSampleMs, and no earlier videoTimer
     * is checked here; playWithTimer guards against starting twice.
     */
    public void playVideoWithTimer() {
        videoTimer = new Timer();
        videoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                videoCore.extractFrame(true,true, true, false);
            }
        }, 0, this.currentVideoSampleMs);
        isVideoPlaying = true;
    }

    public void playAudioWithTimer() {
        audioTimer = new Timer();
        TimerTask audioTask = new TimerTask() {
            @Override
            public void run() {
            }
        };
        // The repeating form of schedule needs a positive period, so a zero interval runs the task
        // only once.
        if(this.currentAudioSampleMs > 0) {
            audioTimer.schedule(audioTask, 0, this.currentAudioSampleMs);
        } else {
            audioTimer.schedule(audioTask, 0);
        }
        isAudioPlaying = true;
    }

    public void playWithTimer() {
        // Returns at once if either stream is already playing, so a second call creates no extra
        // timers.
        if(isVideoPlaying || isAudioPlaying) return;
        isVideoPlaying = true;
        playVideoWithTimer();
        if(playAudio) {
            isAudioPlaying = true;
            playAudioWithTimer();
        }
        if(slowlyChangedFrameRateIn) {
            videoCore.setTargetFrameRate(videoCore.getTargetFrameRate());
        }
    }

    public void pauseVideo() {
        // Clearing isVideoDecoding as well makes a running decode loop stop itself on its next
        // pass.
        this.isVideoDecoding = isVideoPlaying = false;
        if(videoTimer != null) {
            videoTimer.cancel();
            videoTimer = null;
        }
    }

    public void pauseAudio() {
        isAudioDecoding = isAudioPlaying = false;
        if(audioTimer != null) {
            audioTimer.cancel();
            audioTimer = null;
        }
    }

    /**
     * Nulling the field after onStop keeps later releases and restarts from stopping the same task
     * twice.
     */
    private void releaseVideoTask(){
        if(decodeVideoTask != null){
            decodeVideoTask.onStop();
            decodeVideoTask = null;
        }
    }

    private void releaseAudioTesk(){
        if(decodeAudiotask != null){
            decodeAudiotask.onStop();
            decodeAudiotask = null;
        }
    }


    public void pause() {
        pauseVideo();
        pauseAudio();
        // Any frame-rate ramp is also ended, leaving the rate where it stopped.
        onFrameRateChangeDone();
    }

    public void setSurface(Surface surface) {
        this.videoCore.setOutputSurface(surface);
    }

    public void switchSelfSurface() {
        videoCore.switchSelfSurface();
    }

    public void setAudioStatus(boolean playAudio) {
        this.playAudio = playAudio;
    }

    public void dragTo(long ms) {
        this.videoCore.dragTo(ms);
    }

    public void seekTo(long ms) {
        this.videoCore.seekTo(ms);
    }

    public void setSlowlyChangedFrameRateIn(boolean slowlyChangedFrameRateIn) {
        this.slowlyChangedFrameRateIn = slowlyChangedFrameRateIn;
    }

    public void setSlowlyChangedFrameRateOut(boolean slowlyChangedFrameRateOut) {
        this.slowlyChangedFrameRateOut = slowlyChangedFrameRateOut;
    }

    /**
     * Unlike changeFrameRateSlowly, this sets both current and target rate at once and recomputes
     * the sample interval to match.
     */
    public void setTargetFrameRate(int targetFrameRate) {
        resetAudioEndMs(targetFrameRate);
        this.videoCore.setCurrentFrameRate(targetFrameRate);
        this.videoCore.setTargetFrameRate(targetFrameRate);
        this.currentVideoSampleMs = videoCore.getVideoSampleIntervalMs(videoCore.getCurrentFrameRate());
    }

    public void  setCurrentFrameRate(int rate){
        resetAudioEndMs(rate);
        this.videoCore.setCurrentFrameRate(rate);
    }

    /**
     * Counts how many original-rate frame intervals fit in the core's effect time, using integer
     * division, and rescales that count by the target-rate interval. With an original interval of
     * 40, a target interval of 20 and effectMs of 1000, that gives 25 frames and 500.
     */
    public long getEffecfMsByVideoCore(){
        long msNum = this.videoCore.getEffectMs()/this.videoCore.getVideoSampleIntervalMs(videoCore.getOriginFrameRate());
        return msNum * this.videoCore.getVideoSampleIntervalMs(videoCore.getTargetFrameRate());
    }

    private void resetAudioEndMs(int targetFrameRate){
    }

    public void resetVideo(){
        if(this.videoCore != null) {
            this.videoCore.reset();
        }
    }

    public void resetAudio(){
        if(this.audioCore != null) {
            this.audioCore.reset();
        }
    }

    public void reset(){
        this.resetVideo();
        this.resetAudio();
    }

    public MediaFormat getAudioFormat(){
        return this.audioCore == null ? null : this.audioCore.getAudioFormat();
    }

    public void setVideoDecodeListner(DecodeCore.DecoderListner decoderListner){
        if(this.videoCore != null){
            this.videoCore.setDecoderListner(decoderListner);
        }
    }

    public void setAudioDecodeListner(DecodeCore.DecoderListner decoderListner){
        if(this.audioCore != null){
            this.audioCore.setDecoderListner(decoderListner);
        }
    }

    public void releaseVideoCore(){
        if(this.videoCore != null) {
            this.videoCore.release();
        }
    }

    /**
     * Nulling audioCore makes every later audio call a no-op through its null check, whereas the
     * videoCore reference is kept after release.
     */
    public void releaseAudioCore(){
        if(this.audioCore != null) {
            this.audioCore.release();
            this.audioCore = null;
        }
    }

    public void release(){
        // Pausing first stops the timers, loops and ramp before the cores they use are released.
        pause();
        this.releaseVideoCore();
        this.releaseAudioCore();
        this.isAudioDecoding = false;
        this.isVideoDecoding = false;
        this.isVideoPlaying = false;
        this.isAudioPlaying = false;
    }
}
