// Stand-in for Android's media player, which does not play files under Robolectric:
// Robolectric's ShadowMediaPlayer, given each file's real duration read through the
// MediaExtractor stand-in. A file that cannot be read fails setDataSource with an IOException,
// as Android's player does, and the position during a seek is its target.
package org.gl2.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class ExtractorMediaPlayer extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        DataSource source = DataSource.toDataSource(path);
        MediaExtractor ex = new MediaExtractor();
        try {
            ex.setDataSource(path);
            long us = 0;
            for (int i = 0; i < ex.getTrackCount(); i++)
                us = Math.max(us, ex.getTrackFormat(i).getLong(MediaFormat.KEY_DURATION));
            // The duration is the longest track's, cut to whole milliseconds, and the 0 makes
            // preparing finish at once, unlike Android's player, which takes time to prepare.
            addMediaInfo(source, new MediaInfo((int) (us / 1000), 0));
        } catch (IOException e) {
            addException(source, e);
        } finally {
            ex.release();
        }
        super.setDataSource(path);
    }

    // Android's player reports the target of a seek at once, before the seek completes.
    @Implementation
    @Override
    protected int getCurrentPosition() {
        return getPendingSeek() >= 0 ? getPendingSeek() : super.getCurrentPosition();
    }
}
