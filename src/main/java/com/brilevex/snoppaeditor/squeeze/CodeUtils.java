/*
 * Re-encodes one MP4, or a queue of them, into new files whose names carry a "-squeeze" marker,
 * one clip after another, and reports start, progress, completion and errors through an
 * OnCodeListener. initCode checks the inputs, sums their durations and calls prepareCode.
 * prepareCode sets up the video encoder, an EGL surface that draws onto the encoder's input
 * surface, and a decoder that renders into that surface. startCode then opens the MediaMuxer and
 * starts the decoder and a watchdog thread. Encoded video samples and decoder audio samples share
 * one queue, which MediaDataThread writes to the muxer before completedCallback moves to the next
 * queued clip.
 */
package com.brilevex.snoppaeditor.squeeze;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom.m2model.ImageTime;
import com.brilevex.common.utils.FileUtil;
import com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Vector;

public class CodeUtils extends Code {
    private static final String TAG = "CodeUtils";
    private Context mContext;

    private MediaExtractor mMediaExtractor;
    private MediaMuxer mediaMuxer;
    private MediaCodec videoMediaCodec, audioMediaCodec;
    private CodeEncoderUtils codeEncoderUtils;
    private CodeDecoderUtils codeDecoderUtils;
    private int videoTrack;
    private int audioTrack;
    private boolean isVideoTrackReady, isAudioTrackReady, isStartMuxer;
    private MediaDataThread mMediaDataThread;
    private TimeOutThread mTimeOutThread;
    /**
     * Clips still waiting after the current one. Its size is the count passed to every listener
     * callback, so it is 0 while the last or only clip runs.
     */
    private Vector<ImageTime> codePathVector;
    private ImageTime currentImageTime;
    private String currentPath;
    private Toast mToast;
    /**
     * Bridge between the decoder and the encoder: the decoder renders into its output surface, and
     * each frame is redrawn onto the encoder's input surface. It is rebuilt for each clip by
     * createCodecSurface and released by stopCode.
     */
    private EglCodecOutputSurface codecSurface;
    private long textureTimestampNs;
    // video total : codeDuration
    private long codeDuration, codeCurrentVideoTime, codeCurrentAudioTime, codeCurrentTime;
    // 视频剪辑结束状态 true结束 false未结束
    private boolean videoEnd, audioEnd;

    /**
     * Highest percentage reported so far, from 0 to 100 with two decimals. It never decreases, so
     * a sample with an earlier time leaves the reported value unchanged.
     */
    private double codeProgress;
    private double tempProgress;

    private boolean isAudioEOS;
    private boolean isVieoEOS;
    /**
     * Set by stopCode once the clip ends. MediaDataThread then writes whatever is left in the
     * queue and exits. When isPlaying is false, both the writer and the watchdog countdown pause.
     */
    private boolean isRequestStop;
    private boolean isPlaying;
    /**
     * Guards the queue adds, the muxer track add on encoder track-ready, and the videoEnd/audioEnd
     * check that decides when stopCode runs.
     */
    private final Object codeLock = new Object();
    /**
     * Queue shared by the encoder callback (video) and the decoder callback (audio), drained in
     * order by MediaDataThread. startCode creates a new one for each clip.
     */
    private Vector<MediaMuxerData> mediaMuxerVector;
    private StringBuilder mediaPath;
    /**
     * Time in milliseconds of the last sign of progress. TimeOutThread compares it with the clock,
     * and the track-ready callbacks and the writer refresh it.
     */
    private long timeOutThreadTime;
    private OnCodeListener onCodeListener;


    public CodeUtils(Context context) {
        mContext = context;

        // Both end flags start true because startCode refuses to run while either is false.
        // startCode clears them, and the completion callbacks set them back.
        videoEnd = true;
        audioEnd = true;
        codeEncoderUtils = new CodeEncoderUtils(context, mOnCodeEncoderListener);
        codeDecoderUtils = new CodeDecoderUtils(context, mOnCodeDecoderListener);
        codePathVector = new Vector<>();
    }

    public void initCode(ImageTime imageTime, boolean isDeletedSrc, OnCodeListener listener) throws NoSuchMethodException,
            NullPointerException, NumberFormatException, IllegalArgumentException, IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            throw new NoSuchMethodException("Build.VERSION < 23");
        if (imageTime == null || imageTime.getFilePath() == null || imageTime.getVideotime() == null)
            throw new NullPointerException("path is null");
        // Rejects names that already carry the "-squeeze" marker, so an output of this class is
        // never squeezed a second time.
        if (!imageTime.getFilePath().endsWith(".mp4") || imageTime.getFilePath().contains("-squeeze"))
            throw new IllegalArgumentException("This option is only available for video");
        this.onCodeListener = listener;
        this.isDeletedSrc = isDeletedSrc;

        // The single-clip form queues nothing, so codePathVector stays empty and the run ends
        // after this clip.
        codePathVector.clear();
        codeDuration = 0;
        codeCurrentVideoTime = 0;
        codeCurrentAudioTime = 0;

        codeProgress = 0.0;

        try {
            // The duration is scaled by 1000 to match the presentationTimeUs values it is compared
            // with. The product is computed in long, so it does not wrap.
            codeDuration += ((long) Integer.valueOf(imageTime.getVideotime()).intValue() * 1000);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            throw new NumberFormatException(e.getMessage());
        }
        try {
            currentImageTime = imageTime;
            currentPath = null;
            prepareCode(currentImageTime.getFilePath());
        } catch (IOException e) {
            e.printStackTrace();
            deletedMediaPath();
            throw e;
        }
    }

    public void initCode(ArrayList<ImageTime> pathList, boolean isDeletedSrc,
                         OnCodeListener listener) throws NoSuchMethodException, NullPointerException, NumberFormatException, IllegalArgumentException, IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            throw new NoSuchMethodException("Build.VERSION < 23");
        if (pathList == null || pathList.size() < 1)
            throw new NullPointerException("pathList is null or pathList.size < 1");
        codePathVector.clear();
        codeDuration = 0;
        codeCurrentVideoTime = 0;
        codeCurrentAudioTime = 0;
        codeProgress = 0.0;

        boolean isVideo = true;
        boolean isSqueeze = false;
        // Checking stops at the first invalid entry and the method then throws. Durations already
        // added are discarded by the resets at the next initCode.
        for (ImageTime it : pathList) {
            if (it == null || it.getFilePath() == null || it.getVideotime() == null || !it.getFilePath().endsWith(".mp4")) {
                isVideo = false;
                break;
            }
            if (it.getFilePath().contains("-squeeze")) {
                isSqueeze = true;
                break;
            }
            try {
                codeDuration += ((long) Integer.valueOf(it.getVideotime()).intValue() * 1000);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                throw new NumberFormatException(e.getMessage());
            }
            Log.d(TAG, "initCode: codeDuration = " + codeDuration + " , imageTime = " + it.toString());
            codePathVector.add(it);
        }
        if (!isVideo || isSqueeze) {
            throw new IllegalArgumentException("This option is only available for video");
        }
        // The listener and the delete flag are stored only after every entry passes, so a rejected
        // list leaves the earlier listener in place.
        this.onCodeListener = listener;
        this.isDeletedSrc = isDeletedSrc;

        try {
            // The first clip becomes current and leaves the queue, so the size counts only the
            // clips after it. For example, a list of three reports 2 in onCodeStart.
            currentImageTime = codePathVector.remove(0);
            currentPath = null;
            prepareCode(currentImageTime.getFilePath());
        } catch (IOException e) {
            e.printStackTrace();
            deletedMediaPath();
            throw e;
        }
    }

    private void prepareCode(String path) throws IOException {
        videoPath = path;
        mMediaExtractor = new MediaExtractor();
        mMediaExtractor.setDataSource(videoPath);
        int trackCount = mMediaExtractor.getTrackCount();
        MediaFormat mediaFormat;
        String mime;
        codeDecoderUtils.setVideoPath(videoPath);
        // Only the first video track is used; no audio track is selected here.
        for (int i = 0; i < trackCount; i++) {
            mediaFormat = mMediaExtractor.getTrackFormat(i);
            mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                mMediaExtractor.selectTrack(i);
                codeEncoderUtils.initVideoCodec(mime, mediaFormat);
                break;
            }
        }
        // The EGL surface is created right after the encoder, because it wraps the encoder's input
        // surface and takes the encoder's width, height and rotation.
        createCodecSurface();
        mMediaExtractor.release();

        // A fresh extractor reads the video format again, this time for the decoder.
        mMediaExtractor = new MediaExtractor();
        mMediaExtractor.setDataSource(videoPath);
        trackCount = mMediaExtractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            mediaFormat = mMediaExtractor.getTrackFormat(i);
            mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                mMediaExtractor.selectTrack(i);
                codeDecoderUtils.initVideoCodec(mime, mediaFormat);
                break;
            }
        }
        mMediaExtractor.release();
        // The decoder can render into the EGL surface only after createCodecSurface has built it,
        // so this step must come last.
        codeDecoderUtils.setOutputSurface(codecSurface.getmOutputSurface());

    }

    public void startCode() throws IllegalStateException, IOException {
        if (!videoEnd) throw new IllegalStateException("video thread is start!");
        if (!audioEnd) throw new IllegalStateException("audio thread is start!");
        isRequestStop = false;
        isPlaying = true;
        videoEnd = false;
        audioEnd = false;
        // Reset for each clip, so the new encoder's track-ready starts the new muxer and nothing
        // left over from the previous clip is written.
        isStartMuxer = false;
        textureTimestampNs = 0L;
        mediaMuxerVector = new Vector<>();
        currentPath = createMediaPath(videoPath);

        // Paths under the internal root go straight to a file-based muxer. Other paths first have
        // any existing file deleted, then take a platform-specific route.
        if (currentPath.contains(SaveMediaUtils.Internal_SD_Card_Root)){
            mediaMuxer = new MediaMuxer(currentPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        }else{
            File file = new File(currentPath);
            // 判断sd卡的文件 如果存在就删除
            if (file.exists()){
                SaveMediaUtils.deleteFile(file);
            }
            // On API 26 and above, the output is created through the storage access framework, and
            // the muxer writes to its "rw" descriptor. A missing URI, context or resolver ends
            // with NullPointerException.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Uri uri = SaveMediaUtils.createOutputMediaFileSAF(currentPath);
                ParcelFileDescriptor fdPfd = null;
                if (uri != null && BrilevexApp.getContext() != null && BrilevexApp.getContext().getContentResolver() != null) {
                    fdPfd = BrilevexApp.getContext().getContentResolver().openFileDescriptor(uri, "rw");
                }
                if (fdPfd == null){
                    throw new NullPointerException("MediaMuxer = null !");
                }
                FileDescriptor fd = fdPfd.getFileDescriptor();
                try {
                    mediaMuxer = new MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } finally {
                    fdPfd.close();
                }
            } else {
                // Below API 26, the output moves to the app's external files directory under
                // "Brilevex", keeping only the file name. For example, ".../VID-squeeze-01.mp4"
                // becomes ".../files/Brilevex/VID-squeeze-01.mp4".
                File destDirFile = new File(SaveMediaUtils.External_SD_Card_Root + "/Android/data/" + BrilevexApp.getContext().getPackageName() + "/files/Brilevex/");
                if (!destDirFile.exists() && BrilevexApp.getContext() != null  && BrilevexApp.getContext().getExternalFilesDir(null) != null){
                    String parentDir = BrilevexApp.getContext().getExternalFilesDir(null).getAbsolutePath();
                    destDirFile.mkdirs();
                }
                currentPath = SaveMediaUtils.External_SD_Card_Root + "/Android/data/" + BrilevexApp.getContext().getPackageName() + "/files/Brilevex/"
                        + currentPath.substring(currentPath.lastIndexOf("/")+1);
                Log.e(TAG, "changepath CameraEncoderCore: currentPath =" + currentPath);
                mediaMuxer = new MediaMuxer(currentPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
        }
        // The decoder starts only after the muxer exists, because its audio start callback adds a
        // track to mediaMuxer.
        codeDecoderUtils.startCode();
        if (onCodeListener != null)
            onCodeListener.onCodeStart(videoPath, codePathVector.size());
        // A new watchdog runs for each clip. MediaDataThread interrupts it when the muxer has been
        // stopped.
        mTimeOutThread = new TimeOutThread();
        mTimeOutThread.start();
    }

    public void pauseCode() {
        isPlaying = false;
    }

    public void resumeCode() {
        isPlaying = true;
    }

    /**
     * @param isError: true 表示由于出错停止，false表示正常结束
     */
    private void stopCode(boolean isError) {
        Log.e(TAG, "stopCode: ----- ");
        // The source is deleted only on a normal end, and only when requested. Because videoPath
        // is cleared right after, a later call finds it null and deletes nothing.
        if (isDeletedSrc && !isError && videoPath != null) {
            FileUtil.deleteFile(videoPath);
        }
        videoPath = null;
        // stopCode does not stop the muxer itself; it only signals MediaDataThread, which stops
        // and releases the muxer once the queue is empty.
        isRequestStop = true;
        isPlaying = false;
        isVieoEOS = true;
        isAudioEOS = true;
        if (codecSurface != null) {
            codecSurface.release();
            codecSurface = null;
        }
    }

    private String createMediaPath(String srcFilePath) {
        mediaPath = new StringBuilder();
        String directory = srcFilePath.substring(0, srcFilePath.lastIndexOf("/"));
        // name keeps its leading "/", so appending it right after directory restores the
        // separator.
        String name = srcFilePath.substring(srcFilePath.lastIndexOf("/"), srcFilePath.length());
        Log.d(TAG, "createMediaPath: directory = " + directory + " , name = " + name);
        mediaPath.append(directory);
        // For example, "/d/VID-01.mp4" becomes "/d/VID-squeeze-01.mp4". A name with no "-" gets
        // the marker before its extension: "/d/VID01.mp4" becomes "/d/VID01-squeeze.mp4".
        int markIndex = name.indexOf("-") < 0 ? name.lastIndexOf(".") : name.indexOf("-");
        mediaPath.append(name.substring(0, markIndex));
        mediaPath.append("-squeeze");
        mediaPath.append(name.substring(markIndex, name.length()));
        File file = new File(mediaPath.toString());
        // Any existing file with that name is removed, so the muxer starts from an empty file.
        if (file.exists()) {
            file.delete();
        }
        return mediaPath.toString();
    }

    private void createCodecSurface() {
        if (codecSurface != null) {
            codecSurface.release();
            codecSurface = null;
        }
        // Any earlier surface is released first, so each clip's encoder gets a new surface sized
        // to its own video.
        codecSurface = new EglCodecOutputSurface(null, codeEncoderUtils.getInputSurface(), codeEncoderUtils.getVideoWidth(),
                codeEncoderUtils.getVideoHeight(), codeEncoderUtils.getmRotation());
    }

    private void deletedMediaPath() {
        if (currentPath != null) {
            File file = new File(currentPath);
            boolean isOK = false;
            // Files under the internal root are deleted directly; other files go through
            // SaveMediaUtils.
            if (file.getAbsolutePath().contains(SaveMediaUtils.Internal_SD_Card_Root)){
                isOK = file.delete();
            }else{
                isOK = SaveMediaUtils.deleteFile(file);
            }
            Log.d(TAG, "deletedMediaPath: isOK = " + isOK);
        }
    }

    /**
     * 裁剪进度回调
     */
    private void codeProgressCallback(int codeFlag, long timeUs) {
        // 1: audio
        if (codeFlag == CODE_FLAG_AUDIO) {
            return;
        }
        // Sample times are offset by the total length of the finished clips. For example, with
        // clips of 5000 and 5000, codeDuration is 10,000,000. At 2,500,000 µs into the second
        // clip, 7,500,000 / 10,000,000 = 0.75, which is reported as 75.0.
        codeCurrentTime = codeCurrentVideoTime + timeUs;
        try {
            // If codeDuration is 0, the float division gives NaN or infinity and the BigDecimal
            // constructor throws NumberFormatException. The catch keeps the previous tempProgress.
            tempProgress = new BigDecimal((float) codeCurrentTime / (float) codeDuration)
                    .setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue() * 100;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tempProgress > codeProgress) codeProgress = tempProgress;
        if (onCodeListener != null) {
            onCodeListener.onCodeProgress(currentImageTime.getFilePath(), codePathVector.size(), codeProgress);
        }
    }

    private void completedCallback(final String srcPath, boolean isFailed) {
        if (onCodeListener != null && !isFailed) {
            // On success, the listener gets the written output path, falling back to the source
            // path passed in by the writer thread.
            if (currentPath != null) {
                onCodeListener.onCodeCompleted(currentPath, codePathVector.size());
            } else {
                onCodeListener.onCodeCompleted(srcPath, codePathVector.size());
            }
        }
        try {
            if (currentImageTime != null) {
                // Adds the finished clip's length to the offset used for later clips' progress.
                // For example, after a clip of 5000, the offset is 5,000,000.
                codeCurrentVideoTime += (long) Integer.valueOf(currentImageTime.getVideotime()).intValue() * 1000;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 还有待处理的视频时继续
        if (codePathVector.size() > 0) {
            try {
                currentImageTime = codePathVector.remove(0);
                videoPath = currentImageTime.getFilePath();
                // 开始下一个视频
                prepareCode(videoPath);
                // startCode needs both end flags set. If the previous clip stopped on a muxer
                // error before both streams ended, startCode throws IllegalStateException, which
                // is reported below.
                startCode();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                if (onCodeListener != null)
                    onCodeListener.onCodeError(videoPath, e.getMessage(), codePathVector.size());
                stopCode(true);
            } catch (IOException e) {
                e.printStackTrace();
                if (onCodeListener != null)
                    onCodeListener.onCodeError(videoPath, e.getMessage(), codePathVector.size());
                deletedMediaPath();
                stopCode(true);
            }

        }
    }

    private OnCodeEncoderListener mOnCodeEncoderListener = new OnCodeEncoderListener() {
        @Override
        public void onEncoderStart(int codeFlag) {
            Log.d(TAG, "onEncoderStart: code_flag = " + codeFlag);
        }

        @Override
        public void onEncoderTrackReady(int codeFlag, MediaFormat mediaFormat) {
            Log.d(TAG, "onEncoderTrackReady: code_flag = " + codeFlag);
            // startMediaMuxer runs right after the video track is added. MediaMuxer accepts tracks
            // only before start, so audio is muxed only if onDecoderStart added its track earlier.
            synchronized (codeLock) {
                // 0: video
                if (codeFlag == CODE_FLAG_VIDEO) {
                    videoTrack = mediaMuxer.addTrack(mediaFormat);
                    isVideoTrackReady = true;
                    timeOutThreadTime = System.currentTimeMillis();
                }
                startMediaMuxer();
            }
        }

        @Override
        public void onEncoderFrame(int codeFlag, MediaMuxerData mediaMuxerData) {
            synchronized (codeLock) {
                // Encoded video samples join the same queue as audio samples. They are skipped if
                // no queue exists yet.
                if (mediaMuxerVector != null){
                    mediaMuxerVector.add(mediaMuxerData);
                }
            }
        }

        @Override
        public void onEncoderCompleted(int codeFlag) {
            Log.d(TAG, "onEncoderCompleted: code_flag = " + codeFlag);
            synchronized (codeLock) {
                // Video end stops the clip only if audio has already ended. Otherwise the audio
                // completion makes the same check, so stopCode runs once, whichever stream ends
                // last.
                if (codeFlag == CODE_FLAG_VIDEO) {
                    videoEnd = true;
                    if (audioEnd){
                        stopCode(false);
                    }
                }
            }
        }
    };

    private void startMediaMuxer() {
        if (mediaMuxer == null || isStartMuxer) return;
        Log.d(TAG, "startMediaMuxer: ");
        mediaMuxer.start();
        // The writer thread receives videoPath now, because stopCode later sets that field to null
        // before completedCallback needs the path.
        mMediaDataThread = new MediaDataThread(videoPath);
        mMediaDataThread.start();
        isStartMuxer = true;
    }

    private OnCodeDecoderListener mOnCodeDecoderListener = new OnCodeDecoderListener() {
        @Override
        public void onDecoderStart(int codeFlag, MediaFormat mediaFormat) {
            Log.d(TAG, "onDecoderStart: code_flag = " + codeFlag);
            // 1: audio
            if (codeFlag == CODE_FLAG_AUDIO) {
                // Adds the audio track as soon as decoding starts, ahead of the encoder's video
                // track-ready, which is what starts the muxer.
                audioTrack = mediaMuxer.addTrack(mediaFormat);
                isAudioTrackReady = true;
                timeOutThreadTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onDecoderVideoFrame(int codeFlag, CodeData codeData) {
            Log.d(TAG, "onDecoderFrame: code_flag = " + codeFlag +
               " , codeData.presentationTimeUs = " + codeData.presentationTimeUs + " , " + textureTimestampNs);
            if (codeFlag == CODE_FLAG_VIDEO) {
                // Draws each decoded frame onto the encoder's input surface with the EGL context
                // of that surface made current. Audio frames never arrive through this callback.
                codecSurface.makeEncodeSurfaceCurrent();
                codecSurface.awaitImg();
                codecSurface.onDraw();
                codeEncoderUtils.encoderVideo(false, codeData.presentationTimeUs);
                // Each drawn frame's EGL timestamp is its source time, converted to ns.
                textureTimestampNs = codeData.presentationTimeUs * 1000;
                // For example, a frame at 33,333 µs is stamped at 33,333,000 ns before swapBuffers
                // passes it to the encoder.
                codecSurface.setTimesEglSurfaceTimestamp(textureTimestampNs);
                codecSurface.swapBuffers();
            }
        }

        @Override
        public int onDecoderAudioFrame(MediaMuxerData codeData) {
            synchronized (codeLock) {
                if (mediaMuxerVector != null){
                    mediaMuxerVector.add(codeData);
                    // The returned queue length shows the caller how many samples are waiting. A
                    // return of -1 means there is no queue yet and the sample was dropped.
                    return mediaMuxerVector.size();
                }
                return -1;
            }
        }

        @Override
        public void onDecoderCompleted(int codeFlag) {
            Log.i(TAG, "onDecoderCompleted: code_flag = " + codeFlag);
            // Video decoder end is passed on to the encoder as end of stream, and the encoder's
            // own completion later sets videoEnd. Audio end sets audioEnd here directly.
            if (codeFlag == CODE_FLAG_VIDEO) {
                codeEncoderUtils.encoderVideo(true, 0L);
            } else {
                synchronized (codeLock) {
                    audioEnd = true;
                    if (videoEnd){
                        stopCode(false);
                    }
                }
            }
        }
    };

    private class TimeOutThread extends Thread {
        @Override
        public void run() {
            timeOutThreadTime = System.currentTimeMillis();
            while (true) {
                try {
                    Log.d(TAG, "MediaDataThread = run: " + (System.currentTimeMillis() - timeOutThreadTime));
                    // The loop times out only after 10,000 ms pass with no refresh of
                    // timeOutThreadTime, and ends quietly when interrupted after the muxer stops.
                    // That value is refreshed on track-ready, after every written sample and while
                    // paused. On timeout, the thread reports an error and deletes the output.
                    if (!isPlaying && !isRequestStop) timeOutThreadTime = System.currentTimeMillis();
                    if (System.currentTimeMillis() - timeOutThreadTime >= 10000) {
                        Log.d(TAG, "MediaDataThread = run: time out");
                        break;
                    }
                    // The clock is checked every 500 ms, so a timeout fires between 10,000 and
                    // about 10,500 ms after the last refresh.
                    sleep(500);
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // 超时则回调错误并删除输出文件
            if (onCodeListener != null) {
                onCodeListener.onCodeError(videoPath, "Code time out!", codePathVector.size());
            }
            deletedMediaPath();
        }
    }

    private class MediaDataThread extends Thread {
        private boolean isErrorStop;
        private String path;

        public MediaDataThread(String path) {
            this.path = path;
        }
        @Override
        public void run() {
            while (true) {
                try {
                    // The loop exits only on a stop request with an empty queue, so samples queued
                    // before stopCode are still written.
                    if (isRequestStop && mediaMuxerVector.size() < 1) {
                        Log.e(TAG, "MediaDataThread run: isRequestStop = " + isRequestStop);
                        break;
                    }
                    if (mediaMuxerVector.size() < 1) {
                        sleep(50);
                        continue;
                    }
                    // While paused, waiting samples stay queued. After a stop request, the queue
                    // drains even if paused.
                    if (!isRequestStop && !isPlaying) {
                        sleep(50);
                        continue;
                    }
                    MediaMuxerData mediaMuxerData = mediaMuxerVector.remove(0);
                    // Samples with a negative presentationTimeUs are dropped without being
                    // written; the first samples, at 0, are kept.
                    if (mediaMuxerData.bufferInfo.presentationTimeUs < 0)
                        continue;
                    // A code_flag of 0 selects the video track; every other flag writes to the
                    // audio track.
                    int curentTrack = mediaMuxerData.code_flag == 0 ? videoTrack : audioTrack;
                    codeProgressCallback(mediaMuxerData.code_flag, mediaMuxerData.bufferInfo.presentationTimeUs);
                    ByteBuffer byteBuffer = ByteBuffer.wrap(mediaMuxerData.bufferData);
                    mediaMuxer.writeSampleData(curentTrack, byteBuffer, mediaMuxerData.bufferInfo);
                    // Each written sample refreshes the watchdog, so only a stall in writing can
                    // trigger a timeout.
                    timeOutThreadTime = System.currentTimeMillis();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "MediaDataThread run: e.getMessage() = " + e.getMessage());
                    // Any exception ends the loop and marks the clip failed. Samples left in the
                    // queue are not written.
                    isErrorStop = true;
                    break;
                }
            }
            try {
                // If stop or release throws, the clip counts as failed and release is tried once
                // more on its own.
                mediaMuxer.stop();
                mediaMuxer.release();
            } catch (Exception e) {
                e.printStackTrace();
                isErrorStop = true;
                try {
                    mediaMuxer.release();
                } catch (Exception releaseError) {
                    releaseError.printStackTrace();
                }
            }
            isStartMuxer = false;
            // Interrupting the watchdog makes it return without reporting a timeout.
            if (mTimeOutThread != null) mTimeOutThread.interrupt();
            // On a normal end stopCode has already run, and this second call finds videoPath null,
            // so the source is not deleted twice.
            stopCode(isErrorStop);
            if (isErrorStop) {
                if (onCodeListener != null) {
                    onCodeListener.onCodeError(currentPath, "muxer stop error", codePathVector.size());
                }
                deletedMediaPath();
            }
            // Moves to the next queued clip, if any, after an error as well as after success.
            completedCallback(path, isErrorStop);
        }
    }
}
