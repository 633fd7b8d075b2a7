/*
 * Configures a surface-input encoder for the given MIME type with width, height, frame rate,
 * I-frame interval and a bitrate clamped to the first matching encoder's supported range, then
 * starts it. Callers draw frames into getInputSurface and call encodeOutputFrame to drain output.
 * encodeOutputFrame adds the track and starts the muxer on the first format change, then passes
 * each packet to the listener as a new byte array stamped with a caller-supplied timestamp.
 * stopEncoder and release end the codec as separate steps.
 */
package com.brilevex.atom2.squeeze.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import com.brilevex.common.model.atom2.Atom2Account;

import java.nio.ByteBuffer;

public class VideoEncodeCore extends EncodeCore {
    public int mWidth;
    public int mHeight;
    private int mFrameRate = 30;
    /**
     * Used as MediaFormat.KEY_I_FRAME_INTERVAL, which is in seconds.
     */
    private int keyFrameInterval = 1;
    private MediaCodec.BufferInfo bufferInfo;
    private Surface inputSurface;
    private MediaCodec encoder;
    private ByteBuffer[] outputBufs;

    /**
     * Set false here and not changed elsewhere in this class.
     */
    public boolean isMuxerReady;
    /**
     * Set on the first format change; a second change throws.
     */
    public boolean isVideoTrackReady;
    private int maxVideoBitRate;
    private int minVideoBitRate;
    private int biteRate;
    private static final String VIDEO_MIME = "video/avc"; // h.264 avc
    /**
     * Timestamp of the last packet written, the base for packets drained after end of stream.
     */
    private long videoSmapleTimestampUs;

    public VideoEncodeCore(String mime, int width, int height, Integer fps,Integer KeyFrame,Integer bitrate) throws Exception{
        mWidth = width;
        mHeight = height;
        if(fps!=null){
            mFrameRate = fps;
        }
        if(KeyFrame!=null){
            keyFrameInterval = KeyFrame;
        }
        // Must run before clamping, since it fills minVideoBitRate and maxVideoBitRate.
        initBiteRate(mime);
        if(bitrate == null){
            biteRate = maxVideoBitRate;
        }else {
            // For example, with a range of 64,000 to 10,000,000, a request of 20,000,000 gives
            // 10,000,000 and 32,000 gives 64,000. If no range was found, both bounds are 0.
            if(bitrate<minVideoBitRate){
                biteRate = minVideoBitRate;
            }else if(bitrate>maxVideoBitRate){
                biteRate = maxVideoBitRate;
            }else {
                biteRate = bitrate;
            }
        }
        MediaFormat format = createVideoFormat(mime);
        encoder = MediaCodec.createEncoderByType(mime);
        // The input surface must be created after configure and before start, as MediaCodec
        // requires.
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        bufferInfo = new MediaCodec.BufferInfo();
        encoder.start();
        outputBufs = encoder.getOutputBuffers();
        isVideoTrackReady = false;
        isMuxerReady = false;
        videoSmapleTimestampUs = 0;
    }

    /**
     * Reads biteRate, mFrameRate and keyFrameInterval, so the constructor calls it only after they
     * are set.
     */
    public MediaFormat createVideoFormat(String mime){
        MediaFormat format = MediaFormat.createVideoFormat(mime,mWidth,mHeight);
        Log.d("EncodeCore", "createVideoFormat: "+biteRate+" , "+mFrameRate+" , "+keyFrameInterval+" , "+mWidth+" , "+mHeight);
        // Tells the codec its input arrives through a Surface rather than byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE,biteRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
        // The bitrate mode comes from the account singleton, whose userInfo and camera parameters
        // must be non-null here.
        format.setInteger(MediaFormat.KEY_BITRATE_MODE, Atom2Account.getInstance().userInfo.camera2Parameters.getBitrateMode());
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        return format;
    }

    public Surface getInputSurface(){
        return inputSurface;
    }


    /**
     * The loop stops at the first encoder listing the MIME type. If none matches, or it has no
     * bitrate range, both bounds keep their previous values.
     */
    private void initBiteRate(String mime){
        MediaCodecInfo mediaCodecInfo = null;
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs && mediaCodecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            boolean isFound = false;
            for (String type : info.getSupportedTypes()) {
                if (type.equals(mime)) {
                    System.out.println("found");
                    isFound = true;
                    break;
                }
            }
            if (isFound) {
                mediaCodecInfo = info;
            }
        }
        if (mediaCodecInfo == null) {
            return;
        }
        MediaCodecInfo.CodecCapabilities capabilities =
                mediaCodecInfo.getCapabilitiesForType(mime);
        MediaCodecInfo.VideoCapabilities videoCapabilities=
                capabilities.getVideoCapabilities();
        Range<Integer> bitRateRange = videoCapabilities.getBitrateRange();
        if(bitRateRange == null){
            return;
        }
        Log.d("EncodeCore", "getSupportColorFormat: range : "+ bitRateRange.toString());
        minVideoBitRate = bitRateRange.getLower();
        maxVideoBitRate = bitRateRange.getUpper();
    }

    /**
     * Returns after one output buffer, or after one timeout when not at end of stream. Format and
     * buffer changes loop again. With endOfStream it drains until the end-of-stream buffer.
     */
    public void encodeOutputFrame(long timestamp ,boolean endOfStream ) throws Exception{
        if(endOfStream){
            encoder.signalEndOfInputStream();
        }
        while (true) {
            // Waits up to 10 ms (10000 µs) per dequeue.
            int res = encoder.dequeueOutputBuffer(bufferInfo,10000L);
            if(res == MediaCodec.INFO_TRY_AGAIN_LATER){
                Log.i("EncodeCore", "on video encode try agin later");
                // While draining for end of stream it keeps polling; otherwise it falls through to
                // the return below after one timeout.
                if(endOfStream){
                    continue;
                }
            }else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                Log.i("EncodeCore", "on video encode format change");
                if(isVideoTrackReady){
                    throw new IllegalStateException("video output format change twice");
                }
                MediaFormat mediaFormat = encoder.getOutputFormat();
                isVideoTrackReady = true;
                //start muxer
                encodeListner.onAddTrack(mediaFormat,0);
                encodeListner.onStartMuxer(0);
                continue;
            }else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED){
                Log.i("EncodeCore", "on video encode buffer change");
                outputBufs = encoder.getOutputBuffers();
                continue;
            }else if(res<0){
                Log.w("EncodeCore", "unexpect output index:"+res);
                continue;
            }else{
                //write output data
                if((bufferInfo.flags&MediaCodec.BUFFER_FLAG_CODEC_CONFIG)!=0){
                    // Codec-config buffers hold the stream's parameter sets, which reach the muxer
                    // through the output format given to onAddTrack, so they are not written as
                    // samples.
                    bufferInfo.size = 0;
                }
                if(bufferInfo.size!=0){
                    ByteBuffer buffer = outputBufs[res];
                    Log.d("EncodeCore", "encodeOutputFrame: "+bufferInfo.size+" , "+buffer.limit());
                    buffer.position(bufferInfo.offset);
                    buffer.limit(bufferInfo.offset+bufferInfo.size);
                    byte[] data = new byte[bufferInfo.size];
                    buffer.get(data);
                    // The encoder timestamp is replaced by the caller's timestamp. Frames drained
                    // after the end of stream come one frame interval after the previous one.
                    if(endOfStream){
                        // Math.max guards against a zero frame rate. At 30 fps each drained packet
                        // is 33,333 µs after the last, for example 1,000,000 then 1,033,333.
                        timestamp = videoSmapleTimestampUs + 1000000L / Math.max(mFrameRate, 1);
                    }
                    videoSmapleTimestampUs = timestamp;
                    bufferInfo.presentationTimeUs = timestamp;
                    // A copy is passed on because bufferInfo is reused by the next dequeue. The
                    // data array starts at the packet's first byte, so its offset is 0.
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    info.set(0,bufferInfo.size,bufferInfo.presentationTimeUs,bufferInfo.flags);
                    encodeListner.onWriteData(new MediaMuxerData(info,0,data));
                    // Resets the position and limit set above before the buffer returns to the
                    // codec.
                    buffer.clear();
                }
                //release output buffer
                encoder.releaseOutputBuffer(res, false);
                // At end of stream the rest is drained, and the listener told once the end arrives.
                if((bufferInfo.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0){
                    if(encodeListner!=null){
                        encodeListner.onVideoEncodeStop();
                    }
                    return;
                }
                if(endOfStream){
                    continue;
                }
            }
            // Reached after one timeout without end of stream, or after one output buffer.
            return;
        }
    }

    /**
     * Stops the codec but does not release it, and release below does not call stop.
     */
    public void stopEncoder(){
        if(encoder !=null){
            encoder.stop();
        }
    }

    public void release(){
        try {
            if(encoder!=null){
                encoder.release();
                encoder = null;
            }
            if(inputSurface!=null){
                inputSurface.release();
                inputSurface = null;
            }
        }catch (Exception e){
            Log.e("EncodeCore", "release video encoder exception:"+e.getMessage());
            e.printStackTrace();
        }
    }
}
