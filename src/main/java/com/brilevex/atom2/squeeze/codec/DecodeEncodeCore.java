/*
 * Base for combining a list of decoders with background music and recording playback. getTotalMs
 * sums the trimmed length of each decoder's video core, setAudioStatus selects one of four audio
 * modes, and setOriginVol splits a 0..100 slider between original and music volume.
 * changeMusicVolSlowly ramps currentMusicVol one unit at a time on a Timer and calls
 * onVolChangeDone when the target is reached. Several hooks return fixed values or do nothing
 * here.
 */
package com.brilevex.atom2.squeeze.codec;

import android.util.Log;

import com.brilevex.atom2.task.LoopTask;
import com.brilevex.common.model.atom2.Atom2AlbumItem;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DecodeEncodeCore {

    protected static final String TAG = "DecodeEncode";
    protected List<MediaDecoder> decoderList;

    protected String music;

    protected int currentDecoderIndex;//当前解码器下标

    protected Long totalMs;//所有解码数据的时间
    protected Long currentTotalMs;

    protected long musicStartMs;
    protected long musicEndMs;

    protected Long totalAudioMs;

    protected LoopTask recorderTesk;
    protected Timer rTask;

    protected float originVol = 1f;
    protected float musicVol = 1f;
    protected boolean musicSlowlyIn;
    protected boolean musicSlowlyOut;

    public static final int AUDIO_STATUS_MUTE = 0;
    public static final int AUDIO_STATUS_ORIGIN = 1;
    public static final int AUDIO_STATUS_MIX = 2;
    public static final int AUDIO_STATUS_MUSIC = 3;

    /**
     * Target length in milliseconds of a full music volume ramp.
     */
    public static final long MUISC_VOL_CHANGE_TIME = 800;
    public static final int MUSIC_NORMAL_VOL = 10;

    protected volatile int currentMusicVol;
    protected Timer volChangeTimer;

    protected int audioStatus = AUDIO_STATUS_ORIGIN;
    protected boolean isRecordPlay;

    public DecodeEncodeCore(Atom2AlbumItem item) throws Exception {
        // decoderList is still null here, so getTotalMs returns early and totalMs stays null until
        // it is called again after the list is set.
        getTotalMs();
        totalAudioMs = getAudioTotalMs();
        isRecordPlay = false;
    }

    protected void playRecord() {

    }

    public void setMusicSlowlyIn(boolean slowlyIn) {
        musicSlowlyIn = slowlyIn;
    }

    public void setMusicSlowlyOut(boolean slowlyOut) {
        musicSlowlyOut = slowlyOut;
    }

    /**
     * Each decoder's videoCore effective length is added, e.g. clips of 3000 and 4500 ms give
     * 7500; a null or empty list leaves totalMs unchanged.
     */
    public void getTotalMs() {
        if (decoderList == null || decoderList.size() < 1) return;
        totalMs = 0L;
        for (MediaDecoder decoder : decoderList) {
            totalMs += decoder.videoCore.getEffectMs();
        }
        Log.e(TAG, "getTotalMs:totalMs =  " + totalMs);
    }

    public long getAudioTotalMs() {
        return 0;
    }

    public void setAudioStatus(int status) {
        // Only 0..3 (mute, origin, mix, music) are accepted.
        if (status > AUDIO_STATUS_MUSIC || status < AUDIO_STATUS_MUTE) {
            throw new IllegalStateException("unkown audio state:" + status);
        }
        audioStatus = status;
    }

    /**
     * The early return for an equal volume also keeps the divisor below from being zero.
     */
    protected synchronized void changeMusicVolSlowly(final int vol) {
        if (currentMusicVol == vol) return;
        //非静音只有才改变，否则不改变，状态比较特殊
        if (audioStatus >= AUDIO_STATUS_MIX) {
            if (volChangeTimer != null) {
                volChangeTimer.cancel();
                volChangeTimer = null;
            }
            volChangeTimer = new Timer();
            final Timer timer = volChangeTimer;
            // The period spreads the ramp over about 800 ms, e.g. 0 to 10 steps every 80 ms and 3
            // to 10 every 114 ms; a gap above 800 gives a period of 0, which Timer.schedule
            // rejects.
            long s = MUISC_VOL_CHANGE_TIME / Math.abs(vol - currentMusicVol);
            final int inc = currentMusicVol - vol > 0 ? -1 : 1;
            volChangeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread. Once the target is reached, this timer is
                    // cancelled.
                    if (currentMusicVol != vol) {
                        currentMusicVol += inc;
                    } else {
                        timer.cancel();
                        synchronized (DecodeEncodeCore.this) {
                            // The identity check stops a finished older timer from clearing a
                            // newer ramp's timer.
                            if (volChangeTimer == timer) onVolChangeDone();
                        }
                    }

                }
            }, 0, s);//每隔s毫秒执行一次
        }
    }

    protected CodecData getAdjustVolCodecData(CodecData codecData) {
        return codecData;
    }

    protected float getCurrentFloatVol() {
        // Maps the 0..10 scale to a float, so MUSIC_NORMAL_VOL gives 1.0.
        return currentMusicVol / 10f;
    }

    protected void setOriginVol(int progress) {
        // The two volumes always sum to 1, e.g. progress 30 gives original 0.3 and music 0.7.
        float vol = progress / 100f;
        originVol = 1f * vol;
        musicVol = (1 - vol) * 1f;
    }

    protected void pausePlayRecord() {
        isRecordPlay = false;
        if (rTask != null) {
            rTask.cancel();
            rTask = null;
        }
    }

    protected void stopPlayRecord() {
        isRecordPlay = false;
        if (rTask != null) {
            rTask.cancel();
            rTask = null;
        }
    }

    protected void onVolChangeDone() {
        if (volChangeTimer != null) {
            volChangeTimer.cancel();
            volChangeTimer = null;
        }
    }

    public int getAudioStatus() {
        return audioStatus;
    }
}
