// Stand-in for Android's MediaExtractor, whose container code does not run under Robolectric:
// it reads the container that ContainerMuxer writes, and 16-bit PCM WAV files as one "audio/raw"
// track. Every sample is a sync sample. Any other file throws IOException as Android does.
package org.gl2.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ContainerExtractor {
    private static final int WAV_FRAMES_PER_SAMPLE = 1024;

    private final List<MediaFormat> formats = new ArrayList<>();
    private final List<long[]> samples = new ArrayList<>();   // {track, timeUs, flags}
    private final List<byte[]> data = new ArrayList<>();
    private final Set<Integer> selected = new HashSet<>();
    private int cursor = -1;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        byte[] file = Files.readAllBytes(Paths.get(path));
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(file));
        if (file.length > 12 && new String(file, 0, 4, "US-ASCII").equals("RIFF")
                && new String(file, 8, 4, "US-ASCII").equals("WAVE")) readWav(file);
        else if (file.length > 2 && in.readUTF().equals(ContainerMuxer.MAGIC)) readContainer(in);
        else throw new IOException("unsupported media file " + path);
        // A track's duration runs to the end of its last sample, taken as long as the one before.
        for (int t = 0; t < formats.size(); t++) {
            if (formats.get(t).containsKey(MediaFormat.KEY_DURATION)) continue;
            long last = -1, before = 0;
            for (long[] s : samples) if (s[0] == t) { before = last < 0 ? 0 : last; last = s[1]; }
            formats.get(t).setLong(MediaFormat.KEY_DURATION, last < 0 ? 0 : 2 * last - before);
        }
    }

    private void readContainer(DataInputStream in) throws IOException {
        int tracks = in.readInt();
        for (int t = 0; t < tracks; t++) {
            MediaFormat f = new MediaFormat();
            for (int n = in.readInt(); n > 0; n--) {
                String k = in.readUTF();
                switch (in.readByte()) {
                    case MediaFormat.TYPE_INTEGER: f.setInteger(k, in.readInt()); break;
                    case MediaFormat.TYPE_LONG: f.setLong(k, in.readLong()); break;
                    case MediaFormat.TYPE_FLOAT: f.setFloat(k, in.readFloat()); break;
                    default: f.setString(k, in.readUTF());
                }
            }
            formats.add(f);
        }
        while (in.available() > 0) {
            long[] s = {in.readInt(), in.readLong(), in.readInt()};
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            samples.add(s);
            data.add(b);
        }
    }

    private void readWav(byte[] file) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0, rate = 0, bits = 0;
        for (int p = 12; p + 8 <= file.length; ) {
            String id = new String(file, p, 4, "US-ASCII");
            int size = b.getInt(p + 4);
            if (id.equals("fmt ")) {
                if (b.getShort(p + 8) != 1) throw new IOException("WAV is not PCM");
                channels = b.getShort(p + 10);
                rate = b.getInt(p + 12);
                bits = b.getShort(p + 22);
            } else if (id.equals("data")) {
                if (bits != 16 || channels < 1) throw new IOException("WAV is not 16-bit PCM");
                MediaFormat f = MediaFormat.createAudioFormat("audio/raw", rate, channels);
                int frame = 2 * channels, end = Math.min(file.length, p + 8 + size);
                f.setLong(MediaFormat.KEY_DURATION, (end - p - 8) / frame * 1_000_000L / rate);
                formats.add(f);
                for (int o = p + 8, at = 0; o + frame <= end; o += WAV_FRAMES_PER_SAMPLE * frame, at += WAV_FRAMES_PER_SAMPLE) {
                    samples.add(new long[] {0, at * 1_000_000L / rate, MediaExtractor.SAMPLE_FLAG_SYNC});
                    data.add(Arrays.copyOfRange(file, o, Math.min(end, o + WAV_FRAMES_PER_SAMPLE * frame)));
                }
                return;
            }
            p += 8 + size + (size & 1);
        }
        throw new IOException("WAV has no data");
    }

    @Implementation
    protected int getTrackCount() { return formats.size(); }

    @Implementation
    protected MediaFormat getTrackFormat(int index) { return new MediaFormat(formats.get(index)); }

    @Implementation
    protected void selectTrack(int index) {
        selected.add(index);
        if (cursor < 0) cursor = next(0);
    }

    private int next(int from) {
        while (from < samples.size() && !selected.contains((int) samples.get(from)[0])) from++;
        return from;
    }

    private boolean atEnd() { return cursor < 0 || cursor >= samples.size(); }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (atEnd()) return -1;
        byte[] b = data.get(cursor);
        buffer.clear();
        buffer.position(offset);
        buffer.put(b);
        buffer.position(offset);
        buffer.limit(offset + b.length);
        return b.length;
    }

    @Implementation
    protected long getSampleTime() { return atEnd() ? -1 : samples.get(cursor)[1]; }

    @Implementation
    protected boolean advance() {
        if (atEnd()) return false;
        cursor = next(cursor + 1);
        return !atEnd();
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // Every sample is a sync sample: the previous one is the last at or before timeUs, the
        // next one the first at or after it.
        int prev = -1, nextAt = samples.size();
        for (int i = next(0); i < samples.size(); i = next(i + 1)) {
            if (samples.get(i)[1] <= timeUs) prev = i;
            if (samples.get(i)[1] >= timeUs) { nextAt = i; break; }
        }
        if (prev < 0 || mode == MediaExtractor.SEEK_TO_NEXT_SYNC) cursor = nextAt;
        else if (mode == MediaExtractor.SEEK_TO_CLOSEST_SYNC && nextAt < samples.size()
                && samples.get(nextAt)[1] - timeUs < timeUs - samples.get(prev)[1]) cursor = nextAt;
        else cursor = prev;
    }

    /**
     * Does nothing here, so reads keep working after release, whereas MediaExtractor frees its
     * resources and may not be used again.
     */
    @Implementation
    protected void release() { }
}
