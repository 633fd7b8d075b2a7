/*
 * Static helpers for package version lookup, time formatting, EXIF rotation, MD5 hashing, APK
 * install intents, foreground checks and firmware version comparison. checkM2FirmwareUpdate first
 * asks checkForcesUpdate whether the server firmware is a forced update. If not, it compares minor
 * and patch numbers itself, and in either case it starts the download through NetworkUtil with a
 * force flag. Versions are split on dots and parsed part by part, and any parse failure is logged
 * and treated as "no update".
 */
package com.brilevex.snoppaeditor.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.brilevex.common.utils.Logger;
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
    private static final String TAG = "AppUtils";

    //禁止new
    private AppUtils() {
        // Throws so that no instance can be made; every member is static.
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static int getVersionCode(Context context) {
        // Stays 0 when the package lookup throws, so callers cannot tell a failed lookup from a
        // real code of 0.
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * 获取版本名称
     *
     * @param context
     * @return
     */
    public static String getVersionName(Context context) {
        // Falls back to an empty string when the package lookup throws.
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * 16进制转十进制
     *
     * @param hex
     * @return
     */
    public static String hexToO(String hex) {
        // Maps one lowercase hex digit to its decimal string, e.g. "c" gives "12", and reads "10"
        // to "12" as hex, giving "16" to "18". Any other input, such as "A" or "13", leaves dec
        // null, and a null argument makes the String switch throw NullPointerException.
        String dec = null;
        switch (hex) {
            case "0":
                dec = "0";

                break;
            case "1":
                dec = "1";

                break;
            case "2":
                dec = "2";

                break;
            case "3":
                dec = "3";

                break;
            case "4":
                dec = "4";

                break;
            case "5":
                dec = "5";

                break;
            case "6":
                dec = "6";

                break;
            case "7":
                dec = "7";

                break;
            case "8":
                dec = "8";

                break;
            case "9":
                dec = "9";

                break;
            case "a":
                dec = "10";

                break;
            case "b":
                dec = "11";

                break;
            case "c":
                dec = "12";

                break;
            case "d":
                dec = "13";

                break;
            case "e":
                dec = "14";

                break;
            case "f":
                dec = "15";

                break;
            case "10":
                dec = "16";

                break;
            case "11":
                dec = "17";

                break;
            case "12":
                dec = "18";

                break;
        }

        return dec;
    }

    /**
     * 格式化图片修改时间
     * yyyy_MMdd_HH_mm_ss
     */
    public static String getModifyTime() {
        long stamp = System.currentTimeMillis();
        String localDateFormat = "yyyy_MMdd_HH_mm_ss";

        // Uses the device's default locale and time zone, giving year, then month and day run
        // together, then hour, minute and second, joined by underscores.
        SimpleDateFormat format = new SimpleDateFormat(localDateFormat);
        return format.format(new Date(stamp));
    }

    public static String getModifyTime(String pattern, long stamp) {
        String dateFormat = "yyyy_MMdd_HH_mm_ss";
        SimpleDateFormat format = null;
        // A null pattern uses the default underscore pattern in the device's time zone, while a
        // supplied pattern also gets a time zone set on the formatter, so the two branches can
        // render the same stamp differently.
        if (pattern == null) {
            dateFormat = "yyyy_MMdd_HH_mm_ss";
            format = new SimpleDateFormat(dateFormat);
        } else {
            dateFormat = pattern;
            format = new SimpleDateFormat(dateFormat);
            format.setTimeZone(TimeZone.getTimeZone("GT+00:00"));
        }
        return format.format(new Date(stamp));
    }

    /**
     * 获取exif 旋转信息
     */
    public static int getExifOrientation(String path) {
        ExifInterface exif = null;
        try {
            // An unreadable file leaves exif null, so the method falls through to 0.
            exif = new ExifInterface(path);
        } catch (IOException e) {
        }
        if (exif != null) {
            // -1 marks a missing tag; only the three rotation values map to degrees, and every
            // other orientation, including normal and mirrored ones, gives 0.
            int attribute = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (attribute != -1) {
                if (attribute == ExifInterface.ORIENTATION_ROTATE_180) {
                    return 180;
                } else if (attribute == ExifInterface.ORIENTATION_ROTATE_90) {
                    return 90;
                } else if (attribute == ExifInterface.ORIENTATION_ROTATE_270) {
                    return 270;
                }
            }
        }
        return 0;
    }

    /**
     * Hashes the UTF-8 bytes of str and returns 32 lowercase hex characters.
     */
    public static String getMD5Str(String str) {
        MessageDigest messageDigest = null;

        try {
            messageDigest = MessageDigest.getInstance("MD5");

            messageDigest.reset();

            messageDigest.update(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            System.out.println("NoSuchAlgorithmException caught!");
            // With no MD5 provider the whole process exits with status -1.
            System.exit(-1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        byte[] byteArray = messageDigest.digest();

        StringBuffer md5StrBuff = new StringBuffer();

        for (int i = 0; i < byteArray.length; i++) {
            // Pads one-digit values with a leading zero so each byte takes two characters, e.g.
            // 0x0A becomes "0a", not "a".
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }

        return md5StrBuff.toString();
    }

    /**
     * 时间戳
     *
     * @return
     */
    public static String getTimeStamp() {
        // Local time as 14 digits with no separators.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String str = sdf.format(System.currentTimeMillis());

        return str;
    }

    public static String getTimeStamp(String time_format) {
        SimpleDateFormat sdf = null;
        // A null format falls back to the same 14-digit pattern as getTimeStamp().
        if (time_format == null) {
            sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        } else {
            sdf = new SimpleDateFormat(time_format);
        }
        String str = sdf.format(System.currentTimeMillis());

        return str;
    }

    public static boolean firmwareVersionCompar(String latestVersion, String curVersion) {
        // Exact string equality only, so "v1.0" and "v1.0.0" count as different; a null
        // latestVersion throws.
        if (latestVersion.equals(curVersion)) {
            return true;
        }

        return false;
    }


    public static boolean isScreenOriatationPortrait(Context context) {
        // 1 is Configuration.ORIENTATION_PORTRAIT; landscape and undefined orientations return
        // false.
        return context.getResources().getConfiguration().orientation == 1;
    }

    /**
     * 获取升级安装的Intent
     * @param file 包含有APK的文件，路径包括文件名
     * @return
     */
    public static Intent getInstallIntent(File file) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);//设置启动方式，查看内容，打开意图
        Uri resUri = Uri.fromFile(new File(file.getAbsolutePath()));//设置将来要打开（安装）的内容
        intent.setDataAndType(resUri, "application/vnd.android.package-archive");//设置类型
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );//添加参数，加上新的任务栈
        return intent;
    }

    public static Intent getInstallIntent(File file,Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);//设置启动方式，查看内容，打开意图

        // The authority must match a FileProvider declared in the app manifest, or getUriForFile
        // throws IllegalArgumentException.
        Uri resUri = FileProvider.getUriForFile(context, "com.brilevex.Brilevex.provider", file);
        intent.setDataAndType(resUri, "application/vnd.android.package-archive");//设置类型
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//添加参数，加上新的任务栈
        // Lets the receiving installer read the content URI, which it could not open without this
        // grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
    /**
     * 判断是否需要强制更新
     * @param nowVersion  main peripheral  当前版本
     * @param httpVersion  main peripheral  服务器版本
     * @return
     */
    public static boolean checkForcesUpdate(String nowVersion,String httpVersion){
//        Board v1.1.2
//        Remote v1.1.1

        String[] nowVersionSplits= nowVersion.split("\\.");
        // Expects three dot-separated parts whose first part has a one-char prefix, e.g. "v1.1.2"
        // gives major 1. An update is forced when the server's major number is larger, or the
        // majors match and its minor number is larger; the patch number is ignored. With now
        // v1.1.2, server v1.2.0 returns true and v1.1.9
        // returns false. Any other shape, or a non-numeric part, returns false.
        String[] httpVersionSplits= httpVersion.split("\\.");
        if(nowVersionSplits.length==3&&httpVersionSplits.length==3
                &&nowVersionSplits[0].length()>1&&httpVersionSplits[0].length()>1){

            String nowVersionStr = nowVersionSplits[0].substring(1);
            String httpVersionStr = httpVersionSplits[0].substring(1);

            try {
                // 如果主版本号高一级，则强制更新
                if (Integer.parseInt(httpVersionStr) > Integer.parseInt(nowVersionStr)) {
                    return true;
                }
                // 主版本号一样，判断次版本是否高一级
                if (Integer.parseInt(httpVersionStr) == Integer.parseInt(nowVersionStr)
                        && Integer.parseInt(httpVersionSplits[1]) > Integer.parseInt(nowVersionSplits[1])) {
                    return true;
                }
            }catch (Exception e){
                Logger.d(TAG,"版本解析错误");
            }
        }
        return false;
    }

    /**
     * 检查是否需要 强制更新，或在前台下载
     * @param nowVersion 手表或者遥控器当前版本
     * @param httpVersion 服务器上最新版本
     */
    public static void checkM2FirmwareUpdate(Context context,String nowVersion, String httpVersion){
        // Does nothing unless both versions are non-empty and the latest firmware info has already
        // been loaded.
        if(!TextUtils.isEmpty(nowVersion)&&!TextUtils.isEmpty(httpVersion)
                &&M2YunTaiHelper.getInstance().latestFirmWareVersionInfo!=null){
            Log.d(TAG, "checkM2FirmwareUpdate: oldVersion ="+nowVersion+",latestVersion ="+httpVersion);

            if(checkForcesUpdate(nowVersion,httpVersion)){
                // Forced case: the server is ahead on major, or on minor with the same major, so
                // the download starts with the force flag true.
                NetworkUtil.downLoadM2Firmware(M2YunTaiHelper.getInstance().latestFirmWareVersionInfo.romUrl,context,true);
            }else{
                // Non-forced case: the first part is not parsed here, and a larger minor, or an
                // equal minor with a larger patch, starts a download with the flag false. With now
                // v1.1.2 and server v1.1.3, the minors match and 3 > 2, so it downloads without
                // force.
                String[] nowVersionSplits= nowVersion.split("\\.");
                String[] httpVersionSplits= httpVersion.split("\\.");
                if(nowVersionSplits.length==3&&httpVersionSplits.length==3){
                    try {
                        if (Integer.parseInt(httpVersionSplits[1]) > Integer.parseInt(nowVersionSplits[1])
                                ||(Integer.parseInt(httpVersionSplits[1])==Integer.parseInt(nowVersionSplits[1])&&Integer.parseInt(httpVersionSplits[2]) > Integer.parseInt(nowVersionSplits[2]))){
                            NetworkUtil.downLoadM2Firmware(M2YunTaiHelper.getInstance().latestFirmWareVersionInfo.romUrl,context,false);
                        }


                    }catch (Exception e){
                        Logger.d(TAG,"版本解析错误");
                    }
                }
            }

        }

    }
    /**
     * 根据官方定义版本规则 判断是否需要更新
     *
     * @return
     */
    public static boolean checkFirmwareUpdate(String oldVersion, String latestVersion) {

        // Compares only the minor and then the patch number; the first part is never parsed. So
        // old "1.3.0" against latest "2.0.0" gives false, because 0 < 3. A null or empty input,
        // any count other than three parts, or a non-numeric part also gives false.
        if (!TextUtils.isEmpty(oldVersion) && !TextUtils.isEmpty(latestVersion)) {
            String[] oldVersionSplits = oldVersion.split("\\.");
            String[] latestVersionSplits = latestVersion.split("\\.");
            if (oldVersionSplits.length == 3 && latestVersionSplits.length == 3) {

                try {
                    // 如果原始版本小于服务器最新版本
                    if (Integer.parseInt(latestVersionSplits[1]) > Integer.parseInt(oldVersionSplits[1])) {
                        return true;
                    } else if (Integer.parseInt(latestVersionSplits[1]) == Integer.parseInt(oldVersionSplits[1])
                            && Integer.parseInt(latestVersionSplits[2]) > Integer.parseInt(oldVersionSplits[2])) {
                        return true;
                    }
                } catch (Exception e) {
                    Logger.d(TAG, "版本解析错误");
                }
            }

        }

        return false;
    }


    public static boolean isForeground(Activity activity) {
        // Checks whether this activity's own class is the top activity.
        return isForeground(activity, activity.getClass().getName());
    }


    public static boolean isForeground(Context mContext, String className) {
        // A null context or an empty class name is treated as not in the foreground.
        if (mContext == null || TextUtils.isEmpty(className))
            return false;

        ActivityManager am = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // Asks for only the top task and compares its top activity's class name with className.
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
