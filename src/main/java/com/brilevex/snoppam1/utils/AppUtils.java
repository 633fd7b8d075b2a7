/*
 * Static helpers for app version lookup, timestamp text, MD5 hex digests, EXIF rotation, free
 * storage, APK install intents, foreground checks and firmware version comparison. The firmware
 * path runs checkFirmwareUpdate(Context, ...), which asks checkForcesUpdate about the first and
 * second version parts and then compares the third part itself. When the new version is higher, it
 * starts a download and shows a dialog. The static checkNum counter is shared process-wide and
 * limits that path to one run. Version strings are expected as three dot-separated parts, with one
 * prefix character before the first number.
 */
package com.brilevex.snoppam1.utils;

import com.brilevex.common.utils.Logger;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;

import androidx.core.content.FileProvider;

import com.brilevex.common.m1.M1Account;
import com.brilevex.common.utils.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AppUtils {

    /**
     * In this class only checkFirmwareUpdate(Context, String, String) uses this counter. It is
     * raised before any comparison, so once it is above zero every later call to that method
     * returns at once, whether or not the first call found an update.
     */
    public static int checkNum = 0;

    private AppUtils() {
        /* cannot be instantiated */
        throw new UnsupportedOperationException("cannot be instantiated");
    }


    /**
     * 获取版本号
     *
     * @param context
     * @return 当前应用的版本号
     */
    public static int getVersionCode(Context context) {
        // Stays 0 when the package lookup throws, so callers cannot tell a failure from a real
        // code of 0.
        int version = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * 获取版本名称
     *
     * @param context
     * @return 当前应用版本名称
     */
    public static String getVersionName(Context context) {
        // Falls back to the empty string when the lookup throws.
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }


    // "1->9; a->10; b->11; c->12; ..."
    public static String hexToO(String hex) {
        // Only single digits, lowercase a to f, and "10", "11" and "12" match; "12" gives "18".
        // Any other input, including uppercase "A", returns null, and a null argument makes the
        // string switch throw NullPointerException.
        String str = null;
        switch (hex) {
            case "0":
                str = "0";
                break;
            case "1":
                str = "1";
                break;
            case "2":
                str = "2";
                break;
            case "3":
                str = "3";
                break;
            case "4":
                str = "4";
                break;
            case "5":
                str = "5";
                break;
            case "6":
                str = "6";
                break;
            case "7":
                str = "7";
                break;
            case "8":
                str = "8";
                break;
            case "9":
                str = "9";
                break;
            case "a":
                str = "10";
                break;
            case "b":
                str = "11";
                break;
            case "c":
                str = "12";
                break;
            case "d":
                str = "13";
                break;
            case "e":
                str = "14";
                break;
            case "f":
                str = "15";
                break;
            case "10":
                str = "16";
                break;
            case "11":
                str = "17";
                break;
            case "12":
                str = "18";
                break;
        }
        return str;
    }

    /**
     * 获取修改时间
     */
    public static String getModifyTime() {
        // Formats in the device's default time zone: the year, then month and day run together,
        // then hour, minute and second, all separated by underscores.
        long time = System.currentTimeMillis();
        String t = new SimpleDateFormat("yyyy_MMdd_HH_mm_ss")
                .format(new Date(time));
        return t;
    }

    public static String getModifyTime(String pattern, long time) {

        SimpleDateFormat format;
        // A null pattern keeps the default format and the device zone. Only a caller-supplied
        // pattern gets the setTimeZone call, so the two branches can render the same instant
        // differently.
        if (pattern == null) {
            format = new SimpleDateFormat("yyyy_MMdd_HH_mm_ss");
        } else {
            format = new SimpleDateFormat(pattern);
            format.setTimeZone(TimeZone.getTimeZone("GT+00:00"));
        }
        return format.format(new Date(time));
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270. It returns 0 when the file cannot be
     * opened, the tag is missing, or the tag holds any other value such as normal or mirrored.
     */
    public static int getExifOrientation(String filepath) {
        int degree = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException ex) {
        }
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }

            }
        }

        return degree;
    }

    /**
     * Returns the MD5 of the UTF-8 bytes as 32 lowercase hex characters. A null str throws
     * NullPointerException from getBytes, which is not caught here.
     */
    public static String getMD5Str(String str) {
        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.reset();

            messageDigest.update(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            System.out.println("NoSuchAlgorithmException caught!");
            System.exit(-1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] byteArray = messageDigest.digest();

        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {

            // 0xFF & widens the signed byte to 0..255, so -1 becomes "ff". Values below 16 yield
            // one digit and get a leading "0" (10 becomes "0a"), which keeps every byte two
            // characters wide.
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
                md5StrBuff.append("0").append(
                        Integer.toHexString(0xFF & byteArray[i]));
            } else {
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
            }
        }
        return md5StrBuff.toString();
    }


    /**
     * 根据当前时间生成14位数字时间戳
     */
    public static String getTimeStamp() {
        // The pattern yields exactly 14 digits in the device zone. The long argument is accepted
        // by DateFormat.format as milliseconds since the epoch.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        return format.format(System.currentTimeMillis());
    }

    public static String getTimeStamp(String pattern) {
        SimpleDateFormat format;
        // With a null pattern this behaves like getTimeStamp(). Any other SimpleDateFormat pattern
        // is used as given, and an invalid one throws IllegalArgumentException from the
        // constructor.
        if (pattern == null) {
            format = new SimpleDateFormat("yyyyMMddHHmmss");
        } else {
            format = new SimpleDateFormat(pattern);
        }

        return format.format(System.currentTimeMillis());
    }


    /**
     * 主副控mcu版本号比对
     *
     * @return true 版本相同 false 版本不同
     */

    public static boolean firmwareVersionCompar(String mVer,
                                                String m1Ver) {
        // Exact, case-sensitive match. mVer must be non-null; a null m1Ver just yields false.
        return mVer.equals(m1Ver);
    }


    /**
     * 获取指定路径的可用存储空间
     *
     * @return 可用字节数
     */
    public static long getMemoryInfo(Context context, File f) {
        // 获取本地容量
        StatFs stat = new StatFs(f.getPath());
        long blockSize = stat.getBlockSizeLong();
        long totalBlocks = stat.getBlockCount();
        long availableBlocks = stat.getAvailableBlocksLong();
        String localTotalRom = Formatter.formatFileSize(context, blockSize * totalBlocks);
        // Free bytes are blocks available to apps times block size. For example, 1000 blocks of
        // 4096 bytes give 4,096,000.
        long localAvailableRom = availableBlocks * blockSize;
        String localAvailableRom1 = Formatter.formatFileSize(context, localAvailableRom);

        return localAvailableRom;
    }


    /**
     * 检测是否是竖屏
     */
    public static boolean isScreenOriatationPortrait(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * 获取安装APK的Intent
     *
     * @param file
     * @return
     */
    public static Intent getInstallIntent(File file) {

        // 执行动作
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.fromFile(new File(file.getAbsolutePath()));
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static Intent getInstallIntent(File file, Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The authority must match a FileProvider declared for the app, and the file must lie
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, "com.brilevex.Brilevex.provider", file);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Must come after setFlags, which replaces all flags. Swapping the two lines would drop
        // the read grant the installer needs to open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;

    }


    /**
     * @param oldVersion
     * @param latestVersion
     * @return <p>
     * true代表强更，false代表用户选择更新
     */
    public static boolean checkForcesUpdate(String oldVersion, String latestVersion) {
        // Expects three dot-separated parts, and the first part loses its first character. For
        // example, old "V1.4.9" and latest "V2.0.0" give 2 > 1, so the update is forced. Old
        // "V1.4.9" and latest "V1.5.0" give 5 > 4, also forced; a lower first part is never forced.
        // The third part is never compared here.
        String[] splitOld = oldVersion.split("\\.");
        String[] splitLatest = latestVersion.split("\\.");

        Logger.i(TAG, "checkForcesUpdate:splitOld=" + oldVersion + ",splitLatest=" + latestVersion);

        if (splitOld.length != 3 || splitLatest.length != 3) {
            return false;
        }

        // At least one character must follow the prefix. "1.2.3" returns false here, while
        // "12.3.4" loses its "1" and is compared as major 2.
        if (splitOld[0].length() <= 1 || splitLatest[0].length() <= 1) {
            return false;
        }
        String majorOld = splitOld[0].substring(1);
        String majorLatest = splitLatest[0].substring(1);
        int minorLatest = 0;
        int minorOld = 0;
        try {
            // A non-numeric major or minor part, as in "Vx.1.0", lands in the catch and returns
            // false.
            if (Integer.parseInt(majorLatest) > Integer.parseInt(majorOld)) {
                return true;
            }
            if (Integer.parseInt(majorLatest) < Integer.parseInt(majorOld)) {
                return false;
            }
            minorLatest = Integer.parseInt(splitLatest[1]);
            minorOld = Integer.parseInt(splitOld[1]);
        } catch (NumberFormatException p) {
            Logger.d(TAG, "版本解析错误");
            return false;
        }

        // Reached only with equal majors. An equal or lower minor returns false, and the callers
        // handle the third part.
        if (minorLatest > minorOld ) {
            return true;
        }

        return false;
    }

    private static final String TAG = "AppUtils";

    public static void checkFirmwareUpdate(Context context, String oldVersion, String newVersion) {
        // Null or empty versions return before checkNum is touched, so they do not use up the
        // single allowed run.
        if (TextUtils.isEmpty(oldVersion) || TextUtils.isEmpty(newVersion)) {
            return;
        }
        if (checkNum > 0) {
            return;
        }
        // Counted before the outcome is known, so a run that finds no update still blocks later
        // calls.
        checkNum++;
        boolean forcesUpdate = checkForcesUpdate(oldVersion, newVersion);
        Logger.i(TAG, "checkFirmwareUpdate:" + forcesUpdate);
        if (forcesUpdate) {
            // The download URL is read through the account's user, model and firmware info
            // objects, and each of them must be non-null. The dialog gets true for a forced
            // update.
            NetworkUtil.downLoadFirmware(M1Account.getInstance().userInfo.yunTaiModel.firmWareVersionInfo.getRomUrl());
            UpdateVersionUtil.showFirmwareUpdateDialog(context, newVersion, true);
        //比较第三位数的差距
        } else {
            // Optional path, decided by the third part alone. Old "V1.4.9" and new "V1.4.10" give
            // 10 > 9, so the download starts and the dialog gets false.
            String[] splitOld = oldVersion.split("\\.");
            String[] splitLatest = newVersion.split("\\.");
            if (splitOld.length != 3 || splitLatest.length != 3) {
                return;
            }

            int patchLatest = 0;
            int patchOld = 0;
            try {
                patchLatest = Integer.parseInt(splitLatest[2]);
                patchOld = Integer.parseInt(splitOld[2]);
            } catch (NumberFormatException err) {
                Logger.d(TAG, "版本解析错误");
                return;
            }

            if (patchLatest > patchOld) {
                NetworkUtil.downLoadFirmware(M1Account.getInstance().userInfo.yunTaiModel.firmWareVersionInfo.getRomUrl());
                UpdateVersionUtil.showFirmwareUpdateDialog(context, newVersion, false);
            }
        }
    }

    /**
     * Compares only the second and third parts. A higher minor returns true, an equal minor defers
     * to the third part, and a lower minor returns false. "V1.4.9" against "V1.4.10" ties on 4 and
     * returns true because 10 > 9; any parse failure returns false through the catch.
     */
    public static boolean checkFirmwareUpdate(String oldVersion, String newVersion) {
        if (TextUtils.isEmpty(oldVersion) || TextUtils.isEmpty(newVersion)) {
            return false;

        }

        checkForcesUpdate(oldVersion, newVersion);

        String[] splitOld = oldVersion.split("\\.");
        String[] splitLatest = newVersion.split("\\.");
        if (splitOld.length != 3 || splitLatest.length != 3) {
            return false;
        }
        try {
            if (Integer.parseInt(splitLatest[1]) > Integer.parseInt(splitOld[1])) {
                return true;
            }
            if (Integer.parseInt(splitLatest[1]) != Integer.parseInt(splitOld[1])) {
                return false;
            }
            return Integer.parseInt(splitLatest[2]) > Integer.parseInt(splitOld[2]);
        } catch (Exception e) {
            Logger.d(TAG, "版本解析错误");
            return false;
        }

    }

    /**
     * 检测当前Activity是否在前台
     *
     * @param activity 被检测的Activity
     * @return 结果：true->在前台，false->在后台
     */
    public static boolean isForeground(Activity activity) {
        // Passes the fully qualified class name, which is the form ComponentName.getClassName
        // returns for the top activity.
        return isForeground(activity, activity.getClass().getName());
    }


    /**
     * 检测指定 Activity 是否在前台
     *
     * @param context        上下文
     * @param activityName   被检测的 Activity 名
     * @return 结果：true->在前台，false->在后台
     */
    public static boolean isForeground(Context context, String activityName) {
        if (context == null || TextUtils.isEmpty(activityName)) {
            return false;
        }
        // Asks for the single most recent task and compares its top activity's class name. An
        // empty list or a different name gives false.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ComponentName cpn = list.get(0).topActivity;
            if (activityName.equals(cpn.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
