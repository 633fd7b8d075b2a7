/*
 * Blends two colors by moving each ARGB channel linearly from the first color toward the second.
 */
package com.brilevex.snoppaeditor.myview;

import android.graphics.Color;

public class ColorUtil {

    public static int computeGradientColor(int fromColor, int toColor, float progress) {

        // Clamps progress to 0..1, so the result always lies between the two input colors.
        if (progress < 0) progress = 0;

        if (progress > 1) progress = 1;

        int deltaA = Color.alpha(toColor) - Color.alpha(fromColor);
        int deltaR = Color.red(toColor) - Color.red(fromColor);
        int deltaG = Color.green(toColor) - Color.green(fromColor);
        int deltaB = Color.blue(toColor) - Color.blue(fromColor);


        // Example: from opaque black to opaque white at 0.5, each RGB channel is 0 + 255 * 0.5 =
        // 127.5, which rounds to 128. Alpha stays 255.
        return Color.argb(
                Math.round(Color.alpha(fromColor) + deltaA * progress),
                Math.round(Color.red(fromColor) + deltaR * progress),
                Math.round(Color.green(fromColor) + deltaG * progress),
                Math.round(Color.blue(fromColor) + deltaB * progress)
        );
    }
}
