/*
 * Stateless static helpers for the UI and media code. They convert dp to pixels, format
 * millisecond durations as clock strings, draw square item icons from text or a scaled drawable,
 * build numeric option lists, read and set brightness, and map EXIF orientation to degrees. None
 * of them share state, so they can be called in any order.
 */
package com.brilevex.snoppaeditor.myutils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UtilFunction {

    /**
     * A null context returns the value unscaled. Otherwise adding 0.5 before truncation rounds to
     * the nearest pixel, so 25 dp at density 3 gives 75.5, which becomes 75.
     */
    public static int dip2px(Context context, int dpValue) {
        if (context == null)
            return dpValue;
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * Milliseconds are rounded to whole seconds first, so 3725400 ms becomes 3725 s, which is 1 h
     * 2 m 5 s, giving "01:02:05". With zero hours, deal returns the literal "00", the comparison
     * matches, and only mm:ss is returned, so 65000 ms gives "01:05".
     */
    public static String formatetime(int time) {
        long totalSeconds = Math.round(time / 1000.0);
        String hour = String.valueOf(totalSeconds / (60 * 60));
        String minute = String.valueOf(totalSeconds % (60 * 60) / 60);
        //更精确的
        String second = String.valueOf(totalSeconds % 60);

        hour = deal(hour);
        minute = deal(minute);
        second = deal(second);
        if (hour == "00") {
            return minute + ":" + second;
        } else {
            return hour + ":" + minute + ":" + second;
        }

    }

    /**
     * Pads a single digit to two digits. Values that are already two or more digits long, such as
     * 100 or more hours, pass through unchanged.
     */
    private static String deal(String value) {
        if (value.length() == 1) {
            if ("0".equals(value)) {
                value = "00";
            } else {
                value = "0" + value;
            }
        }
        return value;
    }


    /**
     * 创建media选择项
     */
    public static Bitmap createItemBitmap(Context context, boolean isText, String title, String strID,
                                          int bitmapHeight, int titleSize, int titleTextSize, int color, int imageId) {
        // The result is a square bitmap with side bitmapHeight. strID is centered on a baseline at
        // titleSize+titleTextSize+40. Above it goes either the title on a baseline at 10+titleSize
        // or a resource image. color is a color resource id, not an ARGB value. Any exception
        // returns null.
        try {
            // 创建一个空的Bitmap
            // 设置图片的宽，此处需注意图片上文字所占用的宽度
            Bitmap bitmap = null;
            bitmap = Bitmap.createBitmap(bitmapHeight, bitmapHeight, Bitmap.Config.ARGB_8888);
            // 吧创建的位图作为画板
            Canvas canvas = new Canvas(bitmap);
            Paint p = new Paint();
            p.setAntiAlias(true);
            //加粗
            p.setFakeBoldText(false);
            p.setColor(context.getResources().getColor(color));
            // 设置字体大小
            p.setTextSize(titleTextSize);
            // 设置画笔模式为填充
            p.setStyle(Paint.Style.FILL);
            p.setTextAlign(Paint.Align.CENTER);
            // 此处画到什么位置，可根据业务具体需求，自己变更参数
            canvas.drawText(strID, bitmapHeight / 2, titleSize + titleTextSize + 40, p);

            p.setTextSize(titleSize);
            // 设置画笔模式为填充
            p.setStyle(Paint.Style.FILL);
            p.setTextAlign(Paint.Align.CENTER);
            // 此处画到什么位置，可根据业务具体需求，自己变更参数

            if (isText) {
                canvas.drawText(title, bitmapHeight / 2, 10 + titleSize, p);
            } else {
                // The image is scaled to 25 dp on each axis independently, so its aspect ratio is
                // not kept. It is then centered horizontally, 10 px from the top.
                Bitmap bitmapImage = BitmapFactory.decodeResource(context.getResources(), imageId);
                //获得图片的宽高
                int width = bitmapImage.getWidth();
                int height = bitmapImage.getHeight();
                //设置想要的大小
                int newWidth = dip2px(context, 25);
                int newHeight = dip2px(context, 25);
                //计算缩放比例
                float scaleWidth = ((float) newWidth) / width;
                float scaleHeight = ((float) newHeight) / height;
                //取得想要缩放的matrix参数
                Matrix matrix = new Matrix();
                matrix.postScale(scaleWidth, scaleHeight);
                //得到新的图片
                Bitmap bitmap1 = Bitmap.createBitmap(bitmapImage, 0, 0, width, height, matrix, true);
                //吧合成的位图画到画板上
                canvas.drawBitmap(bitmap1, (bitmapHeight - bitmap1.getWidth()) / 2, 10.f, p);
            }

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Returns a new list of numeric strings starting at "1": up to "99" for level 0, up to "119"
     * for level 1, and up to "1000" for level 2. Any other level returns an empty list.
     */
    public static List<String> initParameterList(List<String> parameterList, int parameterLevel) {
        List<String> plist = new ArrayList<>();

        switch (parameterLevel) {
            case 0:
                for (int i = 1; i < 100; i++) {
                    plist.add(i + "");
                }
                break;
            case 1:
                for (int i = 1; i < 120; i++) {
                    plist.add(i + "");
                }
                break;
            case 2:
                for (int i = 1; i < 1001; i++) {
                    plist.add(i + "");
                }
                break;
        }

        return plist;
    }


    /**
     * Maps a 0–255 value to the window's 0–1 brightness, so 128 gives about 0.502. Only this
     * window's attribute changes, not the system setting.
     */
    public static void setLight(Activity activity, int brightness) {
        Log.e("", "setLight: brightness =" + brightness);
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = Float.valueOf(brightness) * (1f / 255f);
        activity.getWindow().setAttributes(lp);
    }

    /**
     * 获取屏幕亮度值
     */
    public static int getScreenBrightness(Activity activity) {
        // A null activity returns 100. If the setting cannot be found, the method logs the
        // exception and returns 0. Otherwise it returns the raw system brightness setting.
        if (activity == null) {
            return 100;
        }
        int nowBrightnessValue = 0;
        ContentResolver resolver = activity.getContentResolver();
        try {
            nowBrightnessValue = android.provider.Settings.System.getInt(
                    resolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return nowBrightnessValue;
    }

    /**
     * get the Exif orientation attribute
     */
    public static int getExifOrientation(String filepath) {
        // Only the rotate-90, rotate-180 and rotate-270 tags produce a non-zero result. An
        // unreadable file, a missing tag, or any other orientation value returns 0.
        int degree = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filepath);
        } catch (IOException ex) {
            Log.w("IOException", "cannot read exif" + ex);
        }
        if (exif != null) {
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            if (orientation != -1) {
                // We only recognize a subset of orientation tag values.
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
}
