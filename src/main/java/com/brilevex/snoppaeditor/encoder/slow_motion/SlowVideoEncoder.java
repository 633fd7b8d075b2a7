/*
 * Runs a video-and-audio encoder as a lazily created shared instance. prepare builds an
 * EncodeConfig from the user's camera parameters, creates a CameraEncoderCore and exposes that
 * core's input surface. Until then, a placeholder surface backed by a SurfaceTexture is handed
 * out, and it is released whether creation succeeds or fails. The camera capture callback starts
 * run on a new thread, which starts audio and draws frames until stopEncoder or clear sets the
 * stop flag, then finishes with drawFrame(true) and stopAudioRecord(true). When the thread ends it
 * drops the core and clears the shared instance, so the next getInstance builds a fresh encoder.
 */
package com.brilevex.snoppaeditor.encoder.slow_motion;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.common.CameraSize;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.camera2.M2Camera2;
import com.brilevex.snoppaeditor.encoder.CameraEncoderCore;
import com.brilevex.snoppaeditor.encoder.CameraRender;
import com.brilevex.snoppaeditor.encoder.EncodeConfig;
import com.brilevex.snoppaeditor.helper.AppControlModel;

import java.io.File;

public class SlowVideoEncoder implements Runnable,M2Camera2.OnM2CameraCaptureListener {

    private static final String TAG = "SlowVideoEncoder";

    /**
     * Created in getInstance and cleared when the encoder thread ends or in clear.
     */
    private static SlowVideoEncoder slowVideoEncoder = null;

    private EncodeConfig encodeConfig = null;

    private Surface encoderSurface;

    private CameraEncoderCore cameraEncoderCore;

    /**
     * Volatile because callers set it on their own thread while the run loop reads it on the
     * encoder thread; the loop exits once it is true.
     */
    private volatile boolean isReadyStop = false;

    /**
     * True from the moment onCaptureCompleted launches the thread until run's finally block, so a
     * second capture callback cannot start another thread.
     */
    private volatile boolean isThreadRunning = false;

    private boolean isNewError = false;


    private CameraRender.OnDelayRecorderDialogListener dialogListener;

    /**
     * The lock is taken only while no instance exists; the inner check stops two racing callers
     * from each creating one.
     */
    public static SlowVideoEncoder getInstance(){
        if (slowVideoEncoder == null) {
            synchronized (SlowVideoEncoder.class) {
                if (slowVideoEncoder == null) {
                    slowVideoEncoder = new SlowVideoEncoder();
                }
            }
        }
        return slowVideoEncoder;
    }

    public Surface getEncoderSurface() {
        return encoderSurface;
    }

    public void setDialogListener(CameraRender.OnDelayRecorderDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    public void prepare(String outPutFilePath) throws Exception {
        Log.d(TAG, "prepare: ");
        // The placeholder keeps getEncoderSurface non-null while the config is built; both the
        // error branch and the finally below release it.
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        Surface placeholderSurface = new Surface(surfaceTexture);
        encoderSurface = placeholderSurface;

        isNewError = false;

        try {
            CameraSize Vsize = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoSize();
            int selectVideoQuality = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoQuality();
            // Bits per pixel: the maximum bitrate divided by width times height.
            double bitrate = AtomAcount.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate() / (Vsize.getWidth() * Vsize.getHeight());
            // Each quality step removes about 20% of the per-pixel rate: prepare = b(1 - 0.2q).
            // With b = 10 and q = 1, prepare is 8 and dest is 4; with q = 0, dest is 10 * 3 / 5 =
            // 6. dest is then floored at 1, and the encoder bitrate is width * height * dest, e.g.
            // 1920 * 1080 * 4 = 8,294,400.
            double prepareBitrate = bitrate - ((double) selectVideoQuality * 2.0d) * (0.10000000149011612d * bitrate);
            double dest = prepareBitrate / 2.0d;
            if (selectVideoQuality == 0) {
                dest = prepareBitrate * 3.0d / 5.0d;
            }
            int videoFrameRate = 60;
            if (dest < 1.0d) {
                dest = 1.0d;
            }
            // Only the slow-motion mode takes its frame rate from the camera parameters; every
            // other mode records at 60.
            if (AppControlModel.getInstance().currentModelID == R.string.m2_slow_motion) {
                videoFrameRate = AtomAcount.getInstance().userInfo.camera2Parameters.getVideoFrame();
            } else {
                videoFrameRate = 60;
            }
            int videoIFrameInterval = AtomAcount.getInstance().userInfo.camera2Parameters.getI_frame_interval();
            int audioSampleRate = (int) AtomAcount.getInstance().userInfo.camera2Parameters.getCurrentSampleRates();
            encodeConfig = new EncodeConfig(
                    new File(outPutFilePath),
                    Vsize.getWidth(),
                    Vsize.getHeight(),
                    (int) ((double) (Vsize.getWidth() * Vsize.getHeight()) * dest), videoFrameRate, videoIFrameInterval,
                    1,
                    audioSampleRate,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
            isNewError = true;
            Log.e(TAG, "SlowVideoEncoder: " + e.getMessage());
        }

        // A config failure leaves getEncoderSurface returning null and frees the placeholder
        // before the caller sees the exception.
        if (isNewError) {
            encoderSurface = null;
            placeholderSurface.release();
            surfaceTexture.release();
            throw new Exception("new SlowVideoEncoder error");
        }

        // On success the placeholder is replaced by the core's surface, and the finally block
        // releases the placeholder either way.
        try {
            cameraEncoderCore = new CameraEncoderCore(encodeConfig, dialogListener);

            encoderSurface = cameraEncoderCore.getEncodeSurface();
        } catch (Exception e) {
            e.printStackTrace();
            encoderSurface = null;
            // Only the message is carried into the new exception; the original stack trace is
            // printed just above.
            throw new Exception(e.getMessage());
        } finally {
            placeholderSurface.release();
            surfaceTexture.release();
        }
    }

    /**
     * Only clears the stop flag; the thread itself starts from onCaptureCompleted.
     */
    public void startEncoder() {
        isReadyStop = false;
    }

    /**
     * The run loop sees the flag and finishes on the encoder thread; nulling the surface stops
     * callers from being handed it.
     */
    public void stopEncoder() {
        isReadyStop = true;

        encoderSurface = null;
    }

    /**
     * Returns 0.0 before prepare succeeds and after the encoder thread has finished.
     */
    public Double getMICStatus() {
        if (null == cameraEncoderCore) {
            return 0.0;
        } else {
            return cameraEncoderCore.getMICStatus();
        }
    }

    @Override
    public void run() {
        // prepare must have succeeded, otherwise there is nothing to run.
        if (cameraEncoderCore == null) {
            return;
        }
        try {
            cameraEncoderCore.startAudioRecord();
            isThreadRunning = true;
            // Draws frames with false until stopped; the single drawFrame(true) afterwards is the
            // finishing call also used by clear.
            while (!isReadyStop) {
                cameraEncoderCore.drawFrame(false);
            }
            cameraEncoderCore.drawFrame(true);
            cameraEncoderCore.stopAudioRecord(true);
        } catch (Exception e) {
            e.printStackTrace();
            // After a failure the same finishing calls are still attempted; errors from them are
            // only printed.
            try {
                cameraEncoderCore.drawFrame(true);
                cameraEncoderCore.stopAudioRecord(true);
            } catch (Exception stopError) {
                stopError.printStackTrace();
            }
        } finally {
            // Clears the shared instance only if it is still this object, so an encoder created
            // after clear is not dropped.
            cameraEncoderCore = null;
            isThreadRunning = false;
            synchronized (SlowVideoEncoder.class) {
                if (slowVideoEncoder == this) {
                    slowVideoEncoder = null;
                }
            }
        }
    }

    @Override
    public void onCaptureCompleted() {
        //M2Camera2 call back wanna start recorder
        Log.d(TAG, "SlowVideoEncoder_onCaptureCompleted: startRecorder");
        // The flag is also set here, not just inside run, so a second callback arriving before the
        // new thread starts cannot launch another.
        if (!isReadyStop && !isThreadRunning) {
            new Thread(this, TAG).start();
            isThreadRunning = true;
        }
    }

    /**
     * Flushes and stops synchronously on the caller's thread, then resets every flag and the
     * shared instance. If the encoder thread is running, it is asked to stop and finishes on its
     * own.
     */
    public void clear() {
        // While the thread runs, stopping is left to it, and its finally block releases the core.
        if (isThreadRunning) {
            isReadyStop = true;
            encoderSurface = null;
            synchronized (SlowVideoEncoder.class) {
                if (slowVideoEncoder == this) {
                    slowVideoEncoder = null;
                }
            }
            return;
        }
        // With no thread running, finishing happens inline on the caller's thread.
        if (cameraEncoderCore != null) {
            cameraEncoderCore.drawFrame(true);
            cameraEncoderCore.stopAudioRecord(true);
            cameraEncoderCore = null;
        }

        isThreadRunning = false;
        isReadyStop = false;

        encoderSurface = null;

        // Unlike the running branch, this resets the shared instance without checking it is this
        // object.
        slowVideoEncoder = null;
    }

}
