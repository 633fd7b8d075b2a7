/*
 * Records microphone audio to a fixed AAC file under external storage through one lazily created
 * shared instance, called in the order ready(), start(), stop(). ready builds and configures the
 * MediaRecorder in audioRecorder, and start prepares and starts it. stop releases it and, 100 ms
 * later, passes the given video path and handler to MakeVideo.startMake. Each of the three acts
 * only when the configured phone model is non-empty and starts with "SM-G935"; on other models
 * they do nothing.
 */
package com.brilevex.snoppam1.utils;

import com.brilevex.common.utils.Logger;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.brilevex.common.Common;

import java.io.File;

public final class AudioUtils implements RecordImp {
    private MediaRecorder audioRecorder;
    private String shootMode;
    private String cacheVideoFilePath;
    private static AudioUtils mInstance;

    private AudioUtils() {
    }

    public static AudioUtils getInstance() {
        if (mInstance == null) {
            synchronized (AudioUtils.class) {
                if (mInstance == null) {
                    mInstance = new AudioUtils();
                }
            }
        }
        return mInstance;
    }


    @Override
    public void ready() {
        if (!TextUtils.isEmpty(Common.Config.PHONE_MODEL)) {

            if (TextUtils.isEmpty(Common.Config.PHONE_MODEL) ||
                    Common.Config.PHONE_MODEL.startsWith("SM-G935")) {
                // mkdir creates only the last directory, so the Brilevex folder must already exist
                // for pano_tmp to be made.
                File dirNew = new File(Environment.getExternalStorageDirectory() + "/Brilevex/pano_tmp/");

                if (!dirNew.exists()) {
                    dirNew.mkdir();
                }

                File audioFile = new File(Environment.getExternalStorageDirectory() + "/Brilevex/pano_tmp/mp3.mp3");
                if (audioFile.exists()) {
                    // Deleting any earlier file makes each recording begin from an empty output.
                    audioFile.delete();
                }

                audioRecorder = new MediaRecorder();
                audioRecorder.setOutputFile(Environment.getExternalStorageDirectory() + "/Brilevex/pano_tmp/mp3.mp3");
                audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
                audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
        }
    }

    @Override
    public void start() {
        if (!TextUtils.isEmpty(Common.Config.PHONE_MODEL)) {
            if (TextUtils.isEmpty(Common.Config.PHONE_MODEL) ||
                    Common.Config.PHONE_MODEL.startsWith("SM-G935")) {
                try {
                    // Uses the recorder built by ready(). Without that call audioRecorder is null,
                    // and the resulting exception is only logged.
                    audioRecorder.prepare();
                    audioRecorder.start();
                } catch (Exception e) {
                    Logger.d(TAG, "start" + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void stop(final String cacheVideoFilePath, final Handler handler) {
        if (!TextUtils.isEmpty(Common.Config.PHONE_MODEL)) {

            if (TextUtils.isEmpty(Common.Config.PHONE_MODEL) ||
                    Common.Config.PHONE_MODEL.startsWith("SM-G935")) {
                try {
                    audioRecorder.reset();   // You can reuse the object by going back to setAudioSource() step
                    audioRecorder.release();
                    // With the field cleared, the next recording needs a fresh ready() call.
                    audioRecorder = null;

                    // new Handler() binds to the calling thread's Looper, so stop must run on a
                    // thread that has one. The post waits 100 ms after the release before building
                    // the video.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            MakeVideo.startMake(cacheVideoFilePath, handler);
                        }
                    }, 100);

                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.d(TAG, "stop" + e.toString());
                }
            }
        }
    }

    private static String TAG = "AudioUtils";
}
