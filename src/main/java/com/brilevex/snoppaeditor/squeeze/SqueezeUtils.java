/*
 * Runs a queue of mp4 files through MediaDecodeEncode one after another and reports to an
 * OnSqueezeListener. An init overload validates the input, sums the durations, picks the first
 * file and builds its output path; start then begins decoding and launches a watchdog thread.
 * Encoder callbacks drive the rest: frame events refresh the watchdog time and the progress, and
 * completion or error advances to the next queued file through completedCallback. When the queue
 * is empty, isSqueezeEnd lets the watchdog exit, and if no frame event arrives for ten seconds the
 * watchdog reports a timeout.
 */
package com.brilevex.snoppaeditor.squeeze;

import android.os.Build;
import android.util.Log;

import com.brilevex.common.model.atom.m2model.ImageTime;
import com.brilevex.snoppaeditor.savemediapath.SaveMediaUtils;
import com.brilevex.snoppaeditor.squeeze.codec.MediaDecodeEncode;
import com.brilevex.snoppaeditor.squeeze.codec.MediaEncoder;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Vector;

public class SqueezeUtils {
    private static final String TAG = "SqueezeUtils";
    /**
     * File currently being processed; it is removed from codePathVector when it becomes current,
     * so the vector holds only files still waiting.
     */
    private ImageTime currentImageTime;
    private String currentSavePath;
    private boolean isDeletedSrc = false; //取消保留源文件
    private long codeDuration;                                          //压缩总时长
    private long codeCurrentTime;                                       //当前压缩时间
    private long codeCurrentVideoTime;                                  //前一视频压缩已完成时间
    private long codeCurrentAudioTime;
    private double codeProgress;                                        //正在压缩进度0-100
    private double tempProgress;                                        //正在压缩进度0-100
    private static final String SQUEEZE = "-squeeze";

    private MediaDecodeEncode mediaDecodeEncode;    //解封装、封装
    /**
     * Wall-clock milliseconds of the last frame event, written from the encoder callback and read
     * by TimeOutThread.
     */
    private volatile long timeOutThreadTime;
    private static final int CODE_TIMEOUT = 10 * 1000;//10s
    private TimeOutThread mTimeOutThread;
    /**
     * Set by completedCallback when no file is left; TimeOutThread then exits without reporting a
     * timeout.
     */
    private volatile boolean isSqueezeEnd;
    /**
     * Set by start, so completedCallback begins decoding the next file only once processing has
     * been started.
     */
    private volatile boolean isStarted;
    private long textureTimestampNs;

    private OnSqueezeListener onSqueezeListener;
    public SqueezeUtils(OnSqueezeListener onSqueezeListener){
        this.onSqueezeListener = onSqueezeListener;
    }

    /**
     * Files still waiting after the current one; its size is the remaining count passed to
     * listener calls.
     */
    private Vector<ImageTime> codePathVector = new Vector<>();

    /**
     * Accepts one .mp4 path that is not already a -squeeze output, and only on API 23 or later;
     * the duration string must parse as an int, or NumberFormatException is rethrown. A failure to
     * build MediaDecodeEncode is not thrown; errorCallback reports it, deletes the output path
     * and, with an empty queue, marks the run ended.
     */
    public void init(ImageTime imageTime, boolean isDeletedSrc) throws NoSuchMethodException, NullPointerException, NumberFormatException, IllegalArgumentException, IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new NoSuchMethodException("Build.VERSION < 23");
        }
        if (imageTime == null || imageTime.getFilePath() == null || imageTime.getVideotime() == null) {
            throw new NullPointerException("path is null");
        } else {
            if (!imageTime.getFilePath().endsWith(".mp4") || imageTime.getFilePath().contains(SQUEEZE)) {
                throw new IllegalArgumentException("This option is only available for video");
            }
        }

        //初始化变量
        codePathVector.clear();
        codeDuration = 0L;
        codeCurrentVideoTime = 0L;
        codeCurrentAudioTime = 0L;
        codeProgress = 0;
        try {
            // This parsed video time is the whole progress denominator for a single file.
            codeDuration += Integer.valueOf(imageTime.getVideotime()).intValue();
        }catch (NumberFormatException e){
            e.printStackTrace();
            throw new NumberFormatException(e.getMessage());
        }
        this.isDeletedSrc = isDeletedSrc;
        currentImageTime = imageTime;
        currentSavePath = createMediaPath(currentImageTime.getFilePath());

        try {
            mediaDecodeEncode = new MediaDecodeEncode(currentImageTime);
            mediaDecodeEncode.setEncoderListner(myEncoderListner);
        }catch (Exception e){
            e.printStackTrace();
            errorCallback();
        }
    }

    /**
     * Every entry must be non-null, with a path ending in .mp4 and a video time. The loop stops at
     * the first bad entry and the method then throws, leaving codePathVector partly filled until
     * the next init clears it; durations of the accepted entries are summed into codeDuration.
     */
    public void init(ArrayList<ImageTime> imageTimeArrayList, boolean isDeletedSrc) throws NoSuchMethodException, NullPointerException, NumberFormatException, IllegalArgumentException, IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new NoSuchMethodException("Build.VERSION < 23");
        }
        boolean isVideo = true;
        boolean isContainsSqueezing = false;
        if (imageTimeArrayList == null || imageTimeArrayList.size() < 1) {
            throw new NullPointerException("pathList is null or pathList.size < 1");
        } else {
            //初始化变量
            codePathVector.clear();
            codeDuration = 0L;
            codeCurrentVideoTime = 0L;
            codeCurrentAudioTime = 0L;
            codeProgress = 0;

            //检查是否都是video
            for (ImageTime imageTime : imageTimeArrayList) {
                if (imageTime == null || imageTime.getFilePath() == null || imageTime.getVideotime() == null || !imageTime.getFilePath().endsWith(".mp4")) {
                    isVideo = false;
                    break;
                }
                if (imageTime.getFilePath().contains(SQUEEZE)) {
                    isContainsSqueezing = true;
                    break;
                }
                try {
                    codeDuration += Integer.valueOf(imageTime.getVideotime()).intValue();
                }catch (NumberFormatException e){
                    e.printStackTrace();
                    throw new NumberFormatException(e.getMessage());
                }
                Log.d(TAG, "initCode: codeDuration = "+codeDuration+" , imageTime = "+imageTime.toString());
                codePathVector.add(imageTime);
            }
        }
        if (!isVideo || isContainsSqueezing) {
            throw new IllegalArgumentException("This option is only available for video");
        }

        this.isDeletedSrc = isDeletedSrc;
        isStarted = false;
        // The first file becomes current and leaves the vector, so with three files onSqueezeStart
        // later reports 2 remaining.
        currentImageTime = codePathVector.remove(0);
        currentSavePath = createMediaPath(currentImageTime.getFilePath());

        try {
            mediaDecodeEncode = new MediaDecodeEncode(currentImageTime);
            mediaDecodeEncode.setEncoderListner(myEncoderListner);
        }catch (Exception e){
            e.printStackTrace();
            errorCallback();
        }
    }

    /**
     * Requires a successful init; decoding starts before onSqueezeStart fires and before the
     * watchdog begins, and each call creates a new TimeOutThread.
     */
    public void start() throws NullPointerException {

        if (mediaDecodeEncode == null) {
            throw new NullPointerException("mediaDecodeEncode = null");
        }
        isStarted = true;
        mediaDecodeEncode.startDecode();
        if (onSqueezeListener != null) {
            onSqueezeListener.onSqueezeStart(currentImageTime.getFilePath(), codePathVector.size());
        }
        isSqueezeEnd = false;
        mTimeOutThread = new TimeOutThread();
        mTimeOutThread.start();
    }

    // Inserts "-squeeze" before the first '-' of the file name and removes any existing file at that path
    private String createMediaPath(String srcPath) {
        StringBuilder sb = new StringBuilder();
        // For example, "/sd/DCIM/a-1.mp4" becomes "/sd/DCIM/a-squeeze-1.mp4", and fileName keeps
        // its leading "/"; "/sd/DCIM/a1.mp4" becomes "/sd/DCIM/a1-squeeze.mp4". A path without
        // '/' throws StringIndexOutOfBoundsException.
        String dirPath = srcPath.substring(0, srcPath.lastIndexOf("/"));
        String fileName = srcPath.substring(srcPath.lastIndexOf("/"), srcPath.length());
        Log.d(TAG, "createMediaPath: directory = "+dirPath+" , name = "+fileName);
        int markIndex = fileName.indexOf("-") < 0 ? fileName.lastIndexOf(".") : fileName.indexOf("-");
        sb.append(dirPath).append(fileName.substring(0, markIndex)).append(SQUEEZE).append(fileName.substring(markIndex, fileName.length()));
        File file = new File(sb.toString());
        if (file.exists()) {
            file.delete();
        }
        return sb.toString();
    }

    /**
     * Paths under SaveMediaUtils.Internal_SD_Card_Root are removed with File.delete, and any other
     * path goes through SaveMediaUtils.deleteFile; a null path is ignored.
     */
    private void deletedMediaPath(String path) {
        Log.d(TAG, "deletedMediaPath: " + path);
        if (path != null) {
            File file = new File(path);
            boolean isOK = false;
            if (file.getAbsolutePath().contains(SaveMediaUtils.Internal_SD_Card_Root)) {
                isOK = file.delete();
            } else {
                isOK = SaveMediaUtils.deleteFile(file);
            }
            Log.d(TAG, "deletedMediaPath: isOK = " + isOK);
        }
    }

    private MediaEncoder.EncoderListner myEncoderListner = new MediaEncoder.EncoderListner() {
        @Override
        public void onFrameError() {
            Log.e(TAG, "onFrameError: currentImageTime = " + String.valueOf(currentImageTime));
            errorCallback();
        }

        @Override
        public void onFrameEncode(boolean finish, long presentationTimeUs) {
            // Progress changes only when finish is true, but every call refreshes the watchdog
            // time, so any frame event postpones the timeout.
            if (finish){
                codeProgressCallback(presentationTimeUs);
            }
            timeOutThreadTime = System.currentTimeMillis();
        }

        @Override
        public void onEncodeCompleted() {
            // completedCallback starts the next file, or lets the watchdog stop when none is left.
            completedCallback(currentSavePath,false);
        }
    };

    /**
     * Progress spans all files: the durations of finished files in codeCurrentVideoTime plus the
     * current timestamp, over codeDuration, rounded to four decimals and scaled to percent. For
     * example, 1500 over 4000 gives 0.375, reported as 37.5. If codeDuration is 0, the division
     * gives NaN or infinity, BigDecimal throws, and the previous tempProgress is kept.
     */
    private void codeProgressCallback(long presentationTimeUs) {
        codeCurrentTime = codeCurrentVideoTime+presentationTimeUs;
        try {
            tempProgress = new BigDecimal((float) codeCurrentTime/codeDuration).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue()*100;
        }catch (Exception e){
            e.printStackTrace();
        }

        // Only increases are kept, so the reported value never moves backwards.
        if (tempProgress > codeProgress){
            codeProgress = tempProgress;
        }

        if (onSqueezeListener != null) {
            onSqueezeListener.onSqueezeProgress(currentImageTime.getFilePath(), codePathVector.size(), codeProgress);
        }
    }

    /**
     * Does nothing before a file is current. Otherwise it reports the error with the output path,
     * deletes that output and advances as a failed file, so the source is kept and
     * onSqueezeCompleted is not fired.
     */
    private void errorCallback(){
        if (currentImageTime == null){
            return;
        }
        if (onSqueezeListener != null) {
            onSqueezeListener.onSqueezeError(currentSavePath, "muxer stop error", codePathVector.size());
        }
        deletedMediaPath(currentSavePath);
        completedCallback(currentSavePath, true);
    }

    /**
     * Shared tail for success and failure. The source is deleted only on success with isDeletedSrc
     * set, and the file's duration is added to codeCurrentVideoTime either way so later progress
     * starts past it. If files remain, the next one is set up and, once start has run, decoded; a
     * setup failure reports an error, deletes that output and recurses as failed, skipping on to
     * the following file.
     */
    private void completedCallback(String savePath,boolean isFailed){

        Log.d(TAG, "completedCallback: "+isFailed);
        if (onSqueezeListener != null && !isFailed){
            onSqueezeListener.onSqueezeCompleted(savePath, codePathVector.size());
        }

        try {
            if (currentImageTime != null) {
                if (isDeletedSrc && !isFailed) {
                    deletedMediaPath(currentImageTime.getFilePath());
                }
                codeCurrentVideoTime += Integer.valueOf(currentImageTime.getVideotime()).intValue();
            }

        }catch (Exception e){
            e.printStackTrace();
        }

            if (codePathVector.size() > 0) {
            try {
                currentImageTime = codePathVector.remove(0);
                currentSavePath = createMediaPath(currentImageTime.getFilePath());
                mediaDecodeEncode = new MediaDecodeEncode(currentImageTime);
                mediaDecodeEncode.setEncoderListner(myEncoderListner);
                if (isStarted) {
                    mediaDecodeEncode.startDecode();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (onSqueezeListener != null) {
                    onSqueezeListener.onSqueezeError(currentSavePath, e.getMessage(), codePathVector.size());
                }
                deletedMediaPath(currentSavePath);
                completedCallback(currentSavePath, true);
            }
        } else {
            isSqueezeEnd = true;
        }
    }

    /**
     * Polls every 500 ms until isSqueezeEnd is set or ten seconds pass since the last frame event.
     * On timeout it reports an error with a remaining count of 0 and deletes the current output
     * path.
     */
    private class TimeOutThread extends Thread {
        @Override
        public void run() {
            // Starting the clock here gives the first file ten seconds to produce its first frame
            // event.
            timeOutThreadTime = System.currentTimeMillis();
            boolean timeOut = false;
            while (true) {
                try {
                    Log.d(TAG, "MediaDataThread = run: "+(System.currentTimeMillis() - timeOutThreadTime));
                    if (isSqueezeEnd) {
                        break;
                    } else if (System.currentTimeMillis() - timeOutThreadTime >= CODE_TIMEOUT) {
                        timeOut = true;
                        break;
                    } else {
                        sleep(500L);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (timeOut) {
                Log.d(TAG, "MediaDataThread = run: time out");
                if (onSqueezeListener != null) {
                    onSqueezeListener.onSqueezeError(currentSavePath, "Code time out!", 0);
                }
                deletedMediaPath(currentSavePath);
            }
        }
    }
}
