package org.gl2.media;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.godotengine.godot.Godot;

// Input files for the tests, and the signals a plugin emits through its Godot.
final class TestMedia {
    /**
     * Amplitude of the test tone, against which the tests compare decoded peaks.
     */
    static final int TONE = 10000;

    /**
     * The queue is unbounded and thread-safe, because plugins emit from their own worker threads
     * while the tests poll.
     */
    final BlockingQueue<Object[]> signals = new LinkedBlockingQueue<>();
    final Godot godot = new Godot();

    TestMedia() {
        godot.setSignalListener((plugin, name, args) -> signals.add(concat(name, args)));
    }

    private static Object[] concat(String name, Object[] args) {
        Object[] all = new Object[args.length + 1];
        all[0] = name;
        System.arraycopy(args, 0, all, 1, args.length);
        return all;
    }

    /** The next signal named name; the others before it are skipped. */
    Object[] next(String name) throws InterruptedException {
        for (;;) {
            // Each wait lasts up to 30 s, and signals skipped along the way are removed from the
            // queue.
            Object[] s = signals.poll(30, TimeUnit.SECONDS);
            if (s == null) throw new AssertionError("no " + name + " signal");
            if (s[0].equals(name)) return s;
        }
    }

    static void png(File f, int w, int h, Color c) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, c.getRGB());
        ImageIO.write(img, "png", f);
    }

    /** A mono 16-bit WAV of a 441 Hz sine of amplitude TONE. */
    static void wav(File f, int rate, double seconds) throws IOException {
        // The sample count is truncated: 22050 Hz for 0.1 s gives 2205.
        int n = (int) (rate * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // Writes a 44-byte header. The RIFF size 36 + 2n is the file length less 8. A 16-byte fmt
        // chunk follows with PCM format 1, one channel, a byte rate of 2 * rate and 2-byte frames
        // of 16 bits. Last comes the data size, 2n.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        // At 22050 Hz one 441 Hz cycle is exactly 50 samples.
        for (int i = 0; i < n; i++) b.putShort((short) Math.round(TONE * Math.sin(2 * Math.PI * 441 * i / rate)));
        Files.write(f.toPath(), b.array());
    }
}
