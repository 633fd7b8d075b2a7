/*
 * Transcodes media by feeding decoded audio and video from one MediaDecoder at a time into a
 * single MediaEncoder, taking the next decoder from decoderList when switching. Video frames are
 * drawn through a shared EGL surface onto the encoder's input surface, and each frame's timestamp
 * is scaled and attached before the swap. Audio buffers go straight to the encoder and are zeroed
 * when the source is muted. Per-decoder state (the done flags, the audio clock and currentTotalMs)
 * is reset by initCurrentDecoder, which must run before decoding starts. When a stream finishes,
 * its listener stops that side of the encoder, and shared resources are freed once the streams
 * that audioStatus requires are both done.
 */
package com.brilevex.atom2.squeeze.codec;

import android.util.Log;

import com.brilevex.atom2.task.LoopTask;
import com.brilevex.common.model.atom2.Atom2AlbumItem;

import java.util.Vector;

public class MediaDecodeEncode extends DecodeEncodeCore {

    private MediaDecoder mDecoder;
    private MediaEncoder mEncoder;


    /**
     * Guards musicDecode so that repeated calls start only one loop task; pauseMusicDecode clears
     * it.
     */
    private volatile boolean musicDecoding;     //是否音乐解码中
    private volatile boolean isRDecoding;
    private LoopTask musicTask;
    private Vector<CodecData> musicData;        //音乐声音数据
    /**
     * Advanced by encoderAudioSampleTime for each audio frame and compared with currentTotalMs to
     * drop audio past the current clip; initCurrentDecoder resets it to 0.
     */
    private long currentAudioTimestampMs;   //当前音频编码时间戳
    private long currentMusicTimestampMs;
    /**
     * Per-decoder completion flags, reset in initCurrentDecoder; releaseCurrent and switchDecoder
     * read them to decide when the current decoder is finished.
     */
    private volatile boolean currentAudioDecodeDone;
    private volatile boolean currentVideoDecodeDone;
    /**
     * Whole-encode completion flags; stop and onStop free resources only when the flags that
     * audioStatus needs are set.
     */
    private volatile boolean audioEncodeDone;
    private volatile boolean videoEncodeDone;
    /**
     * True when the decoder reports that original audio is not played; audio buffers are then
     * replaced with zeros of the same length.
     */
    private volatile boolean isCurrentDecoderMute;

    /**
     * Length in ms of one encoded audio frame, read from the encoder in the constructor.
     */
    private long encoderAudioSampleTime;
    private EglCodecOutputSurface codecSurface;

    private long textureTimestampNs;
    private DecodeCore.DecoderListner audioListner = new DecodeCore.DecoderListner() {
        int mixDataCount = 0;

        @Override
        public int onFrameDecoded(CodecData data) {
            Log.i("DecodeEncode","audio listner on frame decoded");

            // Drops frames once this decoder's audio is finished or the clock has passed
            // currentTotalMs. For example, with currentTotalMs 5000 and 40 ms frames, the clock is
            // checked before it advances: frames 1 to 126 (clock 0 to 5000) are encoded and frame
            // 127 (clock 5040) is dropped.
            if (currentAudioDecodeDone || currentAudioTimestampMs > currentTotalMs) {
                return 0;
            }
            byte tempByte[] = data.buffer;
            // Each audioStatus path zeroes muted buffers and hands the frame to the encoder,
            // passing the encoder's return value back to the decoder.
            if (audioStatus == 2) {
                if (isCurrentDecoderMute) {
                    // A new byte array is zero-filled, so a muted clip still yields frames of the
                    // right length.
                    data.buffer = new byte[data.buffer.length];
                }
                mixDataCount = mEncoder.onAudioFrameAvailable(data);
            } else {
                if (isCurrentDecoderMute) {
                    data.buffer = new byte[data.buffer.length];
                }
                mixDataCount = mEncoder.onAudioFrameAvailable(data);
            }
            // The clock moves by the encoder's frame length, not by the decoder's timestamp.
            currentAudioTimestampMs = currentAudioTimestampMs + encoderAudioSampleTime;
            return mixDataCount;
        }

        @Override
        public void onDecodeCompleted() {

            Log.i("DecodeEncode", "audio listner on decode completed");
            // The done flag must be set before releaseCurrent, which frees the decoder only once
            // the required streams are marked done. onStop then frees shared resources if video is
            // also finished.
            mDecoder.pauseAudio();
            currentAudioDecodeDone = true;
            releaseCurrent();
            mEncoder.stopAudioEncode();
            audioEncodeDone = true;
            onStop();
        }

        @Override
        public void onVideoTargetFrameRateChanged(int targetFrameRate) {

        }

        @Override
        public void onLastSec(int lastSec) {

        }
    };
    private DecodeCore.DecoderListner videoListner = new DecodeCore.DecoderListner() {
        int mixDataCount = 0;
        @Override
        public int onFrameDecoded(CodecData data) {
            if (currentVideoDecodeDone) {
                return 0;
            }
            // The encoder's EGL surface must be current before waiting for and drawing the decoded
            // image, which the decoder writes to codecSurface's output surface (set in
            // initCurrentDecoder).
            codecSurface.makeEncodeSurfaceCurrent();
            codecSurface.awaitImg();
            codecSurface.onDraw();
            mixDataCount = mEncoder.onVideoFrameAvailable(data.timestamp, false);
            // Scaled by 1000, so a frame timestamp of 40,000 becomes 40,000,000.
            textureTimestampNs = data.timestamp * 1000L;
            // Each swap is stamped with the current frame's time.
            codecSurface.setTimesEglSurfaceTimestamp(textureTimestampNs);
            codecSurface.swapBuffers();
            return mixDataCount;
        }

        @Override
        public void onDecodeCompleted() {

            Log.i("DecodeEncode", "video listner on decode completed currentDecoderIndex=" + currentDecoderIndex);
            // Mirrors the audio completion path but ends with the public stop(), which frees
            // shared resources once the streams that audioStatus requires are done.
            mDecoder.pauseVideo();
            currentVideoDecodeDone = true;
            releaseCurrent();
            mEncoder.stopVideoEncode();
            videoEncodeDone = true;
            stop();
        }

        @Override
        public void onVideoTargetFrameRateChanged(int targetFrameRate) {
            // Only a decoder with the ramp-in flag, set in initCurrentDecoder when target and
            // source frame rates differ, moves to the new rate gradually.
            getTotalMs();
            if (mDecoder != null && mDecoder.slowlyChangedFrameRateIn) {
                mDecoder.changeFrameRateSlowly(targetFrameRate);
            }
        }

        @Override
        public void onLastSec(int lastSec) {
            // With the ramp-out flag set, the same gradual change runs, with lastSec passed as the
            // rate value.
            if (mDecoder != null && mDecoder.slowlyChangedFrameRateOut) {
                mDecoder.changeFrameRateSlowly(lastSec);
            }
        }
    };

    /**
     * Does nothing when the encoder is missing or the listener is null, so this call never clears
     * an existing listener.
     */
    public void setEncoderListner(MediaEncoder.EncoderListner listner) {
        if (mEncoder != null && listner != null) {
            mEncoder.setEncoderListner(listner);
        }
    }

    /**
     * The construction order is required. The encoder needs the decoder's audio format, the codec
     * surface needs the encoder's input surface and the decoder's rotation, and initCurrentDecoder
     * needs that surface's output surface.
     */
    public MediaDecodeEncode(Atom2AlbumItem item) throws Exception {
        super(item);
        // An audioStatus of 1 makes releaseCurrent, switchDecoder and stop wait for both audio and
        // video.
        audioStatus = 1;
        mDecoder = new MediaDecoder(item.getFilePath(), 0, Integer.valueOf(item.getVideoDuration()));
        mEncoder = new MediaEncoder(item, mDecoder.getAudioFormat());
        createCodecSurface();
        initCurrentDecoder();
        textureTimestampNs = 0;
        videoEncodeDone = false;
        musicDecoding = false;
        isRDecoding = false;
        // With audioStatus just set to 1, this takes the else branch, so encoderAudioSampleTime is
        // read once from the encoder.
        if (audioStatus == 0) {
            audioEncodeDone = true;
        } else {
            this.encoderAudioSampleTime = mEncoder.getAudioSampleTime();
            audioEncodeDone = false;
        }

    }

    private void createCodecSurface() {
        // Only the first decoder builds the EGL surface, over the encoder's input surface at the
        // encoder's size. Later decoders keep that surface and pass only their rotation.
        if (currentDecoderIndex == 0) {
            if (codecSurface != null) {
                codecSurface.release();
                codecSurface = null;
            }
            codecSurface = new EglCodecOutputSurface(null, mEncoder.getEncodeSurface(), mEncoder.getVideoWidth(), mEncoder.getVideoHeight(), mDecoder.videoCore.getmRotation());
        } else {
            codecSurface.onModelChanged(mDecoder.videoCore.getmRotation());
        }

    }

    /**
     * Starts the current decoder and returns quietly once the decoder has been released and set to
     * null.
     */
    public void startDecode() {
        if (mDecoder == null) {
            return;
        }
        mDecoder.decode();
    }

    /**
     * switchDecoder calls this to start each newly installed decoder.
     */
    public void decodeCurrent() {
        if (mDecoder == null) {
            return;
        }
        mDecoder.decode();
    }

    /**
     * The flag makes repeated calls start only one loop task; the task's callbacks do nothing.
     */
    private void musicDecode() {
        if (musicDecoding) {
            return;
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
     * Clears the flag and stops the recorder task; setting the task to null makes repeat calls
     * skip it.
     */
    private void stopRDecode() {
        isRDecoding = false;
        if (recorderTesk != null) {
            recorderTesk.onStop();
            recorderTesk = null;
        }
    }


    private void pauseMusicDecode() {
        Log.i("DecodeEncode", "on pause music decode");
        musicDecoding = false;
        if (musicTask != null) {
            musicTask.onStop();
            musicTask = null;
        }
    }

    /**
     * For audioStatus 1 and 2 both streams must be done before advancing; for 0 and 3 video alone
     * is enough. Advancing takes the next decoderList entry, rebuilds or rotates the surface,
     * resets per-decoder state and starts decoding.
     */
    private void switchDecoder() {
        Log.i("DecodeEncode", "switch decoder mDecoder:" + mDecoder + " currentDecoderIndex:" + currentDecoderIndex + " currentAudioSampleTimestamp:" + currentAudioTimestampMs + " totalMs:" + totalMs);
        switch (audioStatus) {
            case 1:
            case 2:
                if (currentVideoDecodeDone && currentAudioDecodeDone) {
                    currentDecoderIndex++;
                    mDecoder = decoderList.get(currentDecoderIndex);
                    createCodecSurface();
                    initCurrentDecoder();
                    decodeCurrent();

                }
                break;
            case 0:
            case 3:
                if (currentVideoDecodeDone) {
                    currentDecoderIndex++;
                    mDecoder = decoderList.get(currentDecoderIndex);
                    createCodecSurface();
                    initCurrentDecoder();
                    decodeCurrent();
                }
                break;
        }
    }

    /**
     * For audioStatus 0 and 3 the decoder is freed once audio is done, and for 1 and 2 once both
     * streams are; otherwise it stays alive for the other stream's listener.
     */
    private void releaseCurrent() {
        long nowMs = System.currentTimeMillis();
        switch (audioStatus) {
            case 0:
            case 3:
                if (currentAudioDecodeDone) {
                    // The decoder leaves the shared codec surface and has its listeners detached
                    // before release, so no further callbacks reach this object.
                    mDecoder.switchSelfSurface();
                    mDecoder.setVideoDecodeListner(null);
                    mDecoder.setAudioDecodeListner(null);
                    mDecoder.release();
                    mDecoder = null;
                    currentTotalMs = 0L;
                }
                break;
            case 1:
            case 2:
                if (currentAudioDecodeDone && currentVideoDecodeDone) {
                    mDecoder.switchSelfSurface();
                    mDecoder.setVideoDecodeListner(null);
                    mDecoder.setAudioDecodeListner(null);
                    mDecoder.release();
                    mDecoder = null;
                    currentTotalMs = 0L;
                }
                break;
        }
        long costTime = System.currentTimeMillis() - nowMs;
        Log.i("DecodeEncode", "release current decoder currentAudioDecodeDone:" + currentAudioDecodeDone + "   currentVideoDecodeDone:" + currentVideoDecodeDone + " cost time:" + costTime + "ms");
    }



    private void initCurrentDecoder() {
        long nowMs = System.currentTimeMillis();
        // Audio decoding stays enabled even when the clip is muted, so muted clips still produce
        // zero-filled frames.
        mDecoder.setEncodePlayAudio(true);
        isCurrentDecoderMute = !mDecoder.getOriginPlayAudio();
        mDecoder.setAudioDecodeListner(audioListner);
        // Resetting the flags and the audio clock lets the same two listeners serve each decoder
        // in turn.
        currentAudioDecodeDone = false;
        currentVideoDecodeDone = false;
        currentAudioTimestampMs = 0;
        // The audio cut-off comes from the video core's effective duration, so audio running past
        // that length is dropped.
        currentTotalMs = mDecoder.getEffecfMsByVideoCore();
        mDecoder.setSurface(codecSurface.getmOutputSurface());
        // Gradual frame-rate change in and out is turned on only when the target rate differs from
        // the source rate.
        if (mDecoder.videoCore.getTargetFrameRate() != mDecoder.videoCore.getOriginFrameRate()) {
            mDecoder.setSlowlyChangedFrameRateIn(true);
            mDecoder.setSlowlyChangedFrameRateOut(true);
        }
        // The video listener is attached last, after the output surface is set.
        mDecoder.setVideoDecodeListner(videoListner);
        long costTime = System.currentTimeMillis() - nowMs;
        Log.i("DecodeEncode", "init current decoder cost time:" + costTime + "ms");
    }

    /**
     * audioStatus 0 needs only video finished, while 1 to 3 need both streams; any other value
     * frees nothing.
     */
    public void stop() {
        Log.i("DecodeEncode", "stop encoder videoEncodeDone:" + videoEncodeDone + " audioEncodeDone:" + audioEncodeDone);
        switch (audioStatus) {
            case 0:
                if (videoEncodeDone) {
                    release();
                }
                break;
            case 1:
            case 2:
            case 3:
                if (videoEncodeDone&&audioEncodeDone) {
                    release();
                }
                break;
        }
    }

    /**
     * Frees the codec surface, music task, music data and recorder task, setting each to null so
     * repeat calls skip them; the current decoder and the encoder are not touched here.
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
     * Runs the same checks as stop(), but is called from the audio completion path and leads to
     * onRelease.
     */
    private void onStop() {
        Log.i("DecodeEncode", "stop encoder videoEncodeDone:" + videoEncodeDone + " audioEncodeDone:" + audioEncodeDone);
        switch (audioStatus) {
            case 0:
                if (videoEncodeDone) {
                    onRelease();
                }
                break;
            case 1:
            case 2:
            case 3:
                if (videoEncodeDone&&audioEncodeDone) {
                    onRelease();
                }
                break;
        }
    }

    /**
     * Performs the same releases as release(), with the same null checks.
     */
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
     * Frees the current decoder first, then the shared resources. It then rebuilds each
     * decoderList entry as a new MediaDecoder with the same file, range, original-audio setting
     * and target frame rate, and releases the old one. An entry that throws is logged and left as
     * it was, and the encoder is cancelled last.
     */
    public void cancelEncode() {
        if (mDecoder != null) {
            // Listeners are detached before release so that no callback runs against state that is
            // being torn down.
            mDecoder.pause();
            mDecoder.setVideoDecodeListner(null);
            mDecoder.setAudioDecodeListner(null);
            mDecoder.release();
            mDecoder = null;
        }
        release();
        if (decoderList != null) {
            for (int i = 0; i < decoderList.size(); i++) {
                try {
                    MediaDecoder decoder = decoderList.get(i);
                    MediaDecoder tempDecoder = new MediaDecoder(decoder.file, decoder.startMs, decoder.endMs);
                    tempDecoder.setOriginPlayAudio(decoder.getOriginPlayAudio());
                    tempDecoder.setTargetFrameRate(decoder.videoCore.getTargetFrameRate());
                    tempDecoder.setVideoDecodeListner(null);
                    tempDecoder.setAudioDecodeListner(null);
                    decoderList.set(i, tempDecoder);
                    decoder.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (mEncoder != null) {
            mEncoder.cancelEncoder();
        }
    }


}
