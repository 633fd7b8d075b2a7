/*
 * Stands in for the phone's media scanner (MediaScannerConnection.scanFile; Robolectric's only
 * records the paths): each file is scanned on the scanner's own thread, as the system's service
 * does, and the app's OnScanCompletedListener is called with the path and the file's content Uri
 * (media/external images, video or files by its type; null for a file that is not there).
 */
package com.brilevex.stubs;

import android.content.ContentUris;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScannerStandIn {
    private static final ExecutorService scanner = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "media-scanner");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicLong ids = new AtomicLong();

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            String mime = mimeTypes != null && i < mimeTypes.length ? mimeTypes[i] : null;
            scanner.execute(() -> {
                Uri uri = new File(path).isFile() ? ContentUris.withAppendedId(collection(path, mime), ids.incrementAndGet()) : null;
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            });
        }
    }

    private static Uri collection(String path, String mime) {
        String type = mime != null ? mime : "";
        String name = path.toLowerCase(Locale.US);
        if (type.startsWith("image/") || name.matches(".*\\.(jpe?g|png|webp|dng|gif|bmp)$")) {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (type.startsWith("video/") || name.matches(".*\\.(mp4|3gp|mkv|mov|webm)$")) {
            return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }
        return MediaStore.Files.getContentUri("external");
    }
}
