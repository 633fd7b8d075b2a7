/*
 * Compresses one MP4 video, or a queue of them one at a time, into a sibling file whose name
 * carries a "-squeeze" marker. initCode checks and queues the inputs, and prepareCode links a
 * decoder to an encoder through an EGL surface; startCode then opens a MediaMuxer and starts
 * decoding. Decoded video frames are redrawn into the encoder's input surface. Encoded video
 * samples and audio samples from the decoder helper go into a shared Vector, which MediaDataThread
 * drains into the muxer. When both sides report their end, stopCode requests a stop, the muxer
 * thread drains and stops the muxer, and completedCallback starts the next queued file, while a
 * TimeOutThread reports an error if nothing is written for ten seconds.
 */
package com.brilevex.atom2.squeeze;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.brilevex.common.utils.FileUtil;
import com.brilevex.common.model.atom2.Atom2ImageTime;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * 功能说明：压缩工具类
 *
 */
public class CodeUtils extends Code {

    private static final String TAG = "CodeUtils";

    private Context mContext;

    /**
     * 是否启动混合器
     */
    private boolean isStartMuxer;

    /**
     * 当前声音和视频是否结束
     */
    private boolean videoEnd, audioEnd;

    /**
     * 编码工具类
     */
    private CodeEncoderUtils codeEncoderUtils;
    /**
     * 解码工具类
     */
    private CodeDecoderUtils codeDecoderUtils;

    /**
     * 解码轨道的MediaExtractor
     */
    private MediaExtractor mMediaExtractor;

    /**
     * EGL14 Surface Helper  encoder 相关处理
     */
    private EglCodecOutputSurface codecSurface;

    /**
     * Drains mediaMuxerVector into the muxer; startMediaMuxer creates a new one for each output
     * file.
     */
    private MediaDataThread mMediaDataThread;

    /**
     * 超时计算线程
     */
    private TimeOutThread mTimeOutThread;

    /**
     * 视频 MediaCodec
     */
    private MediaCodec videoMediaCodec;
    /**
     * 音频 MediaCodec
     */
    private MediaCodec audioMediaCodec;

    /**
     * 当前混合器
     */
    private MediaMuxer mediaMuxer;

    /**
     * video，audio track storage
     */
    private int videoTrack, audioTrack;
    /**
     * 当前混合轨道是否添加完成
     */
    private boolean isVideoTrackReady, isAudioTrackReady;
    /**
     * 混合数据临时储存，循环添加至mediamuxer
     */
    private Vector<MediaMuxerData> mediaMuxerVector;
    /**
     * 当前压缩输出文件地址
     */
    private String currentPath;


    /**
     * Built by createMediaPath; currentPath keeps its final string.
     */
    private StringBuilder mediaPath;

    /**
     * 待压缩的视频
     */
    private Vector<Atom2ImageTime> codePathVector;

    /**
     * Receives start, progress, completion and error events; every use here checks it for null
     * first.
     */
    private OnCodeListener onCodeListener;

    /**
     * Item being compressed; its path is named in progress events and its videotime is added to
     * codeCurrentVideoTime when it finishes.
     */
    private Atom2ImageTime currentImageTime;

    /**
     * Guards the encoder's track setup, appends to mediaMuxerVector and the videoEnd/audioEnd
     * pair, so the later of the two end callbacks is the one that sees both flags set and calls
     * stopCode.
     */
    private final Object codeLock = new Object();

    /**
     * 压缩进度值
     */
    private double codeProgress;
    /**
     * 压缩总时间ms
     */
    private long codeDuration;

    /**
     * 已压缩完成的视频时长
     */
    private long codeCurrentVideoTime;
    private long codeCurrentAudioTime;

    /**
     * Position across all queued files in ms: the finished files plus the current sample's time.
     */
    private long codeCurrentTime;
    /**
     * Latest computed percentage; it is copied into codeProgress only when larger.
     */
    private double tempProgress;

    /**
     * Cleared by pauseCode and stopCode; while it is false the muxer thread holds samples back,
     * unless a stop was requested.
     */
    private boolean isPlaying;
    /**
     * Set by stopCode; both worker threads end on it, and the muxer thread first writes whatever
     * is still queued.
     */
    private boolean isRequestStop;

    /**
     * Wall-clock ms of the last progress (a track added or a sample written), read by
     * TimeOutThread.
     */
    private long timeOutThreadTime;

    private Toast mToast;
    /**
     * 此处仅初始化
     *
     * @param mContext 上下文
     */
    public CodeUtils(Context mContext) {
        // Both end flags start true, so the first startCode passes its running checks.
        this.mContext = mContext;

        videoEnd = true;
        audioEnd = true;

        // The helpers report all codec output back through the two listeners declared below.
        codeEncoderUtils = new CodeEncoderUtils(mContext, mOnCodeEncoderListener);
        codeDecoderUtils = new CodeDecoderUtils(mContext, mOnCodeDecoderListener);
        codePathVector = new Vector<>();
    }

    /**
     * 描述：单独压缩一条视频<br/>
     * @param imageTime 需要压缩的视频
     * @param deletedSrc 是否清除原视频
     * @param onCodeListener 压缩接口监听
     */
    public void initCode(Atom2ImageTime imageTime, boolean deletedSrc, OnCodeListener onCodeListener) throws NoSuchMethodException, NullPointerException, NumberFormatException, IllegalArgumentException, IOException {
        // API 23 is required; this check fails before any state is changed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new NoSuchMethodException("Build.VERSION < 23");
        }
        if (imageTime == null || imageTime.getFilePath() == null || imageTime.getVideotime() == null) {
            throw new NullPointerException("path is null");
        }
        // Names containing "-squeeze" are the outputs of createMediaPath, so an output file is
        // never compressed again.
        if (!imageTime.getFilePath().endsWith(".mp4") || imageTime.getFilePath().contains("-squeeze")) {
            throw new IllegalArgumentException("This option is only available for video");
        }
        this.onCodeListener = onCodeListener;
        this.isDeletedSrc = deletedSrc;
        // Nothing is queued for a single file, so listeners are told that 0 files remain.
        codePathVector.clear();
        codeDuration = 0;
        codeCurrentVideoTime = 0;
        codeCurrentAudioTime = 0;
        codeProgress = 0;
        // getVideotime is parsed as whole seconds and turned into ms, e.g. "12" gives 12000; a
        // non-numeric value is rethrown before any codec is set up.
        try {
            // The multiply is done in long, so it does not wrap.
            codeDuration += (long) Integer.valueOf(imageTime.getVideotime()) * 1000;
        } catch (NumberFormatException e) {
            e.printStackTrace();
            throw new NumberFormatException(e.getMessage());
        }
        try {
            // Set before prepareCode, so progress and completion events refer to this item.
            currentImageTime = imageTime;
            prepareCode(imageTime.getFilePath());
        } catch (IOException e) {
            e.printStackTrace();
            // deletedMediaPath removes the file at currentPath, if one is set, before the
            // exception is rethrown.
            deletedMediaPath();
            throw e;
        }
    }

    /**
     * 描述：批量压缩视频<br/>
     *
     * @param imageTimeList  需要压缩的视频
     * @param deletedSrc 是否清除原视频
     * @param onCodeListener 压缩接口监听
     */
    public void initCode(ArrayList<Atom2ImageTime> imageTimeList, boolean deletedSrc, OnCodeListener onCodeListener) throws NoSuchMethodException, NullPointerException, NumberFormatException, IllegalArgumentException, IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            throw new NoSuchMethodException("Build.VERSION < 23");

        // An empty list is rejected the same way as null.
        if (imageTimeList == null || imageTimeList.size() < 1) {
            throw new NullPointerException("pathList is null or pathList.size < 1");
        }

        boolean isMp4 = true;
        boolean isConded = false;

        codePathVector.clear();
        codeDuration = 0;
        codeCurrentVideoTime = 0;
        codeCurrentAudioTime = 0;
        codeProgress = 0;
        // The loop stops at the first invalid entry; entries before it stay queued and summed, but
        // the exception below is then thrown, and neither the listener nor the deletion flag is
        // changed.
        for (Atom2ImageTime iteratorImageTime : imageTimeList) {
            //如果不是mp4或者已经转换过
            if (iteratorImageTime == null || iteratorImageTime.getFilePath() == null || iteratorImageTime.getVideotime() == null || !iteratorImageTime.getFilePath().endsWith(".mp4")) {
                isMp4 = false;
                break;
            } else if (iteratorImageTime.getFilePath().contains("-squeeze")) {
                // Already-compressed outputs are rejected for the same reason as in the
                // single-file initCode.
                isConded = true;
                break;
            }
            try {
                codeDuration += (long) Integer.valueOf(iteratorImageTime.getVideotime()) * 1000;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                throw new NumberFormatException(e.getMessage());
            }
            Log.d(TAG, "initCode: codeDuration = " + codeDuration + " , imageTime = " + iteratorImageTime.toString());
            // Example: items with videotime "10" and "20" give codeDuration 30000.
            codePathVector.add(iteratorImageTime);
        }
        if (!isMp4 || isConded) {
            throw new IllegalArgumentException("This option is only available for video");
        } else {
            this.onCodeListener = onCodeListener;
            this.isDeletedSrc = deletedSrc;
            try {
                // The first item is removed, so codePathVector holds only the waiting files, whose
                // count is passed to every listener event.
                currentImageTime = codePathVector.remove(0);
                prepareCode(currentImageTime.getFilePath());
            } catch (IOException e) {
                e.printStackTrace();
                deletedMediaPath();
                throw e;
            }
        }
    }

    /**
     * 描述：准备编码器、编码surface和解码器<br/>
     *
     * @param path
     */
    private void prepareCode(String path) throws IOException {
        // videoPath is read later by startCode for the output name and by startMediaMuxer for the
        // muxer thread.
        videoPath = path;
        mMediaExtractor = new MediaExtractor();
        mMediaExtractor.setDataSource(videoPath);
        int trackCount = mMediaExtractor.getTrackCount();
        codeDecoderUtils.setVideoPath(path);

        // Only the first track whose MIME starts with "video/" is used; later tracks are ignored.
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = mMediaExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                mMediaExtractor.selectTrack(i);
                codeEncoderUtils.initVideoCodec(mime, format);
                break;
            }

        }

        // This must follow the encoder setup, because the surface wraps the encoder's input
        // surface with its width, height and rotation.
        createCodecSurface();
        mMediaExtractor.release();

        // A second extractor reads the same file again to set up the decoder with the same video
        // track format.
        mMediaExtractor = new MediaExtractor();
        mMediaExtractor.setDataSource(videoPath);
        trackCount = mMediaExtractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = mMediaExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                mMediaExtractor.selectTrack(i);
                codeDecoderUtils.initVideoCodec(mime,format);
                break;
            }
        }
        mMediaExtractor.release();

        // Done last, so the decoder renders into the surface that feeds the encoder.
        codeDecoderUtils.setOutputSurface(codecSurface.getmOutputSurface());
    }

    /**
     * 描述：开始压缩线程<br/>
     *
     */
    public void startCode() throws IllegalStateException, IOException {
        // Refuses to start while the previous file's video or audio side has not ended; only the
        // constructor and the end callbacks set these flags to true.
        if (!videoEnd) {
            throw new IllegalStateException("video thread is start!");
        }
        if (!audioEnd) {
            throw new IllegalStateException("audio thread is start!");
        }
        isRequestStop = false;
        isPlaying = true;
        videoEnd = false;
        audioEnd = false;
        // Cleared so startMediaMuxer starts the new muxer exactly once.
        isStartMuxer = false;
        // Reset for each output file.
        textureTimestampNs = 0;
        // A fresh queue per file, so no sample from the previous file is carried over.
        mediaMuxerVector = new Vector<>();

        // The output path is derived from the source, and any existing file at that path is
        // removed.
        currentPath = createMediaPath(videoPath);

        // Tracks are added later by the listener callbacks, and the muxer is started when the
        // encoder reports its track.
        mediaMuxer = new MediaMuxer(currentPath,
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        codeDecoderUtils.startCode();
        // A local copy, so the null check and the call use the same reference.
        OnCodeListener codeListener = onCodeListener;
        if (codeListener != null) {
            codeListener.onCodeStart(videoPath, codePathVector.size());
        }

        // A new TimeOutThread replaces the field; the previous one exits at its next check because
        // it no longer matches mTimeOutThread.
        mTimeOutThread = new TimeOutThread();
        mTimeOutThread.start();
    }

    /**
     * 描述：暂停当前压缩线程<br/>
     *
     */
    public void pauseCode() {
        // Only sample writing pauses; TimeOutThread refreshes its clock while paused, so a pause
        // does not count toward the timeout.
        isPlaying = false;
    }

    /**
     * 描述：继续当前压缩线程<br/>
     *
     */
    public void resumeCode() {
        isPlaying = true;
    }

    /**
     * 描述：用于停止当前混合器<br/>
     *
     * @param force
     */
    private void stopCode(boolean force) {
        Log.e("CodeUtils", "stopCode: ----- ");
        // The source is deleted only when requested and the stop is not forced; videoPath is
        // nulled just after, so a second call for the same file deletes nothing.
        if (isDeletedSrc && !force) {
            if (videoPath != null)
                FileUtil.deleteFile(videoPath);
        }

        videoPath = null;

        // Clearing isPlaying here does not stall the drain, because the muxer thread skips its
        // pause wait once a stop is requested.
        isRequestStop = true;
        isPlaying = false;
        isVieoEOS = true;
        isAudioEOS = true;

        // Released and nulled, so a repeated call skips it.
        if (codecSurface != null) {
            codecSurface.release();
            codecSurface = null;
        }
    }

    /**
     * 创建压缩后地视频保存地址
     */
    private String createMediaPath(String srcPath) {
        mediaPath = new StringBuilder();
        //地址
        String path = srcPath.substring(0, srcPath.lastIndexOf("/"));
        String name = srcPath.substring(srcPath.lastIndexOf("/"), srcPath.length());

        Log.d(TAG, "createMediaPath: directory = " + path + " , name = " + name);

        //saveDirectory
        mediaPath.append(path);
        // The "-squeeze" marker goes before the first '-' of the file name, e.g.
        // "/dir/VID_1-2.mp4" → "/dir/VID_1-squeeze-2.mp4". A name without '-' gets the marker
        // before its extension.
        int markIndex = name.indexOf("-");
        // Only the file name is searched, so a '-' in the directory does not matter; e.g.
        // "/VID.mp4" has no '-', the index falls on ".", and the result is "/dir/VID-squeeze.mp4".
        if (markIndex < 0) {
            markIndex = name.lastIndexOf(".");
        }
        mediaPath.append(name.substring(0, markIndex));
        mediaPath.append("-squeeze");
        mediaPath.append(name.substring(markIndex, name.length()));

        File file = new File(mediaPath.toString());
        // An output left by an earlier run is removed before the muxer writes to this path.
        if (file.exists()) {
            file.delete();
        }

        return mediaPath.toString();
    }

    /**
     * 描述：创建编码surface<br/>
     *
     */
    private void createCodecSurface() {
        // The previous file's EGL surface is released before a new one is built for the current
        // encoder.
        if (codecSurface != null) {
            codecSurface.release();
            codecSurface = null;
        }
        codecSurface = new EglCodecOutputSurface(null,
                codeEncoderUtils.getInputSurface(),
                codeEncoderUtils.getVideoWidth(),
                codeEncoderUtils.getVideoHeight(),
                codeEncoderUtils.getmRotation());
    }

    /**
     * 描述：当前视频压缩失败删除已生成文件<br/>
     *
     */
    private void deletedMediaPath() {
        if (currentPath != null) {
            File file = new File(currentPath);
            // The result is only logged; a file that does not exist gives false.
            boolean isOK = file.delete();
            Log.d(TAG, "deletedMediaPath: isOK = " + isOK);
        }
    }

    /**
     * 文件压缩进度回调</br>
     *
     * @param position
     */
    private void codeProgressCallback(int code_flag, long position) {
        // Audio samples (flag 1) do not move progress; only video timestamps do.
        if (code_flag == 1){
            return;
        }
        // position is in µs and becomes ms, e.g. 10000 ms finished plus 5,000,000 µs gives 15000.
        codeCurrentTime = codeCurrentVideoTime + position / 1000;
        try {
            // The ratio is rounded to 4 decimals, then scaled to a percentage: 15000/30000 gives
            // 0.5, so 50.0, and 1/3 gives 0.3333, so about 33.33.
            tempProgress = new BigDecimal((float) codeCurrentTime / (float) codeDuration).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue() * 100;
        }  catch (Exception e) {
            e.printStackTrace();
        }

        // Progress only rises, so a sample with an earlier time cannot move it back.
        if (tempProgress > codeProgress) {
            codeProgress = tempProgress;
        }
        if (onCodeListener != null) {
            onCodeListener.onCodeProgress(currentImageTime.getFilePath(), codePathVector.size(), codeProgress);
        }
    }

    /**
     * 描述：当前视频压缩完成回调处理<br/>
     *
     */
    private void completedCallback(String code_path, boolean isFailed) {

        // A failed file sends no completion event; its error is reported by the caller.
        if (onCodeListener != null && !isFailed

        ) {
            //如果currentPath = null 则说明压缩后的文件未产生，需要返回源文件地址
            if (currentPath != null) {
                onCodeListener.onCodeCompleted(currentPath, codePathVector.size());
            } else {
                onCodeListener.onCodeCompleted(code_path, codePathVector.size());
            }
        }

        try {
            if (currentImageTime != null) {
                // The finished file's seconds are added as ms, even on failure, so progress for
                // the next file starts from there.
                codeCurrentVideoTime += (long) Integer.valueOf(currentImageTime.getVideotime()) * 1000;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This runs on the MediaDataThread that just finished, so the next file is set up and
        // started on that thread.
        if (codePathVector.size() > 0) {
            try {
                currentImageTime = codePathVector.remove(0);
                videoPath = currentImageTime.getFilePath();
                prepareCode(videoPath);
                startCode();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                if (onCodeListener != null) {
                    onCodeListener.onCodeError(videoPath, e.getMessage(), codePathVector.size());
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (onCodeListener != null) {
                    onCodeListener.onCodeError(videoPath, e.getMessage(), codePathVector.size());
                }
                // On IOException the output is removed and stopCode(true) keeps the source; no
                // further queued file is started from here.
                deletedMediaPath();
                stopCode(true);
            }
        }
    }

    /**
     * 描述：启动混合轨道线程<br/>
     *
     */
    private void startMediaMuxer() {
        // The muxer is null before the first startCode, and the flag ensures one start per file,
        // since MediaMuxer.start may be called only once.
        if (mediaMuxer == null || isStartMuxer) {
            return;
        }
        //避免重复执行
        Log.d(TAG, "startMediaMuxer: ");
        // MediaMuxer takes tracks only before start, so the audio track from onDecoderStart has to
        // be added before the encoder reports its track.
        mediaMuxer.start();
        // The thread takes videoPath now, because stopCode nulls it before the thread finishes.
        mMediaDataThread = new MediaDataThread(videoPath);
        mMediaDataThread.start();
        isStartMuxer = true;
    }

    /**
     * textureID 的时间戳
     */
    private long textureTimestampNs;//毫微秒

    /**
     * Only code_flag 0 (video) changes state in these callbacks.
     */
    private OnCodeEncoderListener mOnCodeEncoderListener = new OnCodeEncoderListener() {

        @Override
        public void onEncoderStart(int code_flag) {
            Log.d(TAG, "onEncoderStart: code_flag = " + code_flag);
        }

        @Override
        public void onEncoderTrackReady(int code_flag, MediaFormat mediaFormat) {
            Log.d(TAG, "onEncoderTrackReady: code_flag = " + code_flag);
            synchronized (codeLock) {
                // The video track is added for flag 0, but startMediaMuxer is called for any flag
                // and starts the muxer at most once.
                if (code_flag == 0) {
                    videoTrack = mediaMuxer.addTrack(mediaFormat);
                    isVideoTrackReady = true;
                    // Adding a track counts as progress for the timeout.
                    timeOutThreadTime = System.currentTimeMillis();
                }
                startMediaMuxer();
            }
        }

        @Override
        public void onEncoderFrame(int code_flag, MediaMuxerData muxerData) {
            synchronized (codeLock) {
                // Frames that arrive before startCode has created the queue are dropped.
                if (mediaMuxerVector != null)
                    mediaMuxerVector.add(muxerData);
            }
        }

        @Override
        public void onEncoderCompleted(int code_flag) {
            Log.d(TAG, "onEncoderCompleted: code_flag = " + code_flag);
            synchronized (codeLock) {
                if (code_flag == 0) {
                    // Whichever of the two sides ends later calls stopCode(false).
                    videoEnd = true;
                    if (audioEnd) {
                        stopCode(false);
                    }
                }
            }
        }
    };

    private OnCodeDecoderListener mOnCodeDecoderListener = new OnCodeDecoderListener() {

        @Override
        public void onDecoderStart(int code_flag, MediaFormat mediaFormat) {
            Log.d(TAG, "onDecoderStart: code_flag = " + code_flag);
            //此时已解析出来mediaFormat，可添加至mediaMuxer
            if (code_flag == 1) {
                audioTrack = mediaMuxer.addTrack(mediaFormat);
                isAudioTrackReady = true;
                timeOutThreadTime = System.currentTimeMillis();
            }
        }

        @Override
        public void onDecoderVideoFrame(int code_flag, CodeData codeData) {
            Log.d(TAG, "onDecoderFrame: code_flag = " + code_flag + " , codeData.presentationTimeUs = " + codeData.presentationTimeUs + " , " + textureTimestampNs);
            //接下来就是GPU处理
            //用到codeSurface（初始化 EGL环境）
            if (code_flag == 0) {
                // The steps run in a fixed order: the encoder's EGL surface is made current, the
                // decoded image is awaited and drawn, and only then is the frame timed and
                // submitted.
                codecSurface.makeEncodeSurfaceCurrent();
                codecSurface.awaitImg();
                codecSurface.onDraw();
                // encoderVideo is called with false before this frame is submitted; the
                // end-of-stream call with true comes from onDecoderCompleted.
                codeEncoderUtils.encoderVideo(false, codeData.presentationTimeUs);
                // The timestamp has to be set before swapBuffers, because the swap submits this
                // frame to the encoder surface.
                // Output timestamps follow codeData.presentationTimeUs, converted to ns.
                textureTimestampNs = codeData.presentationTimeUs * 1000;
                // Example: a presentationTimeUs of 33367 gives 33,367,000 ns.
                codecSurface.setTimesEglSurfaceTimestamp(textureTimestampNs);

                codecSurface.swapBuffers();
            }
        }

        @Override
        public int onDecoderAudioFrame(MediaMuxerData muxerData) {
            synchronized (codeLock) {
                // The queue size is returned so the caller can see the backlog; -1 means no queue
                // exists yet.
                if (mediaMuxerVector != null) {
                    mediaMuxerVector.add(muxerData);
                    return mediaMuxerVector.size();
                }
            }

            return -1;
        }

        @Override
        public void onDecoderCompleted(int code_flag) {
            Log.i(TAG, "onDecoderCompleted: code_flag = " + code_flag);
            if (code_flag == 0) {
                // The video decoder's end asks the encoder to finish; videoEnd is set later,
                // through onEncoderCompleted.
                codeEncoderUtils.encoderVideo(true, 0);
            } else {
                // The audio side ends when its decoder completes, because audio does not pass
                // through the encoder.
                synchronized (codeLock) {
                    audioEnd = true;
                    if (videoEnd) {
                        stopCode(false);
                    }
                }
            }
        }
    };

    /**
     * 混合器线程
     */
    private class MediaDataThread extends Thread {

        /**
         * Kept because stopCode nulls videoPath; completedCallback reports it when no output path
         * exists.
         */
        private String path;

        public MediaDataThread(String path) {
            this.path = path;
        }

        @Override
        public void run() {
            boolean mediaMuxerError = false;
            while (true) {
                try {
                    //isRequestStop 请求了停止压缩或出错处理
                    if (isRequestStop && mediaMuxerVector.size() < 1) {
                        Log.e(TAG, "MediaDataThread run: isRequestStop = " + isRequestStop);
                        break;
                    }
                    if (mediaMuxerVector.size() < 1) {
                        sleep(50);
                        continue;
                    }
                    //暂停时等待
                    if (!isRequestStop && !isPlaying) {
                        sleep(50);
                        continue;
                    }

                    MediaMuxerData muxerData = mediaMuxerVector.remove(0);
                    // Samples with a negative timestamp are dropped and never written; the first
                    // samples, at 0, are kept.
                    if (muxerData.bufferInfo.presentationTimeUs < 0) {
                        continue;
                    }
                    // code_flag 0 maps to the video track; any other value maps to the audio
                    // track.
                    int codeTrack = (muxerData.code_flag == 0 ? videoTrack : audioTrack);
                    codeProgressCallback(muxerData.code_flag, muxerData.bufferInfo.presentationTimeUs);
                    // ByteBuffer.wrap shares the bufferData array without copying; bufferInfo
                    // supplies the offset, size and flags.
                    ByteBuffer buffer = ByteBuffer.wrap(muxerData.bufferData);
                    mediaMuxer.writeSampleData(codeTrack, buffer, muxerData.bufferInfo);
                    // Every write resets the timeout clock.
                    timeOutThreadTime = System.currentTimeMillis();
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "MediaDataThread run: e.getMessage() = " + e.getMessage());
                    mediaMuxerError = true;
                    break;
                }
            }
            // If the muxer fails to stop, it is still released, the output is deleted and an error
            // is reported; completedCallback then reports no completion and moves on to the next
            // file.
            try {
                mediaMuxer.stop();
                mediaMuxer.release();
            } catch (Exception e) {
                mediaMuxerError = true;
                e.printStackTrace();
                try {
                    mediaMuxer.release();
                } catch (Exception releaseError) {
                    releaseError.printStackTrace();
                }
            }

            // Cleared so the next file's startMediaMuxer can start its own muxer.
            isStartMuxer = false;
            // On error this is a forced stop, so the source file is not deleted in this call.
            stopCode(mediaMuxerError);
            if (mediaMuxerError) {
                if (onCodeListener != null) {
                    onCodeListener.onCodeError(currentPath, "muxer stop error", codePathVector.size());
                }
                deletedMediaPath();
            }
            // Called whether or not the muxer failed, so the queue advances either way.
            completedCallback(path, mediaMuxerError);
        }
    }

    /**
     * Watchdog created by each startCode.
     */
    private class TimeOutThread extends Thread {

        @Override
        public void run() {
            // The clock starts with the thread, so codec startup counts toward the ten seconds.
            timeOutThreadTime = System.currentTimeMillis();
            while (true) {
                try {
                    // Exits on a stop request or once a newer startCode has replaced it.
                    if (isRequestStop || mTimeOutThread != this) {
                        return;
                    }
                    Log.d(TAG, "MediaDataThread = run: " + (System.currentTimeMillis() - timeOutThreadTime));
                    // While paused nothing is written, so the time is refreshed.
                    if (!isPlaying) timeOutThreadTime = System.currentTimeMillis();
                    //10秒内无新数据写入即超时
                    if (System.currentTimeMillis() - timeOutThreadTime >= 10000L) {
                        break;
                    }
                    // Checking every 500 ms detects a stall within about 10.5 seconds.
                    sleep(500);
                } catch (Exception e) {
                    // Exceptions, such as an interrupted sleep, are logged and the loop continues.
                    e.printStackTrace();
                }
            }
            //压缩错误处理
            Log.d(TAG, "MediaDataThread = run: time out");
            if (onCodeListener != null) {
                // The error names videoPath, the source of the file that stalled, and the partial
                // output is then deleted.
                onCodeListener.onCodeError(videoPath, "Code time out!", codePathVector.size());
            }
            deletedMediaPath();
        }
    }
}
