/*
 * Static helpers for an Android app: reading the package's version, formatting timestamps, hashing
 * strings with MD5, reading EXIF rotation, free storage, screen orientation, building APK install
 * intents and checking whether an activity is on top. Version strings are compared by
 * checkForcesUpdate (major, then minor) and checkFirmwareUpdate (minor, then patch).
 * checkAppUpdate uses both to show an update dialog, and the three checkKyFirmwareUpdate methods
 * use both to start firmware downloads. Those firmware methods share public static counters: each
 * checkKyNum field lets its method check once until reset, and NeedDownloadCount counts the
 * downloads started.
 */
package com.brilevex.common.utils;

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
     * Throwing here blocks instantiation even through reflection; every member is static.
     */
    private AppUtils() {
        /* cannot be instantiated */
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    private final static String TAG  = "AppUtils";

    /**
     * 获取应用程序版本号。
     *
     * @param context 上下文
     * @return 应用程序版本号
     */
    public static int getVersionCode(final Context context) {
        // Stays 0 if the package lookup throws, so 0 means the code could not be read.
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 获取应用程序版本名称信息。
     *
     * @param context 上下文
     * @return 当前应用的版本名称
     */
    public static String getVersionName(final Context context) {
        // Stays "" if the package lookup throws.
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Maps a lowercase hexadecimal digit string to its decimal value as a string, e.g. "c" gives
     * "12". The extra keys "10", "11" and "12" give "16", "17" and "18", as if read as hex.
     * Matching is exact and case-sensitive, so "C" or " a" fall to the default. A null input
     * throws NullPointerException from the string switch.
     */
    public static String hexToO(String input) {
        StringBuilder output = new StringBuilder("");
        switch (input) {
            case "0":
                output.append("0");
                break;
            case "1":
                output.append("1");
                break;
            case "2":
                output.append("2");
                break;
            case "3":
                output.append("3");
                break;
            case "4":
                output.append("4");
                break;
            case "5":
                output.append("5");
                break;
            case "6":
                output.append("6");
                break;
            case "7":
                output.append("7");
                break;
            case "8":
                output.append("8");
                break;
            case "9":
                output.append("9");
                break;
            case "a":
                output.append("10");
                break;
            case "b":
                output.append("11");
                break;
            case "c":
                output.append("12");
                break;
            case "d":
                output.append("13");
                break;
            case "e":
                output.append("14");
                break;
            case"f":
                output.append("15");
                break;
            case"10":
                output.append("16");
                break;
            case"11":
                output.append("17");
                break;
            case"12":
                output.append("18");
                break;
            default:
                // Any unlisted input returns null instead of a string, so callers must check for
                // it.
                return null;
        }
        return output.toString();
    }

    /**
     * 获取系统时间
     */
    public static String getModifyTime() {
        long timestamp = System.currentTimeMillis();
        // A new formatter is built on each call and uses the device's default time zone. The
        // pattern puts underscores between year, month-and-day, hour, minute and second.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy_MMdd_HH_mm_ss");
        String date = sdf.format(new java.util.Date(timestamp));
        return date;
    }

    /**
     * 获取单个视频时间
     */
    public static String getModifyTime(String mode, long duration_seconds) {

        SimpleDateFormat df = null;
        // With a null mode, the default pattern and the default time zone are used, so the value
        // is read as a wall-clock instant.
        if (mode == null){
            df = new SimpleDateFormat("yyyy_MMdd_HH_mm_ss");
        } else {
            df = new SimpleDateFormat(mode);
            //时区不同导致获取时长不为0，故这里改变时区设置
            df.setTimeZone(TimeZone.getTimeZone("GT+00:00"));
        }
        // Date takes milliseconds, so the argument is treated as milliseconds since the epoch,
        // whatever its name says. With mode "mm:ss" and 65000, the result is "01:05" when the
        // formatter's zone has zero offset.
        return df.format(new Date(duration_seconds));
    }

    /**
     * Turns the EXIF orientation tag of an image file into a clockwise rotation in degrees: 90,
     * 180 or 270. Each of these gives 0: an unreadable file, a missing tag (read as -1), or any
     * other orientation value such as normal or mirrored.
     */
    public static int getExifOrientation(String filepath) {
        int degree = 0;
        ExifInterface exif = null;
        try {
            // An IOException is swallowed and leaves exif null, which the check below turns into
            // 0.
            exif = new ExifInterface(filepath);

        } catch (IOException ex) {
        }
        if (exif != null) {
            int orientation =
                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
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
     * Returns the MD5 digest of the string's UTF-8 bytes as 32 lowercase hex characters. A null
     * argument throws NullPointerException at getBytes.
     */
    public static String getMD5Str(String str) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(str.getBytes("UTF-8"));

        } catch (NoSuchAlgorithmException e) {
            System.out.println("NoSuchAlgorithmException caught!");
            // If the platform has no MD5, the whole process ends here rather than returning.
            System.exit(-1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] digest = md.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // toHexString drops leading zeros, so a byte like 0x0A gives "a" and is padded to
            // "0a"; this keeps every byte at two characters. The mask 0xFF turns a negative byte
            // such as -1 into 255, which prints as "ff".
            if (Integer.toHexString(0xFF & digest[i]).length() == 1) {
                hexString.append("0").append(Integer.toHexString(0xFF & digest[i]));
            } else {
                hexString.append(Integer.toHexString(0xFF & digest[i]));
            }
        }
        return hexString.toString();
    }

    /**
     * 获得当前时间 yyyyMMddHHmmss 格式
     */
    public static String getTimeStamp() {
        // Current time in the default time zone as 14 digits: four for the year and two each for
        // month, day, hour (24-hour), minute and second.
        SimpleDateFormat simDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String date = simDateFormat.format(System.currentTimeMillis());
        return date;
    }

    /**
     * 获得当前时间
     */
    public static String getTimeStampNew() throws Exception {
        // Delegates to DateUtils and passes on any exception it throws.
        return DateUtils.getCurrentDateString();
    }


    public static String getTimeStamp(String dataPattern) {
        SimpleDateFormat simDateFormat = null;

        // A null pattern falls back to the same 14-digit pattern as getTimeStamp(). Any other
        // pattern must be valid for SimpleDateFormat, or the constructor throws
        // IllegalArgumentException.
        if(dataPattern == null){
            simDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        } else {
            simDateFormat = new SimpleDateFormat(dataPattern);
        }
        String date = simDateFormat.format(System.currentTimeMillis());
        return date;

    }

    /**
     * check whether the firmware versions are equal
     * @param oldVer
     * @param lastVer
     * @return true if both versions are the same
     */
    public static boolean firmwareVersionCompar(String oldVer, String lastVer) {

        // Exact, case-sensitive string match, so "1.0" and "1.0.0" differ. A null oldVer throws
        // NullPointerException, while a null lastVer just gives false.
        if (oldVer.equals(lastVer)) {
            return true;
        }

         return false;
    }

    //rom大小
    public static long getMemoryInfo(Context context, File path) {
        StatFs statFs = new StatFs(path.getPath());
        long blockSize = statFs.getBlockSizeLong();
        long totalSize = statFs.getBlockCount();
        // StatFs counts in blocks; multiplying by blockSize gives bytes. The returned value is the
        // available space, not the total: 1000 available blocks of 4096 bytes give 4096000.
        long availableSize = statFs.getAvailableBlocksLong();

        Formatter.formatFileSize(context, totalSize * blockSize);
        //设备的可用内存大小
        Formatter.formatFileSize(context, availableSize * blockSize);
        //上面两句代码中用了Formatter.formatFileSize方法，该方法能把一个以字节为单位的long类型参数转化成自定义的字符串。
        return availableSize * blockSize;
    }

    /*获取是横屏还是竖屏显示*/
    public static boolean isScreenOriatationPortrait(Context context) {
        // True only for portrait; landscape and undefined both give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static Intent getInstallIntent(File apkFile) {
        Intent installIntent = new Intent();
        installIntent.setAction(Intent.ACTION_VIEW);
        installIntent.setDataAndType(Uri.fromFile(new File(apkFile.getAbsolutePath())), "application/vnd.android.package-archive");
        // NEW_TASK lets the intent be started from a context that is not an activity.
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return installIntent;
    }

    public static Intent getInstallIntent(File apkFileContext, Context context) {
        Intent installIntent = new Intent();
        installIntent.setAction(Intent.ACTION_VIEW);
        Uri photoURI = FileProvider.getUriForFile(context,
                "com.brilevex.Brilevex.provider",
                apkFileContext);
        installIntent.setDataAndType(photoURI, "application/vnd.android.package-archive");
        installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Grants the receiving installer temporary read access to the content URI; without it the
        // installer could not open the file.
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return installIntent;
    }

    /**
     * 强制更新判断
     */
    public static boolean checkForcesUpdate(String appInitVer,String lastVer){
        // Expects versions of three dot-separated parts whose first part carries a one-character
        // prefix, e.g. "V1.2.3". A null argument throws NullPointerException here, before the log
        // line.
        String [] splitOld = appInitVer.split("\\.");
        String [] splitLatest = lastVer.split("\\.");
        Logger.i(TAG, "checkForcesUpdate:splitOld="+appInitVer +",splitLatest="+lastVer );
        if(splitOld.length != 3 || splitLatest.length != 3){
            return false;
        }
        //只判断 长度
        if (splitOld[0].length() <= 1 || splitLatest[0].length() <= 1){
            return false;
        }
        // The first character is dropped before parsing, so "V12" gives 12. First parts of one
        // character or less were already rejected above, so substring(1) never yields an empty
        // major.
        String initV = splitOld[0].substring(1);
        String lastV = splitLatest[0].substring(1);
        try {
            // Forced when the major rises: "V1.9.9" to "V2.0.0" gives 2 > 1. With equal majors, a
            // higher minor is also forced: "V1.2.5" to "V1.3.0" is true. "V1.2.5" to "V1.2.9" is
            // false, because the patch part is never looked at here.
            if (Integer.parseInt(lastV) > Integer.parseInt(initV)){
                return true;
            }
            // A higher minor also counts as forced when the two majors are the same.
            if (Integer.parseInt(lastV) == Integer.parseInt(initV)
                    && Integer.parseInt(splitLatest[1]) > Integer.parseInt(splitOld[1])){
                return true;
            }
        } catch (Error e){
            Logger.d(TAG, "版本解析错误");
            return false;
        } catch (NumberFormatException e) {
            // A non-numeric part, e.g. "Vx.1.0", throws NumberFormatException and gives false.
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * Checks firmware only while checkKyNum is 0 or less. The counter rises after the first check
     * whatever its outcome, so later calls do nothing until a caller resets the public field. A
     * forced update starts the download and returns; otherwise checkFirmwareUpdate compares the
     * minor and patch parts and may start it. Empty or null versions skip the check and leave the
     * counter unchanged.
     */
    public static void checkKyFirmwareUpdate(Context context,String oldVersion, String latestVersion, String url){

        if(!TextUtils.isEmpty(oldVersion) && !TextUtils.isEmpty(latestVersion)){
            boolean isForcesUpdate = false;
            if (checkKyNum <= 0){
                isForcesUpdate = checkForcesUpdate(oldVersion, latestVersion);
                checkKyNum++;
                if(isForcesUpdate){
                    // Each download started here, or in the _A and _B variants, is counted in the
                    // shared NeedDownloadCount.
                    NeedDownloadCount++;
                    NetworkUtil.downLoadKyFirmware(url,context);
                    return;
                }
                String []splitOld = oldVersion.split("\\.");
                String []splitLatest = latestVersion.split("\\.");
                if(splitOld.length == 3 && splitLatest.length == 3) {
                    try {
                        boolean flag = AppUtils.checkFirmwareUpdate(oldVersion, latestVersion);
                        if (flag) {
                            NeedDownloadCount++;
                            NetworkUtil.downLoadKyFirmware(url, context);
                        }
                    } catch (Error e) {
                        Logger.d(TAG, "版本解析错误");
                    }
                }
            }
        }
    }

    /**
     * Same flow as checkKyFirmwareUpdate, but gated by its own counter checkKyNum_A. It logs the
     * forced result and passes latestVersion, as well as the URL, to downLoadKyFirmware_A.
     */
    public static void checkKyFirmwareUpdate_A(Context context,String oldVersion, String latestVersion, String url){

        if(!TextUtils.isEmpty(oldVersion) && !TextUtils.isEmpty(latestVersion)){
            boolean isForcesUpdate = false;
            if (checkKyNum_A <= 0){
                isForcesUpdate = checkForcesUpdate(oldVersion, latestVersion);
                checkKyNum_A++;
                Logger.i(TAG, "checkFirmwareUpdate:" + isForcesUpdate);
                if(isForcesUpdate){
                    NeedDownloadCount++;
                    NetworkUtil.downLoadKyFirmware_A(url,latestVersion,context);
                    return;
                }
                String []splitOld = oldVersion.split("\\.");
                String []splitLatest = latestVersion.split("\\.");
                if(splitOld.length == 3 && splitLatest.length == 3) {
                    try {
                        boolean flag = AppUtils.checkFirmwareUpdate(oldVersion, latestVersion);
                        if (flag) {
                            NeedDownloadCount++;
                            NetworkUtil.downLoadKyFirmware_A(url, latestVersion, context);
                        }
                    } catch (Error e) {
                        Logger.d(TAG, "版本解析错误");
                    }
                }
            }
        }
    }
    /**
     * Same flow again, with its own gate checkKyNum_B and downLoadKyFirmware_B. Because the three
     * gates are separate, each variant can check once on its own.
     */
    public static void checkKyFirmwareUpdate_B(Context context,String oldVersion, String latestVersion, String url){

        if(!TextUtils.isEmpty(oldVersion) && !TextUtils.isEmpty(latestVersion)){
            boolean isForcesUpdate = false;
            if (checkKyNum_B <= 0){
                isForcesUpdate = checkForcesUpdate(oldVersion, latestVersion);
                checkKyNum_B++;
                if(isForcesUpdate){
                    NeedDownloadCount++;
                    NetworkUtil.downLoadKyFirmware_B(url,latestVersion,context);
                    return;
                }
                String []splitOld = oldVersion.split("\\.");
                String []splitLatest = latestVersion.split("\\.");
                if(splitOld.length == 3 && splitLatest.length == 3){
                    try {
                        boolean flag = AppUtils.checkFirmwareUpdate(oldVersion,latestVersion);
                        if(flag){
                            NeedDownloadCount++;
                            NetworkUtil.downLoadKyFirmware_B(url,latestVersion,context);
                        }
                    }catch (Error e){
                        Logger.d(TAG, "版本解析错误");
                    }
                }
            }
        }


    }

    /**
     * Incremented once for each download the three firmware methods start; nothing in this class
     * decrements it.
     */
    public static int NeedDownloadCount = 0;
    public static int HasdDownloadCount = 0;
    /**
     * One-shot gates for the three firmware check methods; each method sets its gate to 1 on its
     * first check with non-empty versions.
     */
    public static int checkKyNum = 0;
    public static int checkKyNum_A = 0;
    public static int checkKyNum_B = 0;
    public static int checkNum = 0;

    /**
     * 判断固件是否更新
     */
    public static boolean checkFirmwareUpdate(String initOldV, String lastV){
        // Decides a normal update from the minor and patch parts of "prefix-major.minor.patch"
        // strings; the major part is not compared here. Empty or null input gives false.
        if(TextUtils.isEmpty(initOldV) || TextUtils.isEmpty(lastV)) {
            return false;
        }

        checkForcesUpdate(initOldV,lastV);
        String []splitOld = initOldV.split("\\.");
        String []splitLatest = lastV.split("\\.");

        if(splitOld.length != 3 || splitLatest.length !=3){
            return false;
        }
        try{
            // A higher minor is enough, whatever the patch: "V1.2.9" to "V1.3.0" is true.
            if(Integer.parseInt(splitLatest[1]) > Integer.parseInt(splitOld[1])){
                return true;
            }

            // With equal minors, the patch is compared as a number, so "V1.2.3" to "V1.2.10" is
            // true because 10 > 3, where a string comparison would say otherwise.
            if(Integer.parseInt(splitLatest[1]) == Integer.parseInt(splitOld[1])){
                if(Integer.parseInt(splitLatest[2]) > Integer.parseInt(splitOld[2])){
                    return true;
                }
            }


        }catch (Exception e ){
            // Parse failures, such as a non-numeric part, are logged and fall through to false.
            Logger.d(TAG, "版本解析错误");
        }




        return false;
    }


    // 检测软件更新
    public static void checkAppUpdate(Context context,String oldVersion, String latestVersion ){

        // Shows at most one dialog per call: a forced one when checkForcesUpdate says so,
        // otherwise a normal one when the minor or patch rises. Empty or null versions show
        // nothing.
        if(TextUtils.isEmpty(oldVersion) || TextUtils.isEmpty(latestVersion)) {
            return;
        }
        // 强制更新
        boolean isForcesUpdate = checkForcesUpdate(oldVersion,latestVersion);
        if(isForcesUpdate){
            // The version details shown come from the M1Account singleton's userInfo, not from the
            // strings passed in. The true argument marks this as the forced case.
            UpdateVersionUtil.showDialog(context,M1Account.getInstance().userInfo.versionInfo, true);
            return;
        }
        String []splitOld = oldVersion.split("\\.");
        String []splitLatest = latestVersion.split("\\.");
        if(splitOld.length != 3 || splitLatest.length !=3){
            return ;
        }
        try{
            // Same minor-then-patch rules as checkFirmwareUpdate; both of these calls pass false
            // for the normal case.
            if(Integer.parseInt(splitLatest[1]) > Integer.parseInt(splitOld[1])){
                UpdateVersionUtil.showDialog(context, M1Account.getInstance().userInfo.versionInfo, false);
                return;
            }

            if(Integer.parseInt(splitLatest[1]) == Integer.parseInt(splitOld[1])){
                if(Integer.parseInt(splitLatest[2]) > Integer.parseInt(splitOld[2])){
                    UpdateVersionUtil.showDialog(context, M1Account.getInstance().userInfo.versionInfo, false);
                    return;
                }
            }

        } catch (Error e){
            e.printStackTrace();
        } catch (NumberFormatException e) {
            // A non-numeric minor or patch shows no dialog.
            e.printStackTrace();
        }
    }


    /**
     * Compares the activity's own runtime class name with the top of the running tasks.
     */
    public static boolean isForeground(Activity activity) {
        return isForeground(activity, activity.getClass().getName());
    }

    public static boolean isForeground(Context context, String className) {
        // A null context or empty name gives false before the system service is touched.
        if (context == null || TextUtils.isEmpty(className)) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks only for the most recent task, then compares its top activity's fully qualified
        // class name exactly.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ComponentName cpn = list.get(0).topActivity;
            if (className.equals(cpn.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
