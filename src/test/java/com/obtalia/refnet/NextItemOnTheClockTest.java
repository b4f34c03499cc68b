package com.obtalia.refnet;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class NextItemOnTheClockTest extends AppTestBase {

    @Override
    protected int itemSeconds() {
        return 2;
    }

    @Test
    public void passingTheNextItemsStartMovesOn() throws Exception {
        // audio longer than its item, so only the clock can move playback on
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        h.play();
        int position = RefnetResponseManager.getInstance().getRefnetResponse().getCurrentPosition();
        h.waitSeconds(3);
        assertTrue(h.page().contains("mesh._emit('Playlist.next',[" + (position + 1) + ","));
    }
}
