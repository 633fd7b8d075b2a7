/*
 * Encodes frames drawn onto a MediaCodec input Surface into AVC video and hands each compressed
 * packet to an OnCodeEncoderListener under track index 0. initVideoCodec must run first: it takes
 * rotation, output size and bit rate from a source MediaFormat, configures and starts the encoder,
 * and exposes the Surface through getInputSurface. The caller then draws a frame onto that Surface
 * and calls encoderVideo to drain the output. A final call with endOfStream true drains until the
 * end-of-stream flag, frees the codec and reports completion, and the shared isRequestStop flag
 * makes later output be dropped.
 */
package com.brilevex.atom2.squeeze;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.Surface;

import com.brilevex.atom2.filter.Rotation;
import com.brilevex.common.model.atom2.Atom2Account;

import java.nio.ByteBuffer;
import java.util.Vector;

public class CodeEncoderUtils extends Code {
    private static final String TAG = "CodeEncoderUtils";
    private static final String VIDEO_MIME = "video/avc"; //视频格式
    private static final int DEFAULT_FRAME = 25;
    /**
     * Defaults kept when the source format lacks width or height; initVideoCodec swaps the source
     * dimensions for a 90 or 270 degree angle, so these hold the upright output size.
     */
    private int videoWidth = 1920, videoHeight = 1080;

    private byte[] resultByte;

    // 视频编码相关
    private MediaCodec videoMediaCodec;
    private MediaCodec.BufferInfo videoBufferInfo;
    private ByteBuffer[] videoInputBuffers;
    private ByteBuffer[] videoOutputBuffers;
    /**
     * Created by the encoder in initVideoCodec and null before that or after a failed setup;
     * frames drawn onto it are the encoder's only input.
     */
    private Surface inputSurface;
    private MediaMuxerData videoMuxerData;
    private OnCodeEncoderListener onCodeEncoderListener;
    private ByteBuffer byteBuffer11;
    private Vector<CodeData> audioByteVector;
    /**
     * Set by initVideoCodec: 0, 90, 180 and 270 map to Rotation values, other angles give null,
     * and a missing or unreadable angle leaves the previous value in place.
     */
    private Rotation mRotation;
    // 音频编码相关
    private MediaCodec audioMediaCodec;
    private MediaMuxerData audioMuxerData;


    /**
     * Clears isRequestStop so output is accepted; the codec itself is not created until
     * initVideoCodec.
     */
    public CodeEncoderUtils(Context mContext,OnCodeEncoderListener onCodeEncoderListener) {
        this.mContext = mContext;
        this.onCodeEncoderListener = onCodeEncoderListener;
        this.isRequestStop = false;
        this.audioByteVector = new Vector<>();
    }

    /**
     * Null until initVideoCodec succeeds; the caller renders each frame here before calling
     * encoderVideo.
     */
    public Surface getInputSurface() {
        return inputSurface;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public Rotation getmRotation() {
        return mRotation;
    }
    // 初始化编码配置
    public void initVideoCodec(String MIME_TYPE, MediaFormat videoMediaFormat) {
        // Stays null when no angle can be read, which later leaves width and height unswapped.
        Integer rotation = null;
        try {
            if (videoMediaFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                rotation = videoMediaFormat.getInteger(MediaFormat.KEY_ROTATION);
            } else {
                // Without a rotation key the angle is read from the file at videoPath; a missing
                // metadata value makes parseInt throw, which the outer catch absorbs.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(videoPath);
                    rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                } finally {
                    retriever.release();
                }
            }

            if (rotation != null) {
                switch (rotation) {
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


        int bitRate = 0;
        int frameRate = 0;
        int keyFrameInterval = -1;
        int bitRateMode = -1;
        initBiteRate(MIME_TYPE);
        try {
            // A source of 1920x1080 stored at 90 degrees is encoded as 1080x1920, so the output
            // matches the upright picture.
            if (rotation != null && (rotation == 90 || rotation == 270)) {
                videoWidth = videoMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                videoHeight = videoMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            } else {
                videoHeight = videoMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
                videoWidth = videoMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            }
            // If a key is missing, the exception skips the rest of the block, so bitRate stays 0
            // and the computed fallback below applies.
            bitRate = videoMediaFormat.getInteger(MediaFormat.KEY_BIT_RATE);

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The frame rate is only logged; the encoder is always configured for 25 fps.
            frameRate = videoMediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "initVideoCodec: e.getMessage() = "+e.getMessage() );
        }

        try {
            keyFrameInterval = videoMediaFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Whatever the source says, a key frame is requested every second.
        if (keyFrameInterval != 1) {
            keyFrameInterval = 1;
        }

        try {
            // Read only for the log line; the encoder below is set to variable bit rate
            // regardless.
            bitRateMode = videoMediaFormat.getInteger(MediaFormat.KEY_BITRATE_MODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //修改这里可以控制保存本地的视频质量
        if (bitRate == 0) {
            // Fallback when the source gives no bit rate: for 1920x1080 (2,073,600 pixels), a
            // maximum of 20,736,000 and quality 2, ratio is 10 and desconte is about 2*2*0.1*10 =
            // 4. scoreRatio is then 6 and halves to 3, giving about 6,220,800 bit/s, while quality
            // 0 gives 10*3/5 = 6, about 12,441,600 bit/s.
            int quality = Atom2Account.getInstance().userInfo.camera2Parameters.getVideoQuality();
            double ratio = (Atom2Account.getInstance().userInfo.camera2Parameters.getMaxVideoBitRate() / (videoWidth * videoHeight));
            double desconte = (quality * 2) * (0.1f * ratio);
            double scoreRatio = (ratio - desconte);
            Log.d(TAG, "start: quality1111 = " + scoreRatio);
            if (quality == 0) {
                scoreRatio = scoreRatio * 3;
                scoreRatio = scoreRatio / 5;
            } else {
                scoreRatio = scoreRatio / 2;
            }
            // The clamp keeps the rate at no less than one bit per pixel per second, even when a
            // high quality makes desconte larger than ratio.
            if (scoreRatio < 1) {
                scoreRatio = 1;
            }
            bitRate = (int) ((videoWidth * videoHeight) * scoreRatio);
        }

        try {
            videoMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            Log.d(TAG, "initVideoCodec: height = "+videoHeight+" , width = "+videoWidth+" , bitrate = "+bitRate+ " , mime = "+MIME_TYPE+" , degress = "+rotation
            + " , keyFrameInterval = "+keyFrameInterval+ " , frame = "+frameRate+" , biteRateMode = "+bitRateMode);
            // The Surface color format tells the codec that its input comes from
            // createInputSurface rather than from byte buffers.
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
            // Set some required properties. The media codec may fail if these aren't defined.
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
            mediaFormat.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            videoMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // createInputSurface must come after configure and before start; the surface belongs
            // to this codec and is released with it.
            inputSurface = videoMediaCodec.createInputSurface();
            videoBufferInfo = new MediaCodec.BufferInfo();

            videoMediaCodec.start();
            videoInputBuffers = videoMediaCodec.getInputBuffers();
            videoOutputBuffers = videoMediaCodec.getOutputBuffers();
            Log.d(TAG, "initVideoCodec: video start ");
            // Reset only on success, so a codec stopped by an earlier stream accepts output again.
            isRequestStop = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Clearing both fields on failure makes the next encoderVideo call report completion
            // at once instead of using a half-built codec.
            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }
            if (videoMediaCodec != null) {
                videoMediaCodec.release();
                videoMediaCodec = null;
            }
        }
    }

    /**
     * Each call drains at most one encoded frame and then returns, so it is meant to be called
     * once per submitted frame. At end of stream it drains until the encoder finishes.
     */
    public void encoderVideo(boolean endOfStream, long presentationTimeStampUs) {

        try {
            // With no codec the stream counts as finished, and the listener hears completion for
            // track 0 straight away.
            if (videoMediaCodec == null) {
                isRequestStop = true;

                if (onCodeEncoderListener != null) {
                    onCodeEncoderListener.onEncoderCompleted(0);
                    return;
                }
            } else {
                if (endOfStream) {
                    // With surface input, end of stream is signalled on the codec rather than by
                    // queueing a flagged buffer.
                    videoMediaCodec.signalEndOfInputStream();
                }
            }
            while (true) {
                // Waits up to 10 ms (10000 µs) for output.
                int outputBufferIndex = videoMediaCodec.dequeueOutputBuffer(videoBufferInfo, 10000L);//得到了可用的输出buffer的索引
                if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Log.w(TAG, "encoderVideo video encoder try agin later");
                    // At end of stream, polling goes on until the flagged buffer appears;
                    // otherwise nothing is ready yet and the call returns.
                    if (endOfStream) {
                        continue;
                    }
                    break;
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // This format carries the codec-specific data, so the listener can add track 0
                    // before any frame arrives. The loop continues, so the first frame may be
                    // drained in the same call.
                    if (onCodeEncoderListener != null) {
                        onCodeEncoderListener.onEncoderTrackReady(0, videoMediaCodec.getOutputFormat());
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // Indices from dequeueOutputBuffer refer to the refreshed array, so it must be
                    // reloaded before any buffer is read.
                    videoOutputBuffers = videoMediaCodec.getOutputBuffers();
                    if (!endOfStream) {
                        break;
                    }
                } else {
                    // Once stopped, output goes back to the codec unread.
                    if (isRequestStop) {
                        videoMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                        break;
                    }
                    // AVC config buffers (SPS/PPS) are not sent as frames; zeroing size skips the
                    // copy, but the buffer is still released below.
                    if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        videoBufferInfo.size = 0;
                    }
                    Log.d(TAG, "encoderVideo: doOutput 222222222222");
                    if (videoBufferInfo.size != 0) {
                        ByteBuffer outputBuffer = videoOutputBuffers[outputBufferIndex];//从索引找到可用得输出buffer

                        // Only the bytes from offset to offset + size are valid packet data.
                        outputBuffer.position(videoBufferInfo.offset);
                        outputBuffer.limit(videoBufferInfo.offset + videoBufferInfo.size);

                        // A fresh copy is needed because the codec reuses this buffer once it is
                        // released.
                        byte[] resultByte = new byte[videoBufferInfo.size];
                        Log.d(TAG, "encoderVideo: resultByte.length = "+resultByte.length );
                        outputBuffer.get(resultByte);

                        // The encoder's time (the frame's source time) is kept, moved 34 ms later.
                        videoBufferInfo.presentationTimeUs += 34000;

                        // 发送视频数据
                        MediaCodec.BufferInfo audioBufferInfo1 = new MediaCodec.BufferInfo();
                        // resultByte starts at the packet's first byte, so its offset is 0.
                        audioBufferInfo1.set(0, videoBufferInfo.size, videoBufferInfo.presentationTimeUs, videoBufferInfo.flags);
                        // Track index 0 marks video for the listener.
                        videoMuxerData = new MediaMuxerData(audioBufferInfo1, 0, resultByte);

                        if (onCodeEncoderListener != null) {
                            onCodeEncoderListener.onEncoderFrame(0, videoMuxerData);
                        }
                        outputBuffer.clear();//数据取出后一定记得清空此Buffer MediaCodec是循环使用这些Buffer的，不清空下次会得到同样的数据
                    }



                    videoMediaCodec.releaseOutputBuffer(outputBufferIndex, false);//此操作一定要做，不然MediaCodec用完所有的Buffer后 将不能向外输出数据
                    // On the flagged last buffer, the codec is stopped and freed and completion is
                    // reported; a later call then finds a null codec and reports completion again.
                    if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.w(TAG, "video encoder end");
                        isRequestStop = true;
                        releaseVideoCodec();
                        if (onCodeEncoderListener != null) {
                            onCodeEncoderListener.onEncoderCompleted(0);
                        }
                        break;      // out of while
                    } else if (!endOfStream) { //继续下一轮
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Codec errors such as IllegalStateException end the call silently without setting
            // isRequestStop.
            e.printStackTrace();
        }
    }

    /**
     * Stops, then releases the codec; nulling the field makes repeat calls do nothing and sends
     * later encoderVideo calls to its null-codec branch.
     */
    private void releaseVideoCodec() {
        if (videoMediaCodec != null) {
            videoMediaCodec.stop();
            videoMediaCodec.release();
            videoMediaCodec = null;
        }
    }
}
