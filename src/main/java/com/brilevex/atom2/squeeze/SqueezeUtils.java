/*
 * Re-encodes one or more .mp4 album items one after another through MediaDecodeEncode, writes each
 * to a sibling path with "-squeeze" inserted, and reports through OnSqueezeListener. init checks
 * the items, adds up their durations, queues them and prepares the first; start begins decoding
 * and launches a watchdog thread. The encoder callbacks drive the rest: frame callbacks report
 * progress and refresh the watchdog clock. Completion and errors both pass through
 * completedCallback, which may delete the source, advances the elapsed-time base and starts the
 * next item. The watchdog reports a timeout if no frame callback arrives for CODE_TIMEOUT ms
 * before the queue is empty.
 */
package com.brilevex.atom2.squeeze;

import android.os.Build;
import android.util.Log;

import com.brilevex.atom2.squeeze.codec.MediaDecodeEncode;
import com.brilevex.atom2.squeeze.codec.MediaEncoder;
import com.brilevex.common.model.atom2.Atom2AlbumItem;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Vector;

public class SqueezeUtils {
    private final static String TAG = "SqueezeUtils";
    /**
     * Watchdog limit in milliseconds.
     */
    private final static int CODE_TIMEOUT = 10000;
    /**
     * init rejects any input whose path contains this marker, so outputs are not squeezed again.
     */
    private final static String SQUEEZE = "-squeeze";

    private OnSqueezeListener onSqueezeListener;
    private Atom2AlbumItem currentAlbumItem;
    /**
     * Items not yet started. Each head is removed when it becomes current, so size() is the
     * remaining count passed to the listener.
     */
    private Vector<Atom2AlbumItem> codePathVector;
    private MediaDecodeEncode mediaDecodeEncode;
    private String currentSavePath;
    private long textureTimestampNs;
    private double tempProgress;
    /**
     * Sum of every queued item's parsed getVideoDuration(); the denominator of progress.
     */
    private long codeDuration;
    /**
     * Sum of the durations of finished items, added to each frame's timestamp to give overall
     * position.
     */
    private long codeCurrentVideoTime;

    private long codeCurrentAudioTime;
    private long codeCurrentTime;
    /**
     * Highest progress reported so far; it never decreases.
     */
    private double codeProgress;
    private boolean isDeletedSrc = false;
    private volatile boolean isSqueezeEnd;
    private volatile boolean isStarted;
    /**
     * Wall-clock milliseconds of the last encoder frame callback, read by the watchdog from its
     * own thread.
     */
    private volatile long timeOutThreadTime;
    private TimeOutThread mTimeOutThread;


    public SqueezeUtils(OnSqueezeListener mOnSqueezeListener) {
        codePathVector = new Vector<>();
        onSqueezeListener = mOnSqueezeListener;
    }

    /**
     * Single-item setup: requires API 23 or higher, non-null path and duration, and a ".mp4" path
     * without "-squeeze". The queue stays empty, so this item is both current and last.
     */
    public void init(Atom2AlbumItem atom2AlbumItem, boolean isDeletedSrc) throws NoSuchMethodException, NullPointerException, NumberFormatException, IllegalArgumentException, IOException {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new NoSuchMethodException("Build.VERSION < 23");
        }
        if (atom2AlbumItem == null || atom2AlbumItem.getFilePath() == null || atom2AlbumItem.getVideoDuration() == null) {
            throw new NullPointerException("path is null");
        }
        if (!(atom2AlbumItem.getFilePath().endsWith(".mp4")) || (atom2AlbumItem.getFilePath().contains(SQUEEZE))) {
            throw new IllegalArgumentException("This option is only available for video");
        }
        this.isDeletedSrc = this.isDeletedSrc;
        codePathVector.clear();
        codeDuration = 0;
        codeCurrentVideoTime = 0;
        codeCurrentAudioTime = 0;
        codeProgress = 0;

        try {
            // The parse error is logged and rethrown with the same message.
            codeDuration += Integer.valueOf(atom2AlbumItem.getVideoDuration());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            throw new NumberFormatException(e.getMessage());
        }
        this.isDeletedSrc = isDeletedSrc;
        currentAlbumItem = atom2AlbumItem;
        currentSavePath = createMediaPath(currentAlbumItem.getFilePath());

        // A failure building MediaDecodeEncode is reported through the listener rather than
        // thrown.
        try {
            mediaDecodeEncode = new MediaDecodeEncode(atom2AlbumItem);
            mediaDecodeEncode.setEncoderListner(myEncoderListner);
        } catch (Exception e) {
            e.printStackTrace();
            errorCallback();
        }

    }

    /**
     * The loop stops at the first bad item, and the call then throws; items before it stay queued
     * until the next init clears the queue. Example: [a.mp4, b.mov] queues a, then throws
     * IllegalArgumentException.
     */
    public void init(ArrayList<Atom2AlbumItem> albumItemArrayList, boolean isDeletedSrc) throws NoSuchMethodException, NullPointerException, NumberFormatException, IllegalArgumentException, IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new NoSuchMethodException("Build.VERSION < 23");
        }
        if (albumItemArrayList == null || albumItemArrayList.size() < 1) {
            throw new NullPointerException("pathList is null or pathList.size < 1");
        }

        boolean isAllMp4 = true;
        boolean isHadSqueeze = false;
        codePathVector.clear();
        codeDuration = 0;
        codeCurrentVideoTime = 0;
        codeCurrentAudioTime = 0;
        codeProgress = 0;
        for (Atom2AlbumItem item : albumItemArrayList) {
            // A null item or missing field counts as non-mp4, giving IllegalArgumentException
            // rather than NullPointerException.
            if (item == null || item.getFilePath() == null || item.getVideoDuration() == null) {
                isAllMp4 = false;
                break;
            }
            if (!(item.getFilePath().endsWith(".mp4"))) {
                isAllMp4 = false;
                break;
            }
            if (item.getFilePath().contains(SQUEEZE)) {
                isHadSqueeze = true;
                break;
            }
            try {
                codeDuration += Integer.valueOf(item.getVideoDuration());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                throw new NumberFormatException(e.getMessage());
            }
            Log.d(TAG, "initCode: codeDuration = " + codeDuration + " , imageTime = " + item.toString());
            codePathVector.add(item);
        }

        if (!isAllMp4 || isHadSqueeze) {
            throw new IllegalArgumentException("This option is only available for video");
        }
        this.isDeletedSrc = isDeletedSrc;
        isStarted = false;
        // The first item leaves the queue as it becomes current, so for n items the listener first
        // sees n-1 remaining.
        currentAlbumItem = codePathVector.remove(0);
        currentSavePath = createMediaPath(currentAlbumItem.getFilePath());

        try {
            mediaDecodeEncode = new MediaDecodeEncode(currentAlbumItem);
            mediaDecodeEncode.setEncoderListner(myEncoderListner);
        } catch (Exception e) {
            e.printStackTrace();
            errorCallback();
        }
    }

    /**
     * Throws if init never built a MediaDecodeEncode. Sets isStarted before decoding, so
     * completedCallback starts later items automatically.
     */
    public void start() throws NullPointerException {
        if (mediaDecodeEncode == null) {
            throw new NullPointerException("mediaDecodeEncode = null");
        }
        isStarted = true;
        mediaDecodeEncode.startDecode();
        if (onSqueezeListener != null) {
            onSqueezeListener.onSqueezeStart(currentAlbumItem.getFilePath(), codePathVector.size());
        }
        isSqueezeEnd = false;
        // The watchdog starts with a fresh timestamp, so its timeout counts from this call.
        mTimeOutThread = new TimeOutThread();
        mTimeOutThread.start();
    }


    private MediaEncoder.EncoderListner myEncoderListner = new MediaEncoder.EncoderListner() {
        @Override
        public void onFrameError() {
            Log.e(TAG, "onFrameError: currentImageTime = " + currentAlbumItem);
            errorCallback();
        }

        @Override
        public void onFrameEncode(boolean isFrameAvailable, long timestampNs) {
            if (isFrameAvailable) {
                codeProgressCallback(timestampNs);
            }
            timeOutThreadTime = System.currentTimeMillis();
        }

        // completedCallback chains the next item, or lets the watchdog stop when none is left.
        @Override
        public void onEncodeCompleted() {
            completedCallback(currentSavePath, false);
        }
    };

    /**
     * Inserts "-squeeze" before the first "-" in the file name: "/a/VID-001.mp4" becomes
     * "/a/VID-squeeze-001.mp4". A name without "-" gets it before its extension: "/a/VID001.mp4"
     * becomes "/a/VID001-squeeze.mp4". The path must contain "/", or substring throws. An existing
     * file at the target is deleted first.
     */
    private String createMediaPath(String srcPath) {
        StringBuilder path = new StringBuilder();
        String directoryName = srcPath.substring(0, srcPath.lastIndexOf("/"));
        String fileName = srcPath.substring(srcPath.lastIndexOf("/"), srcPath.length());
        Log.d(TAG, "createMediaPath: directory = " + directoryName + " , name = " + fileName);
        path.append(directoryName);
        int markIndex = fileName.indexOf("-");
        if (markIndex < 0) {
            // init already requires a ".mp4" suffix, so for those paths this finds the extension
            // dot.
            markIndex = fileName.lastIndexOf(".");
        }
        path.append(fileName.substring(0, markIndex));
        path.append(SQUEEZE);
        path.append(fileName.substring(markIndex, fileName.length()));
        File file = new File(path.toString());
        if (file.exists()) {
            file.delete();
        }
        return path.toString();
    }

    /**
     * Failure to delete is only logged.
     */
    private void deletedMediaPath(String filePath) {
        Log.d(TAG, "deletedMediaPath: " + filePath);
        if (filePath != null) {
            File file = new File(filePath);
            boolean isOK = file.delete();
            Log.d(TAG, "deletedMediaPath: isOK = " + isOK);
        }
    }

    /**
     * Example: codeDuration 300, codeCurrentVideoTime 100, timestampNs 50 gives 150/300 = 0.5,
     * rounded to 0.5000, reported as 50.0. If codeDuration is 0, the float division yields NaN or
     * Infinity, and BigDecimal throws; that is caught, so tempProgress keeps its old value.
     */
    private void codeProgressCallback(long timestampNs) {
        codeCurrentTime = codeCurrentVideoTime + timestampNs;
        try {
            tempProgress = (new BigDecimal((float) codeCurrentTime / codeDuration).setScale(4, BigDecimal.ROUND_HALF_UP).doubleValue()) * 100;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Keeps the reported progress from going backwards.
        if (tempProgress > codeProgress) {
            codeProgress = tempProgress;
        }
        if (onSqueezeListener != null) {
            onSqueezeListener.onSqueezeProgress(currentAlbumItem.getFilePath(), codePathVector.size(), codeProgress);
        }
    }

    /**
     * Does nothing before any item is set. Otherwise it reports, deletes the partial output and
     * completes as an error, so the source is kept and the queue moves on.
     */
    private void errorCallback() {
        if (currentAlbumItem == null) {
            return;
        }
        if (onSqueezeListener != null) {
            onSqueezeListener.onSqueezeError(currentSavePath, "muxer stop error", codePathVector.size());
        }
        deletedMediaPath(currentSavePath);
        completedCallback(currentSavePath, true);
    }

    /**
     * The parameter shadows the field: the finished path is reported, and this.currentSavePath
     * then takes the next item's path.
     */
    private void completedCallback(String currentSavePath, boolean isCodeError) {
        Log.d(TAG, "completedCallback: " + isCodeError);
        if (onSqueezeListener != null) {
            if (!isCodeError) {
                onSqueezeListener.onSqueezeCompleted(currentSavePath, codePathVector.size());
            }
        }

        try {
            if (currentAlbumItem != null) {
                if (isDeletedSrc && !isCodeError) {
                    deletedMediaPath(currentAlbumItem.getFilePath());
                }
                // The time base advances even after an error, so the next item's progress starts
                // after the failed item's duration.
                codeCurrentVideoTime += Integer.valueOf(currentAlbumItem.getVideoDuration());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (codePathVector.size() > 0) {
            try {
                currentAlbumItem = codePathVector.remove(0);
                this.currentSavePath = createMediaPath(currentAlbumItem.getFilePath());

                mediaDecodeEncode = new MediaDecodeEncode(currentAlbumItem);
                mediaDecodeEncode.setEncoderListner(myEncoderListner);
                // If start has not been called yet, the next item is only prepared, and start will
                // begin it.
                if (isStarted) {
                    mediaDecodeEncode.startDecode();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (onSqueezeListener != null) {
                    onSqueezeListener.onSqueezeError(this.currentSavePath, e.getMessage(), codePathVector.size());
                }
                deletedMediaPath(this.currentSavePath);
                completedCallback(this.currentSavePath, true);
            }
        } else {
            // Lets the watchdog loop end without reporting.
            isSqueezeEnd = true;
        }
    }

    /**
     * Polls every 500 ms. It ends quietly once the queue is finished; if no frame callback arrives
     * for CODE_TIMEOUT ms, it reports an error with a remaining count of 0 and deletes the current
     * output.
     */
    private class TimeOutThread extends Thread {

        @Override
        public void run() {
            boolean isTimeOut = false;
            timeOutThreadTime = System.currentTimeMillis();
            while (true) {
                try {
                    Log.d(TAG, "MediaDataThread = run: " + (System.currentTimeMillis() - timeOutThreadTime));
                    if (isSqueezeEnd) {
                        break;
                    }
                    if (System.currentTimeMillis() - timeOutThreadTime >= CODE_TIMEOUT) {
                        isTimeOut = true;
                        break;
                    }
                    sleep(500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (isTimeOut) {
                Log.d(TAG, "MediaDataThread = run: time out");
                if (onSqueezeListener != null) {
                    onSqueezeListener.onSqueezeError(currentSavePath, "Code time out!", 0);
                }
                deletedMediaPath(currentSavePath);
            }
        }
    }
}
