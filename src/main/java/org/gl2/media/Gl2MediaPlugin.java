/*
 * Android media back end for Godot, offering three independent services through Godot-callable
 * methods and signals. For video preview, video_open builds a VideoSession that probes the clip,
 * and video_request hands it the newest (time, request id) pair. A per-session single-thread
 * executor then decodes forward or seeks with MediaCodec, turns the chosen frame into a JPEG file
 * via NV21, signals frame_ready or frame_failed, and on seeks first offers a cached 10 s poster
 * through frame_preview. For encoding, encode_video queues doEncode on one shared single-thread
 * pool: numbered PNG frames go through fillImage into an H.264 encoder, AudioSrc tracks (decoded,
 * resampled to 44.1 kHz, buffered in PcmQueue) are mixed into an AAC encoder, and MuxState holds
 * samples until every expected track exists in the MP4 muxer. Audio preview keeps one MediaPlayer
 * per caller key, created and stopped on the UI thread but queried from the calling thread, which
 * is why the shared maps are concurrent.
 */
package org.gl2.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONArray;
import org.json.JSONObject;

// Gl2MediaPlugin — video/audio helpers for GL2.
//
//   * frame_ready / frame_preview(session, req_id) and frame_failed(session, req_id, message)
//       -> preview decoding. Requests of a session are handled one after another and
//          only the newest pending one is kept. The frame is written as a JPEG into
//          the session's tmp directory.
//       -> frame_preview is a cached poster, shown before a seek.
//   * encode_done(id, error)  +  progress(id, 0..1)
//       -> the whole encoding (video H.264 + audio AAC) runs here on a background
//          thread. Progress via signals.
//   * Audio preview: audio_start/seek/volume/pos/stop (via UI-thread MediaPlayer).

public class Gl2MediaPlugin extends GodotPlugin {

    private static final String TAG = "GL2Media";

    /**
     * One worker for every encode, so encode_video jobs run one at a time in the order they were
     * queued; a later job waits until the earlier doEncode has returned.
     */
    private final ExecutorService pool = Executors.newSingleThreadExecutor();
    private final AtomicInteger nextId = new AtomicInteger(1);
    /**
     * Cancel flag per encode id, registered before the job is queued and removed when it ends, so
     * cancel() also works while a job still waits in pool.
     */
    private final Map<Integer, AtomicBoolean> cancels = new ConcurrentHashMap<>();

    private final Map<Integer, VideoSession> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger nextSession = new AtomicInteger(1);

    /**
     * Sample rate of the mix and of the AAC output: every track is resampled to it, and start_ms
     * values and the total audio length are converted to frames at this rate.
     */
    static final int RATE = 44100;
    // spacing of the poster cache: one cached still image per 10 s of timeline
    static final long POSTER_US = 10_000_000L;

    public Gl2MediaPlugin(Godot godot) { super(godot); }

    @Override public String getPluginName() { return "GL2MediaNative"; }

    /**
     * Declares the argument types of each signal; every emitSignal call in this class passes an
     * encode or session id first.
     */
    @Override
    public Set<SignalInfo> getPluginSignals() {
        Set<SignalInfo> s = new HashSet<>();
        s.add(new SignalInfo("frame_ready", Integer.class, Integer.class));
        s.add(new SignalInfo("frame_preview", Integer.class, Integer.class));
        s.add(new SignalInfo("frame_failed", Integer.class, Integer.class, String.class));
        s.add(new SignalInfo("encode_done", Integer.class, String.class));
        s.add(new SignalInfo("progress", Integer.class, Float.class));
        return s;
    }

    @UsedByGodot public boolean is_available() { return true; }

    /**
     * Only sets the flag; doEncode checks it once per pass of its loop and throws
     * CancellationException, which deletes the output file and reports "cancelled". Unknown or
     * already finished ids are ignored.
     */
    @UsedByGodot
    public void cancel(int id) {
        AtomicBoolean c = cancels.get(id);
        if (c != null) c.set(true);
    }

    /**
     * Builds {"error":"Type: message"} for the script to parse; if building the JSON itself
     * throws, a fixed error object is returned instead.
     */
    private static String errorJson(Throwable t) {
        try {
            return new JSONObject().put("error",
                    t.getClass().getSimpleName() + ": " + t.getMessage()).toString();
        } catch (Exception e) { return "{\"error\":\"failed\"}"; }
    }

    /**
     * MediaFormat keeps each value with its stored type and its typed getters throw
     * ClassCastException on a mismatch, so int, long and float are tried in turn. Example: a
     * duration stored as a long fails getInteger and comes back from getLong as a float. A missing
     * key or another type yields def.
     */
    private static float num(MediaFormat f, String k, float def) {
        if (!f.containsKey(k)) return def;
        try { return f.getInteger(k); } catch (ClassCastException ignore) { }
        try { return f.getLong(k); } catch (ClassCastException ignore) { }
        try { return f.getFloat(k); } catch (ClassCastException ignore) { }
        return def;
    }

    /**
     * Writes the whole array to dst.tmp first and then renames it over dst, so dst only changes
     * through the rename and a reader does not meet a half-written JPEG. A failed rename throws
     * and leaves the .tmp file behind.
     */
    private static void writeAtomic(File dst, byte[] data) throws IOException {
        File tmp = new File(dst.getPath() + ".tmp");
        FileOutputStream o = new FileOutputStream(tmp);
        try { o.write(data); } finally { o.close(); }
        if (!tmp.renameTo(dst)) throw new IOException("could not write " + dst.getName());
    }

    // video_open(path, tmpDir, postersDir, maxW) -> session info json, or {"error": ...}.
    @UsedByGodot
    public String video_open(final String path, final String tmpDir, final String postersDir, final int maxW) {
        // The id is taken before the constructor runs, so a failed open uses up an id without
        // storing a session; the error comes back as JSON instead of an exception.
        try {
            int id = nextSession.getAndIncrement();
            VideoSession s = new VideoSession(id, path, new File(tmpDir), new File(postersDir), maxW);
            sessions.put(id, s);
            return s.info();
        } catch (Throwable t) {
            Log.e(TAG, "video_open failed", t);
            return errorJson(t);
        }
    }

    @UsedByGodot
    public void video_request(int session, int timeMs, int reqId) {
        // Requests for unknown or already closed session ids are dropped without a signal.
        VideoSession s = sessions.get(session);
        if (s != null) s.request(timeMs, reqId);
    }

    @UsedByGodot
    public void video_close(int session) {
        // Removed first, so later calls with this id find nothing while the session shuts down on
        // its own executor.
        VideoSession s = sessions.remove(session);
        if (s != null) s.close();
    }

    // ------------------------------------------------------------------ //
    // Frame -> JPEG                                                      //
    // ------------------------------------------------------------------ //

    private static byte[] planeBytes(Image.Plane p) {
        // Copies the whole plane buffer from index 0: the duplicate leaves the plane's own
        // position untouched, and starting at 0 lets callers index with row and pixel strides
        // directly.
        ByteBuffer b = p.getBuffer().duplicate();
        b.position(0);
        byte[] a = new byte[b.remaining()];
        b.get(a);
        return a;
    }

    // NV21 of a cropped, even-sized frame, with NO scaling.
    private static byte[] toNv21(Image img, Rect crop) {
        // Crop sizes are rounded down to even because each NV21 chroma pair covers 2x2 luma
        // pixels, e.g. 1081 becomes 1080. The output holds w*h luma bytes followed by w*h/2
        // interleaved VU bytes: 1920x1080 gives 3,110,400 bytes.
        int w = crop.width() & ~1;
        int h = crop.height() & ~1;
        byte[] out = new byte[w * h * 3 / 2];

        Image.Plane[] pl = img.getPlanes();
        byte[] y = planeBytes(pl[0]);
        int yRow = pl[0].getRowStride(), yPix = pl[0].getPixelStride();
        int pos = 0;
        for (int r = 0; r < h; r++) {
            // The row offset includes the crop origin, so only the visible area is copied.
            int base = (crop.top + r) * yRow + crop.left * yPix;
            // With pixel stride 1 a luma row is contiguous and is copied in one call; otherwise
            // every yPix-th byte is picked.
            if (yPix == 1) {
                System.arraycopy(y, base, out, pos, w);
                pos += w;
            } else {
                for (int c = 0; c < w; c++) out[pos++] = y[base + c * yPix];
            }
        }
        // U and V are subsampled by 2, so the crop offsets are halved too.
        byte[] u = planeBytes(pl[1]), v = planeBytes(pl[2]);
        int uRow = pl[1].getRowStride(), uPix = pl[1].getPixelStride();
        int vRow = pl[2].getRowStride(), vPix = pl[2].getPixelStride();
        for (int r = 0; r < h / 2; r++) {
            for (int c = 0; c < w / 2; c++) {
                // U and V may use different strides (planar or interleaved layouts), so each is
                // indexed with its own row and pixel stride.
                int ui = (crop.top / 2 + r) * uRow + (crop.left / 2 + c) * uPix;
                int vi = (crop.top / 2 + r) * vRow + (crop.left / 2 + c) * vPix;
                out[pos++] = v[vi];   // NV21 is V first
                out[pos++] = u[ui];
            }
        }
        return out;
    }

    // NV21 of the cropped frame shrunk by the integer factor sh, each output sample
    // being the box average of an sh x sh block of its plane. dim receives the
    // resulting (even) width and height.
    private static byte[] toNv21Shrunk(Image img, Rect crop, int sh, int[] dim) {
        // Both the crop and the result are rounded down to even: a 1920x1080 crop with sh = 2
        // gives 960x540, with sh = 4 it gives 480x270. dim must have at least two entries.
        int cw = crop.width() & ~1;
        int ch = crop.height() & ~1;
        int w = (cw / sh) & ~1;
        int h = (ch / sh) & ~1;
        dim[0] = w;
        dim[1] = h;
        byte[] out = new byte[w * h * 3 / 2];

        Image.Plane[] pl = img.getPlanes();
        byte[] y = planeBytes(pl[0]);
        int yRow = pl[0].getRowStride(), yPix = pl[0].getPixelStride();
        int pos = 0;
        int n2 = sh * sh;
        for (int r = 0; r < h; r++) {
            int sy = crop.top + r * sh;
            for (int c = 0; c < w; c++) {
                int sx = crop.left + c * sh;
                int sum = 0;
                for (int dy = 0; dy < sh; dy++) {
                    int base = (sy + dy) * yRow + sx * yPix;
                    // Masking with 0xFF reads the bytes as unsigned 0..255 before summing; the
                    // division below truncates, so averages round down.
                    for (int dx = 0; dx < sh; dx++) sum += y[base + dx * yPix] & 0xFF;
                }
                out[pos++] = (byte) (sum / n2);
            }
        }
        byte[] u = planeBytes(pl[1]), v = planeBytes(pl[2]);
        int uRow = pl[1].getRowStride(), uPix = pl[1].getPixelStride();
        int vRow = pl[2].getRowStride(), vPix = pl[2].getPixelStride();
        for (int r = 0; r < h / 2; r++) {
            // The chroma planes are already half size, so an sh x sh chroma block covers the same
            // image area as the four luma blocks of the matching output pixels.
            int sy = crop.top / 2 + r * sh;
            for (int c = 0; c < w / 2; c++) {
                int sx = crop.left / 2 + c * sh;
                int su = 0, sv = 0;
                for (int dy = 0; dy < sh; dy++) {
                    for (int dx = 0; dx < sh; dx++) {
                        su += u[(sy + dy) * uRow + (sx + dx) * uPix] & 0xFF;
                        sv += v[(sy + dy) * vRow + (sx + dx) * vPix] & 0xFF;
                    }
                }
                out[pos++] = (byte) (sv / n2);       // V first (NV21)
                out[pos++] = (byte) (su / n2);
            }
        }
        return out;
    }

    // Converts a decoded frame to JPEG bytes. Unrotated frames are shrunk by the
    // integer factor shrink; rotated frames are rotated and scaled to outW x outH.
    private static byte[] frameToJpeg(Image img, int rotation, int outW, int outH, int shrink) {
        // Works on the crop rectangle rather than the whole buffer, since a decoded image can
        // carry padding around its visible area.
        Rect crop = img.getCropRect();
        int cw = crop.width() & ~1;
        int ch = crop.height() & ~1;
        // Unrotated frames never go through a Bitmap: the NV21 data, shrunk or not, is compressed
        // straight to JPEG at quality 85.
        if (rotation == 0) {
            int[] dim = new int[2];
            byte[] nv = (shrink > 1) ? toNv21Shrunk(img, crop, shrink, dim) : toNv21(img, crop);
            // toNv21 does not fill dim, so the full even crop size is set here.
            if (shrink <= 1) { dim[0] = cw; dim[1] = ch; }
            ByteArrayOutputStream bos = new ByteArrayOutputStream(dim[0] * dim[1] / 4);
            new YuvImage(nv, ImageFormat.NV21,
                    dim[0], dim[1], null).compressToJpeg(new Rect(0, 0, dim[0], dim[1]), 85, bos);
            return bos.toByteArray();
        }
        // Rotated: JPEG at the decoded size, then decode to a Bitmap, rotate and
        // scale it with one matrix, and compress again.
        YuvImage yuv = new YuvImage(toNv21(img, crop), ImageFormat.NV21, cw, ch, null);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(cw * ch / 4);
        yuv.compressToJpeg(new Rect(0, 0, cw, ch), 85, bos);
        byte[] jpg = bos.toByteArray();
        // For 90 and 270 the displayed width is the decoded height: a 1920x1080 frame rotated by
        // 90 has natural size 1080x1920.
        boolean swap = rotation == 90 || rotation == 270;
        int natW = swap ? ch : cw;
        int natH = swap ? cw : ch;
        // unrotated and already the output size: the JPEG can be used as is
        if (rotation == 0 && natW == outW && natH == outH) return jpg;

        Bitmap b = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        Matrix m = new Matrix();
        if (rotation != 0) m.postRotate(rotation);
        // postScale applies after the rotation, so the factors are relative to the rotated size;
        // natW 1080 with outW 720 gives about 0.667.
        m.postScale((float) outW / natW, (float) outH / natH);
        Bitmap r = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        // Float rounding in the matrix transform can leave the result a pixel off the target, so
        // it is rescaled to exactly outW x outH.
        if (r.getWidth() != outW || r.getHeight() != outH) {
            Bitmap s = Bitmap.createScaledBitmap(r, outW, outH, true);
            if (s != r) r.recycle();
            r = s;
        }
        bos.reset();
        r.compress(Bitmap.CompressFormat.JPEG, 85, bos);
        r.recycle();
        // createBitmap may return the source itself, which in that case was already recycled as r.
        if (b != r) b.recycle();
        return bos.toByteArray();
    }

    // ------------------------------------------------------------------ //
    // Audio preview                                                      //
    // ------------------------------------------------------------------ //

    private static class Preview {
        /**
         * mp is set once on the UI thread; prepared is volatile because the player's prepared
         * callback sets it while audio_seek and audio_pos read it on whatever thread calls them.
         */
        MediaPlayer mp;
        volatile boolean prepared = false;
    }
    /**
     * Entries are added and removed only on the UI thread but read from calling threads, hence a
     * concurrent map.
     */
    private final Map<String, Preview> previews = new ConcurrentHashMap<>();

    // Replaces any preview player under key; the new one seeks to posMs and starts
    // once prepareAsync() has finished.
    @UsedByGodot
    public void audio_start(final String key, final String path, final int posMs,
                            final float volume, final boolean loop) {
        // All setup runs on the UI thread, so starts and audio_stop calls for one key take effect
        // in the order they were posted.
        runOnUiThread(new Runnable() {
            public void run() {
                // The previous player under this key is stopped and released before the new one is
                // built.
                stopPreview(key);
                Preview pv = new Preview();
                try {
                    pv.mp = new MediaPlayer();
                    pv.mp.setDataSource(path);
                    pv.mp.setLooping(loop);
                    pv.mp.setVolume(volume, volume);
                    pv.mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer p) {
                            // Seek, start, then set prepared: until prepared is true, audio_seek
                            // is ignored and audio_pos reports -1.
                            p.seekTo(posMs);
                            p.start();
                            pv.prepared = true;
                        }
                    });
                    pv.mp.prepareAsync();
                    // Stored only after prepareAsync succeeded. On failure the old player is
                    // already stopped, the new one is released and no entry remains.
                    previews.put(key, pv);
                } catch (Throwable t) {
                    Log.w(TAG, "audio_start failed", t);
                    // Only the new, failed player is freed here; the old one was already removed
                    // by stopPreview.
                    if (pv.mp != null) pv.mp.release();
                }
            }
        });
    }

    /**
     * Runs on the calling thread, not the UI thread; before preparation finishes the seek is
     * ignored, so the start position given to audio_start stays in force.
     */
    @UsedByGodot
    public void audio_seek(final String key, final int posMs) {
        Preview pv = previews.get(key);
        // The UI thread can stop or replace the preview and release its player meanwhile.
        try { if (pv != null && pv.prepared) pv.mp.seekTo(posMs); }
        catch (IllegalStateException ignore) { }
    }

    @UsedByGodot
    public void audio_volume(final String key, final float volume) {
        // Unlike seeking, volume is applied even before preparation; the IllegalStateException of
        // a released player is swallowed.
        Preview pv = previews.get(key);
        try { if (pv != null) pv.mp.setVolume(volume, volume); }
        catch (IllegalStateException ignore) { }
    }

    // current position in ms, or -1 (no player, not yet prepared or not playing)
    @UsedByGodot
    public int audio_pos(final String key) {
        // Any exception from a player released in the meantime is reported as -1 as well.
        Preview pv = previews.get(key);
        if (pv == null || !pv.prepared) return -1;
        try { return pv.mp.isPlaying() ? pv.mp.getCurrentPosition() : -1; }
        catch (Throwable e) { return -1; }
    }

    @UsedByGodot
    public void audio_stop(final String key) {
        // Posted to the UI thread so it runs after any audio_start for the same key that was
        // posted earlier, instead of racing it.
        runOnUiThread(new Runnable() { public void run() { stopPreview(key); } });
    }

    private void stopPreview(String key) {
        // Removed from the map first so other threads stop finding it; stop() can throw in a state
        // that does not allow stopping, which is ignored so release() still runs.
        Preview pv = previews.remove(key);
        if (pv != null) { try { pv.mp.stop(); } catch (Throwable ignore) {} pv.mp.release(); }
    }

    // ------------------------------------------------------------------ //
    // Encoding                                                           //
    // ------------------------------------------------------------------ //

    private static int clamp16(float v) {
        // Saturates instead of wrapping: 40000.0 becomes 32767, -40000.0 becomes -32768, and -1.6
        // rounds to -2.
        return v > 32767f ? 32767 : (v < -32768f ? -32768 : Math.round(v));
    }

    // Opens the tracks of the audio spec [{path, start_ms, loop, volume}].
    // A track that fails to open is skipped.
    private static List<AudioSrc> openTracks(String json) {
        // Each object gives path, start_ms (default 0), loop (default true) and volume (default
        // 1.0); start_ms becomes 44.1 kHz frames, so 1500 ms gives round(1.5 * 44100) = 66150.
        // Invalid JSON yields an empty list, and the video is then encoded without audio.
        List<AudioSrc> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                // An element that is not an object throws here, outside the per-track try, so
                // parsing stops and only the tracks before it are kept.
                JSONObject o = arr.getJSONObject(i);
                try {
                    // A missing path or a file that cannot be opened is logged and skipped; the
                    // rest of the list is still read.
                    out.add(new AudioSrc(o.getString("path"),
                            Math.round(o.optDouble("start_ms", 0) / 1000.0 * RATE),
                            o.optBoolean("loop", true),
                            (float) o.optDouble("volume", 1.0)));
                } catch (Throwable t) {
                    Log.w(TAG, "audio track skipped: " + o, t);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "bad audio spec", t);
        }
        return out;
    }

    // mixes n stereo frames starting at frame `start` into ib as 16-bit PCM
    private static void mixInto(List<AudioSrc> tracks, long start, int n, ByteBuffer ib) {
        // acc holds interleaved left/right floats starting at zero, so tracks are summed first and
        // only the total is clamped.
        float[] acc = new float[n * 2];
        for (AudioSrc t : tracks) {
            // begin is where the track starts inside this block. Example: delay 66150, start 65536
            // and n 1024 give begin 614, and the track adds 410 frames from there. A track that is
            // already playing gets begin 0.
            long begin = Math.max(0, t.delay - start);
            // A track starting after this block is neither decoded nor mixed yet.
            if (begin >= n) continue;
            t.read((int) (n - begin), acc, (int) begin);
        }
        // clear() resets the position to 0; n frames take n*4 bytes (two channels of 16 bits), and
        // with n at most 1024 that is 4096 bytes.
        ib.clear();
        ib.order(ByteOrder.nativeOrder());
        for (int i = 0; i < acc.length; i++) ib.putShort((short) clamp16(acc[i]));
    }

    @UsedByGodot
    public int encode_video(final String framesDir, final int frameCount, final int fps,
                            final int w, final int h, final String audioJson,
                            final float duration, final String outPath) {
        // Returns the id at once; the job runs later on pool and reports only through progress and
        // encode_done signals.
        final int id = nextId.getAndIncrement();
        final AtomicBoolean cancel = new AtomicBoolean(false);
        cancels.put(id, cancel);
        pool.execute(new Runnable() {
            public void run() {
                String err = "";
                try {
                    doEncode(id, framesDir, frameCount, fps, w, h, audioJson, duration, outPath, cancel);
                } catch (CancellationException ex) {
                    err = "cancelled";
                    // A cancelled or failed encode deletes the partial output file; a successful
                    // one reports an empty error string.
                    new File(outPath).delete();
                } catch (Throwable t) {
                    Log.e(TAG, "encode failed", t);
                    err = t.getClass().getSimpleName() + ": " + t.getMessage();
                    new File(outPath).delete();
                } finally {
                    // The flag is dropped before encode_done is emitted, so a cancel() arriving
                    // after the signal has no effect.
                    cancels.remove(id);
                }
                emitSignal("encode_done", id, err);
            }
        });
        return id;
    }

    // Fills the encoder's YUV 4:2:0 input image from a w x h ARGB frame
    // (BT.709 coefficients, limited range).
    private static void fillImage(Image im, int[] pix, int w, int h) {
        // Absolute puts at stride-computed indices fill the planes whatever their layout, without
        // moving the buffers' positions.
        Image.Plane[] pl = im.getPlanes();
        ByteBuffer yb = pl[0].getBuffer(), ub = pl[1].getBuffer(), vb = pl[2].getBuffer();
        int yRs = pl[0].getRowStride(), yPs = pl[0].getPixelStride();
        int uRs = pl[1].getRowStride(), uPs = pl[1].getPixelStride();
        int vRs = pl[2].getRowStride(), vPs = pl[2].getPixelStride();
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                int p = pix[row + x];
                int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
                // The shift binds after the additions, so adding 128 rounds the weighted sum
                // before the divide by 256. The weights add up to 220: white gives 219 + 16 = 235,
                // black gives 0 + 16 = 16.
                yb.put(y * yRs + x * yPs, (byte) ((47 * r + 157 * g + 16 * b + 128 >> 8) + 16));
            }
        }
        for (int y = 0; y < h / 2; y++) {
            for (int x = 0; x < w / 2; x++) {
                // Each chroma sample averages the 2x2 pixel block whose top-left index is i.
                int i = (y * 2) * w + x * 2;
                int p0 = pix[i], p1 = pix[i + 1], p2 = pix[i + w], p3 = pix[i + w + 1];
                int r = ((p0 >> 16) & 255) + ((p1 >> 16) & 255) + ((p2 >> 16) & 255) + ((p3 >> 16) & 255) >> 2;
                int g = ((p0 >> 8) & 255) + ((p1 >> 8) & 255) + ((p2 >> 8) & 255) + ((p3 >> 8) & 255) >> 2;
                int b = (p0 & 255) + (p1 & 255) + (p2 & 255) + (p3 & 255) >> 2;
                // 128 centres the colour differences; for black both U and V come out as 128.
                ub.put(y * uRs + x * uPs, (byte) ((-26 * r - 87 * g + 112 * b + 128 >> 8) + 128));
                vb.put(y * vRs + x * vPs, (byte) ((112 * r - 102 * g - 10 * b + 128 >> 8) + 128));
            }
        }
    }

    private void doEncode(int id, String framesDir, int frameCount, int fps, int w, int h,
                          String audioJson, double duration, String outPath,
                          AtomicBoolean cancel) throws Exception {
        // Tracks are opened before any codec; an empty list means no audio encoder and an MP4 with
        // only a video track.
        List<AudioSrc> tracks = openTracks(audioJson);
        boolean hasAudio = !tracks.isEmpty();

        MediaCodec venc = null, aenc = null;
        MediaMuxer mux = null;
        MuxState muxState = null;
        try {
            // Flexible YUV 4:2:0 input makes getInputImage expose the planes fillImage writes, and
            // the BT.709 limited-range settings below match fillImage's coefficients.
            MediaFormat vf = MediaFormat.createVideoFormat("video/avc", w, h);
            vf.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            // Bit rate is w*h*fps/4 clamped to 2..40 Mbit/s: 1920x1080 at 30 fps gives 15,552,000,
            // while 640x360 at 24 fps gives 1,382,400 and is raised to 2,000,000. The long cast
            // keeps the product from overflowing.
            long bps = (long) w * h * fps / 4;
            vf.setInteger(MediaFormat.KEY_BIT_RATE, (int) Math.min(40_000_000, Math.max(2_000_000, bps)));
            vf.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // One key frame per second.
            vf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            vf.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709);
            vf.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED);
            venc = MediaCodec.createEncoderByType("video/avc");
            venc.configure(vf, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            venc.start();

            if (hasAudio) {
                // AAC-LC, 44.1 kHz stereo at 192 kbit/s; the maximum input size leaves room for
                // the 4096-byte blocks of 1024 frames fed below.
                MediaFormat af = MediaFormat.createAudioFormat("audio/mp4a-latm", RATE, 2);
                af.setInteger(MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                af.setInteger(MediaFormat.KEY_BIT_RATE, 192000);
                af.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 65536);
                aenc = MediaCodec.createEncoderByType("audio/mp4a-latm");
                aenc.configure(af, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                aenc.start();
            }

            // Created after both encoders have started; samples reach it only through MuxState,
            // which starts it once all expected tracks exist.
            mux = new MediaMuxer(outPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxState = new MuxState(mux, hasAudio);

            int vFed = 0;
            boolean vEosSent = false;
            long aFed = 0;
            // Audio length follows the requested duration, not the frame count: 10.5 s gives
            // round(44100 * 10.5) = 463050 frames.
            long aTotal = Math.round(RATE * duration);
            // Without audio the audio feed counts as finished from the start.
            boolean aEosSent = !hasAudio;

            int[] pix = new int[w * h];
            float lastProg = 0f;
            // Polls both encoders with zero timeouts: each pass may feed one video frame and one
            // audio block and drains both outputs, sleeping 2 ms only when nothing moved. The loop
            // ends once both outputs have reported end of stream.
            for (;;) {
                boolean busy = false;
                if (muxState.vDone && muxState.aDone) break;
                if (cancel.get()) throw new CancellationException();

                if (!vEosSent) {
                    int ii = venc.dequeueInputBuffer(0);
                    if (ii >= 0) {
                        // Timestamps come from the frame index: frame 45 at 30 fps is at 1,500,000
                        // µs. The end-of-stream buffer carries the time just after the last frame.
                        long pts = vFed * 1000000L / fps;
                        if (vFed >= frameCount) {
                            // Once frameCount frames are queued, an empty buffer marks the end of
                            // the video stream.
                            venc.queueInputBuffer(ii, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            vEosSent = true;
                        } else {
                            // frame files are numbered from 1
                            loadFrame(new File(framesDir, String.format("%06d.png", vFed + 1)), w, h, pix);
                            Image im = venc.getInputImage(ii);
                            // A null image means the encoder does not take flexible YUV input, so
                            // the job fails here before any plane is written.
                            if (im == null) throw new IOException("the encoder does not accept flexible YUV input");
                            fillImage(im, pix, w, h);
                            venc.queueInputBuffer(ii, 0, w * h * 3 / 2, pts, 0);
                            vFed++;
                            // Progress runs from 0.05 to 0.98 over the frames and is emitted only
                            // after a rise of at least 0.01; with 300 frames, frame 30 reports
                            // 0.143.
                            float p = 0.05f + 0.93f * vFed / frameCount;
                            if (p - lastProg >= 0.01f) { lastProg = p; emitSignal("progress", id, p); }
                        }
                        busy = true;
                    }
                }

                if (!aEosSent) {
                    // 44100 fed frames equal 1,000,000 µs. With 15 video frames fed at 30 fps
                    // (500,000 µs), audio up to 1,000,000 µs may be queued; after the video end
                    // there is no limit.
                    long aUs = aFed * 1000000L / RATE;
                    // keep audio at most 0.5 s ahead of the video timeline
                    if (vEosSent || aUs <= vFed * 1000000L / fps + 500000L) {
                        int ii = aenc.dequeueInputBuffer(0);
                        if (ii >= 0) {
                            ByteBuffer ib = aenc.getInputBuffer(ii);
                            // Blocks hold at most 1024 frames and the last one is shorter: 463050
                            // frames leave a final block of 202. When none remain, an empty
                            // end-of-stream buffer is queued instead.
                            int n = (int) Math.min(1024, aTotal - aFed);
                            if (n <= 0) {
                                aenc.queueInputBuffer(ii, 0, 0, aUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                aEosSent = true;
                            } else {
                                mixInto(tracks, aFed, n, ib);
                                aenc.queueInputBuffer(ii, 0, n * 4, aUs, 0);
                                aFed += n;
                            }
                            busy = true;
                        }
                    }
                }

                // drain returns true when it handled any output, which keeps the loop from
                // sleeping.
                busy |= muxState.drain(venc, true);
                if (hasAudio) busy |= muxState.drain(aenc, false);
                if (!busy) Thread.sleep(2);
            }

            // A muxer that never started means not every expected track reported a format, so no
            // file was written.
            if (!muxState.started) throw new IOException("the encoder produced no output");
        } finally {
            // Cleanup runs whatever happened; the codecs and the muxer are each guarded so one
            // failure does not skip the rest, and the muxer is stopped only if it was started.
            for (AudioSrc t : tracks) t.release();
            if (venc != null) { try { venc.stop(); venc.release(); } catch (Throwable ignore) {} }
            if (aenc != null) { try { aenc.stop(); aenc.release(); } catch (Throwable ignore) {} }
            if (mux != null) { try { if (muxState != null && muxState.started) mux.stop(); mux.release(); } catch (Throwable ignore) {} }
        }
    }

    // Loads a frame image as w x h ARGB pixels, scaling it if its size differs.
    private static void loadFrame(File f, int w, int h, int[] pix) throws IOException {
        // A missing or undecodable frame file aborts the whole encode through the IOException.
        Bitmap b = BitmapFactory.decodeFile(f.getPath());
        if (b == null) throw new IOException("cannot read frame " + f.getName());
        // Frames of another size are scaled with filtering to w x h; getPixels then writes ARGB
        // rows of stride w into pix.
        if (b.getWidth() != w || b.getHeight() != h) {
            Bitmap s = Bitmap.createScaledBitmap(b, w, h, true);
            b.recycle();
            b = s;
        }
        b.getPixels(pix, 0, w, 0, 0, w, h);
        b.recycle();
    }

    /**
     * Links the encoders to MediaMuxer: a track is added when its encoder first reports an output
     * format, and the muxer starts only when the video track and, with audio, the audio track
     * exist. Samples drained before that are copied into pending and written at start in their
     * original order.
     */
    private static class MuxState {
        final MediaMuxer mux;
        final boolean hasAudio;
        int vTrack = -1, aTrack = -1;
        boolean started = false;
        boolean vDone = false, aDone;
        final List<Object[]> pending = new ArrayList<>(); // {isVideo, ByteBuffer, BufferInfo} before start

        MuxState(MediaMuxer m, boolean audio) { mux = m; hasAudio = audio; aDone = !audio; }

        void tryStart() {
            // Returns until every expected track has been added; the started flag makes the start
            // happen at most once.
            if (started || vTrack < 0 || (hasAudio && aTrack < 0)) return;
            mux.start();
            started = true;
            for (Object[] p : pending)
                mux.writeSampleData(((Boolean) p[0]) ? vTrack : aTrack,
                        (ByteBuffer) p[1], (MediaCodec.BufferInfo) p[2]);
            pending.clear();
        }

        /**
         * Empties one encoder's output without blocking. It returns at the first try-again,
         * leaving done unset, or stops after the end-of-stream buffer and marks that side done.
         * The result tells whether anything was handled.
         */
        boolean drain(MediaCodec c, boolean video) {
            boolean any = false;
            MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
            for (;;) {
                int oi = c.dequeueOutputBuffer(bi, 0);
                if (oi == MediaCodec.INFO_TRY_AGAIN_LATER) return any;
                if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat f = c.getOutputFormat();
                    // The format reported by the encoder is what the muxer receives for this
                    // track.
                    if (video) vTrack = mux.addTrack(f); else aTrack = mux.addTrack(f);
                    tryStart();
                    any = true;
                    continue;
                }
                // Other negative codes carry no buffer and are skipped.
                if (oi < 0) continue;
                ByteBuffer ob = c.getOutputBuffer(oi);
                // Codec-config buffers are never written as samples: their size is set to 0, so
                // only their flags are looked at below.
                if ((bi.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) bi.size = 0;
                if (bi.size > 0) {
                    // Limits the buffer to the valid bytes so both writeSampleData and the copy
                    // see exactly this sample.
                    ob.position(bi.offset);
                    ob.limit(bi.offset + bi.size);
                    if (started) {
                        mux.writeSampleData(video ? vTrack : aTrack, ob, bi);
                    } else {
                        // A copy is needed because the output buffer goes back to the encoder
                        // below; the copy's info starts at offset 0.
                        ByteBuffer copy = ByteBuffer.allocate(bi.size);
                        copy.put(ob);
                        copy.flip();
                        MediaCodec.BufferInfo bi2 = new MediaCodec.BufferInfo();
                        bi2.set(0, bi.size, bi.presentationTimeUs, bi.flags);
                        pending.add(new Object[]{video, copy, bi2});
                    }
                }
                // The flag is read before the buffer is released; a zero-size end-of-stream buffer
                // still ends the drain.
                boolean eos = (bi.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                c.releaseOutputBuffer(oi, false);
                any = true;
                if (eos) break;
            }
            if (video) vDone = true; else aDone = true;
            return any;
        }
    }

    // linear resampling of one audio track as it enters the mix
    private static class Resampler {
        /**
         * p is the read position in input frames relative to the current block and may lie in [-1,
         * 0), between the previous block's last frame (prevL/prevR) and this block's first. step
         * is source rate / 44100: a 22050 Hz source gives 0.5, two outputs per input frame.
         */
        double p = 0;
        float prevL = 0, prevR = 0;
        void process(float[] L, float[] R, int n, double step, PcmQueue out) {
            // An empty block changes nothing, so p and the previous frame carry over unchanged.
            if (n == 0) return;
            while (p < n) {
                int i0 = (int) Math.floor(p);
                double f = p - i0;
                int i1 = i0 + 1;
                // This output needs the next block's first frame; p is kept and finished in the
                // next call.
                if (i1 >= n) break;
                // At i0 = -1 the interpolation bridges from the previous block's last frame.
                float aL = i0 < 0 ? prevL : L[i0], aR = i0 < 0 ? prevR : R[i0];
                out.put((short) clamp16(aL + (L[i1] - aL) * (float) f),
                        (short) clamp16(aR + (R[i1] - aR) * (float) f));
                p += step;
            }
            // Keeps the last frame and moves p into the next block's coordinates.
            prevL = L[n - 1]; prevR = R[n - 1];
            p -= n;
        }
    }

    /**
     * Growable FIFO of interleaved stereo 16-bit samples: put appends, and AudioSrc.read consumes
     * by advancing rd itself. 65536 shorts hold 32768 frames before any growth.
     */
    private static class PcmQueue {
        short[] buf = new short[65536];
        int rd = 0, wr = 0; // indices in shorts
        int frames() { return (wr - rd) / 2; }
        void put(short l, short r) {
            // At the end of the array the unread samples are first moved to the front; only if
            // that frees no room is the array doubled.
            if (wr + 2 > buf.length) {
                int n = wr - rd;
                if (rd > 0) { System.arraycopy(buf, rd, buf, 0, n); rd = 0; wr = n; }
                if (wr + 2 > buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
            }
            buf[wr++] = l;
            buf[wr++] = r;
        }
    }

    /**
     * One input file of the mix: its first audio track is decoded, reduced to stereo, resampled to
     * 44.1 kHz into q, and read() adds requested frames into the mix. delay is the output frame
     * where the track begins.
     */
    private static class AudioSrc {
        final MediaExtractor ex = new MediaExtractor();
        MediaCodec dec;
        final long delay;     // frames (44.1 kHz)
        final boolean loop;
        final float vol;
        int srcRate, srcCh;
        boolean inEos = false, outEos = false, dead = false;
        Resampler rs = new Resampler();
        final PcmQueue q = new PcmQueue();
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        /**
         * Selects the first audio track and starts a decoder for its format; any failure releases
         * what was created and is rethrown, so openTracks skips the track.
         */
        AudioSrc(String path, long delay, boolean loop, float vol) throws IOException {
            this.delay = delay; this.loop = loop; this.vol = vol;
            try {
                ex.setDataSource(path);
                int track = -1;
                for (int i = 0; i < ex.getTrackCount(); i++) {
                    String mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                    if (mime != null && mime.startsWith("audio/")) { track = i; break; }
                }
                if (track < 0) throw new IOException("no audio track");
                ex.selectTrack(track);
                MediaFormat fmt = ex.getTrackFormat(track);
                // Rate and channel count from the container; an output-format change seen in
                // step() replaces them.
                srcRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                srcCh = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                dec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
                dec.configure(fmt, null, null, 0);
                dec.start();
            } catch (Throwable t) {
                // Frees what was created before the failure; openTracks still gets the exception.
                release();
                throw t;
            }
        }

        /**
         * Used for looping: back to the start, decoder flushed, and a new Resampler so no position
         * or previous frame carries across the loop point.
         */
        void reset() {
            ex.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            dec.flush();
            inEos = false; outEos = false;
            rs = new Resampler();
        }

        /**
         * One round of work: feed at most one compressed sample and take at most one output
         * buffer, each waiting up to 2 ms. Output is read as 16-bit PCM in native byte order.
         */
        void step() {
            if (!inEos) {
                int ii = dec.dequeueInputBuffer(2000);
                if (ii >= 0) {
                    ByteBuffer ib = dec.getInputBuffer(ii);
                    int n = ex.readSampleData(ib, 0);
                    if (n < 0) {
                        // End of input is marked once the extractor has no more samples.
                        dec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inEos = true;
                    } else {
                        dec.queueInputBuffer(ii, 0, n, ex.getSampleTime(), 0);
                        ex.advance();
                    }
                }
            }
            int oi = dec.dequeueOutputBuffer(info, 2000);
            if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat of = dec.getOutputFormat();
                // The decoder's reported output rate and channels override the container's.
                srcRate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                srcCh = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } else if (oi >= 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outEos = true;
                if (info.size > 0) {
                    ByteBuffer ob = dec.getOutputBuffer(oi);
                    ob.position(info.offset);
                    ob.limit(info.offset + info.size);
                    ShortBuffer sb = ob.order(ByteOrder.nativeOrder()).asShortBuffer();
                    // max(1, ...) avoids dividing by zero if a channel count of 0 is reported;
                    // mono is copied to both sides.
                    int frames = sb.remaining() / Math.max(1, srcCh);
                    float[] L = new float[frames], R = new float[frames];
                    for (int f = 0; f < frames; f++) {
                        short l = sb.get();
                        short r = srcCh >= 2 ? sb.get() : l;
                        for (int c = 2; c < srcCh; c++) sb.get(); // surplus channels discarded
                        L[f] = l; R[f] = r;
                    }
                    // Step is source rate / 44100: 48000 Hz gives about 1.0884 input frames per
                    // output frame.
                    rs.process(L, R, frames, (double) srcRate / RATE, q);
                }
                dec.releaseOutputBuffer(oi, false);
            }
        }

        // adds into acc[2*accOff ..]
        void read(int n, float[] acc, int accOff) {
            // Adds up to n frames, scaled by vol, into acc from frame accOff on. It decodes until
            // the queue holds n frames, the track ends without looping, or the track is dead. A
            // looping track rewinds at each end of stream; once the queue size has failed to grow
            // between rewinds three times, dead is set and stays set.
            int resets = 0; int lastFrames = -1;
            while (q.frames() < n && !dead) {
                if (outEos) {
                    if (!loop) break;
                    // a file that decodes zero audio frames would loop forever
                    if (q.frames() == lastFrames && ++resets > 2) { dead = true; break; }
                    lastFrames = q.frames();
                    reset();
                }
                step();
            }
            int m = Math.min(n, q.frames());
            for (int i = 0; i < m; i++) {
                // Samples stay floats here, so clamping happens only once over the whole mix in
                // mixInto.
                acc[(accOff + i) * 2] += q.buf[q.rd + i * 2] * vol;
                acc[(accOff + i) * 2 + 1] += q.buf[q.rd + i * 2 + 1] * vol;
            }
            // Consumed frames are dropped by moving the read index.
            q.rd += m * 2;
            // frames that were not available stay silent
        }

        void release() {
            // dec may be null when the constructor failed early; the resulting exception is
            // swallowed so the extractor is still released.
            try { dec.stop(); dec.release(); } catch (Throwable ignore) {}
            ex.release();
        }
    }

    // ---- per-clip video session: preview frames and cached posters ----

    private class VideoSession {
        /**
         * Per-clip state is fixed in the constructor; the extractor and decoder are created lazily
         * and used only on exec's thread.
         */
        final int id;
        final String path;
        /**
         * frameFile (vf_<id>.jpg) receives each finished frame and previewFile (vp_<id>.jpg) the
         * poster shown during a seek; both are deleted on close, while posters stay in postersDir.
         */
        final File frameFile, previewFile, postersDir;
        final int vIdx, outW, outH;
        final boolean hasAudio;
        final float fps;
        /**
         * frameUs = round(1e6 / fps): 30 fps gives 33333 µs, 25 fps gives 40000 µs.
         */
        final long frameUs, durationUs;
        final int rotation;
        final int shrink;          // integer downscale for unrotated frames, 1 = none

        MediaExtractor ex;
        MediaCodec dec;
        /**
         * lastPts is the time of the last decoded frame, -1 after a seek or reset. fresh stays
         * true until the decoder takes its first input, which lets seekTo skip the flush.
         */
        long lastPts = -1;
        boolean inEos = false, outEos = false, fresh = true;
        // perf accumulators, logged and reset every 30 frames
        long tDecode = 0, tConvert = 0, tWrite = 0, nFrames = 0;

        final ExecutorService exec = Executors.newSingleThreadExecutor();
        /**
         * Only the newest request is kept: one arriving while another waits replaces it, and the
         * replaced one gets no signal.
         */
        final AtomicReference<int[]> pending = new AtomicReference<>();   // {timeMs, reqId}
        /**
         * True while a loop task is queued or running, so at most one is submitted at a time.
         */
        final AtomicBoolean running = new AtomicBoolean(false);
        volatile boolean closed = false;

        VideoSession(int id, String path, File tmpDir, File postersDir, int maxW) throws IOException {
            this.id = id;
            this.path = path;
            tmpDir.mkdirs();
            postersDir.mkdirs();
            frameFile = new File(tmpDir, "vf_" + id + ".jpg");
            previewFile = new File(tmpDir, "vp_" + id + ".jpg");
            this.postersDir = postersDir;

            // Probes with a temporary extractor: the first video track is used, and any audio
            // track sets hasAudio.
            MediaExtractor probe = new MediaExtractor();
            int v = -1; boolean audio = false; MediaFormat vf = null;
            try {
                probe.setDataSource(path);
                for (int i = 0; i < probe.getTrackCount(); i++) {
                    MediaFormat f = probe.getTrackFormat(i);
                    String mime = f.getString(MediaFormat.KEY_MIME);
                    if (mime == null) continue;
                    if (mime.startsWith("video/") && v < 0) { v = i; vf = f; }
                    else if (mime.startsWith("audio/")) audio = true;
                }
            } finally { probe.release(); }
            if (v < 0) throw new IOException("the file has no video track");
            vIdx = v;
            hasAudio = audio;
            // A missing or non-positive frame rate falls back to 30.
            float srcFps = num(vf, MediaFormat.KEY_FRAME_RATE, 30f);
            this.fps = srcFps > 0 ? srcFps : 30f;
            this.frameUs = Math.round(1_000_000.0 / fps);
            // A missing duration gives 0, and handleOnce then clamps every target to 0.
            this.durationUs = (long) num(vf, MediaFormat.KEY_DURATION, 0);
            this.rotation = (int) num(vf, "rotation-degrees", 0);
            int w = (int) num(vf, MediaFormat.KEY_WIDTH, 0);
            int h = (int) num(vf, MediaFormat.KEY_HEIGHT, 0);
            // Sizes are switched to the displayed orientation before scaling.
            if (rotation == 90 || rotation == 270) { int t = w; w = h; h = t; }
            int sh = 1;
            // Unrotated: halve until the width fits maxW, so 3840x2160 with maxW 1280 gives shrink
            // 4 and 960x540. Rotated: scale to width maxW keeping the aspect, so 1920x1080 rotated
            // by 90 with maxW 720 gives 720x1280.
            if (rotation == 0) { while ((w / sh) > maxW) sh *= 2; w = ((w & ~1) / sh) & ~1; h = ((h & ~1) / sh) & ~1; }
            else { if (w > maxW) { h = Math.round(h * (float) maxW / w); w = maxW; } }
            this.shrink = sh;
            this.outW = w & ~1;
            this.outH = h & ~1;
        }

        /**
         * frames = round(duration * fps), at least 1: 10 s at 30 fps gives 300.
         */
        String info() throws Exception {
            return new JSONObject()
                    .put("session", id).put("w", outW).put("h", outH)
                    .put("fps", fps).put("duration", durationUs / 1_000_000.0)
                    .put("frames", Math.max(1, Math.round(durationUs / 1_000_000.0 * fps)))
                    .put("audio", hasAudio).toString();
        }

        void request(int timeMs, int reqId) {
            if (closed) return;
            pending.set(new int[]{timeMs, reqId});
            kick();
        }

        /**
         * Submits a loop task only on the false-to-true change of running; if the executor is
         * already shut down, running is cleared again.
         */
        void kick() {
            if (running.compareAndSet(false, true)) {
                try { exec.execute(new Runnable() { public void run() { loop(); } }); }
                catch (Throwable e) { running.set(false); }
            }
        }

        /**
         * Takes requests until none is pending or the session closes; each handled request gets
         * frame_ready or frame_failed with its own request id.
         */
        void loop() {
            try {
                for (;;) {
                    if (closed) break;
                    int[] p = pending.getAndSet(null);
                    if (p == null) break;
                    try {
                        handle(p[0] * 1000L, p[1]);
                        emitSignal("frame_ready", id, p[1]);
                    } catch (Throwable t) {
                        Log.e(TAG, "frame failed", t);
                        emitSignal("frame_failed", id, p[1], t.getClass().getSimpleName() + ": " + t.getMessage());
                    }
                }
            } finally {
                running.set(false);
                // a request can come between the last get() and the running=false
                if (pending.get() != null && !closed) kick();
            }
        }

        /**
         * Returns at once when a decoder exists; flexible YUV output lets getOutputImage return
         * planes for the NV21 conversion.
         */
        void ensureStarted() throws IOException {
            if (dec != null) return;
            // An extractor left by a failed start is released before it is replaced.
            if (ex != null) ex.release();
            ex = new MediaExtractor();
            ex.setDataSource(path);
            ex.selectTrack(vIdx);
            MediaFormat fmt = ex.getTrackFormat(vIdx);
            fmt.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            dec = MediaCodec.createDecoderByType(fmt.getString(MediaFormat.KEY_MIME));
            dec.configure(fmt, null, null, 0);
            dec.start();
        }

        // poster cache file for the 10 s bucket containing us, per output width
        File posterFor(long us) {
            // Example: 25,300,000 µs falls in bucket 2, file p_2_960.jpg at output width 960; the
            // width in the name keeps posters of other output sizes apart.
            long bucket = us / POSTER_US;
            return new File(postersDir, "p_" + bucket + "_" + outW + ".jpg");
        }

        void resetDecoder() {
            // Everything is released and the state cleared, so the next handleOnce starts a new
            // decoder and seeks.
            try { if (dec != null) { dec.stop(); dec.release(); } } catch (Throwable ignore) {}
            dec = null;
            if (ex != null) ex.release();
            ex = null; lastPts = -1; inEos = false; outEos = false; fresh = true;
        }

        void handle(long target, int reqId) throws Exception {
            // Codec or file errors get one retry with a new decoder; a second failure goes up to
            // loop, which emits frame_failed.
            try { handleOnce(target, reqId); }
            catch (IllegalStateException | IOException e) {
                Log.w(TAG, "decoder error, recreating it and retrying once", e);
                resetDecoder();
                handleOnce(target, reqId);
            }
        }

        void handleOnce(long target, int reqId) throws Exception {
            // Target is clamped to [0, duration - one frame]: 10 s at 30 fps caps it at 9,966,667
            // µs.
            target = Math.max(0, Math.min(target, Math.max(0, durationUs - frameUs)));

            // The frame on disk already covers the target, so nothing is decoded; loop still
            // signals frame_ready.
            if (lastPts >= 0 && target >= lastPts && target < lastPts + frameUs
                    && frameFile.exists())
                return;

            ensureStarted();
            // Seek when there is no position, when going backwards, or when the target is more
            // than 2 s ahead; a smaller forward jump decodes on from the current position.
            boolean seek = lastPts < 0 || target < lastPts || target - lastPts > 2_000_000L;
            if (seek) {
                File poster = posterFor(target);
                // On a seek the bucket's cached poster is copied to previewFile and announced
                // before the slower decode; errors there are ignored.
                if (poster.exists()) {
                    try { writeAtomic(previewFile, readAll(poster));
                          emitSignal("frame_preview", id, reqId); }
                    catch (IOException ignore) { }
                }
                seekTo(target);
            }

            // decode forward from the current position up to `target`
            long t0 = System.nanoTime();
            byte[] jpg = decodeUntil(target);
            tDecode += System.nanoTime() - t0;
            if (jpg == null) {
                // stream ended before target: step back two frames and try again
                long back = Math.max(0, (lastPts >= 0 ? lastPts : durationUs) - frameUs * 2);
                seekTo(back);
                jpg = decodeUntil(back);
            }
            // This IOException reaches handle, which recreates the decoder and tries once more.
            if (jpg == null) throw new IOException("could not decode the frame");

            long t1 = System.nanoTime();
            writeAtomic(frameFile, jpg);
            tWrite += System.nanoTime() - t1;
            // tConvert is part of tDecode because the conversion runs inside decodeUntil; the sums
            // reset after each log line.
            if (++nFrames % 30 == 0) {
                Log.d(TAG, String.format(
                        "PERF avg per frame over 30: decode+convert+jpeg %.1f ms (of which convert+jpeg %.1f ms), write %.1f ms",
                        tDecode / 30e6, tConvert / 30e6, tWrite / 30e6));
                tWrite = 0; tConvert = 0; tDecode = 0;
            }

            // cache a poster for this bucket if there is none yet
            File poster = posterFor(target);
            // The first frame decoded in a bucket becomes its poster and is not replaced later.
            if (!poster.exists()) { try { writeAtomic(poster, jpg); } catch (IOException ignore) { } }
        }

        byte[] readAll(File f) throws IOException {
            FileInputStream in = new FileInputStream(f);
            try {
                // Reads until the array is full or the stream ends; bytes never read stay zero.
                byte[] b = new byte[(int) f.length()];
                int off = 0, n;
                while (off < b.length && (n = in.read(b, off, b.length - off)) >= 0) off += n;
                return b;
            } finally { in.close(); }
        }

        void seekTo(long us) {
            // Seeks to the key frame at or before us so decoding can build up to the target; the
            // flush is skipped while the decoder has never been fed.
            ex.seekTo(us, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            if (!fresh) dec.flush();
            inEos = false; outEos = false; lastPts = -1;
        }

        // the JPEG of the frame covering `target`, or null on stream end before it
        byte[] decodeUntil(long target) throws IOException {
            // Feeds input and takes output with 5 ms waits. Frames ending at or before target are
            // released unconverted; the first with pts + frameUs > target becomes the JPEG.
            // Example at 30 fps with target 1,000,000: a frame at 966,667 ends exactly at the
            // target and is skipped, the frame at 1,000,000 is converted.
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long lastProgress = System.nanoTime();   // time of the last decoder progress
            // Also stops when the session closes, returning null.
            while (!outEos && !closed) {
                // no progress for 4 s = decoder stuck, fail instead of hanging
                if (System.nanoTime() - lastProgress > 4_000_000_000L)
                    throw new IOException("the decoder stalled");
                if (!inEos) {
                    int ii = dec.dequeueInputBuffer(5000);
                    if (ii >= 0) {
                        fresh = false;
                        lastProgress = System.nanoTime();
                        ByteBuffer ib = dec.getInputBuffer(ii);
                        int n = ex.readSampleData(ib, 0);
                        if (n < 0) {
                            dec.queueInputBuffer(ii, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inEos = true;
                        } else {
                            dec.queueInputBuffer(ii, 0, n, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                int oi = dec.dequeueOutputBuffer(info, 5000);
                // Output timeouts do not reset the stall timer; only accepted input or a real
                // output buffer does.
                if (oi < 0) continue;   // format change or timeout
                lastProgress = System.nanoTime();
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outEos = true;

                byte[] result = null;
                if (info.size > 0) {
                    long pts = info.presentationTimeUs;
                    if (pts + frameUs > target) {   // earlier frames are only decoded, not converted
                        Image img = dec.getOutputImage(oi);
                        // Without an image the frame is skipped and decoding continues.
                        if (img != null) {
                            long c0 = System.nanoTime();
                            result = frameToJpeg(img, rotation, outW, outH, shrink);
                            tConvert += System.nanoTime() - c0;
                            img.close();
                        }
                    }
                    // lastPts follows every non-empty frame, converted or not, and later requests
                    // are compared against it.
                    lastPts = pts;
                }
                dec.releaseOutputBuffer(oi, false);
                if (result != null) return result;
            }
            return null;
        }

        /**
         * closed stops loop and any running decodeUntil; the cleanup task queues behind the
         * current work on exec, and shutdown still runs it while refusing new tasks, so a later
         * kick fails and clears running.
         */
        void close() {
            closed = true;
            exec.execute(new Runnable() { public void run() {
                try { if (dec != null) { dec.stop(); dec.release(); } } catch (Throwable ignore) {}
                if (ex != null) ex.release();
                frameFile.delete();
                previewFile.delete();
            }});
            exec.shutdown();
        }
    }
}
