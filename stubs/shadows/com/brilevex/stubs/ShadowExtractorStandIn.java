/*
 * Stand-in for MediaExtractor's native parser: reads files written by ShadowMuxerStandIn (the
 * MediaContainer layout), by path or Uri (an android.resource Uri is the app's raw resource), and
 * hands out their tracks' formats and, for the selected tracks, the samples in file order with
 * their times and flags.
 */
package com.brilevex.stubs;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Implements(MediaExtractor.class)
public class ShadowExtractorStandIn {
    private MediaContainer container;
    private final Set<Integer> selected = new HashSet<>();
    private int position = -1;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        container = MediaContainer.read(new File(path));
        if (container == null) {
            throw new IOException("not a media file: " + path);
        }
        position = -1;
    }

    /** The Uri opened as the app's resolver opens it (an android.resource Uri through its resources). */
    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        container = MediaContainer.read(context.getContentResolver().openInputStream(uri));
        if (container == null) {
            throw new IOException("not a media file: " + uri);
        }
        position = -1;
    }

    @Implementation
    protected int getTrackCount() {
        return container == null ? 0 : container.formats.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return new MediaFormat(container.formats.get(index));
    }

    @Implementation
    protected void selectTrack(int index) {
        selected.add(index);
        position = next(-1);
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected.remove(index);
    }

    private int next(int from) {
        for (int i = from + 1; i < container.samples.size(); i++) {
            if (selected.contains(container.samples.get(i).track)) {
                return i;
            }
        }
        return container.samples.size();
    }

    private MediaContainer.Sample current() {
        if (container == null || position < 0 || position >= container.samples.size()) {
            return null;
        }
        return container.samples.get(position);
    }

    @Implementation
    protected boolean advance() {
        if (current() == null) {
            return false;
        }
        position = next(position);
        return current() != null;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        MediaContainer.Sample s = current();
        if (s == null) {
            return -1;
        }
        buffer.clear();
        buffer.position(offset);
        buffer.put(s.data);
        buffer.position(offset);
        buffer.limit(offset + s.data.length);
        return s.data.length;
    }

    @Implementation
    protected long getSampleTime() {
        MediaContainer.Sample s = current();
        return s == null ? -1 : s.timeUs;
    }

    @Implementation
    protected int getSampleFlags() {
        MediaContainer.Sample s = current();
        return s == null ? -1 : s.flags & MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        MediaContainer.Sample s = current();
        return s == null ? -1 : s.track;
    }

    /**
     * Goes to the last sync sample of a selected track at or before the time (the first sample if
     * none is).
     */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int found = next(-1);
        for (int i = found; i < container.samples.size(); i = next(i)) {
            MediaContainer.Sample s = container.samples.get(i);
            if (s.timeUs > timeUs) break;
            if ((s.flags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                found = i;
            }
        }
        position = found;
    }

    @Implementation
    protected long getCachedDuration() {
        return -1;
    }

    @Implementation
    protected void release() {
        container = null;
    }
}
