/*
 * Sets up a camera video encoder that takes its frames through a Surface, then drives it from a
 * dedicated thread. prepare reads size, quality, bit rate, I-frame interval and audio rate from
 * the account's camera settings, builds an EncodeConfig, and creates a CameraEncoderCore whose
 * input Surface is then returned by getEncoderSurface. run starts audio capture and calls
 * drawFrame(false) over and over until stopEncoder or clear sets the volatile stop flag, then
 * finishes with drawFrame(true) and stopAudioRecord. When run or clear ends, the shared static
 * instance is dropped, so the next getInstance builds a new encoder.
 */
package com.brilevex.atom2.encoder.slow_motion;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.brilevex.atom2.encoder.CameraEncoderCore;
import com.brilevex.atom2.encoder.CameraRender;
import com.brilevex.atom2.encoder.EncodeConfig;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.common.CameraSize;

import java.io.File;

public class SlowVideoEncoder implements Runnable {
    private static final String TAG = "SlowVideoEncoder";
    /**
     * Created lazily by getInstance and set back to null when a recording finishes, so each
     * recording gets a fresh object.
     */
    private static SlowVideoEncoder slowVideoEncoder;
    private Surface encoderSurface;
    private CameraEncoderCore cameraEncoderCore;
    private CameraRender.OnDelayRecorderDialogListener dialogListener;
    private EncodeConfig encodeConfig = null;
    /**
     * Written by the caller's thread and read by the run loop, hence volatile; true ends the
     * drawFrame loop.
     */
    private volatile boolean isReadyStop = false;
    /**
     * True from the start of audio capture in run until run's finally block; clear uses it to
     * choose between signalling the thread and finishing on its own thread.
     */
    private volatile boolean isThreadRunning = false;
    private boolean isNewError = false;

    public static SlowVideoEncoder getInstance() {
        if (null == slowVideoEncoder) {
            synchronized (SlowVideoEncoder.class) {
                if (null == slowVideoEncoder) {
                    slowVideoEncoder = new SlowVideoEncoder();
                }
            }
        }
        return slowVideoEncoder;
    }

    public Surface getEncoderSurface() {
        return encoderSurface;
    }

    /**
     * Must be set before prepare, because prepare hands this listener to the CameraEncoderCore
     * constructor.
     */
    public void setDialogListener(CameraRender.OnDelayRecorderDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    public void prepare(String outPath) throws Exception {
        Log.d(TAG, "prepare: ");
        // A throwaway Surface keeps encoderSurface non-null while settings are read; it and its
        // texture are released on every path, whether setup fails or the real encoder surface
        // replaces it.
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        Surface placeholderSurface = new Surface(surfaceTexture);
        encoderSurface = placeholderSurface;
        isNewError = false;
        try {
            CameraSize uiVideoSize = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoSize();
            int videoQuality = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoQuality();
            // Bit rate per pixel, from the maximum bit rate divided by the frame's pixel count.
            double recordRate = Atom2Account.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate() / (uiVideoSize.getWidth() * uiVideoSize.getHeight()) * 1.0f;
            // Example: a ratio of 10 at quality 1 becomes 10 - 10*0.2 = 8, then 8/2 = 4; at
            // quality 0 it becomes 10*3/5 = 6. At 4 and 1920x1080 the encoder gets 8,294,400 bits
            // per second.
            recordRate = recordRate - (recordRate * 0.1f * videoQuality * 2);
            if (videoQuality == 0) {
                recordRate = recordRate * 3;
                recordRate = recordRate / 5f;
            } else {
                recordRate = recordRate / 2f;
            }
            // Floors the rate at 1 bit per pixel, so the bit rate is never below width*height.
            if (recordRate < 1) {
                recordRate = 1;
            }
            int recordIFrame = Atom2Account.getInstance().userInfo.camera2Parameters.getI_frame_interval();
            int recordAudioRates = (int) Atom2Account.getInstance().userInfo.camera2Parameters.getCurrentSampleRates();
            encodeConfig = new EncodeConfig(new File(outPath), uiVideoSize.getWidth(), uiVideoSize.getHeight(), (int) (uiVideoSize.getWidth() * uiVideoSize.getHeight() * recordRate), 60, recordIFrame, 1, recordAudioRates, null);

        } catch (Exception e) {
            isNewError = true;
            e.printStackTrace();
            Log.e(TAG, "SlowVideoEncoder: " + e.getMessage());
        }
        // Any settings failure surfaces as one generic exception, thrown after the placeholder is
        // freed.
        if (isNewError) {
            encoderSurface = null;
            placeholderSurface.release();
            surfaceTexture.release();
            throw new Exception("new SlowVideoEncoder error");
        }
        try {
            cameraEncoderCore = new CameraEncoderCore(encodeConfig, dialogListener);
            // From here encoderSurface is the encoder's own input surface, which the camera side
            // can draw into.
            encoderSurface = cameraEncoderCore.getEncodeSurface();
        } catch (Exception e) {
            e.printStackTrace();
            encoderSurface = null;
            throw new Exception(e.getMessage());
        } finally {
            placeholderSurface.release();
            surfaceTexture.release();
        }
    }

    public void startEncoder() {
        isReadyStop = false;
    }

    /**
     * Only signals; the run thread finishes the file once its current drawFrame returns.
     */
    public void stopEncoder() {
        isReadyStop = true;
        encoderSurface = null;
    }

    public Double getMICStatus() {
        if (null == cameraEncoderCore) return 0.0;
        return cameraEncoderCore.getMICStatus();
    }

    @Override
    public void run() {
        // Without a successful prepare there is nothing to drive, so the thread exits at once.
        if (null == cameraEncoderCore) return;
        try {
            cameraEncoderCore.startAudioRecord();
            isThreadRunning = true;
            while (!isReadyStop) {
                cameraEncoderCore.drawFrame(false);
            }
            // drawFrame(true) runs once after the loop to finish the video before audio capture
            // stops.
            cameraEncoderCore.drawFrame(true);
            cameraEncoderCore.stopAudioRecord(true, null);
        } catch (Exception e) {
            e.printStackTrace();
            // After a failure the same finishing calls are tried again so the output is still
            // closed; a second failure is only printed.
            try {
                cameraEncoderCore.drawFrame(true);
                cameraEncoderCore.stopAudioRecord(true, null);
            } catch (Exception stopError) {
                stopError.printStackTrace();
            }
        } finally {
            // The singleton is cleared only if it still points at this instance, so a newer
            // instance made in the meantime is kept.
            cameraEncoderCore = null;
            isThreadRunning = false;
            synchronized (SlowVideoEncoder.class) {
                if (slowVideoEncoder == this) {
                    slowVideoEncoder = null;
                }
            }
        }
    }

    /**
     * Finishes the output on the calling thread, for use when run() is not draining frames. If
     * the encoder thread is running, it is asked to stop and finishes on its own.
     */
    public void clear() {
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
        // Reached only when no encoder thread is active, so these finishing calls do not race with
        // run.
        if (null != cameraEncoderCore) {
            cameraEncoderCore.drawFrame(true);
            cameraEncoderCore.stopAudioRecord(true, null);
            cameraEncoderCore = null;
        }
        isThreadRunning = false;
        isReadyStop = false;
        encoderSurface = null;
        slowVideoEncoder = null;
    }
}
