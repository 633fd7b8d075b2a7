/*
 * Decodes the first video track of a file into a Surface backed by its own SurfaceTexture, or into
 * a surface the caller supplies, and reports each decoded frame's timing to the listener. It
 * builds on DecodeCore, whose extractor, decoder, buffers, seek positions and listener it uses.
 * init selects the track, reads rotation, size, frame rate and duration, configures and starts the
 * decoder, then seeks to the start position. Each extractFrame call feeds input once and tries to
 * take one output buffer. dragTo seeks and renders without emitting frames. release frees the
 * decoder, extractor, surface and texture.
 */
package com.brilevex.snoppaeditor.squeeze.codec;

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

    /**
     * The source frame rate, replaced by 25 when the format gives a value below 1.
     */
    private int originFrameRate;

    /**
     * currentFrameRate is adjusted by callers; targetFrameRate is set through setTargetFrameRate,
     * which also notifies the listener.
     */
    private int currentFrameRate;
    private int targetFrameRate;

    private int mWidth;
    private int mHeight;
    private Rotation mRotation;

    private Surface surface;
    private SurfaceTexture surfaceTexture;

    private boolean lastSec;
    /**
     * Set when an output buffer carries the end-of-stream flag. Together with decodeDone it makes
     * doOutput report completion.
     */
    private boolean decodeAllFrame;
    /**
     * Frame interval at the original rate, computed once in init and attached to every emitted
     * frame.
     */
    private long oringSampleTimeMs;

    private int count = 0;


    public VideoDecodeCore(String path, long seekStartMs, long seekEndMs) throws Exception {
        init(path, seekStartMs, seekEndMs);
    }

    /**
     * super.init must run first, because it provides the extractor and the positions used below.
     * Throws NullPointerException when the file has no video track.
     */
    @Override
    protected void init(String path, long seekStartMs, long seekEndMs) throws Exception {
        super.init(path, seekStartMs, seekEndMs);
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                mFormat = format;
                trackIndex = i;
                extractor.selectTrack(i);
                break;
            }
        }
        if (mFormat == null) {
            throw new NullPointerException("can't find video track");
        }
        try {
            Integer degress;
            // "rotation-degrees" is the value of MediaFormat.KEY_ROTATION, so this checks the same
            // key that is read next.
            if (mFormat.containsKey("rotation-degrees")) {
                degress = mFormat.getInteger(MediaFormat.KEY_ROTATION);
            } else {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    // parseInt(null) throws when the metadata has no rotation. The catch below
                    // logs it, and mRotation stays unset.
                    degress = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                } finally {
                    retriever.release();
                }
            }
            Log.d(TAG, "init: degress = " + degress);
            // Values other than 0, 90, 180 and 270 leave mRotation null.
            if (degress != null) {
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

        // These lookups are outside any try, so a missing width, height, frame rate or duration
        // makes init, and so the constructor, throw.
        mWidth = mFormat.getInteger(MediaFormat.KEY_WIDTH);
        mHeight = mFormat.getInteger(MediaFormat.KEY_HEIGHT);
        originFrameRate = mFormat.getInteger(MediaFormat.KEY_FRAME_RATE);    //帧率
        // Microseconds to milliseconds, e.g. 12345678 becomes 12345.
        durationMs = mFormat.getLong(MediaFormat.KEY_DURATION) / 1000;

        // A negative end position means decode to the end of the track.
        if (seekEndMs < 0) {
            endMs = durationMs;
        }
        if (originFrameRate < 1) {
            originFrameRate = 25;
        }
        currentFrameRate = originFrameRate;
        targetFrameRate = originFrameRate;

        oringSampleTimeMs = getVideoSampleIntervalMs(currentFrameRate);
        decoder = MediaCodec.createDecoderByType(mime);
        int textureId = OpenGLUtils.createTextureObj();
        surfaceTexture = new SurfaceTexture(textureId);
        surface = new Surface(surfaceTexture);

        // With a surface configured, decoded frames are rendered to it instead of being read as
        // bytes.
        decoder.configure(mFormat, surface, null, 0);
        decoder.start();

        // These buffer arrays are refreshed in doOutput whenever the codec reports
        // INFO_OUTPUT_BUFFERS_CHANGED.
        inputBufs = decoder.getInputBuffers();
        outputBufs = decoder.getOutputBuffers();
        lastSec = false;
        inited = true;
        decodeAllFrame = false;
        // Positions the extractor at currentMs, the start position set up by super.init.
        seekTo(currentMs);
    }

    public void setTargetFrameRate(int targetFrameRate) {
        this.targetFrameRate = targetFrameRate;
        if (decoderListner != null) {
            decoderListner.onVideoTargetFrameRateChanged(targetFrameRate);
        }
    }

    /**
     * Switches rendering back to the internal surface. MediaCodec.setOutputSurface works only on a
     * decoder configured with a surface.
     */
    public void switchSelfSurface() {
        if (decoder != null) {
            decoder.setOutputSurface(surface);
        }
    }

    public void setOutputSurface(Surface surface) {
        decoder.setOutputSurface(surface);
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
     * Adds the signed step, e.g. 30 with -5 gives 25.
     */
    public void incOrDecFrameRate(int incOrDec) {
        this.currentFrameRate += incOrDec;
    }

    public int getTargetFrameRate() {
        return targetFrameRate;
    }

    /**
     * decodeOutput
     */
    public void doOutput(boolean isEmitFrame, boolean isRender, boolean recorderIsFrame) {
        try {
            // Once the end has been decoded and every output drained, each further call reports
            // completion again and returns.
            if (decoder == null || (decodeDone == true && decodeAllFrame)) {
                Log.w(TAG, "video decode output decode done");
                if (decoderListner != null) {
                    decoderListner.onDecodeCompleted();
                }
                return;
            }
            int outputBufIndex = decoder.dequeueOutputBuffer(bufferInfo, 10000); //10ms
            switch (outputBufIndex) {
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    outputBufs = decoder.getOutputBuffers();
                    inputBufs = decoder.getInputBuffers();
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    break;
                default:
                    if (bufferInfo.size >= 1) {
                        ByteBuffer outputBuf = outputBufs[outputBufIndex];
                        decoder.releaseOutputBuffer(outputBufIndex, isRender);
                        if (isEmitFrame) {
                            getVideoSampleIntervalMs(currentFrameRate);
                            count ++;
                            decoderListner.onFrameDecoded(new CodecData(null, bufferInfo.presentationTimeUs, -1, -1, -1, oringSampleTimeMs));
                        }
                    } else {
                        decoder.releaseOutputBuffer(outputBufIndex, false);
                    }
                    break;
            }
            // Checked after every dequeue result, so bufferInfo holds the last filled buffer's
            // flags.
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

    public void setmRotation(Rotation mRotation) {
        this.mRotation = mRotation;
    }

    /**
     * Feeds input once, then tries to take one output, in that order, so each call advances the
     * pipeline by at most one step on each side.
     */
    public void extractFrame(boolean isFeedInput, boolean isEmitFrame, boolean isRender, boolean recorderIsFrame) {
        doInput(isFeedInput);
        doOutput(isEmitFrame, isRender, recorderIsFrame);
    }

    /**
     * Renders what follows the new position without reporting frames to the listener.
     */
    public void dragTo(long dragMs) {
        seekTo(dragMs);
        doDrag();
    }

    private void doDrag() {
        doInput(false);
        doOutput(false, true, true);
    }

    /**
     * Clears the end-of-output flags along with the base state, so doOutput can decode again.
     */
    @Override
    public void reset() {
        super.reset();
        lastSec = false;
        decodeAllFrame = false;
    }

    /**
     * The decoder is stopped before the surface and texture it renders into are released. Every
     * step shares one try, so an exception skips the steps after it.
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
        } catch (Exception e) {
            Log.e(TAG, "release video decoder exception");
            e.printStackTrace();
        }
    }

}
