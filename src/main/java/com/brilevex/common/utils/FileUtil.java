package com.brilevex.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * Files of the app: its folder on external storage, listing and deleting files, and device facts
 * (cores, memory) the encoders size their work by.
 */
public class FileUtil {

    /**
     * The app's folder, external storage + "/" + UrlUtils.FOLDER_PREFIX, created when missing.
     */
    public static File getBrilevexFile() {
        File file = new File(Environment.getExternalStorageDirectory(), UrlUtils.FOLDER_PREFIX);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Deletes a folder's content and the folder itself, or a single file.
     */
    public static void deleteAllFiles(File root) {
        if (root == null || !root.exists()) {
            return;
        }
        File[] files = root.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteAllFiles(f);
                } else {
                    f.delete();
                }
            }
        }
        root.delete();
    }

    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return file.isFile() && file.delete();
    }

    /**
     * The sorted names of the files in a folder, or null when the folder is missing or empty.
     */
    private static String[] fileNames(String fileAbsolutePath) {
        File dir = new File(fileAbsolutePath);
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        Vector<String> names = new Vector<>();
        for (File f : files) {
            if (f.isFile()) {
                names.add(f.getName());
            }
        }
        if (names.isEmpty()) {
            return null;
        }
        String[] result = names.toArray(new String[0]);
        Arrays.sort(result);
        return result;
    }

    /**
     * The first file name in the folder that contains key, or null.
     */
    public static String GetFileContain(String fileAbsolutePath, String key) {
        String[] names = fileNames(fileAbsolutePath);
        if (names == null) {
            return null;
        }
        for (String name : names) {
            if (name.contains(key)) {
                return name;
            }
        }
        return null;
    }

    /**
     * The first file name in the folder that starts with prefix, or null.
     */
    public static String GetFileName(String fileAbsolutePath, String prefix) {
        String[] names = fileNames(fileAbsolutePath);
        if (names == null) {
            return null;
        }
        for (String name : names) {
            if (name.startsWith(prefix)) {
                return name;
            }
        }
        return null;
    }

    /**
     * All file names in the folder (empty when none).
     */
    public static Vector<String> GetAllFileName(String fileAbsolutePath) {
        Vector<String> result = new Vector<>();
        String[] names = fileNames(fileAbsolutePath);
        if (names != null) {
            result.addAll(Arrays.asList(names));
        }
        return result;
    }

    /**
     * The files in an M2 update folder, or null when there are none.
     */
    public static Vector<String> GetM2FileNames(String fileAbsolutePath) {
        String[] names = fileNames(fileAbsolutePath);
        return names == null ? null : new Vector<>(Arrays.asList(names));
    }

    /**
     * Whether the path exists (file or folder).
     */
    public static boolean IsFile(String path) {
        return path != null && new File(path).exists();
    }

    public static int getNumCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Total memory of the device in bytes.
     */
    public static long getTotalMemorySize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.totalMem;
    }

    /**
     * CRC-8 (polynomial 0x4D, start 0xFF) over the block number byte followed by the block data.
     */
    public static byte createCRC(byte[] data, int point) {
        byte crc = (byte) 0xff;
        byte[] bb = new byte[data.length + 1];
        bb[0] = (byte) point;
        System.arraycopy(data, 0, bb, 1, data.length);
        for (byte b : bb) {
            crc ^= b;
            for (int i = 8; i > 0; --i) {
                if ((crc & 0x80) != 0) {
                    crc = (byte) ((crc << 1) ^ 0x4D);
                } else {
                    crc <<= 1;
                }
            }
        }
        return crc;
    }
}
