// Part of the stand-ins for the native image libraries (libndkloader, libpanorama): loads the
// pictures a path pattern names and lays them out side by side (the stitching stand-in) or
// averages them, on ARGB pixel arrays.
package com.brilevex.stubs.natives;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brilevex.common.utils.ImageStruct;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

final class Pictures {

    private Pictures() {
    }

    /** The files matching a pattern like "/dir/*.jpg", by name. */
    static List<String> match(String pathPattern) {
        List<String> paths = new ArrayList<>();
        if (pathPattern == null) {
            return paths;
        }
        File file = new File(pathPattern);
        File dir = file.getParentFile();
        String[] names = dir == null ? null : dir.list();
        if (names == null) {
            return paths;
        }
        Pattern glob = Pattern.compile(("\\Q" + file.getName() + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
        Arrays.sort(names);
        for (String name : names) {
            if (glob.matcher(name).matches()) {
                paths.add(new File(dir, name).getPath());
            }
        }
        return paths;
    }

    /** The picture's pixels, or null when it can't be read. */
    static ImageStruct load(String path) {
        // read as bytes: Robolectric's native decodeFile needs java.io opened to it
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            return null;
        }
        ImageStruct image = fromBitmap(bitmap);
        bitmap.recycle();
        return image;
    }

    static ImageStruct fromBitmap(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new ImageStruct(pixels, w, h);
    }

    static Bitmap toBitmap(ImageStruct image) {
        Bitmap bitmap = Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(image.image, 0, image.width, 0, 0, image.width, image.height);
        return bitmap;
    }

    /** Nearest-pixel resize. */
    static ImageStruct resize(ImageStruct src, int w, int h) {
        if (src.width == w && src.height == h) {
            return src;
        }
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int sy = Math.min(src.height - 1, y * src.height / h);
            for (int x = 0; x < w; x++) {
                out[y * w + x] = src.image[sy * src.width + Math.min(src.width - 1, x * src.width / w)];
            }
        }
        return new ImageStruct(out, w, h);
    }

    /** Channel-wise mean of the pictures, each brought to the first one's size. */
    static ImageStruct average(List<ImageStruct> images) {
        ImageStruct first = images.get(0);
        int n = first.width * first.height;
        long[] sums = new long[n * 4];
        for (ImageStruct image : images) {
            int[] px = resize(image, first.width, first.height).image;
            for (int i = 0; i < n; i++) {
                sums[4 * i] += px[i] >>> 24;
                sums[4 * i + 1] += (px[i] >> 16) & 0xff;
                sums[4 * i + 2] += (px[i] >> 8) & 0xff;
                sums[4 * i + 3] += px[i] & 0xff;
            }
        }
        int count = images.size();
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            out[i] = (int) ((sums[4 * i] + count / 2) / count) << 24
                    | (int) ((sums[4 * i + 1] + count / 2) / count) << 16
                    | (int) ((sums[4 * i + 2] + count / 2) / count) << 8
                    | (int) ((sums[4 * i + 3] + count / 2) / count);
        }
        return new ImageStruct(out, first.width, first.height);
    }

    /**
     * The stitching stand-in: the pictures in order, rows rows of them, each picture brought to the
     * first one's height and placed right of the one before.
     */
    static ImageStruct tile(List<ImageStruct> images, int rows) {
        rows = Math.max(1, Math.min(rows, images.size()));
        int perRow = (images.size() + rows - 1) / rows;
        int h = images.get(0).height;
        List<List<ImageStruct>> lines = new ArrayList<>();
        int width = 0;
        for (int i = 0; i < images.size(); i += perRow) {
            List<ImageStruct> line = new ArrayList<>();
            int lineWidth = 0;
            for (ImageStruct image : images.subList(i, Math.min(i + perRow, images.size()))) {
                ImageStruct scaled = resize(image, Math.max(1, image.width * h / image.height), h);
                line.add(scaled);
                lineWidth += scaled.width;
            }
            lines.add(line);
            width = Math.max(width, lineWidth);
        }
        int[] out = new int[width * h * lines.size()];
        for (int r = 0; r < lines.size(); r++) {
            int left = 0;
            for (ImageStruct image : lines.get(r)) {
                for (int y = 0; y < h; y++) {
                    System.arraycopy(image.image, y * image.width, out, (r * h + y) * width + left, image.width);
                }
                left += image.width;
            }
        }
        return new ImageStruct(out, width, h * lines.size());
    }

    /** Loads every path; null when one can't be read. */
    static List<ImageStruct> loadAll(List<String> paths) {
        List<ImageStruct> images = new ArrayList<>();
        for (String path : paths) {
            ImageStruct image = load(path);
            if (image == null) {
                return null;
            }
            images.add(image);
        }
        return images;
    }

    static void copy(ImageStruct from, ImageStruct to) {
        to.image = from.image;
        to.width = from.width;
        to.height = from.height;
    }
}
