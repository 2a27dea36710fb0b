/*
 * Drives the plugin's audio preview by running Robolectric's main looper by hand, so each test
 * decides when the work the plugin posts to the UI thread runs and how much playback time passes.
 * Each test writes a 3 s WAV and catches the ShadowMediaPlayer of the player the plugin creates,
 * so it can read that player's volume and state.
 */
package org.gl2.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

// Audio preview on the UI thread, run with Robolectric's main looper.
@RunWith(RobolectricTestRunner.class)
public class AudioPreviewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Gl2MediaPlugin plugin = new Gl2MediaPlugin(new TestMedia().godot);
    private ShadowMediaPlayer player;
    private String wav;

    @Before
    public void makeWav() throws Exception {
        wav = new File(tmp.getRoot(), "a.wav").getPath();
        TestMedia.wav(new File(wav), 22050, 3.0);
        // The create listener is static and is set again before every test, so player is the
        // shadow of the last player created.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void startPlaysFromPositionOnUiThread() {
        plugin.audio_start("k", wav, 300, 0.5f, false);
        // Nothing plays until the looper runs, and a key without a player reports -1.
        assertEquals(-1, plugin.audio_pos("k"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, plugin.audio_pos("k"));
        // A start at 300 ms plus 200 ms of looper time gives 500, because the shadow player's
        // position follows the looper clock.
        idle(200);
        assertEquals(500, plugin.audio_pos("k"));
    }

    @Test
    public void startOfMissingFileLeavesNoPlayer() {
        plugin.audio_start("k", new File(tmp.getRoot(), "none.wav").getPath(), 0, 1f, false);
        idle(100);
        // A file that cannot be opened leaves the same -1 as no start at all.
        assertEquals(-1, plugin.audio_pos("k"));
    }

    @Test
    public void seekVolumeAndStop() {
        plugin.audio_start("k", wav, 1000, 0.8f, false);
        idle(500);
        plugin.audio_seek("k", 200);
        assertEquals(200, plugin.audio_pos("k"));
        plugin.audio_volume("k", 0.25f);
        assertEquals(0.25f, player.getLeftVolume(), 0f);
        assertEquals(0.25f, player.getRightVolume(), 0f);
        plugin.audio_stop("k");
        // The stop takes effect only once the looper runs. After that the key has no position and
        // the player has reached END.
        idle(10);
        assertEquals(-1, plugin.audio_pos("k"));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }
}
