/*
 * Keeps app-wide static state for where media is saved: the internal storage root, the first
 * removable card found, and a base path that switches between them. getSD must run first, because
 * it stores the Context that the card-path, document and deletion methods read, and it detects the
 * card through reflection in getVolume. setUseSDcard picks the base folder and falls back to
 * internal storage when the card folder cannot be made. When plain File calls fail on the card,
 * mkdir, deleteFile and rmdir retry through getDocumentFile, which walks the stored document tree.
 * The SAF creation methods turn card use off and clear that tree whenever creation fails.
 */
package com.brilevex.snoppaeditor.savemediapath;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.snoppaeditor.myutils.utilstool;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class SaveMediaUtils {
    private static final String TAG = "SaveMediaUtils";
    /**
     * Read once, when the class loads.
     */
    public static String Internal_SD_Card_Root = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Stays null until getSD finds a removable volume.
     */
    public static String External_SD_Card_Root = null;
    /**
     * Starts at the internal folder and is replaced only by setUseSDcard.
     */
    private static String BASE_PATH = Internal_SD_Card_Root + "/Brilevex/";
    /**
     * Holds the last argument to setUseSDcard, except where getBasePath clears it.
     */
    private static boolean useSDcard = false;
    private static boolean hasSDcard = false;
    /**
     * Set by getSD. It is needed by the utilstool lookups, DocumentFile.fromTreeUri and the
     * content resolver.
     */
    private static Context context;

    public static boolean isHasSDcard() {
        Log.d(TAG, "isHasSDcard: hasSDcard =" + hasSDcard);
        return hasSDcard;
    }

    public static boolean isUseSDcard() {
        return useSDcard;
    }

    public static String getBrilevexInternalPath() {
        return Internal_SD_Card_Root + "/Brilevex/";
    }

    public static String getBrilevexExternalPath() {
        // Example: with a card root of "/storage/1234" and no extra path, this returns
        // "/storage/1234/".
        String extraPath = utilstool.getUseSDCardExtraPath(context);
        if (extraPath == null) {
            return External_SD_Card_Root + "/";
        } else {
            return SaveMediaUtils.External_SD_Card_Root + extraPath + "/";
        }
    }

    public static String getBasePath() {
        // After setUseSDcard(true) falls back, BASE_PATH is internal but the outer call still
        // stores true at its end. This check corrects the flag whenever the path lies under
        // internal storage.
        if (BASE_PATH != null && BASE_PATH.contains(Internal_SD_Card_Root)) {
            useSDcard = false;
        }
        Log.i("SaveMediaUtils", "getBasePath: BASE_PATH=" + BASE_PATH + ",useSDcard =" + useSDcard);
        return BASE_PATH;
    }

    public static void setUseSDcard(boolean useSDcard) {
        // Written before the path is resolved. On fallback, the recursive call overwrites it with
        // false.
        AtomAcount.getInstance().userInfo.HcameraParameter.sdcard_mode = useSDcard;
        if (useSDcard) {
            String extraPath = utilstool.getUseSDCardExtraPath(context);
            if (extraPath == null) {
                BASE_PATH = External_SD_Card_Root + "/";
            } else {
                BASE_PATH = External_SD_Card_Root + extraPath + "/";
            }
            // If the card folder is missing and mkdirs fails, the card is abandoned.
            File baseFile = new File(BASE_PATH);
            if (!baseFile.exists()) {
                if (!baseFile.mkdirs()) {
                    // Calls itself with false, which resets BASE_PATH to the internal Brilevex
                    // folder.
                    setUseSDcard(false);
                }
            }
        } else {
            BASE_PATH = Internal_SD_Card_Root + "/Brilevex/";
        }
        Log.i("SaveMediaUtils", "setUseSDcard: useSDcard =" + useSDcard + ",BASE_PATH =" + BASE_PATH);
        SaveMediaUtils.useSDcard = useSDcard;
    }

    /**
     * An existing entry counts as success only when it is a directory. When mkdirs fails, as it
     * can on a removable card, every path segment is created through the document tree, and
     * success means the final document exists.
     */
    public static boolean mkdir(File file) {
        if (file == null) {
            return false;
        }
        Log.e(TAG, "mkdir: file = " + file.getAbsolutePath());
        if (file.exists()) {
            return file.isDirectory();
        }
        if (file.mkdirs()) {
            return true;
        }
        DocumentFile document = SaveMediaUtils.getDocumentFile(file, true);
        Log.e(TAG, "mkdir: document =" + document);
        if (document == null) {
            return false;
        }
        return document.exists();
    }

    /**
     * A null file counts as already deleted. The recursive rmdir runs first, then a plain delete,
     * and the document-tree delete only when both report failure.
     */
    public static boolean deleteFile(File fileName) {
        if (fileName == null) {
            return true;
        }
        Log.i("SaveMediaUtils", "deleteFile: fileName =" + fileName.getAbsolutePath());
        boolean ret = SaveMediaUtils.rmdir(fileName);
        if (fileName.delete() || ret) {
            return true;
        } else {
            DocumentFile document = SaveMediaUtils.getDocumentFile(fileName, false);
            if (document == null) {
                return false;
            }
            return document.delete();
        }
    }

    /**
     * Deletes depth-first: children are removed and their results ignored, then the entry itself.
     * A missing entry counts as removed.
     */
    private static boolean rmdir(File fileName) {
        Log.i("SaveMediaUtils", "rmdir: fileName =" + fileName.getAbsolutePath());
        if (!fileName.exists()) {
            return true;
        }
        File[] files = fileName.listFiles();
        if (files != null && files.length > 0) {
            for (File chlidfile : files) {
                SaveMediaUtils.rmdir(chlidfile);
            }
        }
        if (fileName.delete()) {
            return true;
        } else {
            // A plain delete can fail on the card, so the entry is retried through the document
            // tree.
            DocumentFile document = SaveMediaUtils.getDocumentFile(fileName, true);
            if (document != null && document.delete()) {
                return true;
            }
        }
        // Success is decided by whether the entry is gone, whichever step removed it.
        return !fileName.exists();
    }

    /**
     * Maps a file under the card base (the card root plus the optional extra path) onto the stored
     * document tree. It returns the tree root for the base itself, and null for paths outside the
     * base, when there is no stored tree, or when the path cannot be canonicalized.
     */
    public static DocumentFile getDocumentFile(File fileName, boolean isDirectory) {
        Log.i("SaveMediaUtils", "getDocumentFile: fileName =" + fileName.getAbsolutePath() + ",isDirectory = " + isDirectory);

        String basePath = null;
        String extraPath = utilstool.getUseSDCardExtraPath(context);
        if (extraPath == null) {
            basePath = External_SD_Card_Root;
        } else {
            basePath = External_SD_Card_Root + extraPath;
        }
        if (basePath == null) {
            return null;
        }
        String fullPath = null;
        boolean origVolumePath = true;
        try {
            fullPath = fileName.getCanonicalPath();
            // Example: with base "/storage/1234", the file "/storage/1234/DCIM/a.jpg" becomes
            // "DCIM/a.jpg". Testing the prefix with a trailing slash makes "/storage/12345/x"
            // return null instead of matching.
            if (!basePath.equals(fullPath)) {
                if (!fullPath.startsWith(basePath + "/")) {
                    return null;
                }
                fullPath = fullPath.substring(basePath.length() + 1);
                origVolumePath = false;
            } else {
                fullPath = null;
            }
        } catch (IOException e) {
            return null;
        } catch (Exception e) {
            // no document access when the relative path cannot be worked out
            return null;
        }
        String mTreeUri = utilstool.getUseSDCardUri(context);
        if (mTreeUri == null) {
            return null;
        }
        Uri treeUri = Uri.parse(mTreeUri);
        // The tree is taken to be rooted at basePath, so the relative segments are resolved from
        // its root.
        DocumentFile document = DocumentFile.fromTreeUri(context, treeUri);
        // True when the file is the card base itself.
        if (origVolumePath) {
            return document;
        }
        String[] parts = fullPath.split("\\/");
        // Missing segments are created as the walk goes. Every segment but the last becomes a
        // directory, and the last becomes a directory or an "image" file depending on isDirectory.
        // Example: for "DCIM/a.jpg" with isDirectory false and nothing present, this calls
        // createDirectory("DCIM"), then createFile("image", "a.jpg").
        for (int i = 0; i < parts.length; i++) {
            // A failed find-or-create leaves null, which ends the walk with null.
            if (document == null) {
                return document;
            }
            DocumentFile nextDocument = document.findFile(parts[i]);
            if (nextDocument == null) {
                if (i < parts.length - 1 || isDirectory) {
                    nextDocument = document.createDirectory(parts[i]);
                } else {
                    nextDocument = document.createFile("image", parts[i]);
                }
            }
            document = nextDocument;
        }
        return document;
    }

    /**
     * Switches back to internal storage and clears the stored tree URI, so later document lookups
     * return null until a new URI is saved.
     */
    public static void useExternalSDCardException() {
        SaveMediaUtils.setUseSDcard(false);
        utilstool.saveUseSDCardUri(context, null);
    }

    public static Uri createOutputMediaFileSAF(String mediaFilePath) {
        Log.e(TAG, "createOutputMediaFileSAF: mediaFilePath =" + mediaFilePath);
        // Example: "/x/IMG_1.jpg" gives the name "IMG_1.jpg", the postfix "jpg" and the type
        // "image/jpeg". Any extension other than the three listed leaves mimeType null. A name
        // without a dot makes the whole name the postfix.
        String fileName = mediaFilePath.substring(mediaFilePath.lastIndexOf("/") + 1);
        String filePostfix = fileName.substring(fileName.lastIndexOf(".") + 1);
        String mimeType = null;
        if ("dng".equals(filePostfix)) {
            mimeType = "image/dng";
        } else if ("jpg".equals(filePostfix)) {
            mimeType = "image/jpeg";
        } else if ("mp4".equals(filePostfix)) {
            mimeType = "video/mp4";
        }
        // A null from createOutputFileSAF, meaning no stored tree, is returned without any reset.
        // An IOException resets card use here, and again after the catch, before null is returned.
        try {
            return createOutputFileSAF(fileName, mimeType);
        } catch (IOException e) {
            e.printStackTrace();
            SaveMediaUtils.useExternalSDCardException();
        }
        SaveMediaUtils.useExternalSDCardException();
        return null;
    }

    /**
     * Creates the document directly in the tree's root, using only the bare file name. The
     * IOException thrown inside the try is caught by the generic catch below, so every failure
     * resets card use and ends at the final throw.
     */
    private static Uri createOutputFileSAF(String fileName, String mimeType) throws IOException {
        try {
            String mTreeUri = utilstool.getUseSDCardUri(context);
            if (mTreeUri == null) {
                return null;
            }
            Uri treeUri = Uri.parse(mTreeUri);
            Uri directoryUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
            Uri targetUri = DocumentsContract.createDocument(context.getContentResolver(), directoryUri, mimeType, fileName);
            if (targetUri == null) {
                SaveMediaUtils.useExternalSDCardException();
                throw new IOException();
            }
            return targetUri;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            SaveMediaUtils.useExternalSDCardException();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            SaveMediaUtils.useExternalSDCardException();
        } catch (SecurityException e) {
            e.printStackTrace();
            SaveMediaUtils.useExternalSDCardException();
        } catch (Exception e) {
            e.printStackTrace();
            SaveMediaUtils.useExternalSDCardException();
        }
        throw new IOException();
    }

    /**
     * Takes the first removable volume in list order and ignores any later ones. If no volume is
     * removable, External_SD_Card_Root keeps its previous value and hasSDcard stays false.
     */
    public static void getSD(Context context) {
        SaveMediaUtils.context = context;
        hasSDcard = false;
        ArrayList<Volume> volumes = SaveMediaUtils.getVolume(context);
        for (int i = 0; i < volumes.size(); i++) {
            Volume v = volumes.get(i);
            if (!v.isRemovable()) {
                continue;
            }
            SaveMediaUtils.External_SD_Card_Root = v.getPath();
            // A removable volume at the same path as internal storage does not count as a card.
            if (SaveMediaUtils.Internal_SD_Card_Root.equals(SaveMediaUtils.External_SD_Card_Root)) {
                hasSDcard = false;
            } else if (v.isMounted()) {
                hasSDcard = true;
            } else {
                hasSDcard = false;
            }
            break;
        }
        Log.d(TAG, "getSD: hasSDcard =" + hasSDcard + ",External_SD_Card_Root=" + SaveMediaUtils.External_SD_Card_Root + ",");
    }

    /**
     * Does nothing without a card. Otherwise it removes the app's Brilevex folder on the card on a
     * background thread, so this returns before the deletion finishes.
     */
    public static void delectSDFile() {
        if (!hasSDcard) return;
        // Example: with root "/storage/1234" and package "p", this gives
        // "/storage/1234/Android/data/p/files/Brilevex".
        String sdcard_path_file = External_SD_Card_Root + "/Android/data/"
                + context.getPackageName() + "/files/Brilevex";
        final File file = new File(sdcard_path_file);
        if (file.exists()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    deleteDirWihtFile(file);
                }
            }).start();
        }
    }

    /**
     * Best-effort recursive removal. Failed deletes are ignored and any exception is logged and
     * swallowed, so a partial deletion is possible.
     */
    private static void deleteDirWihtFile(File dir) {
        Log.d(TAG, "deleteDirWihtFile: ");
        if (dir == null)
            return;
        try {
            if (!dir.exists() || !dir.isDirectory())
                return;
            // A null listing skips straight to deleting the directory itself, which fails if it
            // still has entries.
            if (dir.listFiles() != null) {
                for (File file : dir.listFiles()) {
                    if (file.isFile())
                        file.delete();
                    else if (file.isDirectory())
                        deleteDirWihtFile(file); // 递规的方式删除文件夹
                }
            }
            dir.delete();// 删除目录本身
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Reads volumes through reflection on StorageManager: getVolumeList, then each volume's
     * getPath and isRemovable, and the state from getVolumeState. A volume counts as mounted only
     * when its state equals MEDIA_MOUNTED.
     */
    public static ArrayList<Volume> getVolume(Context context) {
        ArrayList<Volume> Volumes = new ArrayList<Volume>();

        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        Class<?>[] paramClasses = {};
        try {
            Method getVolumeList = StorageManager.class.getMethod(
                    "getVolumeList", paramClasses);
            getVolumeList.setAccessible(true);
            Object[] params = {};
            Object[] storageVolumes = (Object[]) (getVolumeList.invoke(sm, params));
            if (storageVolumes != null) {
                for (int i = 0; i < storageVolumes.length; i++) {
                    // A reflection failure on one volume skips only that volume. A failure in the
                    // outer block returns whatever was collected so far, possibly an empty list.
                    try {
                        Object storageVolume = storageVolumes[i];
                        Method getPath = storageVolume.getClass().getMethod("getPath",
                                new Class[0]);
                        String path = (String) getPath.invoke(storageVolume, new Object[0]);
                        Volume volume = new Volume();
                        volume.setPath(path);
                        Method RemovableMethod = storageVolume.getClass().getMethod("isRemovable",
                                new Class[0]);
                        boolean removable = (boolean) RemovableMethod.invoke(storageVolume, new Object[0]);
                        volume.setRemovable(removable);

                        Method getVolumeState = sm.getClass().getMethod("getVolumeState", String.class);
                        String state = (String) getVolumeState.invoke(sm, path);
                        if (state.equals(Environment.MEDIA_MOUNTED)) {
                            volume.setMounted(true);
                        } else {
                            volume.setMounted(false);
                        }
                        Volumes.add(volume);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        Log.e(TAG, "getVolume: IllegalAccessException e =" + e);
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        Log.e(TAG, "getVolume: InvocationTargetException e =" + e);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                        Log.e(TAG, "getVolume: NoSuchMethodException e =" + e);
                    }
                }
            } else {
                Log.i(TAG, "null-------------------------------------");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Volumes;
    }

    /**
     * Plain holder that getVolume fills and getSD reads.
     */
    public static class Volume {
        protected String path;
        protected boolean mounted;
        protected boolean removable;

        public boolean isMounted() {
            return mounted;
        }

        public void setMounted(boolean mounted) {
            this.mounted = mounted;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public boolean isRemovable() {
            return removable;
        }

        public void setRemovable(boolean removable) {
            this.removable = removable;
        }

    }
}
