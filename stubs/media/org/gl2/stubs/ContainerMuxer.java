// Stand-in for Android's MediaMuxer, whose container code does not run under Robolectric: it
// writes a plain container of its own (ContainerExtractor reads it back): a magic word, each
// track's MediaFormat, then each sample with its track, time, flags and bytes.
package org.gl2.stubs;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMuxer.class)
public class ContainerMuxer {
    static final String MAGIC = "GL2-STAND-IN-CONTAINER";

    private final List<MediaFormat> tracks = new ArrayList<>();
    private DataOutputStream out;
    private boolean started;

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
    }

    @Implementation
    protected int addTrack(MediaFormat format) {
        if (started) throw new IllegalStateException("addTrack after start");
        tracks.add(format);
        return tracks.size() - 1;
    }

    @Implementation
    protected void start() throws IOException {
        if (tracks.isEmpty()) throw new IllegalStateException("no track added");
        out.writeUTF(MAGIC);
        out.writeInt(tracks.size());
        for (MediaFormat f : tracks) {
            List<String> keys = new ArrayList<>();
            // Buffers such as codec-specific data are not kept.
            for (String k : f.getKeys())
                if (f.getValueTypeForKey(k) != MediaFormat.TYPE_BYTE_BUFFER) keys.add(k);
            out.writeInt(keys.size());
            for (String k : keys) {
                out.writeUTF(k);
                int type = f.getValueTypeForKey(k);
                out.writeByte(type);
                switch (type) {
                    case MediaFormat.TYPE_INTEGER: out.writeInt(f.getInteger(k)); break;
                    case MediaFormat.TYPE_LONG: out.writeLong(f.getLong(k)); break;
                    case MediaFormat.TYPE_FLOAT: out.writeFloat(f.getFloat(k)); break;
                    default: out.writeUTF(f.getString(k));
                }
            }
        }
        started = true;
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (!started) throw new IllegalStateException("writeSampleData before start");
        if (track < 0 || track >= tracks.size()) throw new IllegalArgumentException("no track " + track);
        // There is no check here on offset, size or presentation time, whereas MediaMuxer throws
        // IllegalArgumentException for a negative time or a range outside the buffer.
        byte[] bytes = new byte[info.size];
        ByteBuffer d = data.duplicate();
        d.position(info.offset);
        d.get(bytes);
        try {
            out.writeInt(track);
            out.writeLong(info.presentationTimeUs);
            out.writeInt(info.flags);
            out.writeInt(bytes.length);
            out.write(bytes);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    @Implementation
    protected void stop() throws IOException {
        if (!started) throw new IllegalStateException("stop before start");
        out.close();
        started = false;
    }

    @Implementation
    protected void release() throws IOException { out.close(); }
}
