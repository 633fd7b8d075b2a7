/*
 * Two unrelated static helpers. One reapplies system UI flags on a dialog's window. The other maps
 * the center of a rectangle in a width-by-height frame to a point in a -2000..2000 square, taking
 * rotation into account.
 */
package com.brilevex.atom2.utils;

import android.app.Dialog;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;

public class UtilsTool {
    /**
     * Sets the hide-navigation flag once, then reapplies a fixed flag value, chosen by API level,
     * each time the window reports a visibility change. A null dialog is ignored.
     */
    public static void dialogSetHideBottomUIMenu(final Dialog dialog){
        if (dialog == null){
            return;
        }
        dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        dialog.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int flag) {
                int newFlag = 1799;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    newFlag = 5894;
                }
                dialog.getWindow().getDecorView().setSystemUiVisibility(newFlag);
            }
        });
    }

    /**
     * Centers use int division, so odd sizes round down. For example, rect (100,100,300,200) in a
     * 1000x800 frame gives center (200,150) and frame center (500,400). With rotation 0 the offset
     * is (-300, 250), which is scaled by 4000/1000 and 4000/800 to (-1200, 1250); hasFaces flips
     * it to (1200, -1250).
     */
    public static Point transfromPoint(Rect focusArea,int width, int height,int Rotation,boolean hasFaces){
        PointF centerF = new PointF();
        centerF.x = (focusArea.right - focusArea.left) / 2 + focusArea.left;
        centerF.y = (focusArea.bottom - focusArea.top) / 2 + focusArea.top;
        PointF sensor = new PointF(width / 2, height / 2);
        PointF transformed = new PointF();
        // Each case turns the offset so it follows the rotated axes: x and y swap for 90 and 270,
        // and signs flip per case. Any other rotation leaves the offset at (0,0).
        switch (Rotation) {
            case 90:
                transformed.x = sensor.y - centerF.y;
                transformed.y = sensor.x - centerF.x;
                break;
            case 180:
                transformed.x = sensor.x - centerF.x;
                transformed.y = centerF.y - sensor.y;
                break;
            case 270:
                transformed.x = centerF.y - sensor.y;
                transformed.y = centerF.x - sensor.x;
                break;
            case 0:
                transformed.x = centerF.x - sensor.x;
                transformed.y = sensor.y - centerF.y;
                break;
            default:
                break;
        }
        Point point = getFormatPoint(transformed, new Rect(0, 0, width, height), new Rect(-2000, -2000, 2000, 2000), Rotation);
        if (hasFaces){
            point.x = -point.x;
            point.y = -point.y;
        }
        return  point;
    }

    /**
     * Scales each axis by target size over frame size. For 90 and 270 the offsets are already
     * swapped, so x uses the height ratio and y the width ratio. Results truncate toward zero. A
     * zero width or height gives infinity or NaN, which the int cast turns into Integer.MAX_VALUE,
     * MIN_VALUE or 0.
     */
    private static Point getFormatPoint(PointF point, Rect preRect, Rect sensorRect, int rotation) {
        float xReal, yReal;
        Log.d("TAG", "getFormatPoint: pointF ="+point);
        int preHeight = preRect.height();
        int preWidth = preRect.width();
        int sensorHeight = sensorRect.height();
        int sensorWidth = sensorRect.width();
        if (rotation == 180 || rotation == 0) {
            xReal = 1.0f * point.x * (sensorWidth * 1.0f / preWidth);
            yReal = 1.0f * point.y * (sensorHeight * 1.0f / preHeight);
        } else {
            xReal = 1.0f * point.x * (sensorHeight * 1.0f / preHeight);
            yReal = 1.0f * point.y * (sensorWidth * 1.0f / preWidth);
        }
        return new Point((int) xReal, (int) yReal);
    }
}
