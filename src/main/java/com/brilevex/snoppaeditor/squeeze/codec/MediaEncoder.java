/*
 * Re-encodes the video track of a source file into a new MP4 and, when an audio format is given,
 * adds an encoded audio track. The constructor reads the first video track's format and derives
 * the output size from it. It then creates a VideoEncodeCore, and an AudioEncodeCore when there is
 * audio, and registers itself as their listener. Callers draw frames into getEncodeSurface() and
 * drive the encoders through onVideoFrameAvailable/onAudioFrameAvailable. The encoders add their
 * tracks through onAddTrack, report readiness through onStartMuxer and hand samples to
 * onWriteData. Once every expected track is ready, the muxer starts and a writer thread drains the
 * shared mixData queue until both encoders have reported stop.
 */
package com.brilevex.snoppaeditor.squeeze.codec;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Surface;

import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.model.atom.m2model.ImageTime;
import com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Receives the callbacks of both encode cores; these may come from different threads, so the queue
 * and done flag below are shared state.
 */
public class MediaEncoder implements EncodeCore.EncodeListner {

    private MediaMuxer muxer;
    private static final String TAG = "MediaEcoder";

    /**
     * Defaults kept when the source format has no width or height key, because each lookup in
     * initVideoInfo catches its own exception.
     */
    private int width = 1080, height = 1920;
    /**
     * Boxed so that a key missing from the source format stays null and is passed to
     * VideoEncodeCore as null.
     */
    private Integer frameRate, frameInterval, bitRate;

    private VideoEncodeCore videoCore;
    private AudioEncodeCore audioCore;
    private int audioTrackIndex;
    private int videoTrackIndex;
    private boolean audioTrackReady;
    private boolean videoTrackReady;
    private boolean isMuxerStarted;
    /**
     * FIFO of encoded samples: filled by onWriteData and drained by the writer thread. Vector
     * gives per-call synchronization.
     */
    private Vector<MediaMuxerData> mixData;
    private boolean audioEncoderDone;
    private boolean videoEncoderDone;
    private EncoderListner encoderListner;

    private int count = 0;
    private MediaExtractor mMediaExtractor;
    private MediaFormat mediaFormat;
    /**
     * Written by the encoder stop callbacks and read by the writer thread, so it must be volatile
     * to be seen across threads.
     */
    private volatile boolean isEncodeDone;
    private StringBuilder mediaPath;
    private boolean hasAudio;
    private String mediaMime;
    public boolean inited;
    public boolean isAudioEncoding;

    private static final String SQUEEZE = "-squeeze";
    private static final int HEIGHT_COEFFICIENT = 16;

    /**
     * Preconditions: config non-null and the source file has at least one video track; otherwise
     * the constructor throws after releasing whatever it had created.
     */
    public MediaEncoder(ImageTime config, MediaFormat audioFormat) throws Exception {
        Log.d(TAG, "MediaEncoder: " + audioFormat);
        hasAudio = audioFormat != null;
        if (config == null) {
            throw new IllegalArgumentException("config can't be null");
        }
        // The muxer is created before the extractor, so a later failure must release it; the catch
        // block's cancelEncoder does that.
        initMediaMux(createMediaPath(config.getFilePath()));
        try {
            mMediaExtractor = new MediaExtractor();
            mMediaExtractor.setDataSource(config.getFilePath());

            int numTracks = mMediaExtractor.getTrackCount();
            mediaFormat = null;

            for (int i = 0; i < numTracks; i++) {
                MediaFormat format = mMediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // After the loop this holds the mime of the chosen video track, which is reused as
                // the encoder's output mime.
                mediaMime = mime;
                if (mime.startsWith("video/")) {
                    mediaFormat = format;
                    mMediaExtractor.selectTrack(i);
                    break;
                }

            }

            if (mediaFormat == null) {
                throw new IllegalArgumentException("mediaFormat can't be null");
            }

            // Sets width, height, frameRate, frameInterval and bitRate, which must be known before
            // the encoder is built on the next line.
            initVideoInfo(mediaFormat,config.getFilePath());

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
            // Releases any encoder or muxer already created, then rethrows so the caller sees the
            // original failure.
            cancelEncoder();
            throw e;
        } finally {
            // The extractor is only needed to read the format, so it is released on both success
            // and failure.
            if (mMediaExtractor != null) {
                mMediaExtractor.release();
            }
        }
        // Only reached when the try block succeeded, so videoCore is non-null here.
        videoCore.setMuxerListner(this);

        mixData = new Vector<>();
        videoTrackIndex = -1;
        videoTrackReady = false;
        videoEncoderDone = false;
        isMuxerStarted = false;

        isEncodeDone = false;

        inited = true;

    }

    /**
     * Media Mux
     *
     * @param destPath
     * @throws Exception
     */
    private void initMediaMux(String destPath) throws Exception {
        // Paths under the internal storage root are written directly. Other paths have any old
        // file deleted first. From API 26 they are opened through a content URI in "rw" mode.
        // Below 26 only the file name is kept and written under the app's external "files/Brilevex/"
        // folder.
        if (destPath.contains(SaveMediaUtils.Internal_SD_Card_Root)) {
            muxer = new MediaMuxer(destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } else {
            File oldfile = new File(destPath);
            if (oldfile.exists()) {
                SaveMediaUtils.deleteFile(oldfile);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //Android 8.0
                ParcelFileDescriptor descriptor = null;
                Uri cameraUri = SaveMediaUtils.createOutputMediaFileSAF(destPath);
                if (cameraUri != null) {
                    if (BrilevexApp.getContext() != null && BrilevexApp.getContext().getContentResolver() != null) {
                        descriptor = BrilevexApp.getContext().getContentResolver().openFileDescriptor(cameraUri, "rw");
                    }
                }
                if (descriptor == null) {
                    throw new NullPointerException("MediaMuxer = null !");
                }
                FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
                muxer = new MediaMuxer(fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } else {
                //Android 8.0 以下
                File fileDir = new File(SaveMediaUtils.External_SD_Card_Root + "/Android/data/" + BrilevexApp.getContext().getPackageName() + "/files/Brilevex/");
                if (!fileDir.exists()) {
                    if (BrilevexApp.getContext() != null && BrilevexApp.getContext().getExternalFilesDir(null) != null) {
                        BrilevexApp.getContext().getExternalFilesDir(null).getAbsolutePath();
                        fileDir.mkdirs();
                    }
                }
                String name = destPath.substring(destPath.lastIndexOf("/") + 1);
                String currentPath = SaveMediaUtils.External_SD_Card_Root + "/Android/data/" + BrilevexApp.getContext().getPackageName() + "/files/Brilevex/" + name;
                Log.e(TAG, "changepath CameraEncoderCore: currentPath ="+currentPath);
                muxer = new MediaMuxer(currentPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
        }
    }

    /**
     * Example: a track stored as 1920x1080 with rotation 90 gives width 1080 and height 1920. With
     * a coefficient of 1, height stays 1920 and width rounds down to 1072 (67 × 16).
     */
    private void initVideoInfo(MediaFormat mediaFormat, String path) {
        Integer rotation = null;
        try {
            if (mediaFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                rotation = mediaFormat.getInteger(MediaFormat.KEY_ROTATION);
            } else {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    mmr.setDataSource(path);
                    // When the metadata has no rotation, parseInt(null) throws. The catch below
                    // leaves rotation null, and the size is then taken unswapped.
                    rotation = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                } finally {
                    mmr.release();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "get video rotation exception");
            e.printStackTrace();
        }
        try {
            // A rotation of 90 or 270 means the displayed frame is the stored frame turned on its
            // side, so width and height swap.
            if (rotation != null && (rotation == 90 || rotation == 270)) {
                width = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
            } else {
                width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (rotation != null && (rotation == 90 || rotation == 270)) {
                height = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
            } else {
                height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each optional key has its own try, so one missing key doesn't stop the others from being
        // read.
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
        // Only height is scaled by the user's camera coefficient. Both dimensions are then floored
        // to a multiple of 16, e.g. 1000 becomes 992.
        height = (int) (height * AtomAcount.getInstance().userInfo.HcameraParameter.getCoefficient());
        /**
         * 强制设置为 16 的倍数
         */
        height = (height / HEIGHT_COEFFICIENT) * HEIGHT_COEFFICIENT;
        width = (width / HEIGHT_COEFFICIENT) * HEIGHT_COEFFICIENT;
    }

    /**
     * set encoder listner
     *
     * @param encoderListner
     */
    public void setEncoderListner(EncoderListner encoderListner) {
        this.encoderListner = encoderListner;
    }

    /**
     * get video width
     *
     * @return
     */
    public int getVideoWidth() {
        // Reads from videoCore, which onVideoEncodeStop sets to null; call this only while
        // encoding is still active.
        return videoCore.mWidth;
    }

    /**
     * get video height
     *
     * @return
     */
    public int getVideoHeight() {
        return videoCore.mHeight;
    }

    /**
     * Encoder surface
     */
    public Surface getEncodeSurface() {
        // Frames rendered into this surface are the input that videoCore encodes.
        return videoCore.getInputSurface();
    }

    /**
     * Frame available
     *
     * @param presentationTimeUs
     * @param endOfStream
     * @return
     */
    public int onVideoFrameAvailable(long presentationTimeUs, boolean endOfStream) {
        // The returned number is how many encoded samples are still waiting in the queue for the
        // muxer.
        if (mixData == null) {
            return 0;
        }
        try {
            videoCore.encodeOutputFrame(presentationTimeUs, endOfStream);
        } catch (Exception e) {
            Log.e(TAG, "draw video frame exception");
            e.printStackTrace();
        } finally {
            // Returning from finally yields the queue length even when encoding the frame threw.
            return mixData.size();
        }
    }

    public void stopVideoEncode() {
        try {
            // Requests end of stream from the video encoder, passing a timestamp of 0.
            videoCore.encodeOutputFrame(0, true);
        } catch (Exception e) {
            Log.e(TAG, "stop video encder exception");
            e.printStackTrace();
        }
    }

    /**
     * Started once, from onStartMuxer, after the muxer has started. It writes samples in arrival
     * order and exits only when the queue is empty and isEncodeDone has been read as true.
     */
    private void startWriting() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // Read before the queue: once it reads true, every sample is already queued.
                    boolean encodeDone = isEncodeDone;
                    if (mixData.size() < 1) {
                        if (encodeDone) {
                            onMuxerStop();
                            break;
                        }
                        continue;
                    }
                    // The sample is read, written and only then removed, so the queue size still
                    // counts it while the muxer writes it.
                    MediaMuxerData data = mixData.get(0);
                    writeData(data);
                    mixData.remove(0);
                }
            }
        }).start();
    }

    /**
     * Clears the audio flag, then asks the audio encoder to end its stream with no further data.
     */
    public void stopAudioEncode() {
        isAudioEncoding = false;
        try {
            audioCore.encodeOutputFrame(null, true);
        } catch (Exception e) {
            Log.e(TAG, "stop audio encoder exception");
            e.printStackTrace();
        }
    }


    /**
     * on audio frame available
     *
     * @param dataArray
     * @return
     */
    public int onAudioFrameAvailable(CodecData dataArray) {
        if (mixData == null) {
            return 0;
        }
        try {
            audioCore.encodeOutputFrame(dataArray, false);
        } catch (Exception e) {
            Log.e(TAG, "on audio frame available exception");
            e.printStackTrace();
        } finally {
            return mixData.size();
        }
    }

    /**
     * With audio, the muxer starts only once both tracks are ready, e.g. video ready first does
     * nothing and audio ready then starts it. isMuxerStarted prevents a second start.
     */
    @Override
    public void onStartMuxer(int type) {
        // 0 = video track, 1 = audio track
        if (type == 0) {
            videoTrackReady = true;
        } else if (1 == type) {
            audioTrackReady = true;
        }
        if (hasAudio) {
            if (videoTrackReady && audioTrackReady && muxer != null && !isMuxerStarted) {
                muxer.start();
                isMuxerStarted = true;
                startWriting();
            }
        } else {
            if (videoTrackReady && muxer != null && !isMuxerStarted) {
                muxer.start();
                isMuxerStarted = true;
                startWriting();
            }
        }

    }

    /**
     * MediaMuxer accepts addTrack only before start(), so calls after the muxer has started are
     * ignored. Type 1 is audio and 0 is video; the indices stay -1 until assigned.
     */
    @Override
    public void onAddTrack(MediaFormat mediaFormat, int type) {
        if (muxer != null && !isMuxerStarted) {
            int track = muxer.addTrack(mediaFormat);
            if (1 == type) {
                audioTrackIndex = track;
            } else if (type == 0) {
                videoTrackIndex = track;
            }
        }
    }

    @Override
    public synchronized void onWriteData(MediaMuxerData data) {
        Log.i(TAG, "on write data to data queue  " + data);
        mixData.add(data);
    }

    /**
     * Runs on the writer thread. dataFlag 1 selects the audio track and anything else the video
     * track. The listener gets milliseconds, e.g. a presentationTimeUs of 1500000 is reported as
     * 1500.
     */
    private synchronized void writeData(MediaMuxerData data) {
        count++;
        Log.i(TAG, "write_sample|" + data.toString());
        int trackIndex = (data.dataFlag == 1) ? audioTrackIndex : videoTrackIndex;
        Log.i(TAG, "write_sample   count = " + count);
        ByteBuffer byteBuffer = ByteBuffer.wrap(data.bufferData);
        try {
            muxer.writeSampleData(trackIndex, byteBuffer, data.bufferInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (encoderListner != null) {
            encoderListner.onFrameEncode(trackIndex == videoTrackIndex, data.bufferInfo.presentationTimeUs / 1000);
        }
        byteBuffer.clear();
    }


    /**
     * Frees the video encoder and sets videoCore to null; the size getters and getEncodeSurface
     * depend on it.
     */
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
     * Marks the whole encode done only when every expected encoder has stopped. The writer thread
     * then finishes the queue and stops the muxer.
     */
    private void onEncodeDone() {
        Log.i(TAG, "on encode done videoEncodeDone:" + videoEncoderDone + "  audioEncodeDone:" + audioEncoderDone);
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
     * Called on the writer thread. If stop() throws, onFrameError is reported and release is
     * retried. onEncodeCompleted is sent only when stopping succeeded.
     */
    private void onMuxerStop() {
        Log.i(TAG, "on stop muxer");
        boolean error = false;
        try {
            muxer.stop();
            muxer.release();
        } catch (Exception e) {
            error = true;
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
        if (encoderListner != null && !error) {
            encoderListner.onEncodeCompleted();
        }
    }

    /**
     * Each resource is released in its own try so that one failure doesn't skip the rest. Each
     * reference is nulled, so a repeat call does nothing.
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

    public void prepareAudioTrack() {

    }

    /**
     * Remains -1 until the audio encoder has added its track.
     */
    public int getAudioTrackIndex() {
        return audioTrackIndex;
    }

    /**
     * Inserts "-squeeze" before the first "-" of the file name, e.g. "/dir/VID-001.mp4" becomes
     * "/dir/VID-squeeze-001.mp4"; a name without "-" gets it before its extension, "/dir/VID001.mp4"
     * becomes "/dir/VID001-squeeze.mp4". The path must contain "/", or substring throws.
     */
    private String createMediaPath(String srcMedia) {
        // Also stores the result in mediaPath and deletes any existing file at that path. If the
        // name has neither "-" nor ".", markIndex is -1 and substring throws.
        mediaPath = new StringBuilder();
        String path = srcMedia.substring(0, srcMedia.lastIndexOf("/"));
        String name = srcMedia.substring(srcMedia.lastIndexOf("/"), srcMedia.length());
        Log.d(TAG, "createMediaPath: directory = " + path + " , name = " + name);
        int markIndex = name.indexOf("-") < 0 ? name.lastIndexOf(".") : name.indexOf("-");
        mediaPath.append(path).append(name.substring(0, markIndex));
        mediaPath.append(SQUEEZE);
        mediaPath.append(name.substring(markIndex, name.length()));
        File media = new File(mediaPath.toString());
        if (media.exists()) {
            media.delete();
        }
        return mediaPath.toString();
    }

    public long getAudioSampleTime() {
        return 0;
    }

    /**
     * MediaEncoder calls every method here from the writer thread, never from the thread that
     * drives encoding.
     */
    public interface EncoderListner {
        void onEncodeCompleted();

        void onFrameError();

        void onFrameEncode(boolean isVideo, long currMs);
    }
}
