/*
 * Runs the plugin's encoder on three solid-colour 64x48 PNG frames and a 441 Hz WAV. It then reads
 * the output back with MediaExtractor to check the video samples and the mixed audio, and opens
 * the output as a video session to check preview frames, posters, close and failures. Every plugin
 * result arrives as a signal on TestMedia's queue. The queue is polled with a timeout because the
 * work runs off the test thread, and a poll that times out gives null, which fails the test.
 */
package org.gl2.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Encode, open, preview, close and cancel, through the plugin and the Godot stand-in.
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * The colours are far apart, so assertNear's tolerance of 25 per channel cannot mistake one
     * frame for another. At 5 fps each frame covers 200 ms, so frame i spans i*200 to (i+1)*200
     * ms.
     */
    private static final Color[] COLORS = {new Color(200, 120, 40), new Color(40, 160, 200), new Color(120, 40, 160)};
    private static final int W = 64, H = 48, FPS = 5;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final TestMedia media = new TestMedia();
    private final Gl2MediaPlugin plugin = new Gl2MediaPlugin(media.godot);
    private File frames, wav, out;

    @Before
    public void makeInputs() throws Exception {
        frames = tmp.newFolder("frames");
        // Frames are named with six digits starting at 000001, and the encoder's error text names
        // a missing frame this way.
        for (int i = 0; i < COLORS.length; i++)
            TestMedia.png(new File(frames, String.format("%06d.png", i + 1)), W, H, COLORS[i]);
        wav = new File(tmp.getRoot(), "a.wav");
        TestMedia.wav(wav, 22050, 1.0);
        out = new File(tmp.getRoot(), "out.mp4");
    }

    private int encode(int frameCount) {
        // One audio track that starts 200 ms into the video and plays once at half volume.
        return encode(frameCount, "[{\"path\":\"" + wav + "\",\"start_ms\":200,\"loop\":false,\"volume\":0.5}]");
    }

    private int encode(int frameCount, String audio) {
        // The 0.6 is the clip length in seconds, three frames at 5 fps, so the audio check expects
        // round(44100 * 0.6) = 26460 frames.
        return plugin.encode_video(frames.getPath(), frameCount, FPS, W, H, audio, 0.6f, out.getPath());
    }

    private void encodeAll() throws Exception {
        int id = encode(COLORS.length);
        assertArrayEquals(new Object[] {"encode_done", id, ""}, media.next("encode_done"));
    }

    @Test
    public void encodeWritesVideoAndMixedAudio() throws Exception {
        int id = encode(COLORS.length);
        float last = 0;
        // Every signal before encode_done must be a progress signal for this id, with a fraction
        // that strictly rises. The last one is 0.98, not 1.
        for (Object[] s; !(s = media.signals.poll(30, TimeUnit.SECONDS))[0].equals("encode_done"); ) {
            assertEquals(id, s[1]);
            assertTrue((Float) s[2] > last);
            last = (Float) s[2];
        }
        assertEquals(0.98f, last, 1e-6);

        MediaExtractor ex = new MediaExtractor();
        ex.setDataSource(out.getPath());
        assertEquals(2, ex.getTrackCount());
        ex.selectTrack(0);
        assertEquals("video/avc", ex.getTrackFormat(0).getString(MediaFormat.KEY_MIME));
        int samples = 0;
        // Counts the sample already under the cursor, then one more per successful advance. Only
        // track 0 is selected, so one video sample per PNG frame is expected.
        do samples++; while (ex.advance());
        assertEquals(COLORS.length, samples);

        MediaExtractor ax = new MediaExtractor();
        ax.setDataSource(out.getPath());
        ax.selectTrack(1);
        MediaFormat af = ax.getTrackFormat(1);
        // The 22050 Hz mono input comes out at 44100 Hz stereo, with equal left and right
        // channels.
        assertEquals(44100, af.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(2, af.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        ByteBuffer b = ByteBuffer.allocate(65536).order(ByteOrder.nativeOrder());
        // startFrame is 44100 / 5 = 8820 stereo frames, which is the 200 ms start_ms, and every
        // sample before it must be silent.
        int frame = 0, startFrame = 44100 / 5, peak = 0, crossings = 0;
        short prev = 0;
        for (int n; (n = ax.readSampleData(b, 0)) >= 0; ax.advance()) {
            // Each stereo frame is 4 bytes: left, then right, as 16-bit values in native byte
            // order.
            for (int i = 0; i < n / 4; i++, frame++) {
                short l = b.getShort(4 * i), r = b.getShort(4 * i + 2);
                assertEquals(l, r);
                if (frame < startFrame) assertEquals(0, l);
                else peak = Math.max(peak, Math.abs(l));
                // Sign changes are counted only after the tone starts, so the silent lead-in adds
                // none.
                if (frame > startFrame && (l < 0) != (prev < 0)) crossings++;
                prev = l;
            }
        }
        assertEquals(Math.round(44100 * 0.6f), frame);
        // Half volume halves the peak, to 5000 within 200.
        assertEquals(TestMedia.TONE * 0.5, peak, TestMedia.TONE * 0.02);
        // From 200 to 600 ms the tone runs 0.4 s, which is 176.4 cycles with two zero crossings
        // each, about 353 in all. A wrong resampling ratio would shift this count.
        assertEquals(2 * 441 * 0.4, crossings, 4);   // the 441 Hz tone kept its pitch
    }

    @Test
    public void loopingTrackRepeatsToTheEnd() throws Exception {
        // Overwrites the input with a 0.1 s tone of 2205 samples at 22050 Hz.
        TestMedia.wav(wav, 22050, 0.1);
        int id = encode(1, "[{\"path\":\"" + wav + "\"}]");   // loop defaults to true
        assertArrayEquals(new Object[] {"encode_done", id, ""}, media.next("encode_done"));
        MediaExtractor ax = new MediaExtractor();
        ax.setDataSource(out.getPath());
        ax.selectTrack(1);
        // The peak read there is the full TONE, so the track repeated and the default volume
        // leaves the level unchanged.
        ax.seekTo(500_000, MediaExtractor.SEEK_TO_NEXT_SYNC);   // past five passes of the track
        ByteBuffer b = ByteBuffer.allocate(65536).order(ByteOrder.nativeOrder());
        int n = ax.readSampleData(b, 0), peak = 0;
        // n / 2 counts the 16-bit values of both channels alike, since only the peak matters.
        for (int i = 0; i < n / 2; i++) peak = Math.max(peak, Math.abs(b.getShort(2 * i)));
        assertEquals(TestMedia.TONE, peak, TestMedia.TONE * 0.02);
    }

    @Test
    public void openAndPreviewFrames() throws Exception {
        encodeAll();
        File tmpDir = new File(tmp.getRoot(), "t"), posters = new File(tmp.getRoot(), "p");
        // A maxW of W / 2 = 32 halves the 64x48 frames to 32x24, keeping the aspect ratio.
        JSONObject info = new JSONObject(plugin.video_open(out.getPath(), tmpDir.getPath(), posters.getPath(), W / 2));
        int session = info.getInt("session");
        assertEquals(W / 2, info.getInt("w"));
        assertEquals(H / 2, info.getInt("h"));
        assertEquals(FPS, info.getDouble("fps"), 1e-6);
        assertEquals(COLORS.length, info.getInt("frames"));
        assertTrue(info.getBoolean("audio"));

        plugin.video_request(session, 250, 7);   // inside the second frame, 200..400 ms
        assertArrayEquals(new Object[] {"frame_ready", session, 7}, media.signals.poll(30, TimeUnit.SECONDS));
        // Every request writes to the same vf_<session>.jpg in tmpDir, and the second request
        // below overwrites it.
        BufferedImage frame = ImageIO.read(new File(tmpDir, "vf_" + session + ".jpg"));
        assertEquals(W / 2, frame.getWidth());
        assertEquals(H / 2, frame.getHeight());
        assertNear(COLORS[1], frame.getRGB(W / 4, H / 4));
        // By the time of frame_ready, a poster named p_0_32.jpg in posters also shows the second
        // frame's colour.
        assertNear(COLORS[1], ImageIO.read(new File(posters, "p_0_" + (W / 2) + ".jpg")).getRGB(1, 1));

        plugin.video_request(session, 0, 8);
        // A request at 0 ms brings frame_preview before frame_ready, with the same request id. The
        // 250 ms request brought no preview.
        assertArrayEquals(new Object[] {"frame_preview", session, 8}, media.signals.poll(30, TimeUnit.SECONDS));
        assertArrayEquals(new Object[] {"frame_ready", session, 8}, media.signals.poll(30, TimeUnit.SECONDS));
        assertNear(COLORS[0], ImageIO.read(new File(tmpDir, "vf_" + session + ".jpg")).getRGB(1, 1));
    }

    private static void assertNear(Color want, int rgb) {
        Color got = new Color(rgb);
        String msg = "want " + want + ", got " + got;
        assertEquals(msg, want.getRed(), got.getRed(), 25);
        assertEquals(msg, want.getGreen(), got.getGreen(), 25);
        assertEquals(msg, want.getBlue(), got.getBlue(), 25);
    }

    @Test
    public void closeDeletesFilesAndIgnoresRequests() throws Exception {
        encodeAll();
        File tmpDir = new File(tmp.getRoot(), "t");
        // Posters go into the same folder as the frames here.
        int session = new JSONObject(plugin.video_open(out.getPath(), tmpDir.getPath(), tmpDir.getPath(), W))
                .getInt("session");
        plugin.video_request(session, 0, 1);
        media.next("frame_ready");
        File frame = new File(tmpDir, "vf_" + session + ".jpg");
        assertEquals(W, ImageIO.read(frame).getWidth());   // maxW W: the full size, unshrunk
        assertNear(COLORS[0], ImageIO.read(frame).getRGB(1, 1));

        plugin.video_close(session);
        // video_close may return before the file is gone, so the test waits up to 10 s for it to
        // disappear.
        for (long end = System.currentTimeMillis() + 10_000; frame.exists() && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        assertFalse(frame.exists());
        plugin.video_request(session, 400, 2);
        // A request on a closed session emits nothing within 500 ms.
        assertNull(media.signals.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void undecodableClipGivesFrameFailed() throws Exception {
        encodeAll();
        int session = new JSONObject(plugin.video_open(out.getPath(), tmp.getRoot().getPath(),
                tmp.getRoot().getPath(), W)).getInt("session");
        // The session was opened before the file was deleted, so the failure shows only when a
        // frame is decoded.
        assertTrue(out.delete());
        plugin.video_request(session, 0, 3);
        Object[] failed = media.signals.poll(30, TimeUnit.SECONDS);
        // frame_failed carries the session, the request id and an error text that begins with the
        // exception's simple class name.
        assertArrayEquals(new Object[] {"frame_failed", session, 3}, Arrays.copyOf(failed, 3));
        assertTrue(((String) failed[3]).startsWith("NoSuchFileException"));
    }

    @Test
    public void openOfMissingFileGivesError() throws Exception {
        JSONObject r = new JSONObject(plugin.video_open(new File(tmp.getRoot(), "none.mp4").getPath(),
                tmp.getRoot().getPath(), tmp.getRoot().getPath(), W));
        assertTrue(r.has("error"));
        assertFalse(r.has("session"));
    }

    @Test
    public void missingFrameFailsEncodeAndLeavesNoOutput() throws Exception {
        new File(frames, "000002.png").delete();
        int id = encode(COLORS.length);
        // The text in encode_done is empty on success and holds the error otherwise, here naming
        // the missing frame.
        assertArrayEquals(new Object[] {"encode_done", id, "IOException: cannot read frame 000002.png"},
                media.next("encode_done"));
        assertFalse(out.exists());
    }

    @Test
    public void cancelDuringEncodeLeavesNoOutput() throws Exception {
        // Replaces TestMedia's listener. It cancels on the first progress signal and records every
        // other signal with two arguments, which is enough for encode_done's id and text.
        media.godot.setSignalListener((p, name, args) -> {
            if (name.equals("progress")) plugin.cancel((Integer) args[0]);
            else media.signals.add(new Object[] {name, args[0], args[1]});
        });
        int id = encode(COLORS.length);
        assertArrayEquals(new Object[] {"encode_done", id, "cancelled"}, media.next("encode_done"));
        assertFalse(out.exists());
    }
}
