/*
 * Transcodes one media item by passing a decoder's output through an EGL surface into an encoder.
 * Decoded video frames are drawn onto a surface built over the encoder's input surface and swapped
 * with their timestamps, while decoded audio buffers go straight to the encoder and are
 * zero-filled when the source is muted. The constructor wires up the decoder, encoder, surface and
 * both decoder listeners, and startDecode then drives the work through those listener callbacks.
 * The callbacks share volatile done flags, and with the audioStatus of 1 set by the constructor,
 * whichever stream finishes last releases the decoder and the surface. cancelEncode tears this
 * down and rebuilds every decoder in decoderList.
 */
package com.brilevex.snoppaeditor.squeeze.codec;

import android.util.Log;

import com.brilevex.common.model.atom.m2model.ImageTime;
import com.brilevex.atom2.task.LoopTask;

import java.util.Vector;

public class MediaDecodeEncode extends DecodeEncodeCore{

    private static final String TAG = "DecodeEncode";

    /**
     * Set to null by releaseCurrent and cancelEncode, which is why the public decode methods check
     * it first.
     */
    private MediaDecoder mDecoder;
    private MediaEncoder currentEncoder;
    private EglCodecOutputSurface codecSurface;

    /**
     * Last presentation time, in nanoseconds, handed to the EGL surface before a swap.
     */
    private long textureTimestampNs;

    private LoopTask musicTask;
    private Vector<CodecData> musicData;

    /**
     * Encoder-level completion flags, read by stop and onStop to decide whether shared resources
     * can be released.
     */
    private volatile boolean audioEncodeDone;
    private volatile boolean videoEncodeDone;
    /**
     * Advanced by encoderAudioSampleTime for each accepted audio buffer and compared against
     * currentTotalMs to cut audio off.
     */
    private long currentAudioTimestampMs;
    private long currentMusicTimestampMs;
    private long encoderAudioSampleTime;
    private volatile boolean isCurrentDecoderMute;
    private volatile boolean musicDecoding;
    private volatile boolean isRDecoding;
    /**
     * Per-decoder completion flags, reset by initCurrentDecoder whenever a decoder is installed.
     */
    private volatile boolean currentAudioDecodeDone;
    private volatile boolean currentVideoDecodeDone;

    public MediaDecodeEncode(ImageTime entity)  throws Exception {
        super(entity);

        // Fixing audioStatus at 1 means the constructor always takes the audio path below, reading
        // the sample time and leaving audioEncodeDone false.
        audioStatus = 1;

        mDecoder = new MediaDecoder(entity.getFilePath(), 0L, Integer.valueOf(entity.getVideotime()).intValue());
        // The encoder takes the decoder's audio format, so the decoder must exist first.
        currentEncoder = new MediaEncoder(entity,mDecoder.getAudioFormat());

        // createCodecSurface needs the encoder's input surface, and initCurrentDecoder hands
        // codecSurface's output surface to the decoder, so this order is required.
        createCodecSurface();
        initCurrentDecoder();

        textureTimestampNs  = 0;
        videoEncodeDone = false;
        musicDecoding = false;
        isRDecoding = false;
        if (audioStatus == 0) {
            audioEncodeDone = true;
        } else {
            encoderAudioSampleTime = currentEncoder.getAudioSampleTime();
            audioEncodeDone = false;
        }
    }

    /**
     * Only the first decoder (index 0) builds a fresh surface at the encoder's size and the
     * decoder's rotation, releasing any old one first. Later decoders reuse the existing surface
     * and only update its rotation, so codecSurface must already exist when the index is above 0.
     */
    private void createCodecSurface() {
        if (currentDecoderIndex == 0) {
            if (codecSurface != null) {
                codecSurface.release();
                codecSurface = null;
            }
            codecSurface = new EglCodecOutputSurface(null, currentEncoder.getEncodeSurface(), currentEncoder.getVideoWidth(), currentEncoder.getVideoHeight(), mDecoder.videoCore.getmRotation());
        } else {
            codecSurface.onModelChanged(mDecoder.videoCore.getmRotation());
        }
    }

    /**
     * Resets per-decoder state, records the decoder's effective length as currentTotalMs, points
     * its output at the codec surface and attaches both listeners.
     */
    private void initCurrentDecoder() {
        long t = System.currentTimeMillis();
        mDecoder.setEncodePlayAudio(true);
        // Muted sources are not skipped; their buffers are later replaced with zeros, so audio
        // timing still advances.
        isCurrentDecoderMute = !mDecoder.getOriginPlayAudio();
        mDecoder.setAudioDecodeListner(audioListner);
        currentAudioDecodeDone = false;
        currentVideoDecodeDone = false;
        currentAudioTimestampMs = 0;
        currentTotalMs = mDecoder.getEffecfMsByVideoCore();
        mDecoder.setSurface(codecSurface.getmOutputSurface());
        // Gradual frame-rate changes are enabled only when the target and origin rates differ; the
        // video listener checks these flags before calling changeFrameRateSlowly.
        if (mDecoder.videoCore.getTargetFrameRate() != mDecoder.videoCore.getOriginFrameRate()) {
            mDecoder.setSlowlyChangedFrameRateIn(true);
            mDecoder.setSlowlyChangedFrameRateOut(true);
        }
        mDecoder.setVideoDecodeListner(videoListner);
        Log.i(TAG,"init current decoder cost time:" + (System.currentTimeMillis() - t) + "ms");
    }


    /**
     * Does nothing when there is no encoder or the listener is null.
     */
    public void setEncoderListner (MediaEncoder.EncoderListner listner) {
        if (currentEncoder == null || listner == null) {
            return;
        }
        currentEncoder.setEncoderListner(listner);
    }

    /**
     * Becomes a no-op once the current decoder has been released.
     */
    public void startDecode() {
        if (mDecoder == null) {
            return;
        }
        mDecoder.decode();
    }

    /**
     * Same as startDecode; switchDecoder calls it after installing the next decoder.
     */
    public void decodeCurrent() {
        if (mDecoder == null) {
            return;
        }
        mDecoder.decode();
    }

    private void musicDecode() {
        // The flag ensures at most one music task is started until pauseMusicDecode clears it.
        if (musicDecoding) {
            return ;
        }
        musicDecoding = true;
        musicTask = new LoopTask(new LoopTask.Task() {
            @Override
            public void onRun() {

            }

            @Override
            public void onLoop() {

            }

            @Override
            public void onStop() {

            }
        }).onStart();
    }

    /**
     * Clears the flag and stops the inherited recorder task, nulling it so a repeat call does
     * nothing.
     */
    private void stopRDecode() {
        isRDecoding = false;
        if (recorderTesk != null) {
            recorderTesk.onStop();
            recorderTesk = null;
        }
    }


    /**
     * Audio buffers are dropped (returning 0) once this decoder is done or the running timestamp
     * passes currentTotalMs. For example, with a sample time of 23 and currentTotalMs of 1000,
     * buffers are accepted at counter values 0, 23, up to 989 (44 buffers), and the counter then
     * reaches 1012, so later buffers are ignored.
     */
    private DecodeCore.DecoderListner audioListner = new DecodeCore.DecoderListner() {
        int mixDataCount;
        @Override
        public int onFrameDecoded(CodecData data) {
            Log.i(TAG,"audio listner on frame decoded");
            if (currentAudioDecodeDone || currentAudioTimestampMs > currentTotalMs) {
                return 0;
            }
            // A muted source sends a zero-filled buffer of the same length, so the encoder
            // receives silence at unchanged pacing.
            byte[] originBytes =  data.buffer;
            if (audioStatus == 2) {
                data.buffer = isCurrentDecoderMute?new byte[originBytes.length]:data.buffer;
                mixDataCount =  currentEncoder.onAudioFrameAvailable(data);
            } else {
                data.buffer = isCurrentDecoderMute?new byte[originBytes.length]:data.buffer;
                mixDataCount =  currentEncoder.onAudioFrameAvailable(data);
            }

            currentAudioTimestampMs += encoderAudioSampleTime;
            return mixDataCount;

        }

        @Override
        public void onDecodeCompleted() {
            Log.i(TAG,"audio listner on decode completed");
            mDecoder.pauseAudio();
            currentAudioDecodeDone = true;
            releaseCurrent();
            currentEncoder.stopAudioEncode();
            audioEncodeDone = true;
            onStop();
        }

        @Override
        public void onLastSec(int sec) {

        }

        @Override
        public void onVideoTargetFrameRateChanged(int targetFrameRate) {

        }
    };


    /**
     * Each frame makes the encoder surface current, waits for the decoded image, draws it,
     * notifies the encoder, then stamps and swaps.
     */
    private DecodeCore.DecoderListner videoListner = new DecodeCore.DecoderListner() {
        int mixDataCount;
        @Override
        public int onFrameDecoded(CodecData data) {
            if (currentVideoDecodeDone) {
                return 0;
            }
            codecSurface.makeEncodeSurfaceCurrent();
            codecSurface.awaitImg();
            codecSurface.onDraw();
            mixDataCount =  currentEncoder.onVideoFrameAvailable(data.timestamp,false);
            // Each swap is stamped with this frame's time in nanoseconds, e.g. 33366 becomes
            // 33366000.
            textureTimestampNs =  data.timestamp * 1000L;
            // The presentation time must be set before swapBuffers, because the swap submits the
            // frame to the encoder's input surface carrying that time.
            codecSurface.setTimesEglSurfaceTimestamp(textureTimestampNs);
            codecSurface.swapBuffers();
            return mixDataCount;
        }

        @Override
        public void onDecodeCompleted() {
            Log.i(TAG,"video listner on decode completed currentDecoderIndex="+currentDecoderIndex);
            mDecoder.pauseVideo();
            currentVideoDecodeDone = true;
            releaseCurrent();
            currentEncoder.stopVideoEncode();
            videoEncodeDone = true;
            stop();
        }

        @Override
        public void onLastSec(int sec) {
            // Passes sec on only when initCurrentDecoder enabled the outgoing gradual frame-rate
            // change.
            if (mDecoder!= null && mDecoder.slowlyChangedFrameRateOut) {
               mDecoder.changeFrameRateSlowly(sec);
            }

        }

        @Override
        public void onVideoTargetFrameRateChanged(int targetFrameRate) {
            getTotalMs();
            // Only ramps toward the new rate when the incoming gradual change was enabled.
            if (mDecoder!= null && mDecoder.slowlyChangedFrameRateIn) {
                mDecoder.changeFrameRateSlowly(targetFrameRate);
            }

        }
    };


    /**
     * Clears musicDecoding so that musicDecode can start a new task.
     */
    private void pauseMusicDecode() {
        Log.i(TAG,"on pause music decode");
        musicDecoding = false;
        if (musicTask != null) {
            musicTask.onStop();
            musicTask = null;
        }
    }

    /**
     * Advances to the next entry in decoderList, adjusts the surface, re-initialises state and
     * starts decoding. currentDecoderIndex + 1 must be a valid index, otherwise get throws.
     */
    private void switchDecoder() {
        Log.i(TAG,"switch decoder mDecoder:" + mDecoder + " currentDecoderIndex:" + currentDecoderIndex + " currentAudioSampleTimestamp:" + currentAudioTimestampMs + " totalMs:" + totalMs);
        switch (audioStatus) {
            case 1:
            case 2:
                // audio and video of the current decoder must both be done
                if (currentVideoDecodeDone && currentAudioDecodeDone) {
                    currentDecoderIndex ++;
                    mDecoder = decoderList.get(currentDecoderIndex);
                    createCodecSurface();
                    initCurrentDecoder();
                    decodeCurrent();
                }
                break;
            case 0:
            case 3:
                if (currentVideoDecodeDone) {
                    currentDecoderIndex ++;
                    mDecoder = decoderList.get(currentDecoderIndex);
                    createCodecSurface();
                    initCurrentDecoder();
                    decodeCurrent();
                }
                break;
        }

    }

    /**
     * Both completion callbacks call this, and only the last one frees anything. With audioStatus
     * 1, if video finishes first nothing happens, and the later audio completion detaches the
     * listeners, releases the decoder, nulls mDecoder and zeroes currentTotalMs. Statuses 0 and 3
     * wait only for audio.
     */
    private void releaseCurrent() {
        long starttime =System.currentTimeMillis();
        switch (audioStatus) {
            case 1:
            case 2:
                if (currentAudioDecodeDone && currentVideoDecodeDone) {
                    mDecoder.switchSelfSurface();
                    mDecoder.setVideoDecodeListner(null);
                    mDecoder.setAudioDecodeListner(null);
                    mDecoder.release();
                    mDecoder = null;
                    currentTotalMs = 0;
                }
                break;
            case 0:
            case 3:
                if (currentAudioDecodeDone) {
                    mDecoder.switchSelfSurface();
                    mDecoder.setVideoDecodeListner(null);
                    mDecoder.setAudioDecodeListner(null);
                    mDecoder.release();
                    mDecoder = null;
                    currentTotalMs = 0;
                }
                break;
        }
        Log.i(TAG,"release current decoder currentAudioDecodeDone:" + currentAudioDecodeDone + "   currentVideoDecodeDone:" + currentVideoDecodeDone + " cost time:" + (System.currentTimeMillis() - starttime) + "ms");
    }

    /**
     * Status 0 waits only for video; statuses 1 to 3 need both streams done before release runs.
     */
    public void stop() {
        Log.i(TAG,"stop encoder videoEncodeDone:" + videoEncodeDone + " audioEncodeDone:" + audioEncodeDone);
        switch (audioStatus) {
            case 0:
                if (videoEncodeDone) {
                    release();
                }
                break;
            case 1:
            case 2:
            case 3:
                if (videoEncodeDone && audioEncodeDone) {
                    release();
                }
                break;
        }

    }

    /**
     * Each resource is nulled after it is stopped or released, so a second call does nothing.
     */
    public void release() {
        if (codecSurface != null) {
            codecSurface.release();
            codecSurface = null;
        }
        if (musicTask != null) {
            musicTask.onStop();
            musicTask = null;
        }
        if (musicData != null) {
            musicData.clear();
            musicData = null;
        }
        if (recorderTesk != null) {
            recorderTesk.onStop();
            recorderTesk = null;
        }
    }


    /**
     * Same gating as stop but ends in onRelease; it is the path taken by the audio completion
     * callback.
     */
    private void onStop() {
        Log.i(TAG,"stop encoder videoEncodeDone:" + videoEncodeDone + " audioEncodeDone:" + audioEncodeDone);
        switch (audioStatus) {
            case 0:
                if (videoEncodeDone) {
                    onRelease();
                }
                break;
            case 1:
            case 2:
            case 3:
                if (videoEncodeDone && audioEncodeDone) {
                    onRelease();
                }
                break;
        }

    }

    private void onRelease() {
        if (codecSurface != null) {
            codecSurface.release();
            codecSurface = null;
        }
        if (musicTask != null) {
            musicTask.onStop();
            musicTask = null;
        }
        if (musicData != null) {
            musicData.clear();
            musicData = null;
        }
        if (recorderTesk != null) {
            recorderTesk.onStop();
            recorderTesk = null;
        }
    }


    /**
     * Pauses and frees the active decoder with its listeners detached, then frees the surface,
     * music and recorder resources through release.
     */
    public void cancelEncode() {
        if (mDecoder != null) {
            mDecoder.pause();
            mDecoder.setVideoDecodeListner(null);
            mDecoder.setAudioDecodeListner(null);
            mDecoder.release();
            mDecoder = null;
        }
        release();
        if (decoderList != null) {

            // Replaces each decoder with a new one over the same file and start and end times,
            // copying the origin-audio flag and target frame rate, then releases the old one. An
            // exception on one entry is printed and the loop moves on to the next.
            for (int index= 0; index < decoderList.size(); index++) {
                try {
                    MediaDecoder oldDecoder = decoderList.get(index);
                    MediaDecoder decoder = new MediaDecoder(oldDecoder.file, oldDecoder.startMs, oldDecoder.endMs);

                    decoder.setOriginPlayAudio(oldDecoder.getOriginPlayAudio());
                    decoder.setTargetFrameRate(oldDecoder.videoCore.getTargetFrameRate());
                    decoder.setVideoDecodeListner(null);
                    decoder.setAudioDecodeListner(null);
                    decoderList.set(index, decoder);
                    oldDecoder.release();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

            }


        // The encoder is cancelled last, after its decoders have been detached.
        if (currentEncoder != null)
            currentEncoder.cancelEncoder();
    }
}
