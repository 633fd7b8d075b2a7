package com.brilevex.common.utils;

import android.media.ExifInterface;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date and duration texts, and the rotation an image's EXIF data asks for.
 */
public class DateUtils {

    /**
     * The current time as yyyyMMddHHmmss.
     */
    public static String getCurrentDateString() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
    }

    /**
     * The day of a time in milliseconds, as yyyy-MM-dd.
     */
    public static String getDateString(long time) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time));
    }

    /**
     * The current time in milliseconds, as text.
     */
    public static String getTimestamp() {
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * A duration in milliseconds as mm:ss, or HH:mm:ss from one hour on.
     */
    public static String formatetime(int time) {
        int seconds = time / 1000;
        int hour = seconds / 3600;
        int minute = seconds % 3600 / 60;
        int second = seconds % 60;
        if (hour > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
        }
        return String.format(Locale.US, "%02d:%02d", minute, second);
    }

    /**
     * A duration in milliseconds as HH:mm:ss.
     */
    public static String formatetimeHMS(long time) {
        long seconds = time / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
    }

    /**
     * The rotation in degrees the image's EXIF orientation asks for (0 when none or unreadable).
     */
    public static int getExifOrientation(String filepath) {
        try {
            ExifInterface exif = new ExifInterface(filepath);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
