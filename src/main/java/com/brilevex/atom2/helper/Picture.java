/*
 * Writes camera captures to storage and records them in the app's media database. JPEG bytes and
 * DNG raw images are written to files, optionally re-rendered through a filter pass, then passed
 * to the system media scanner. Target paths are queued first-in-first-out by addPathVector and
 * taken by saveJPEGPicture and saveDngPicture, which fall back to CameraUtils' current path when
 * the queue is empty. Subclasses hear about progress and outcome through the abstract callbacks:
 * onSaveJpeg and onSaveDng signal start (true) and end (false), onCompletedPath or onFailed report
 * the result, and onSaveFilterJpeg receives a written JPEG that still needs processing. Both
 * saveFile overloads run on a new thread, so their callbacks arrive off the caller's thread.
 */
package com.brilevex.atom2.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.camera2.DngCreator;
import android.media.ExifInterface;
import android.media.Image;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.encoder.ImgRender;
import com.brilevex.atom2.filter.GPUImageFilter2D;
import com.brilevex.atom2.utils.CameraUtils;
import com.brilevex.snoppaeditor.utils.ExifInterfaceInfo;
import com.brilevex.common.Common;
import com.brilevex.common.BrilevexApp;
import com.brilevex.common.model.atom2.Atom2Account;
import com.brilevex.common.model.atom2.Atom2BeautyParam;
import com.brilevex.common.model.atom2.Atom2ImageTime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

public abstract class Picture {
    private static final String TAG = "Picture";

    /**
     * DNG 图片存储的路劲数据
     */
    public Vector<String> rawPathVector;

    /**
     * JPEG 图片存储的路劲数据
     */
    public Vector<String> jpegPathVector;

    /**
     * JPEG 图片存储的bitmap数据
     */
    public Vector<byte[]> jpegBitmapVector;

    /**
     * Creates all three vectors; saveJPEGPicture appends to jpegBitmapVector with no null check,
     * so this must run before it.
     */
    public void init() {
        jpegBitmapVector = new Vector<byte[]>();
        jpegPathVector   = new Vector<String>();
        rawPathVector    = new Vector<String>();
    }

    /**
     * Empties the queues but keeps the vector objects, so later adds need no re-init; each vector
     * is checked for null first, so calling this before init is harmless.
     */
    public void clear() {
        if (jpegPathVector != null) {
            jpegPathVector.clear();
        }

        if (rawPathVector != null) {
            rawPathVector.clear();
        }

        if (jpegBitmapVector != null) {
            jpegBitmapVector.clear();
        }
    }

    public abstract void onSaveJpeg(boolean isStart);

    public abstract void onSaveDng(boolean isStart);

    public abstract void onSaveFilterJpeg(String path);

    public abstract void onCompletedPath(String completedPath);

    public abstract void onFailed(String reason);

    public abstract void onSaveFile(String path);

    /**
     * Queues the expected output path for the next capture, only when currentShootingModel is 2.
     * With pictureFormat 0 the path goes to the JPEG queue as given; with pictureFormat 1 the path
     * must end in ".jpg", and its extension is swapped, e.g. "/d/IMG_1.jpg" becomes
     * "/d/IMG_1.dng", before it is queued for the DNG writer.
     */
    public void addPathVector(String path) {
        if (Atom2Account.getInstance().userInfo.currentShootingModel == 2) {
            int pictureFormat = Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat;
            if (jpegPathVector == null) {
                jpegPathVector = new Vector<String>();
            }
            if (rawPathVector == null) {
                rawPathVector = new Vector<String>();
            }
            // The JPEG path is queued before the extension checks below, so a non-".jpg" path is
            // still accepted for format 0.
            if (pictureFormat == 0) {
                jpegPathVector.add(path);
            }
            if (!path.endsWith(".jpg")) {
                Log.e(TAG, "addPathVector: path.endsWith = false");
                return;
            }
            // Returns early when the only dot is at position 0 (a path of just ".jpg"), since no
            // base name would remain.
            int index = path.lastIndexOf(".");
            if (index < 1) {
                Log.e(TAG, "addPathVector: index < 1");
                return;
            }
            Log.d(TAG, "addPathVector: path = " + path);
            String rawPath = path.substring(0, index) + ".dng";
            if (pictureFormat == 1) {
                rawPathVector.add(rawPath);
            }
        }
    }

    /**
     * Takes the oldest queued JPEG path, or the CameraUtils current path if none is queued. It
     * keeps the bytes in jpegBitmapVector and hands the path to the subclass through onSaveFile,
     * which decides how the file is written.
     */
    public void saveJPEGPicture(byte[] data) {
        String currentPath = CameraUtils.getInstance().getCurrentPath();
        if (jpegPathVector != null && jpegPathVector.size() > 0) {
            currentPath = jpegPathVector.remove(0);
        }
        Log.d(TAG, "savePicture: currentPath = " + currentPath);
        jpegBitmapVector.add(data);
        onSaveFile(currentPath);
    }

    /**
     * Only on devices whose brand string matches one specific value: reopens the saved file's
     * EXIF, rewrites its orientation tag from M2Camera2's current rotation, and saves it in place.
     * Any failure is printed and ignored, so the file keeps its old orientation.
     */
    private void formatExifInterfaceInfo(String file) {
        Log.d(TAG, "formatExifInterfaceInfo: 1111111111111111");
        if (!Build.BRAND.toLowerCase(Locale.US).contains("xiaomi")) {
            return;
        }
        Log.d(TAG, "formatExifInterfaceInfo: 222222222222222");
        try {
            ExifInterface exifInterface = new ExifInterface(file);

            ExifInterfaceInfo exifInterfaceInfo = new ExifInterfaceInfo(exifInterface);

            Log.d(TAG, "formatExifInterfaceInfo: exifInterfaceInfo.getTagOrientation() = " + exifInterfaceInfo.getTagOrientation() +" , M2Camera2.getInstance().getCurrent_rotation() = "+M2Camera2.getInstance().getCurrent_rotation());

            exifInterfaceInfo.changeOrientation(exifInterface,M2Camera2.getInstance().getCurrent_rotation());

            exifInterface.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a raw capture to a DNG file. The path is taken from the raw queue filled by
     * addPathVector, or from the current path if the queue is empty. The image and DngCreator are
     * closed in the finally block whether or not writing succeeded, so the caller must not reuse
     * them after this returns.
     */
    public void saveDngPicture(final DngCreator dngCreator, final Image image) {
        Log.d(TAG, "saveDngPicture: -----------------------");

        onSaveDng(true);

        String currentPath = CameraUtils.getInstance().getCurrentPath();

        if (rawPathVector != null && rawPathVector.size() > 0) {
            currentPath = rawPathVector.remove(0);
        }

        // This second lookup, not the queued path, decides below whether a stream is opened.
        String CurrentPath = CameraUtils.getInstance().getCurrentPath();
        Log.d(TAG, "onImageAvailable: result = " + currentPath);

        OutputStream outputStream = null;
        boolean saveError = false;

        try {
            if (CurrentPath.contains(CameraUtils.Internal_SD_Card_Root)) {
                outputStream = new FileOutputStream(new File(currentPath));
            }
            // When no stream was opened, the save counts as failed and onFailed is called instead
            // of onCompletedPath.
            if (outputStream != null) {
                dngCreator.writeImage(outputStream, image);
                saveError = false;
            } else {
                saveError = true;
            }
            Log.d(TAG, "onImageAvailable111: result = " + currentPath);
        } catch (Exception e) {
            saveError = true;
            e.printStackTrace();
        } finally {
            image.close();
            dngCreator.close();
            onSaveDng(false);
            // On failure, a partial file under the internal storage root is deleted so no broken
            // DNG is left for the gallery; paths elsewhere are left untouched.
            if (saveError) {
                File dngFile = new File(currentPath);
                if (currentPath.contains(CameraUtils.Internal_SD_Card_Root)){
                    dngFile.delete();
                }
                onFailed("saveDngPicture --- ");
            } else {
                onCompletedPath(currentPath);
                saveMedia(currentPath, true);
            }
        }

        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes JPEG bytes to path on a background thread, then decides whether the file is finished
     * or needs a processing pass. When no beauty filter, anamorphic lens or front-camera mirror
     * applies, the file is reported complete and scanned. Otherwise the path goes to
     * onSaveFilterJpeg, and onSaveJpeg(false) is not sent from here.
     */
    public void saveFile(final byte[] data,final String path) {
        onSaveJpeg(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "NightExposure : " + path);
                boolean isOK = true;
                File file = new File(path);
                // A missing file is only created under the internal storage root; elsewhere isOK
                // stays true and the save then fails at the stream step below with "outputStream =
                // null".
                if (!file.exists()) {
                    try {
                        if (path.contains(CameraUtils.Internal_SD_Card_Root)) {
                            isOK = file.createNewFile();
                        }
                        Log.d(TAG, "MSG_SAVE_PICTURE: isOK = " + isOK);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Failed file creation returns without calling onSaveJpeg(false), unlike the write
                // failures below.
                if (!isOK) {
                    Log.e(TAG, "MSG_SAVE_PICTURE : file created fail");
                    onFailed("MSG_SAVE_PICTURE : file created fail");
                    return;
                }
                OutputStream outputStream = null;
                try {
                    if (path.contains(CameraUtils.Internal_SD_Card_Root)) {
                        outputStream = new FileOutputStream(file);
                    }
                    Log.e(TAG, "run: path =" + path);
                    if (outputStream == null) {
                        onSaveJpeg(false);
                        onFailed("MSG_SAVE_PICTURE : outputStream = null");
                        return;
                    } else {
                        outputStream.write(data);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    onSaveJpeg(false);
                    onFailed("MSG_SAVE_PICTURE : write fail");
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    onSaveJpeg(false);
                    onFailed("MSG_SAVE_PICTURE : write fail");
                    return;
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.flush();
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                int filterPosition = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;

                // A front camera (id 1) with the selfie-mirror setting on needs a mirrored output,
                // so it also forces the processing route.
                boolean isBeautyFilter = isBeautyFilter(),
                        isMirror = Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror,
                        isFrontCamera = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1,
                        isMirrorBitmap = isMirror && isFrontCamera;

                Log.d(TAG, "run: isMirrorBitmap = " + isMirrorBitmap
                        + " , isMirror = " + isMirror
                        + " , isFrontCamera = " + isFrontCamera
                        + " , isBeautyFilter = " + isBeautyFilter
                        + " , openAnamorphicLens = " + Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens);
                if (!isBeautyFilter && !Atom2Account.getInstance().userInfo.settingsParameter.openAnamorphicLens && !isMirrorBitmap) {
                    onSaveJpeg(false);
                    onCompletedPath(path);
                    saveMedia(path, true);
                } else {
                    onSaveFilterJpeg(path);
                }
            }
        }).start();
    }

    /**
     * Reloads a saved JPEG, runs it through ImgRender with the current beauty and filter settings,
     * and overwrites the file with the result while keeping the original EXIF. ImgRender is
     * shared, so only one such job renders at a time. The finally block always recycles the
     * bitmaps, closes the stream, sends onSaveJpeg(false) and releases the renderer.
     */
    public void saveFile(final String path, final int rotation) {
        new Thread(new Runnable() {
            private Bitmap bitmap, result;

            private Bitmap srcBitmap;

            private ExifInterfaceInfo exifInterfaceInfo;

            // Counts draw attempts so a renderer that keeps returning null cannot loop forever.
            private int drawErrorCount = 0;

            @Override
            public void run() {
                OutputStream outputStream = null;
                try {
                    // The prepare flag acts as a cross-thread lock: a job polls once per second
                    // until no other render is in progress, then claims the renderer. The check
                    // and the set happen inside one synchronized block so two waiting threads
                    // cannot both claim it.
                    synchronized (ImgRender.class) {
                        while (ImgRender.getInstance().isPrepare()) {
                            Log.d(TAG, "run: saveFile ---  " + path);
                            Thread.sleep(1000);
                        }
                        ImgRender.getInstance().setPrepare(true);
                    }

                    ExifInterface exifInterface = new ExifInterface(path);
                    exifInterfaceInfo = new ExifInterfaceInfo(exifInterface);
                    srcBitmap = BitmapFactory.decodeFile(path);
                    // A file that cannot be decoded gives up the renderer claim here, since the
                    // finally block releases the renderer but does not clear the flag itself.
                    if (srcBitmap == null) {
                        ImgRender.getInstance().setPrepare(false);
                        onFailed("saveFile bitmap == null");
                        return;
                    }

                    Log.d(TAG, "run: Build.BRAND = " + Build.BRAND);
                    // On the brands listed in needChangePictureDegrees the pixels are rotated
                    // around the centre by rotation degrees here, and the renderer below gets the
                    // opposite angle; elsewhere the bitmap goes in unrotated with angle 0.
                    if (needChangePictureDegrees()) {
                        if (rotation != 0) {
                            Matrix m = new Matrix();
                            m.setRotate(rotation, srcBitmap.getWidth() / 2, srcBitmap.getHeight() / 2);
                            bitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), m, true);
                        } else {
                            bitmap = srcBitmap;
                        }
                    } else {
                        bitmap = srcBitmap;
                    }

                    GPUImageFilter2D filter = new GPUImageFilter2D();

                    int filterPosition = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;

                    boolean isBeautyFilter = isBeautyFilter(),
                            isMirror = Atom2Account.getInstance().userInfo.settingsParameter.openSelfileMirror,
                            isFrontCamera = Atom2Account.getInstance().userInfo.camera2Parameters.getCameraId() == 1,
                            isMirrorBitmap = isMirror && isFrontCamera;

                    Log.d(TAG, "run: ----- isMirrorBitmap = " + isMirrorBitmap);

                    if (needChangePictureDegrees()) {
                        ImgRender.getInstance().prepare(bitmap, false, (-1) * rotation, false, isBeautyFilter, bitmap.getWidth(), bitmap.getHeight(), null, filter, !isBeautyFilter, null);
                    } else {
                        ImgRender.getInstance().prepare(bitmap, false, 0, false, isBeautyFilter, bitmap.getWidth(), bitmap.getHeight(), null, filter, !isBeautyFilter, null);
                    }
                    // With drawErrorCount starting at 0 and checked before its increment, the
                    // break fires on the twelfth attempt, so draw is called at most 12 times. A
                    // null result after that skips writing and sends neither onCompletedPath nor
                    // onFailed.
                    while (result == null) {
                        result = ImgRender.getInstance().draw();
                        if (drawErrorCount++ > 10) {
                            break;
                        }
                    }

                    if (result != null) {
                        int quality = Atom2Account.getInstance().userInfo.camera2Parameters.getPictureQuality();
                        // Maps the quality setting to a JPEG compression level in steps of 20,
                        // e.g. quality 0 gives 100, 1 gives 80 and 2 gives 60.
                        int compressQuality = 100 - (quality * 20);
                        File file = new File(path);
                        Log.d(TAG, "run: --- result.getWidth() = " + result.getWidth() + " , result.getHeight() = " + result.getHeight());
                        // The file is only rewritten under the internal storage root, but
                        // onCompletedPath and saveMedia still run for other paths.
                        if (path.contains(CameraUtils.Internal_SD_Card_Root)) {
                            file.delete();
                            file.createNewFile();
                            outputStream = new FileOutputStream(file);
                            result.compress(Bitmap.CompressFormat.JPEG, compressQuality, outputStream);

                            // Compressing a Bitmap drops the EXIF block, so tags read from the
                            // original before decoding are copied onto the new file. Where the
                            // pixels were rotated, the stored orientation is adjusted first so
                            // viewers do not rotate the image again.
                            ExifInterface outputExif = new ExifInterface(path);

                            if (needChangePictureDegrees())
                                exifInterfaceInfo.formatOrientation(rotation);

                            exifInterfaceInfo.copyExifInterFace(outputExif);

                            outputExif.saveAttributes();
                        }
                        onCompletedPath(path);
                        saveMedia(path, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onFailed("saveFile --- " + e);
                } finally {

                    if (result != null && !result.isRecycled()) {
                        result.recycle();
                        result = null;
                    }
                    // bitmap may be the same object as srcBitmap; the isRecycled checks keep it
                    // from being recycled twice.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                    if (srcBitmap != null && !srcBitmap.isRecycled()) {
                        srcBitmap.recycle();
                        srcBitmap = null;
                    }

                    if (outputStream != null) {
                        try {
                            outputStream.flush();
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    onSaveJpeg(false);
                    ImgRender.getInstance().release();
                }
            }
        }).start();
    }

    /**
     * Records the file in the app's media table through LiteOrm, then asks the system media
     * scanner to index it. Nothing happens when there is no app context or path. The isUpdateUI
     * flag is only logged. On any exception the path is kept in cameraParameter.MediaScannerPath.
     */
    public void saveMedia(final String path, final boolean isUpdateUI) {
        Log.d(TAG, "saveMedia_onScanCompleted: path = " + path + ",isUpdateUI =" + isUpdateUI);

        if (BrilevexApp.getContext() != null && path != null) {
            try {
                Atom2ImageTime  imageTime = saveMediaInfo(path);
                // A null record, such as a missing file or a video that is too short, is not saved
                // but the file is still scanned.
                if (imageTime!=null){
                    Common.getInstance().getmLiteOrm().save(imageTime);
                }
                MediaScannerConnection.scanFile(BrilevexApp.getContext(), new String[]{path}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            } catch (Exception e) {
                Atom2Account.getInstance().userInfo.cameraParameter.MediaScannerPath = path;
                e.printStackTrace();
            }

        }
    }


    /**
     * Builds a media record from the file's name, size and modification time. It returns null for
     * a null path, a missing file, any exception, or an ".mp4" shorter than 150 ms. Non-video
     * files keep a duration of "0" and are marked as DNG by extension.
     */
    public Atom2ImageTime saveMediaInfo(String filepath) {
        Log.e(TAG, "saveMediaInfo: filepath =" + filepath);
        Atom2ImageTime  imageTime = new Atom2ImageTime();
        if (filepath==null)return null;
        try {
            File file = new File(filepath);
            if (!file.exists())return null;
            imageTime.setFilePath(filepath);
            imageTime.setFileName(file.getName());
            imageTime.setFileSize(CameraUtils.getInstance().formatFileSize(file.length()));
            long lastModified = file.lastModified();
            imageTime.setTime(lastModified);
            String formatterTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastModified);
            imageTime.setFormatterTime(formatterTime);
            String alltime = "0";
            boolean isVideo = filepath.endsWith(".mp4");
            if (isVideo){
                alltime = getVideoDuration(filepath);
                Log.d(TAG, "saveMediaInfo: alltime = "+alltime);
                int alltimeInt;
                try {
                    alltimeInt = Integer.parseInt(alltime);
                }catch (Exception e){
                    alltimeInt = 0;
                    Log.e(TAG, "saveMediaInfo :parseInt Exception  e ="+e+",file.length() ="+file.length());
                    if (file.length()>1){
                        alltimeInt = 1000;
                        alltime = "1000";
                    }
                }

                if (alltimeInt < 150){ //过短的视频 过滤
                    return null;
                }
            }else {
                imageTime.setDng(filepath.endsWith(".dng"));
            }
            imageTime.setVideotime(alltime);
            imageTime.setVideo(isVideo);
            imageTime.setLightFiled(false);
        }catch (Exception e){
            Log.e(TAG, "saveMediaInfo: e ="+e );
            e.printStackTrace();
            return null;
        }
        return imageTime;
    }
     /**
      * Reads a media file's duration as the platform's millisecond string. It returns null if the
      * metadata lookup throws, and the retriever is released in every case. A failing
      * setDataSource is not caught here, so it reaches the caller, which in saveMediaInfo's outer
      * catch means a null record.
      */
     public  static String getVideoDuration(String filepath){
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filepath);
            String duration = "";
            try {
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            }catch (Exception e){
                duration = null;
            }
            return duration;
        } finally {
            try {
                retriever.release();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports whether any beauty processing is active. It returns true for a positive
     * trackPosition, or for a positive faceBeautyPosition with at least one face setting above
     * zero progress. Otherwise the selected filter decides: index 0 or an index past the list's
     * end means no filter, e.g. filterPosition 3 with four filters checks the fourth filter's
     * progress.
     */
    private boolean isBeautyFilter() {
        if (Atom2Account.getInstance().userInfo.beautyParam.trackPosition > 0) {
            return true;
        }

        ArrayList<Atom2BeautyParam.Beauty> faceBeautyValues = Atom2Account.getInstance().userInfo.beautyParam.getFaceBeautyList();
        if (Atom2Account.getInstance().userInfo.beautyParam.faceBeautyPosition > 0) {
            for (Atom2BeautyParam.Beauty beauty : faceBeautyValues) {
                if (beauty.getCurrentProgress() > 0) {
                    return true;
                }
            }
        }

        ArrayList<Atom2BeautyParam.Beauty> list = Atom2Account.getInstance().userInfo.beautyParam.getFilterList();
        int index = Atom2Account.getInstance().userInfo.beautyParam.filterPosition;

        if (index >= list.size()) {
            return false;
        }

        if (index == 0) {
            return false;
        } else {
            return list.get(index).getCurrentProgress() > 0;
        }
    }


    /**
     * Reports whether the device brand needs pixel rotation before rendering. The brand string is
     * compared case-insensitively using Locale.US so that locale-specific case rules do not change
     * the match. saveFile uses the answer both to rotate the bitmap and to rewrite the EXIF
     * orientation.
     */
    public static boolean needChangePictureDegrees() {
        if (Build.BRAND.toLowerCase(Locale.US).contains("xiaomi")) {
            return true;
        }
        if (Build.BRAND.toLowerCase(Locale.US).contains("samsung")) {
            return true;
        }
        return false;
    }
}
