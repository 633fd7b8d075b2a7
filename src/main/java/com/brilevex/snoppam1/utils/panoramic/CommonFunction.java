/*
 * Decodes image files at reduced size into ImageStruct pixel arrays. getBitmapOption builds the
 * decode options that bitmapFileToIntArrary hands to BitmapFactory for each file, and each decoded
 * bitmap's int pixels are stored together with its width and height.
 */
package com.brilevex.snoppam1.utils.panoramic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brilevex.common.utils.ImageStruct;

import java.io.File;
import java.util.List;

public class CommonFunction {

    /**
     * Requests a garbage collection before each decode. It then returns options whose inSampleSize
     * divides each side by imageScale: with the scale of 2 used below, a 4000x3000 file decodes to
     * about 2000x1500, a quarter of the pixels.
     */
    public static BitmapFactory.Options getBitmapOption(int imageScale) {
        System.gc();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inSampleSize = imageScale;
        return options;
    }

    /**
     * Appends one ImageStruct per decodable file, in file order, skipping files that cannot be
     * decoded; a null list returns before any file is decoded.
     */
    public static void bitmapFileToIntArrary(File[] imageList, List<ImageStruct> imageStructList) {
        if (imageStructList == null) return;
        for (File file : imageList) {
            BitmapFactory.Options op = getBitmapOption(2);
            Bitmap bPic = BitmapFactory.decodeFile(file.getPath(), op);
            if (bPic == null) continue;
            int w = bPic.getWidth();
            int h = bPic.getHeight();
            // One int per pixel, row after row, with a stride equal to the width.
            int[] out_pix = new int[w * h];
            bPic.getPixels(out_pix, 0, w, 0, 0, w, h);
            ImageStruct imageStruct = new ImageStruct(out_pix, w, h);
            imageStructList.add(imageStruct);
        }
    }
}
