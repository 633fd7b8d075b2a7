/*
 * Stands in for MediaMetadataRetriever's native parser: reads the files the MediaMuxer stand-in
 * writes (the MediaContainer layout): duration (the tracks' KEY_DURATION, else the span of the
 * video samples plus one frame), the video track's width, height and rotation, and a frame (the
 * first video sample, inflated as the codec stand-in does, its NV12 turned into colours). Of a
 * picture it reads the size. Any other file fails as on a phone. A file handed in as a descriptor is
 * read through the file its descriptor was opened on, as a phone reads it: on the JVM closing a
 * stream made from a descriptor (as Glide's header read does) closes the descriptor itself.
 */
package com.brilevex.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

@Implements(MediaMetadataRetriever.class)
public class ShadowRetrieverStandIn {
    private MediaContainer container;
    private MediaFormat video;
    private int videoTrack = -1;
    private BitmapFactory.Options picture;

    @Implementation
    protected void setDataSource(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            throw new IllegalArgumentException("not a file: " + path);
        }
        container = null;
        picture = null;
        video = null;
        videoTrack = -1;
        try {
            container = MediaContainer.read(file);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        if (container == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                throw new RuntimeException("setDataSource failed: " + path);
            }
            picture = options;
            return;
        }
        for (int i = 0; i < container.formats.size() && video == null; i++) {
            String mime = container.formats.get(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                video = container.formats.get(i);
                videoTrack = i;
            }
        }
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        Object owner = ReflectionHelpers.getField(fd, "parent");
        setDataSource(String.valueOf(owner == null ? null : ReflectionHelpers.<Object>getField(owner, "path")));
    }

    @Implementation
    protected String extractMetadata(int key) {
        if (picture != null) {
            if (key == MediaMetadataRetriever.METADATA_KEY_IMAGE_WIDTH) {
                return String.valueOf(picture.outWidth);
            } else if (key == MediaMetadataRetriever.METADATA_KEY_IMAGE_HEIGHT) {
                return String.valueOf(picture.outHeight);
            }
            return null;
        }
        if (container == null) {
            return null;
        }
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf(durationUs() / 1000);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return video == null ? null : String.valueOf(video.getInteger(MediaFormat.KEY_WIDTH));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return video == null ? null : String.valueOf(video.getInteger(MediaFormat.KEY_HEIGHT));
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                return video == null ? null : String.valueOf(video.containsKey(MediaFormat.KEY_ROTATION)
                        ? video.getInteger(MediaFormat.KEY_ROTATION) : 0);
            default:
                return null;
        }
    }

    private long durationUs() {
        long longest = 0;
        for (MediaFormat format : container.formats) {
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                longest = Math.max(longest, format.getLong(MediaFormat.KEY_DURATION));
            }
        }
        if (longest > 0) {
            return longest;
        }
        long first = Long.MAX_VALUE;
        long last = Long.MIN_VALUE;
        int count = 0;
        for (MediaContainer.Sample s : container.samples) {
            if (videoTrack < 0 || s.track == videoTrack) {
                first = Math.min(first, s.timeUs);
                last = Math.max(last, s.timeUs);
                count++;
            }
        }
        return count == 0 ? 0 : last - first + (count > 1 ? (last - first) / (count - 1) : 0);
    }

    /** Every frame call (at a time, scaled to fit a size) answers the first video sample. */
    @Implementation
    protected Bitmap _getFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
                                     MediaMetadataRetriever.BitmapParams params) {
        Bitmap frame = firstFrame();
        if (frame == null || dstWidth <= 0 || dstHeight <= 0) {
            return frame;
        }
        float scale = Math.min(dstWidth / (float) frame.getWidth(), dstHeight / (float) frame.getHeight());
        return Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                Math.max(1, Math.round(frame.getHeight() * scale)), true);
    }

    private Bitmap firstFrame() {
        if (picture != null || video == null) {
            return null;
        }
        int w = video.getInteger(MediaFormat.KEY_WIDTH);
        int h = video.getInteger(MediaFormat.KEY_HEIGHT);
        for (MediaContainer.Sample s : container.samples) {
            if (s.track != videoTrack) {
                continue;
            }
            ByteBuffer raw = ByteBuffer.allocate(w * h * 3 / 2);
            MediaCodecStandIn.inflate(ByteBuffer.wrap(s.data), raw);
            if (raw.position() < w * h * 3 / 2) {
                return null;
            }
            byte[] yuv = raw.array();
            int[] colors = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int chroma = w * h + (y / 2) * w + (x & ~1);
                    colors[y * w + x] = ShadowYuvImageStandIn.rgb(yuv[y * w + x] & 0xff, yuv[chroma] & 0xff, yuv[chroma + 1] & 0xff);
                }
            }
            return Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
        }
        return null;
    }
}
