/*
 * Stand-in for the phone's media player on the app's own sounds and recordings: a WAV file or raw
 * resource that the app plays (the ATOM2 countdown tones, MediaPlayer.create(context,
 * R.raw.downvoice)) or a video the app recorded (read as the retriever stand-in reads it) is read for
 * its length, so it prepares, plays and completes as on a phone. Robolectric's player knows only
 * the media a test has described to it and otherwise fails to prepare (create returns null). Other
 * media are left to Robolectric's player as before.
 */
package com.brilevex.stubs;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@Implements(MediaPlayer.class)
public class ShadowMediaPlayerStandIn extends ShadowMediaPlayer {

    @Override
    public void doSetDataSource(DataSource dataSource) {
        if (getMediaInfo(dataSource) == null) {
            String source = ReflectionHelpers.getField(dataSource, "dataSource");
            int duration = wavDuration(source);
            if (duration < 0) {
                duration = recordingDuration(source);
            }
            if (duration >= 0) {
                addMediaInfo(dataSource, new MediaInfo(duration, 0));
            }
        }
        super.doSetDataSource(dataSource);
    }

    /** The length in ms of the WAV at that path or android.resource Uri, or -1 if it is none. */
    private static int wavDuration(String source) {
        try (InputStream in = open(source)) {
            DataInputStream data = new DataInputStream(in);
            byte[] id = new byte[4];
            data.readFully(id);
            if (!"RIFF".equals(new String(id, "US-ASCII"))) {
                return -1;
            }
            data.skipBytes(8); // size, "WAVE"
            long byteRate = 0;
            while (true) {
                data.readFully(id);
                int size = Integer.reverseBytes(data.readInt());
                String chunk = new String(id, "US-ASCII");
                if ("fmt ".equals(chunk)) {
                    data.skipBytes(8); // format, channels, sample rate
                    byteRate = Integer.reverseBytes(data.readInt()) & 0xffffffffL;
                    data.skipBytes(size - 12);
                } else if ("data".equals(chunk)) {
                    return byteRate == 0 ? -1 : (int) ((size & 0xffffffffL) * 1000 / byteRate);
                } else {
                    data.skipBytes(size + (size & 1));
                }
            }
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /** The length in ms of a file the app recorded (read by the MediaMetadataRetriever stand-in), or -1. */
    private static int recordingDuration(String source) {
        try {
            Uri uri = Uri.parse(source);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(uri.getScheme() == null ? source : uri.getPath());
            return Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static InputStream open(String source) throws IOException {
        Uri uri = Uri.parse(source);
        if ("android.resource".equals(uri.getScheme())) {
            return RuntimeEnvironment.getApplication().getResources()
                    .openRawResource(Integer.parseInt(uri.getLastPathSegment()));
        }
        return new FileInputStream(uri.getScheme() == null ? source : uri.getPath());
    }
}
