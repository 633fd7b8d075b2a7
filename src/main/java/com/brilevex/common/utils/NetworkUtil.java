package com.brilevex.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brilevex.common.BrilevexApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network state, and the firmware downloads of the products: each puts the firmware where the
 * product's update screen reads it (UrlUtils paths) and tells the screen that waits for it.
 */
public class NetworkUtil {
    private static final String TAG = "NetworkUtil";
    /** A failed download is tried again until its counter reaches this. */
    private static final int MAX_TRIES = 3;

    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;

    /** Tries of the M1 firmware download. */
    public static int downloadNum = 0;
    /** Tries of the Kylin firmware downloads. */
    public static int downKyloadNum = 0;
    /** Tries of the M2 firmware download. */
    public static int downLoadM2Num = 0;
    /** M2 firmware downloads started since the product was entered. */
    public static int checkM2Num = 0;

    public static boolean checkedNetWork(Context context) {
        return checkedNetWorkType(context) != NETWORK_NONE;
    }

    /**
     * NETWORK_NONE (0), NETWORK_WIFI (1) or NETWORK_MOBILE (2, any connection that is not Wi-Fi).
     */
    public static int checkedNetWorkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
    }

    /** M1: the firmware file goes to UrlUtils.M1_FIRMWARE_STORE_ADDRESS. */
    public static void downLoadFirmware(final String url) {
        downloadNum++;
        download(url, new File(UrlUtils.M1_FIRMWARE_STORE_ADDRESS), new Done() {
            @Override
            public void onDone(File file) {
                Logger.i(TAG, "M1 firmware saved to " + file);
            }

            @Override
            public void onFail() {
                if (downloadNum < MAX_TRIES) {
                    downLoadFirmware(url);
                }
            }
        });
    }

    /**
     * Kylin main board: the package is unpacked into UrlUtils.KY_FILEABSOLUTEPATH. Given a context
     * (the product screen), the update dialog is asked for once every download counted in
     * AppUtils.NeedDownloadCount is done.
     */
    public static void downLoadKyFirmware(String url, Context context) {
        downLoadKy(url, "KY", null, context);
    }

    /** Kylin A board; a plain firmware file is kept as KY0A_{latestVersion}.bin. */
    public static void downLoadKyFirmware_A(String url, String latestVersion, Context context) {
        downLoadKy(url, "KY0A", latestVersion, context);
    }

    /** Kylin B board; a plain firmware file is kept as KY0B_{latestVersion}.bin. */
    public static void downLoadKyFirmware_B(String url, String latestVersion, Context context) {
        downLoadKy(url, "KY0B", latestVersion, context);
    }

    private static void downLoadKy(final String url, final String board, final String version, final Context context) {
        downKyloadNum++;
        final int[] tries = {1};
        final File dir = new File(UrlUtils.KY_FILEABSOLUTEPATH);
        final File target = "KY".equals(board) ? new File(UrlUtils.KY_FIRMWARE_STORE_ADDRESS)
                : new File(dir, board + "_" + version + ".bin");
        download(url, target, new Done() {
            @Override
            public void onDone(File file) {
                try {
                    if (isZip(file)) {
                        unzip(file, dir);
                        file.delete();
                    }
                } catch (IOException e) {
                    Logger.e(TAG, "cannot unpack " + file + ": " + e);
                    return;
                }
                boolean all;
                synchronized (NetworkUtil.class) {
                    AppUtils.HasdDownloadCount++;
                    all = AppUtils.HasdDownloadCount >= AppUtils.NeedDownloadCount;
                }
                if (context != null && all) {
                    context.sendBroadcast(new Intent("showFirmwareKyUpdateDialog"));
                }
            }

            @Override
            public void onFail() {
                if (tries[0]++ < MAX_TRIES) {
                    downKyloadNum++;
                    download(url, target, this);
                }
            }
        });
    }

    /**
     * M2: the package is unpacked into UrlUtils.ATOM_FILEABSOLUTEPATH + ATOM_FIREWARE_NAME, then
     * "dowload_m2_firmware_complete" is sent with forcesUpdate.
     */
    public static void downLoadM2Firmware(final String url, final Context context, final boolean forcesUpdate) {
        downLoadM2Num++;
        checkM2Num++;
        final File dir = new File(UrlUtils.ATOM_FILEABSOLUTEPATH + UrlUtils.ATOM_FIREWARE_NAME);
        download(url, new File(UrlUtils.ATOM_FIRMWARE_STORE_ADDRESS), new Done() {
            @Override
            public void onDone(File file) {
                try {
                    FileUtil.deleteAllFiles(dir);
                    unzip(file, dir);
                    file.delete();
                } catch (IOException e) {
                    Logger.e(TAG, "cannot unpack " + file + ": " + e);
                    return;
                }
                Context ctx = context != null ? context : BrilevexApp.getContext();
                if (ctx != null) {
                    ctx.sendBroadcast(new Intent("dowload_m2_firmware_complete").putExtra("forcesUpdate", forcesUpdate));
                }
            }

            @Override
            public void onFail() {
                if (downLoadM2Num < MAX_TRIES) {
                    downLoadM2Firmware(url, context, forcesUpdate);
                }
            }
        });
    }

    private interface Done {
        void onDone(File file);

        void onFail();
    }

    /** Downloads url into target (through a temporary file), on OkHttp's thread. */
    private static void download(String url, final File target, final Done done) {
        if (url == null) {
            return;
        }
        Request request = new Request.Builder().url(url).build();
        OkHttpUtils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e(TAG, "download failed: " + e);
                done.onFail();
            }

            @Override
            public void onResponse(Call call, Response response) {
                File tmp = new File(target.getPath() + ".tmp");
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    target.getParentFile().mkdirs();
                    InputStream in = response.body().byteStream();
                    OutputStream out = new FileOutputStream(tmp);
                    try {
                        copy(in, out);
                    } finally {
                        out.close();
                    }
                    if (target.exists()) {
                        target.delete();
                    }
                    if (!tmp.renameTo(target)) {
                        throw new IOException("cannot move " + tmp + " to " + target);
                    }
                } catch (IOException e) {
                    tmp.delete();
                    Logger.e(TAG, "download failed: " + e);
                    done.onFail();
                    return;
                } finally {
                    response.close();
                }
                done.onDone(target);
            }
        });
    }

    private static boolean isZip(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return in.read() == 'P' && in.read() == 'K';
        } finally {
            in.close();
        }
    }

    /** Unpacks the files of a zip, by their bare names, into dir. */
    private static void unzip(File zip, File dir) throws IOException {
        dir.mkdirs();
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                String name = new File(entry.getName()).getName();
                OutputStream out = new FileOutputStream(new File(dir, name));
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}
