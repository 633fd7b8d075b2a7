/*
 * Blends two ARGB colors by interpolating each channel on its own, with percent clamped to 0
 * through 1 so the result stays between the two colors.
 */
package com.brilevex.atom2.customview.scrollerview;

import android.graphics.Color;

/**
 * Description : 颜色工具类
 */
public class ColorUtil {


    public static int computeGradientColor(int fromColor, int toColor, float percent) {
        percent = percent < 0 ? 0 : percent;
        percent = percent > 1 ? 1 : percent;

        // Each channel moves by its difference times percent and is then rounded: alpha 0 to 255
        // at percent 0.5 gives 127.5, which rounds to 128.
        float alpha = (Color.alpha(toColor) - Color.alpha(fromColor)) * percent;
        float red = (Color.red(toColor) - Color.red(fromColor)) * percent;
        float green = (Color.green(toColor) - Color.green(fromColor)) * percent;
        float blue = (Color.blue(toColor) - Color.blue(fromColor)) * percent;
        return Color.argb(
                Math.round(Color.alpha(fromColor) + alpha),
                Math.round(Color.red(fromColor) + red),
                Math.round(Color.green(fromColor) + green),
                Math.round(Color.blue(fromColor) + blue));
    }
}
