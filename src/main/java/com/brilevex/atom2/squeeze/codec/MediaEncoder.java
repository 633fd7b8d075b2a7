/*
 * Re-encodes the first video track of a file into a new MPEG-4 file beside it, with "-squeeze"
 * added to the name, and adds an audio track when an audio format is given. The constructor reads
 * the source video format to size a VideoEncodeCore and creates the MediaMuxer. Callers then draw
 * into the encoder surface and push frames through onVideoFrameAvailable and
 * onAudioFrameAvailable. The cores call back through EncodeCore.EncodeListner: onAddTrack
 * registers tracks, onStartMuxer starts the muxer and a writer thread once every expected track is
 * ready, and onWriteData queues samples into mixData. The writer thread drains that queue into the
 * muxer, then stops it and reports through EncoderListner once both encoders have stopped.
 */
package com.brilevex.atom2.squeeze.codec;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.atom2.Atom2AlbumItem;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Vector;

public class MediaEncoder implements EncodeCore.EncodeListner {

    private static final String SQUEEZE = "-squeeze";
    private static final String TAG = "MediaEcoder";
    /**
     * Alignment step applied to both output dimensions, not only the height.
     */
    private static final int HEIGHT_COEFFICIENT = 16;

    // the encode video width and height
    private int width = 1080;
    /**
     * Defaults kept whenever initVideoInfo cannot read a dimension key; they are still scaled and
     * rounded afterwards.
     */
    private int height = 1920;

    /**
     * Muxer track indexes. The video index is -1 and the audio index is -1 (only when audio is
     * present) until onAddTrack assigns them.
     */
    private int videoTrackIndex, audioTrackIndex;

    /**
     * Volatile because isEncodeDone is read by the writer thread started in startWriting while
     * encoder callbacks set it.
     */
    private volatile boolean  isEncodeDone, isMuxerStarted, videoEncoderDone, videoTrackReady;
    /**
     * hasAudio decides whether onStartMuxer and onEncodeDone wait for the audio track as well as
     * the video one.
     */
    private boolean hasAudio, audioEncoderDone, audioTrackReady;
    public boolean isAudioEncoding, inited;

    /**
     * media muxer
     */
    private MediaMuxer muxer;

    /**
     * all encoder data waiting for write , wait for it do a queue operation.
     */
    private Vector<MediaMuxerData> mixData;

    private VideoEncodeCore videoCore;
    private MediaExtractor mMediaExtractor;
    private MediaFormat mediaFormat;
    private String mediaMime;
    /**
     * Boxed so that a key missing from the source format leaves null, which is passed on to
     * VideoEncodeCore unchanged.
     */
    private Integer frameRate;
    private Integer frameInterval;
    private Integer bitRate;
    private StringBuilder mediaPath;

    private AudioEncodeCore audioCore;

    private EncoderListner encoderListner;

    /**
     * Running total of samples handed to the muxer; only logged.
     */
    private int count = 0;

    /**
     * hasAudio is set before the null check. The muxer is created before the extractor, so a
     * failure inside the try is undone by cancelEncoder, which also releases the muxer. The
     * extractor is released in every case, because only the track format is needed.
     */
    public MediaEncoder(Atom2AlbumItem config, MediaFormat audioFormat) throws Exception{
        Log.d(TAG, "MediaEncoder: " + audioFormat);
        hasAudio = audioFormat != null;
        if (config == null) {
            throw new IllegalArgumentException("config can't be null");
        }
        initMediaMux(createMediaPath(config.getFilePath()));
        try {
            mMediaExtractor = new MediaExtractor();
            mMediaExtractor.setDataSource(config.getFilePath());
            int trackCount = mMediaExtractor.getTrackCount();
            mediaFormat = null;
            // mediaMime is overwritten for every track examined. It holds the video MIME after the
            // loop only because the loop breaks on the first "video/" track, and the null check
            // below throws when there is none.
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = mMediaExtractor.getTrackFormat(i);
                mediaMime = format.getString(MediaFormat.KEY_MIME);
                if (mediaMime.startsWith("video/")) {
                    mediaFormat = format;
                    mMediaExtractor.selectTrack(i);
                    break;
                }
            }
            if (mediaFormat == null) {
                throw new IllegalArgumentException("mediaFormat can't be null");
            }
            initVideoInfo(mediaFormat, config.getFilePath());
            // The encoder uses the source track's MIME type, so the output keeps the same video
            // codec type.
            videoCore = new VideoEncodeCore(mediaMime, width, height, frameRate, frameInterval, bitRate);
            if (audioFormat != null) {
                audioCore = new AudioEncodeCore(audioFormat);
                audioCore.setMuxerListner(this);
                audioTrackIndex = -1;
                audioTrackReady = false;
                audioEncoderDone = false;
                isAudioEncoding = false;
            }
        } catch (Exception e) {
            cancelEncoder();
            throw e;
        } finally {
            if (mMediaExtractor != null) {
                mMediaExtractor.release();
            }
        }
        videoCore.setMuxerListner(this);

        mixData = new Vector<>();

        videoTrackIndex = -1;
        videoTrackReady = false;
        videoEncoderDone = false;
        isMuxerStarted = false;
        isEncodeDone = false;
        inited = true;
    }

    private void initMediaMux(String path) throws Exception {
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    /**
     * Rotation comes from the format, or else from the file's metadata. Each key is read in its
     * own try, so a missing key only leaves that field at its default or null. For 90 or 270
     * degrees width and height are swapped, so the output matches the displayed orientation.
     */
    private void initVideoInfo(MediaFormat mediaFormat, String filePath) {
        Integer videoRotation = null;
        try {
            if (mediaFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                videoRotation = mediaFormat.getInteger(MediaFormat.KEY_ROTATION);
            } else {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever.setDataSource(filePath);
                    videoRotation = Integer.parseInt(
                            mediaMetadataRetriever.extractMetadata(
                                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
                            )
                    );
                } finally {
                    mediaMetadataRetriever.release();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "get video rotation exception");
            e.printStackTrace();
        }
        try {
            width = (videoRotation != null && (videoRotation == 90 || videoRotation == 270)) ? mediaFormat.getInteger(MediaFormat.KEY_HEIGHT) : mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            height = (videoRotation != null && (videoRotation == 90 || videoRotation == 270)) ? mediaFormat.getInteger(MediaFormat.KEY_WIDTH) : mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            frameRate = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            frameInterval = mediaFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            bitRate = mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // scale the height by the camera coefficient, then round width and height down to a multiple of 16.
        height *= Atom2Account.getInstance().userInfo.cameraParameter.getCoefficient();
        // The compound assignment above truncates any fraction. Both sides are then rounded down
        // to a multiple of 16; for example, a source of 1920x1080 rotated 90 with a coefficient of
        // 1 gives width 1080/16=67, 67*16=1072, and height 1920.
        height /= HEIGHT_COEFFICIENT;
        height *= HEIGHT_COEFFICIENT;
        width /= HEIGHT_COEFFICIENT;
        width *= HEIGHT_COEFFICIENT;
    }

    public void setEncoderListner(EncoderListner listner) {
        encoderListner = listner;
    }

    /**
     * Reports the encoder's own dimensions, not the width and height fields computed here.
     */
    public int getVideoWidth() {
        return videoCore.mWidth;
    }

    public int getVideoHeight() {
        return videoCore.mHeight;
    }

    public Surface getEncodeSurface() {
        return videoCore.getInputSurface();
    }

    /**
     * after get encode surface, we will draw the video frames by opengl, at last give them to encoder to encode.
     * The video frame  drawn by opengl that will be draw to encoder surface; So in here we need get the media data from surface,
     * and then normalize it into the base class.
     * @param presentationTimeUs presentation time us
     * @param eos  end of stream
     * @return buffer size in this moment.
     */
    public int onVideoFrameAvailable(long presentationTimeUs, boolean eos) {
        if (mixData == null) {
            return 0;
        }

        try {
            videoCore.encodeOutputFrame(presentationTimeUs, eos);
        } catch (Exception e) {
            Log.e(TAG, "draw video frame exception");
            e.printStackTrace();
        }

        return mixData.size();
    }

    public void stopVideoEncode() {
        try {
            // End of stream is signalled with a zero timestamp.
            videoCore.encodeOutputFrame(0, true);
        } catch (Exception e) {
            Log.e(TAG, "stop video encder exception");
            e.printStackTrace();
        }
    }

    /**
     * Called only from onStartMuxer under the isMuxerStarted guard, so one writer thread runs per
     * muxer. It takes samples in FIFO order and removes the head only after writing it.
     */
    private void startWriting() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // Read before the queue: once it reads true, every sample is already queued.
                    boolean encodeDone = isEncodeDone;
                    if (mixData.size() < 1) {
                        if(encodeDone) {
                            onMuxerStop();
                            break;
                        }
                        continue;
                    }
                    MediaMuxerData data = mixData.get(0);
                    writeData(data);
                    mixData.remove(0);
                }
            }
        }).start();
    }

    public void stopAudioEncode() {
        isAudioEncoding = false;
        try {
            // A null sample with the end flag marks the end of audio input.
            audioCore.encodeOutputFrame(null, true);
        } catch (Exception e) {
            Log.e(TAG, "stop audio encoder exception");
            e.printStackTrace();
        }
    }

    public int onAudioFrameAvailable(CodecData data) {
        if (mixData == null) {
            return 0;
        }
        try {
            audioCore.encodeOutputFrame(data, false);
        } catch (Exception e) {
            Log.e(TAG, "on audio frame available exception");
            e.printStackTrace();
        }
        return mixData.size();
    }

    // dataFlag: 0 is video, 1 is audio
    @Override
    public void onStartMuxer(int dataFlag) {

        if (dataFlag == 0) {
            videoTrackReady = true;
        } else if (1 == dataFlag) {
            audioTrackReady = true;
        }

        if (hasAudio) {
            if (videoTrackReady && audioTrackReady) {

                if (muxer != null && !isMuxerStarted) {
                    muxer.start();
                    isMuxerStarted = true;
                    startWriting();
                }
            }
        } else {
            if (videoTrackReady) {

                if (muxer != null && !isMuxerStarted) {
                    muxer.start();
                    isMuxerStarted = true;
                    startWriting();
                }
            }
        }

    }

    @Override
    public void onAddTrack(MediaFormat format, int dataFlag) {
        int index = 0;
        if (muxer != null && !isMuxerStarted) {
            index = muxer.addTrack(format);
            if (1 == dataFlag) {
                audioTrackIndex = index;
            } else if (dataFlag == 0) {
                videoTrackIndex = index;
            }
        }
    }

    @Override
    public synchronized void onWriteData(MediaMuxerData data) {
        Log.i(TAG, "on write data to data queue  " + data);
        mixData.add(data);
    }

    /**
     * Flag 1 selects the audio track; any other flag falls back to the video index. A failed write
     * is only logged, and the listener is still told of progress in milliseconds, e.g. 1,500,000
     * us becomes 1500 ms.
     */
    private synchronized void writeData(MediaMuxerData data) {
        int index = videoTrackIndex;
        count++;
        Log.i(TAG, "write_sample|"+data.toString());
        if (data.dataFlag == 1) {
            index = audioTrackIndex;
        }
        Log.i(TAG, "write_sample   count = " + count);

        ByteBuffer byteBuffer = ByteBuffer.wrap(data.bufferData);
        try {
            muxer.writeSampleData(index, byteBuffer, data.bufferInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (encoderListner != null) {
            encoderListner.onFrameEncode(index == videoTrackIndex, data.bufferInfo.presentationTimeUs/1000);
        }
        byteBuffer.clear();
    }

    @Override
    public void onVideoEncodeStop() {
        Log.i(TAG, "on video encode stop");
        videoEncoderDone = true;
        videoCore.stopEncoder();
        videoCore.release();
        videoCore = null;
        onEncodeDone();
    }

    @Override
    public void onAudioEncodeStop() {
        Log.i(TAG, "on audio encode stop");
        audioEncoderDone = true;
        audioCore.stopEncoder();
        audioCore.release();
        audioCore = null;
        onEncodeDone();
    }

    /**
     * isEncodeDone is set only when every expected encoder has stopped: video alone, or video and
     * audio when hasAudio.
     */
    private void onEncodeDone() {

        Log.i(TAG, "on encode done videoEncodeDone:" + videoEncoderDone + "  audioEncodeDone:"+audioEncoderDone);

        if (hasAudio) {
            if (videoEncoderDone && audioEncoderDone) {
                isEncodeDone = true;
            }
        } else {
            if (videoEncoderDone) {
                isEncodeDone = true;
            }
        }
    }

    /**
     * Runs on the writer thread after the queue has drained. If stop or release throws, the
     * listener gets onFrameError, release is tried once more, and onEncodeCompleted is skipped, so
     * at most one of the two callbacks fires.
     */
    private void onMuxerStop() {
        boolean hasError = false;
        Log.i(TAG, "on stop muxer");
        try {
            muxer.stop();
            muxer.release();
        } catch (Exception e) {
            hasError = true;
            e.printStackTrace();
            if (encoderListner != null) {
                encoderListner.onFrameError();
            }
            try {
                muxer.release();
            } catch (Exception releaseError) {
                releaseError.printStackTrace();
            }
        }
        muxer = null;
        isMuxerStarted = false;
        if (encoderListner != null && !hasError) {
            encoderListner.onEncodeCompleted();
        }

    }

    /**
     * Each resource is released in its own try, so one failure does not keep the others from being
     * released; the references are cleared so later calls skip them.
     */
    public void cancelEncoder() {
        try {
            if (videoCore != null) {
                videoCore.stopEncoder();
                videoCore.release();
                videoCore = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (audioCore != null) {
                audioCore.stopEncoder();
                audioCore.release();
                audioCore = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (muxer != null) {
                muxer.release();
                muxer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getAudioTrackIndex() {
        return audioTrackIndex;
    }

    /**
     * Example: /dir/clip-01.mp4 becomes /dir/clip-squeeze-01.mp4, and /dir/clip01.mp4 becomes
     * /dir/clip01-squeeze.mp4. The path must contain a slash, or substring throws.
     */
    private String createMediaPath(String path) {
        mediaPath = new StringBuilder();
        String directory = path.substring(0, path.lastIndexOf("/"));
        String name = path.substring(path.lastIndexOf("/"), path.length());
        Log.d(TAG, "createMediaPath: directory = " + directory + " , name = " + name);
        mediaPath.append(directory);
        // A '-' in the file name takes priority over the extension dot as the insertion point. The
        // name keeps its leading slash, so appending it to the directory rebuilds the path.
        int markIndex = name.indexOf("-");
        if (markIndex < 0) {
            markIndex = name.lastIndexOf(".");
        }
        mediaPath.append(name.substring(0, markIndex));
        mediaPath.append(SQUEEZE);
        mediaPath.append(name.substring(markIndex, name.length()));
        File file = new File(mediaPath.toString());
        // Any earlier output at this path is removed before the muxer opens it.
        if (file.exists()) {
            file.delete();
        }
        return mediaPath.toString();
    }


    public long getAudioSampleTime() {
        return 0;
    }

    /**
     * Callbacks from writeData and onMuxerStop run on the writer thread, not on the caller's
     * thread.
     */
    public interface EncoderListner {
        void onEncodeCompleted();

        void onFrameError();

        void onFrameEncode(boolean isVideo, long presentationTimeMs);
    }

    public void prepareAudioTrack() {

    }

}
