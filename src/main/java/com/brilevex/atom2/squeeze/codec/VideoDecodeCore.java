/*
 * Opens the first video track of a file, reads its rotation, size, duration and frame rate, and
 * starts a MediaCodec decoder that renders into a Surface built on a new SurfaceTexture. Each step
 * pairs the base class's doInput with doOutput here. doOutput handles at most one output buffer
 * per call, renders or drops it, and on request reports its presentation time to the listener. The
 * decoder's output can be moved to an encoder's input surface and back to its own surface.
 * Original, current and target frame rates are kept apart: only the target change notifies the
 * listener.
 */
package com.brilevex.atom2.squeeze.codec;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.Surface;

import com.brilevex.atom2.filter.OpenGLUtils;
import com.brilevex.atom2.filter.Rotation;

import java.nio.ByteBuffer;

public class VideoDecodeCore extends DecodeCore {
    private static final String TAG = "VideoDecodeCore";
    private int count = 0;
    private int mWidth;
    private int mHeight;
    private Surface surface;
    private SurfaceTexture surfaceTexture;
    private Rotation mRotation;
    /**
     * Set once an output buffer carries the end-of-stream flag. Together with the base class's
     * decodeDone, it makes doOutput report completion instead of dequeuing.
     */
    private boolean decodeAllFrame;
    /**
     * Computed once in init from the starting frame rate and sent with every forced frame. Later
     * changes to currentFrameRate do not update it.
     */
    private long oringSampleTimeMs;
    private int originFrameRate;
    private int currentFrameRate;
    private int targetFrameRate;
    private boolean lastSec;

    public VideoDecodeCore(String filename, long start, long end) throws Exception {
        init(filename, start, end);
    }

    @Override
    protected void init(String filename, long start, long end)
            throws Exception {
        // Must run first: the loop below reads extractor, which this class never assigns.
        super.init(filename, start, end);
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                mFormat = format;
                trackIndex = i;
                extractor.selectTrack(trackIndex);
                break;
            }
        }
        // Reached when no track's MIME type starts with "video/".
        if (mFormat == null) {
            throw new NullPointerException("can't find video track");
        }

        try {
            Integer degress = null;
            // Rotation comes from the format if present, otherwise from file metadata. parseInt
            // throws on a missing or non-numeric value; the catch below logs it and leaves
            // mRotation unchanged.
            if (mFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                degress = mFormat.getInteger(MediaFormat.KEY_ROTATION);
            } else {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever.setDataSource(filename);
                    degress = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                } finally {
                    mediaMetadataRetriever.release();
                }
            }
            Log.d(TAG, "init: degress = " + degress);
            if (degress != null) {
                // For example 90 maps to ROTATION_90, while any other value, such as 45, leaves
                // mRotation null.
                switch (degress) {
                    case 0:
                        mRotation = Rotation.NORMAL;
                        break;
                    case 90:
                        mRotation = Rotation.ROTATION_90;
                        break;
                    case 180:
                        mRotation = Rotation.ROTATION_180;
                        break;
                    case 270:
                        mRotation = Rotation.ROTATION_270;
                        break;
                    default:
                        mRotation = null;
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "get video rotation exception");
            e.printStackTrace();
        }

        mWidth = mFormat.getInteger(MediaFormat.KEY_WIDTH);
        mHeight = mFormat.getInteger(MediaFormat.KEY_HEIGHT);
        // getInteger throws when the format lacks a frame rate, and that escapes init because it
        // is outside the try.
        originFrameRate = mFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        // The format gives microseconds, for example 12,345,678 µs becomes 12,345 ms.
        durationMs = mFormat.getLong(MediaFormat.KEY_DURATION) / 1000;
        // A negative end selects the whole file; otherwise endMs stays as the base class left it.
        if (end < 0) {
            endMs = durationMs;
        }
        // A reported rate of 0 or below falls back to 25.
        if(originFrameRate<1){
            originFrameRate = 25;
        }
        currentFrameRate = originFrameRate;
        targetFrameRate = originFrameRate;
        oringSampleTimeMs = getVideoSampleIntervalMs(currentFrameRate);
        decoder = MediaCodec.createDecoderByType(mime);
        // Frames released with render set to true are drawn to this surface until the output
        // surface is switched.
        int textureId = OpenGLUtils.createTextureObj();
        surfaceTexture = new SurfaceTexture(textureId);
        surface = new Surface(surfaceTexture);
        decoder.configure(mFormat, surface, null, 0);
        decoder.start();
        // Legacy buffer arrays, refreshed in doOutput when the codec reports
        // INFO_OUTPUT_BUFFERS_CHANGED.
        inputBufs = decoder.getInputBuffers();
        outputBufs = decoder.getOutputBuffers();
        lastSec = false;
        inited = true;
        decodeAllFrame = false;
        // Runs after inited is set, with the codec already started.
        seekTo(currentMs);
    }

    /**
     * Only the target changes; currentFrameRate and oringSampleTimeMs keep their values.
     */
    public void setTargetFrameRate(int targetFrameRate) {
        this.targetFrameRate = targetFrameRate;
        if(decoderListner!=null){
            decoderListner.onVideoTargetFrameRateChanged(this.targetFrameRate);
        }
    }

    /**
     * Moves rendering back to the decoder's own surface, for example after setOutputSurface
     * pointed it at an encoder.
     */
    public void switchSelfSurface() {
        if (decoder != null) {
            decoder.setOutputSurface(surface);
        }
    }

    /**
     * Unlike switchSelfSurface there is no null check, so this must be called between init and
     * release.
     */
    public void setOutputSurface(Surface encodersurface) {
        decoder.setOutputSurface(encodersurface);
    }

    public int getOriginFrameRate() {
        return originFrameRate;
    }

    public int getCurrentFrameRate() {
        return currentFrameRate;
    }

    public void setCurrentFrameRate(int currentFrameRate) {
        this.currentFrameRate = currentFrameRate;
    }

    /**
     * No bounds: 30 with a step of -5 gives 25, and repeated steps can go below 1.
     */
    public void incOrDecFrameRate(int step) {
        this.currentFrameRate += step;
    }

    public int getTargetFrameRate() {
        return targetFrameRate;
    }

    /**
     * One dequeue with a 10 ms (10000 µs) timeout. cleardst is passed as the render flag, and
     * force decides whether the listener gets the frame.
     */
    public void doOutput(boolean force, boolean cleardst, boolean flag) {
        try {
            // Every call after the end is reached notifies onDecodeCompleted again.
            if(decoder == null || (decodeDone&&decodeAllFrame) ){
                Log.w(TAG, "video decode output decode done");
                if(decoderListner!=null){
                    decoderListner.onDecodeCompleted();
                }
                return;
            }
            int res = decoder.dequeueOutputBuffer(bufferInfo, 10000L);
            if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                outputBufs = decoder.getOutputBuffers();
                inputBufs = decoder.getInputBuffers();
            } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                    || res == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no frame available yet
            } else if (bufferInfo.size < 1) {
                // Empty buffers are handed back without rendering.
                decoder.releaseOutputBuffer(res,false);
            } else {
                ByteBuffer buffer = outputBufs[res];
                // The buffer is released, and rendered when cleardst is true, before the listener
                // hears of it.
                decoder.releaseOutputBuffer(res, cleardst);
                if(force){
                    getVideoSampleIntervalMs(currentFrameRate);
                    count ++;
                    // decoderListner is not null-checked on this path, so forced output needs a
                    // listener.
                    decoderListner.onFrameDecoded(new CodecData(null,bufferInfo.presentationTimeUs,-1,-1,-1,oringSampleTimeMs));
                }
            }
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                Log.v(TAG, "VideoThread buffer stream end");
                decodeAllFrame = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "do output decode exception");
            e.printStackTrace();
        }
    }

    public int getmWidth() {
        return mWidth;
    }

    public int getmHeight() {
        return mHeight;
    }

    public Rotation getmRotation() {
        return mRotation;
    }

    public void setmRotation(Rotation rotation) {
        mRotation = rotation;
    }

    /**
     * One input step then one output step, so callers loop on this to advance through the stream.
     */
    public void extractFrame(boolean cacheData, boolean force, boolean cleardst, boolean flag) {
        doInput(cacheData);
        doOutput(force, cleardst, flag);
    }

    /**
     * After the seek, one input and one output step run with rendering on and no listener report.
     */
    public void dragTo(long target) {
        seekTo(target);
        doDrag();
    }

    private void doDrag() {
        doInput(false);
        doOutput(false, true, true);
    }

    @Override
    public void reset() {
        super.reset();
        lastSec = false;
        // Clears the end flag so doOutput stops reporting completion.
        decodeAllFrame = false;
    }

    /**
     * Frees the decoder, extractor, surface and texture in that order. An exception stops the
     * remaining steps, and the flags below are then not reset.
     */
    public void release() {
        Log.d(TAG, "release: ");
        try {
            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            if (surface != null) {
                surface.release();
                surface = null;
            }
            if (surfaceTexture != null) {
                surfaceTexture.release();
                surfaceTexture = null;
            }
            inited = false;
            lastSec = false;
            decodeDone = false;
        }catch (Exception e){
            Log.e(TAG, "release video decoder exception");
            e.printStackTrace();
        }
    }
}
