/*
 * Keeps one process-wide list of the app's photos and videos, sorted newest first by last-modified
 * time. initLoad stores the application context and forces a reload through getLoacalFileInfo.
 * That method starts an AsyncTask when the list is empty and idle. The task walks the Brilevex
 * folder on a background thread into scannedItems, then merges the result into the shared list on
 * the main thread, sorts it, and posts ACTION_MEDIA_LOAD_COMPLETE with the newest path. addFile
 * and delectAlbumItem edit the same list in place, and only the delete posts ACTION_MEDIA_CHANGE.
 * The isLoading flag keeps overlapping scans from starting and is reset by release and at the end
 * of the task.
 */
package com.brilevex.atom2.communication;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.brilevex.atom2.model.BroadcastActionEvent;
import com.brilevex.common.model.atom2.Atom2AlbumItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.greenrobot.eventbus.EventBus;

/**
 * 获取媒体信息
 */
public class LoadMedia {
    private static final String TAG = "LoadMedia";
    /**
     * The single instance, created lazily by getInstance and then shared by every caller.
     */
    private static LoadMedia mHelper = null;

    /**
     * initLoad stores the application context, not the caller's, so this long-lived static
     * singleton does not hold on to an Activity.
     */
    private Context context;
    /**
     * The shared list. getLocalfileInfolocation returns this same object, so callers see later
     * adds, removals and sorts without asking again.
     */
    private ArrayList<Atom2AlbumItem> localfileInfolocation = new ArrayList<>();
    /**
     * True from the start of a scan until onPostExecute, or until release. While it is set,
     * getLoacalFileInfo neither starts a task nor posts completion.
     */
    private boolean isLoading;
    private LoadLoacalDataAsyncTask loadLoacalDataAsyncTask;
    /**
     * Filled only by getFiles on the background thread. Each run replaces it with a new list, and
     * its items reach localfileInfolocation only through the merge in onPostExecute.
     */
    private ArrayList<Atom2AlbumItem> scannedItems = new ArrayList<>();

    private LoadMedia() {

    }

    /**
     * Uses double-checked locking, so the lock is taken only while the instance is still null.
     * Later calls return the cached object without synchronizing.
     */
    public static LoadMedia getInstance() {
        if (mHelper == null) {
            synchronized (LoadMedia.class) {
                if (mHelper == null) {
                    mHelper = new LoadMedia();
                }
            }
        }
        return mHelper;
    }

    /**
     * Never returns null, because a null field is replaced with an empty list before it is
     * returned.
     */
    public ArrayList<Atom2AlbumItem> getLocalfileInfolocation() {
        if (localfileInfolocation == null) {
            localfileInfolocation = new ArrayList<>();
        }
        return localfileInfolocation;
    }

    public void initLoad(Context context) {
        this.context = context.getApplicationContext();
        // A forced load clears the current list and starts a fresh scan. Callers learn it has
        // finished through the ACTION_MEDIA_LOAD_COMPLETE event.
        getLoacalFileInfo(true);
    }

    public void release() {
        // cancel(true) also interrupts the background thread. A cancelled AsyncTask does not run
        // onPostExecute, so no completion event follows a release.
        if (loadLoacalDataAsyncTask != null) {
            loadLoacalDataAsyncTask.cancel(true);
            loadLoacalDataAsyncTask = null;
        }
        isLoading = false;
        if (localfileInfolocation != null) {
            localfileInfolocation.clear();
        }
    }

    /**
     * 给媒体库最先位置添加一条记录;
     */
    public void addFile(String filePath) {
        // Builds an item from the file itself rather than from a scan, puts it into the list once,
        // and re-sorts. Unlike delectAlbumItem, it posts no event.
        long lastModified;
        if (filePath == null) {
            Log.e(TAG, "meitiku addFile: path == null");
            return;
        }
        lastModified = new File(filePath).lastModified();
        // The suffix is checked without a dot and after lower-casing. "/x/A.MP4" counts as a
        // video, and so would a name ending in "mp4" with no dot.
        boolean isVideo = filePath.toLowerCase().endsWith("mp4");
        boolean isDNG = filePath.toLowerCase().endsWith("dng");
        // Stays "0" if reading metadata throws. It can become null if the file has no duration
        // entry.
        String  videoDuration = "0";
        if (isVideo) {
            //获取视频时长
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(filePath);
                videoDuration = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION);
                Log.d(TAG, "addFile: videoDuration =" + videoDuration);
            } catch (Exception ex) {
                Log.e(TAG, "meitiku addFile: Exception =" + ex);
            } finally {
                try {
                    retriever.release();
                } catch (java.io.IOException e) {
                    Log.e(TAG, "release: " + e);
                }
            }
        } else {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeFile reads only the image header and
                // allocates no pixel memory.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
            } catch (Exception ex) {
                Log.e(TAG, "meitiku addFile: Exception =" + ex);
            }
        }
        Atom2AlbumItem albumItem = new Atom2AlbumItem();
        albumItem.setFilePath(filePath);
        albumItem.setDNG(isDNG);
        albumItem.setVideo(isVideo);
        albumItem.setLastModifiedTime(lastModified);
        albumItem.setVideoDuration(videoDuration);
        if (localfileInfolocation == null) {
            localfileInfolocation = new ArrayList<>();
        }
        // Any entry equal to the new one, as Atom2AlbumItem defines equality, is removed first.
        // The list then holds the file once, with the fresh timestamp and duration.
        localfileInfolocation.remove(albumItem);
        localfileInfolocation.add(albumItem);
        // Re-sorting places the entry by lastModified, so a just-written file normally ends up at
        // index 0.
        sortList(localfileInfolocation);
        Log.e(TAG, "addFile: meitiku 添加完成");
    }

    /**
     * 从媒体库里面删除一条记录
     *
     * @param albumItem
     */
    public void delectAlbumItem(Atom2AlbumItem albumItem) {
        if (localfileInfolocation != null) {
            localfileInfolocation.remove(albumItem);
        }
        // After the removal, the newest remaining path, or null when the list is empty, becomes
        // the event's payload.
        String LastFilePath = null;
        if (localfileInfolocation.size() > 0) {
            LastFilePath = this.localfileInfolocation.get(0).getFilePath();
        }
        Log.e(TAG, "delectAlbumItem: LastFilePath =" + LastFilePath);
        EventBus.getDefault()
            .post(new BroadcastActionEvent(Atom2Message.ACTION_MEDIA_CHANGE, LastFilePath));
    }

    /**
     * 读取媒体库信息
     *
     * @param force true,重新读取媒体库信息。
     */
    public void getLoacalFileInfo(boolean force) {
        if (force) {
            // A forced call clears the list and resets isLoading, so the empty-and-idle branch
            // below always starts a new scan.
            this.release();
        }
        // Drops a leftover task reference when no scan is running, so a new task is never created
        // while a stale one is still held.
        if (loadLoacalDataAsyncTask != null && !isLoading) {
            loadLoacalDataAsyncTask.cancel(true);
            loadLoacalDataAsyncTask = null;
        }
        if (localfileInfolocation == null) {
            localfileInfolocation = new ArrayList<>();
        }
        Log.d(TAG, "getLoacalFileInfo: force =" + force + ",isLoading =" + isLoading + ", size  ="
            + localfileInfolocation.size());
        // Cases: an empty, idle list starts a scan. A non-empty, idle list posts completion at
        // once from the current contents. When a scan is running, nothing happens here, because
        // that task posts completion itself when it finishes.
        if (localfileInfolocation.size() == 0 && !isLoading) {
            isLoading = true;
            loadLoacalDataAsyncTask = new LoadLoacalDataAsyncTask();
            loadLoacalDataAsyncTask.execute();
        } else {
            if (!isLoading) {
                loadComplete();
            }
        }
    }

    /**
     * 当媒体库加载完成之后，调用此方法
     */
    private void loadComplete() {
        Log.d(TAG, "loadComplete: ");
        // Null when the list is empty. Otherwise it is the newest item's path, because the list is
        // sorted newest first.
        String firstPath = null;
        if (localfileInfolocation.size() > 0) {
            firstPath = this.localfileInfolocation.get(0).getFilePath();
        }
        EventBus.getDefault().post(
            new BroadcastActionEvent(Atom2Message.ACTION_MEDIA_LOAD_COMPLETE, firstPath));
    }

    /**
     * MediaStore-based loader. It keeps only paths that contain lowercase "brilevex", exist on disk
     * and are non-empty. Zero-length videos are deleted while zero-length images are only skipped,
     * and videos without a duration are left out.
     */
    private void getAllList(Context context) {
        Log.d(TAG, "getAllList: ");
        Cursor cursorVideo = null;
        Cursor cursorImage = null;
        Uri ExternalUriVideo = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Uri ExternalUriImage = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projectsVideo =
            new String[]{"_id", MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.DURATION};
        String[] projectsImage =
            new String[]{"_id", MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT};
        try {
            // Both queries sort by the DATE_TAKEN and _ID column names, but the loop adds rows in
            // query order without sorting. Callers must run sortList before they rely on
            // newest-first order.
            cursorVideo =
                context.getContentResolver().query(ExternalUriVideo, projectsVideo, null, null,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC," + MediaStore.Images.Media._ID
                        + " DESC");
            cursorImage =
                context.getContentResolver().query(ExternalUriImage, projectsImage, null, null,

                    MediaStore.Images.Media.DATE_TAKEN + " DESC," + MediaStore.Images.Media._ID
                        + " DESC");

            if (cursorVideo != null) {
                while (cursorVideo.moveToNext()) {
                    String filePath =
                        cursorVideo.getString(cursorVideo.getColumnIndex(MediaStore.Video.Media.DATA));
                    if (filePath == null) {
                        continue;
                    }
                    if (!filePath.contains("brilevex")) {
                        continue;
                    }
                    File file = new File(filePath);
                    if (!file.exists()) {
                        continue;
                    }
                    long contenLength = file.length();
                    if (contenLength == 0) {
                        Log.e(TAG, "  getAllList: contenLength == 0 file.delete() filepath ="
                            + filePath);
                        file.delete();
                        continue;
                    }
                    Atom2AlbumItem albumItem = new Atom2AlbumItem();
                    long lastModified = file.lastModified();
                    String videoDuration =
                        cursorVideo.getString(cursorVideo.getColumnIndex(MediaStore.Video.Media.DURATION));

                    albumItem.setFilePath(filePath);
                    albumItem.setVideo(true);
                    albumItem.setLastModifiedTime(lastModified);
                    albumItem.setVideoDuration(videoDuration);
                    if (videoDuration != null) {
                        localfileInfolocation.add(albumItem);
                    }
                }
            }

            if (cursorImage != null) {
                while (cursorImage.moveToNext()) {
                    String filePath =
                        cursorImage.getString(cursorImage.getColumnIndex(MediaStore.Images.Media.DATA));
                    if (filePath == null) {
                        continue;
                    }
                    if (!filePath.contains("brilevex")) {
                        continue;
                    }
                    File file = new File(filePath);
                    if (!file.exists()) {
                        continue;
                    }
                    long contenLength = file.length();
                    if (contenLength == 0) {
                        continue;
                    }
                    Atom2AlbumItem albumItem = new Atom2AlbumItem();
                    long lastModified = file.lastModified();

                    albumItem.setFilePath(filePath);
                    albumItem.setVideo(false);
                    albumItem.setLastModifiedTime(lastModified);
                    albumItem.setVideoDuration("0");
                    if (filePath.endsWith(".dng") || filePath.endsWith(".DNG")) {
                        albumItem.setDNG(true);
                    } else {
                        albumItem.setDNG(false);
                    }
                    localfileInfolocation.add(albumItem);
                }
            }

        } catch (Exception e) {
            //no media on this device or have some error
            Log.d(TAG, "getSavePath: Exception trying to find latest media");
            e.printStackTrace();
        } finally {
            if (cursorVideo != null) {
                cursorVideo.close();
            }
            if (cursorImage != null) {
                cursorImage.close();
            }
        }
    }

    static class FileComparator implements Comparator<Atom2AlbumItem> {
        @Override
        public int compare(Atom2AlbumItem o1, Atom2AlbumItem o2) {
            // Orders items newest first by comparing, not subtracting. Subtracting two longs and
            // casting the result to int could overflow. Example: o1 = 100 and o2 = 200 returns 1,
            // so o2 comes first.
            long lastModified2 = o2.getLastModifiedTime();
            long lastModified1 = o1.getLastModifiedTime();
            if (lastModified2 > lastModified1) {
                return 1;
            } else {
                if (lastModified1 == lastModified2) {
                    return 0;
                } else {
                    return -1;
                }
            }
        }
    }

    /**
     * Sorts the given list in place and returns the same object.
     */
    public ArrayList<Atom2AlbumItem> sortList(ArrayList<Atom2AlbumItem> localfileInfolocation) {
        try {
            FileComparator fileComparator = new FileComparator();
            // Sets a process-wide system property before every sort. If sorting throws, the catch
            // logs it and the list is returned as it stands.
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            Collections.sort(localfileInfolocation, fileComparator);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localfileInfolocation;
    }

    private class LoadLoacalDataAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Keeps a reference to this run's scan, so onPostExecute merges exactly these items.
         */
        private ArrayList<Atom2AlbumItem> result;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A fresh list per run, so items from an earlier scan are never merged twice through
            // this field.
            scannedItems = new ArrayList<>();
            startGetMedia();
            result = scannedItems;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Adds only items not already present by equality. Entries that addFile added during
            // the scan therefore stay, without duplicates.
            for (Atom2AlbumItem item : result) {
                if (!localfileInfolocation.contains(item)) {
                    localfileInfolocation.add(item);
                }
            }
            sortList(localfileInfolocation);
            // Cleared before loadComplete posts, so a listener that immediately calls
            // getLoacalFileInfo(false) gets a completion event instead of being ignored as still
            // loading.
            isLoading = false;
            loadComplete();
        }
    }

    /**
     * Walks the Brilevex folder on external storage recursively and fills scannedItems.
     * arrayList only collects every regular file visited.
     */
    private void startGetMedia() {
        ArrayList<File> arrayList = new ArrayList<>();
        // The scan root is the Brilevex folder directly under the primary external storage
        // directory, and all subfolders are visited.
        String urlpath = Environment.getExternalStorageDirectory().getPath() + "/Brilevex";
        getFiles(arrayList, urlpath);
    }

    /**
     * 获取指定文件夹内所有文件路径
     *
     * @param filesList 盛放路径的集合
     * @param path      要遍历的文件夹路径
     */
    private void getFiles(ArrayList<File> filesList, String path) {
        // listFiles returns null for a path that is missing, is not a folder, or cannot be read.
        // The scan then adds nothing under that path.
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File mediaFile = files[i];
            if (mediaFile.isFile()) {
                String filePath = mediaFile.getAbsolutePath();
                if (isBrilevexMedia(filePath)) {
                    long contenLength = mediaFile.length();
                    // Zero-length media files are deleted from disk instead of being listed.
                    if (contenLength == 0) {
                        mediaFile.delete();
                    } else {
                        long lastModified = mediaFile.lastModified();
                        Atom2AlbumItem albumItem = new Atom2AlbumItem();
                        if (isVideo(filePath)) {
                            //获取视频时长
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            // Stays "0" if reading the metadata fails. Unlike getAllList, a video
                            // whose duration comes back null is still added.
                            String videoDuration = "0";
                            try {
                                retriever.setDataSource(filePath);
                                videoDuration = retriever.extractMetadata(
                                    MediaMetadataRetriever.METADATA_KEY_DURATION);
                            } catch (Exception ex) {
                                Log.e(TAG, "getFiles: Exception =" + ex);
                            } finally {
                                try {
                                    retriever.release();
                                } catch (java.io.IOException e) {
                                    Log.e(TAG, "release: " + e);
                                }
                            }
                            albumItem.setVideo(true);
                            albumItem.setVideoDuration(videoDuration);
                        } else {
                            albumItem.setVideo(false);
                            albumItem.setVideoDuration("0");
                            // Only all-lower or all-upper ".dng" counts, so ".Dng" is listed as a
                            // non-DNG image even though isBrilevexMedia accepted it.
                            if (filePath.endsWith(".dng") || filePath.endsWith(".DNG")) {
                                albumItem.setDNG(true);
                            } else {
                                albumItem.setDNG(false);
                            }
                        }
                        albumItem.setFilePath(filePath);
                        albumItem.setLastModifiedTime(lastModified);
                        // Skips items already collected as equal, so a repeated scan adds no
                        // duplicates.
                        if (!scannedItems.contains(albumItem)) {
                            scannedItems.add(albumItem);
                        }
                        Log.d(TAG, "getFiles: albumItem = " + albumItem);
                    }
                }
                // Every regular file visited is added here, whether or not it passed
                // isBrilevexMedia.
                filesList.add(mediaFile);
            } else {
                // Every directory is descended into, Delay and temporary included; their files are
                // dropped by isBrilevexMedia.
                getFiles(filesList, files[i].getAbsolutePath());
            }
        }
    }

    private boolean isVideo(String filePath) {
        // Lower-casing first makes the check case-insensitive, so ".MP4" and ".mp4" both count as
        // video.
        filePath = filePath.toLowerCase();
        if (filePath.endsWith(".mp4")) {
            return true;
        }
        return false;
    }

    /**
     * The excluded folders are matched case-sensitively on the raw path, while the extension check
     * ignores case. Example: ".../Brilevex/Delay/a.mp4" is rejected, ".../brilevex/delay/a.mp4" and
     * ".../Brilevex/IMG.JPG" are accepted.
     */
    private boolean isBrilevexMedia(String filePath) {
        if (filePath == null) {
            return false;
        }
        if (filePath.contains("Brilevex/Delay/")) {
            return false;
        }
        if (filePath.contains("Brilevex/temporary/")) {
            return false;
        }
        // Lower-casing happens only after the folder checks, so it affects the extension test
        // alone.
        filePath = filePath.toLowerCase();
        if (filePath.endsWith(".mp4") || filePath.endsWith(".jpg") || filePath.endsWith(".dng")) {
            return true;
        }
        return false;
    }
}
