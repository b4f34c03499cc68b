/*
 * Checks that playback follows the schedule's clock rather than the end of the audio. With
 * two-second items and minute-long audio, only the passing of the next item's start can move
 * playback on. One test waits past that start and expects the page to be told the next position.
 * The other leaves the next item's audio stuck in preparation. It expects the move to happen
 * without ending the service or showing an error toast, and playback to begin once the player
 * reports it is prepared.
 */
package com.obtalia.refnet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.obtalia.refnet.model.PlaylistItem;
import com.obtalia.refnet.model.RefnetResponse;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class NextItemOnTheClockTest extends AppTestBase {

    @Override
    protected int itemSeconds() {
        // Short items keep the waits short. The harness also gives each item's audio this length
        // unless a test overrides it.
        return 2;
    }

    @Test
    public void passingTheNextItemsStartMovesOn() throws Exception {
        // audio longer than its item, so only the clock can move playback on
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        h.play();
        int position = RefnetResponseManager.getInstance().getRefnetResponse().getCurrentPosition();
        // The next item starts at most one two-second item away, so three seconds passes its start
        // with some slack.
        h.waitSeconds(3);
        assertTrue(h.page().contains("mesh._emit('Playlist.next',[" + (position + 1) + ","));
    }

    @Test
    public void aNextItemStillPreparingStartsOnceItIsReady() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // as a device's player does, a call in the wrong state ends in the error listener
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        h.launch();
        h.ready();
        RefnetResponse response = RefnetResponseManager.getInstance().getRefnetResponse();
        int position = response.getCurrentPosition();
        PlaylistItem next = response.getPlaylistItem(position + 1);
        // the next item's audio is still preparing when the clock passes its start
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(h.app, Uri.parse(next.getMp4HighQualityAudioUrl())),
                new ShadowMediaPlayer.MediaInfo(60000, -1));
        h.mesh("mesh://Playlist|play|3|[]");
        // Sleeps until 1.5 s past the next item's start, measured on the app's GMT clock; e.g. a
        // start 800 ms away gives a 2300 ms sleep.
        Thread.sleep(next.getStart().getTime() - SlotManager.getInstance().getLocalCurrentTimeInGMT().getTime() + 1500);
        h.settle();
        assertTrue(h.page().contains("mesh._emit('Playlist.next',[" + (position + 1) + ","));
        assertNotNull(h.audio);
        // No toast means the still-preparing player was not treated as a failure.
        assertNull(ShadowToast.getTextOfLatestToast());

        // Only now does the player report that it is prepared, after which it must be playing.
        shadowOf(h.player()).invokePreparedListener();
        h.settle();
        assertTrue(shadowOf(h.player()).isReallyPlaying());
    }
}
