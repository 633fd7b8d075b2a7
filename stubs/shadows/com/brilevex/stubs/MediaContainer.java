/*
 * The file layout the MediaMuxer and MediaExtractor stand-ins share (the phone's MP4 writer and
 * parser are native and absent under Robolectric): a magic word, each track's MediaFormat as its
 * keys and values, then each sample with its track, flags, presentation time and bytes.
 */
package com.brilevex.stubs;

import android.media.MediaFormat;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

final class MediaContainer {
    static final int MAGIC = 0x42584D31; // "BXM1"

    static final class Sample {
        final int track;
        final int flags;
        final long timeUs;
        final byte[] data;

        Sample(int track, int flags, long timeUs, byte[] data) {
            this.track = track;
            this.flags = flags;
            this.timeUs = timeUs;
            this.data = data;
        }
    }

    final List<MediaFormat> formats = new ArrayList<>();
    final List<Sample> samples = new ArrayList<>();

    void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(MAGIC);
        out.writeInt(formats.size());
        for (MediaFormat format : formats) {
            java.util.Set<String> keys = format.getKeys();
            out.writeInt(keys.size());
            for (String key : keys) {
                out.writeUTF(key);
                switch (format.getValueTypeForKey(key)) {
                    case MediaFormat.TYPE_INTEGER:
                        out.writeByte('I');
                        out.writeInt(format.getInteger(key));
                        break;
                    case MediaFormat.TYPE_LONG:
                        out.writeByte('L');
                        out.writeLong(format.getLong(key));
                        break;
                    case MediaFormat.TYPE_FLOAT:
                        out.writeByte('F');
                        out.writeFloat(format.getFloat(key));
                        break;
                    case MediaFormat.TYPE_BYTE_BUFFER:
                        ByteBuffer b = format.getByteBuffer(key).duplicate();
                        b.rewind();
                        byte[] bytes = new byte[b.remaining()];
                        b.get(bytes);
                        out.writeByte('B');
                        out.writeInt(bytes.length);
                        out.write(bytes);
                        break;
                    default:
                        out.writeByte('S');
                        out.writeUTF(String.valueOf(format.getString(key)));
                }
            }
        }
        out.writeInt(samples.size());
        for (Sample s : samples) {
            out.writeInt(s.track);
            out.writeInt(s.flags);
            out.writeLong(s.timeUs);
            out.writeInt(s.data.length);
            out.write(s.data);
        }
        out.flush();
    }

    /** The container in the file, or null if the file is not one. */
    static MediaContainer read(File file) throws IOException {
        return file.length() < 8 ? null : read(new FileInputStream(file));
    }

    /** The container in the stream (closed after), or null if it holds none. */
    static MediaContainer read(InputStream stream) throws IOException {
        try (DataInputStream in = new DataInputStream(stream)) {
            if (in.readInt() != MAGIC) {
                return null;
            }
            MediaContainer c = new MediaContainer();
            int tracks = in.readInt();
            for (int t = 0; t < tracks; t++) {
                MediaFormat format = new MediaFormat();
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    String key = in.readUTF();
                    switch (in.readByte()) {
                        case 'I':
                            format.setInteger(key, in.readInt());
                            break;
                        case 'L':
                            format.setLong(key, in.readLong());
                            break;
                        case 'F':
                            format.setFloat(key, in.readFloat());
                            break;
                        case 'B':
                            byte[] bytes = new byte[in.readInt()];
                            in.readFully(bytes);
                            format.setByteBuffer(key, ByteBuffer.wrap(bytes));
                            break;
                        default:
                            format.setString(key, in.readUTF());
                    }
                }
                c.formats.add(format);
            }
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int track = in.readInt();
                int flags = in.readInt();
                long time = in.readLong();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                c.samples.add(new Sample(track, flags, time, data));
            }
            return c;
        }
    }
}
