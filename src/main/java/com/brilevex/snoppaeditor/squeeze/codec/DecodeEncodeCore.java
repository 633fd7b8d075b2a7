/*
 * Holds the audio mixing settings: original and music volume shares, an audio status from mute to
 * music only, and an integer music volume that a Timer steps toward a target for fades. Clip
 * lengths are summed from the effect ranges of the video cores in decoderList. Playing a recording
 * is tracked by isRecordPlay and the rTask timer, which the pause and stop calls cancel.
 */
package com.brilevex.snoppaeditor.squeeze.codec;

import android.util.Log;

import com.brilevex.common.model.atom.m2model.ImageTime;
import com.brilevex.atom2.task.LoopTask;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DecodeEncodeCore {

    protected static final String TAG = "DecodeEncode";

    protected LoopTask recorderTesk;

    protected float originVol = 1.0f;
    protected float musicVol = 1.0f;

    //因为音量淡入淡出需要一个过程，所以每次更新之前都得记录住当前音量buffer大小的音量用于处理，
    protected volatile int currentMusicVol;
    public final static long MUISC_VOL_CHANGE_TIME = 800;
    public final static int MUSIC_NORMAL_VOL = 10;
    protected Timer volChangeTimer;

    protected boolean musicSlowlyIn;
    protected boolean musicSlowlyOut;

    protected int currentDecoderIndex;

    public final static int AUDIO_STATUS_MUTE = 0;
    public final static int AUDIO_STATUS_ORIGIN = 1;
    public final static int AUDIO_STATUS_MIX = 2;
    public final static int AUDIO_STATUS_MUSIC = 3;
    protected int audioStatus = AUDIO_STATUS_ORIGIN;

    protected List<MediaDecoder> decoderList;

    protected String music;
    protected long musicStartMs;
    protected long musicEndMs;

    protected Long totalMs;
    // the current clip's length: its audio is cut there
    protected long currentTotalMs;
    protected Long totalAudioMs;

    protected Timer rTask;
    protected boolean isRecordPlay;

    /**
     * decoderList is not yet assigned here, so getTotalMs returns early and leaves totalMs null.
     */
    public DecodeEncodeCore(ImageTime imgTime) throws Exception {
        getTotalMs();
        totalAudioMs = getAudioTotalMs();
        isRecordPlay = false;
    }

    public void setMusicSlowlyIn(boolean isIn){
        musicSlowlyIn = isIn;
    }

    public void setMusicSlowlyOut(boolean isOut){
        musicSlowlyOut = isOut;
    }

    public void getTotalMs(){
        if(null == decoderList || decoderList.size() < 1){
            return;
        }

        // Adds each clip's endMs - startMs from its video core, so clips of 3000 and 4500 ms give
        // 7500.
        totalMs = 0L;
        for(MediaDecoder decoder : decoderList){
            totalMs += decoder.videoCore.getEffectMs();
        }
        Log.e(TAG, "getTotalMs:totalMs =  " + totalMs);
    }

    public long getAudioTotalMs(){
        long num = 0;
        if(null == decoderList || decoderList.size() < 1){
            return num;
        }
        return num;
    }

    public void setAudioStatus(int status){
        // Valid statuses are 0 to 3: mute, origin, mix, music.
        if(status > AUDIO_STATUS_MUSIC || status < 0){
            throw new IllegalStateException("unkown audio state:"+status);
        }
        this.audioStatus = status;
    }

    /**
     * Fades run only for the mix and music statuses. A running fade is cancelled and replaced,
     * starting from whatever value currentMusicVol had reached. The 800 ms are split evenly over
     * the steps: going from 0 to 10 gives 80 ms per tick, ten ticks to reach 10 and one more to
     * stop. A gap above 800 makes the period 0, which Timer.schedule rejects.
     */
    protected synchronized void changeMusicVolSlowly(final int targetVol){
        //音量已经是目标音量不需要处理
        if(currentMusicVol == targetVol){
            return;
        }
        if(audioStatus < AUDIO_STATUS_MIX){
            //没在混合的时候没必要处理
            return;
        }
        if(volChangeTimer != null){
            volChangeTimer.cancel();
            volChangeTimer = null;
        }
        volChangeTimer = new Timer();
        final Timer timer = volChangeTimer;
        //总共0.8 s音量渐变
        long timeGap = MUISC_VOL_CHANGE_TIME / Math.abs(targetVol - currentMusicVol);
        int inc = (currentMusicVol - targetVol > 0 ? -1 : 1);
        // Ticks run on the Timer thread and step currentMusicVol by one each time. The tick after
        // reaching the target cancels this timer.
        volChangeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(currentMusicVol != targetVol){
                    currentMusicVol += inc;
                } else{
                    timer.cancel();
                    // Clears volChangeTimer only if no newer fade has replaced this timer
                    // meanwhile, so a finishing fade never cancels its successor.
                    synchronized (DecodeEncodeCore.this) {
                        if (volChangeTimer == timer) onVolChangeDone();
                    }
                }
            }
        },0,timeGap);
    }

    protected float getCurrentFloatVol(){
        // Maps the step value to a gain: 10 gives 1.0, and 5 gives 0.5.
        return ((float)currentMusicVol) / MUSIC_NORMAL_VOL;
    }

    protected void onVolChangeDone(){
        if(volChangeTimer != null ){
            volChangeTimer.cancel();
            volChangeTimer = null;
        }
    }

    //设置原音量
    protected void setOriginVol(int value){
        // value is a percentage for the original track, and the music gets the rest: 30 gives
        // originVol 0.3 and musicVol 0.7.
        originVol = 1f * value / 100;
        musicVol = 1.0f - originVol;
    }

    //暂停播放录音
    protected void pausePlayRecord(){
        isRecordPlay = false;
        if(rTask != null){
            rTask.cancel();
            rTask = null;
        }
    }

    //结束播放录音
    protected void stopPlayRecord(){
        isRecordPlay = false;
        if(rTask != null){
            rTask.cancel();
            rTask = null;
        }
    }

    //播放录音
    protected void playRecord(){

    }

    protected CodecData getAdjustVolCodecData(CodecData data) {
        return data;
    }

    public int getAudioStatus(){
        return audioStatus;
    }
}
