package com.brilevex.snoppam1.utils;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Details of the media library's files: play time, resolution and capture date.
 */
public class ImageUtils {

    public static void setImage(String path, ImageView imageView, Context context) {
        Glide.with(context).load(new File(path)).into(imageView);
    }

    /**
     * "duration#resolution": a video's length as m:ss and its width x height; a photo has a
     * duration of 0.
     */
    public static String getPlayDetial(String path, Context context) {
        String duration = "0";
        String resolution = "0x0";
        if (path.endsWith(".mp4")) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                if (ms != null) {
                    long seconds = Long.parseLong(ms) / 1000;
                    duration = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
                }
                if (w != null && h != null) {
                    resolution = w + "x" + h;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                try {
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth > 0) {
                resolution = options.outWidth + "x" + options.outHeight;
            }
        }
        return duration + "#" + resolution;
    }

    /**
     * The capture date from a file name the camera wrote (yyyy_MMdd_HH_mm_ss or milliseconds),
     * as yyyy-MM-dd HH:mm:ss; other names come back as they are.
     */
    public static String url2date(String url) {
        String name = new File(url).getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            return out.format(new SimpleDateFormat("yyyy_MMdd_HH_mm_ss", Locale.US).parse(name));
        } catch (ParseException e) {
            if (name.matches("\\d{10,13}")) {
                return out.format(new Date(Long.parseLong(name)));
            }
            return name;
        }
    }
}
