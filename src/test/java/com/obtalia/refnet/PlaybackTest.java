/*
 * Drives AudioService through the page bridge and checks what a listener would see: the
 * notification, the player's source and position, messages sent to the page and whether the
 * service still runs. Most tests run the harness's launch, schedule and Play steps. They then fire
 * one player or system callback directly on the service or its shadowed MediaPlayer. After that,
 * settle() lets queued main-thread work, background tasks and service starts and stops finish
 * before the test asserts. h.audio being null afterwards means the service stopped itself and the
 * harness destroyed it.
 */
package com.obtalia.refnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.obtalia.refnet.event.RefnetResponseEvent;
import com.obtalia.refnet.event.WeakConnectionDetectedEvent;
import com.obtalia.refnet.model.RefnetResponse;
import com.obtalia.refnet.model.Slot;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class PlaybackTest extends AppTestBase {

    /**
     * Read afresh on each call because a posted response can replace the manager's schedule during
     * a test.
     */
    private static RefnetResponse response() {
        return RefnetResponseManager.getInstance().getRefnetResponse();
    }

    private static int count(String text, String part) {
        // Splits on the literal text, and the -1 limit keeps trailing empty pieces. For example,
        // "a|b|" split on "|" gives 3 pieces and a count of 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void playShowsTheCurrentSlotAndPlaysFromItsElapsedOffset() throws Exception {
        h.play();
        assertNotNull(h.audio);
        Slot slot = SlotManager.getInstance().getCurrentSlot();
        Notification notification = shadowOf(h.audio.get()).getLastForegroundNotification();
        assertEquals(slot.getTitle(), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(slot.getArtist(), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the bundled slot art (teal), not the fallback icon (orange)
        Bitmap artwork = notification.getLargeIcon().getBitmap();
        // The centre pixel is compared exactly, so changing the bundled slot image breaks this
        // check.
        assertEquals(0xff1f8a8a, artwork.getPixel(artwork.getWidth() / 2, artwork.getHeight() / 2));
        assertTrue(h.page().endsWith("mesh._emit('Playlist.notBuffering',[])"));

        MediaPlayer player = h.player();
        // The expected URL is built from the current item's id, e.g. id 42 gives
        // .../item-42-hi.mp4, so the high-quality MP4 must be the one played.
        long id = response().getPlaylistCollectionJsonArray().getJSONObject(response().getCurrentPosition()).getLong("id");
        assertEquals(DataSource.toDataSource(h.app, Uri.parse("https://media.webradio.example/audio/item-" + id + "-hi.mp4")),
                shadowOf(player).getDataSource());
        assertTrue(shadowOf(player).isReallyPlaying());
        // Playback must begin at the item's seek offset, and the 2000 ms delta allows for time
        // that passes while the test settles.
        assertEquals(response().getPlaylistItemSeekOffset(response().getCurrentPosition()), player.getCurrentPosition(), 2000);
    }

    @Test
    public void stopPausesTellsThePageAndEndsTheService() throws Exception {
        h.play();
        MediaPlayer player = h.player();
        h.mesh("mesh://Playlist|stop|4|[]");
        assertFalse(shadowOf(player).isReallyPlaying());
        assertTrue(h.page().endsWith("mesh._emit('Playlist.stopped',[])"));
        // Stop also ends the service, so the harness has destroyed it and cleared h.audio.
        assertNull(h.audio);
    }

    @Test
    public void completedItemHandsOverToThePreloadedNext() throws Exception {
        h.play();
        int position = response().getCurrentPosition();
        MediaPlayer first = h.player();
        // Only the completion callback is fired. After one settle a different player must already
        // be playing the next position.
        shadowOf(first).invokeCompletionListener();
        h.settle();
        assertEquals(position + 1, response().getCurrentPosition());
        assertTrue(h.page().contains("mesh._emit('Playlist.next',[" + (position + 1) + ","));
        assertNotSame(first, h.player());
        assertTrue(shadowOf(h.player()).isReallyPlaying());
    }

    @Test
    public void playPastTheEndOfTheScheduleFetchesItAgain() throws Exception {
        h.launch();
        h.ready();
        // a schedule whose only item has ended
        String past = "{\"playlist\":{\"meta\":{\"base_path\":\"http://media.webradio.example/audio/\"},"
                + "\"collection\":[{\"id\":1,\"starts\":\"2020-01-01T00:00:00\",\"ends\":\"2020-01-01T00:30:00\","
                + "\"m3u8\":\"a.m3u8\",\"mp4\":{\"hi\":\"a.mp4\",\"lo\":\"a.mp4\"},\"webm\":{\"hi\":\"a.webm\",\"lo\":\"a.webm\"}}]},"
                + "\"schedule\":{\"collection\":[]}}";
        RefnetResponseEvent event = new RefnetResponseEvent();
        // Parsed on the test thread and posted as if freshly fetched, replacing the schedule with
        // one whose only item has already ended.
        event.setResponse(RefnetResponse.getInstanceSynchronously(past));
        EventBus.getDefault().post(event);
        h.settle();
        assertEquals(1, response().getMaxInPlaylistCollectionJsonArray());
        h.mesh("mesh://Playlist|play|3|[]");
        // Play found no current item, so the schedule was fetched again and now holds more than
        // one item.
        assertTrue(response().getMaxInPlaylistCollectionJsonArray() > 1);
        assertEquals(3, count(h.page(), "mesh._emit('Cacher.store'"));
        // No audio service was started, because play ended in a refetch instead of playback.
        assertNull(h.audio);
    }

    @Test
    public void bufferingUpdatesReachThePage() throws Exception {
        h.play();
        // A 0% update is reported as buffering and a 100% update as not buffering.
        h.audio.get().onBufferingUpdate(h.player(), 0);
        h.settle();
        assertTrue(h.page().endsWith("mesh._emit('Playlist.buffering',[])"));
        h.audio.get().onBufferingUpdate(h.player(), 100);
        h.settle();
        assertTrue(h.page().endsWith("mesh._emit('Playlist.notBuffering',[])"));
    }

    /**
     * Counts WeakConnectionDetectedEvent posts on the default EventBus; the subscriber method is
     * public so EventBus can find it.
     */
    public static class WeakConnections {
        int seen;

        @Subscribe
        public void onEvent(WeakConnectionDetectedEvent event) {
            seen++;
        }
    }

    @Test
    public void moreThanEightBufferingChecksInARowStopPlayback() throws Exception {
        h.play();
        WeakConnections weak = new WeakConnections();
        EventBus.getDefault().register(weak);
        MediaPlayer player = h.player();
        // Counted from here so that earlier buffering messages on the page are left out of the
        // count.
        int before = count(h.page(), "Playlist.buffering");
        // the first update is checked, then every sixth: updates 1, 7, ... 43 are eight checks
        for (int update = 1; update <= 48; update++) {
            h.audio.get().onBufferingUpdate(player, 0);
        }
        h.settle();
        // Eight checks each send one buffering message to the page, and playback still continues.
        assertEquals(8, count(h.page(), "Playlist.buffering") - before);
        assertTrue(shadowOf(player).isReallyPlaying());

        // The 49th update (43 + 6) is the ninth check and goes over the limit. Playback stops, a
        // toast explains why, one weak-connection event is posted and the service ends.
        h.audio.get().onBufferingUpdate(player, 0);
        h.settle();
        assertFalse(shadowOf(player).isReallyPlaying());
        assertEquals(h.app.getString(R.string.audio_stopped_too_much_buffering), ShadowToast.getTextOfLatestToast());
        assertEquals(1, weak.seen);
        assertNull(h.audio);
    }

    @Test
    public void audioFocusDucksStopsForAWhileAndResumes() throws Exception {
        h.play();
        MediaPlayer player = h.player();
        h.audio.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the player to DUCK_VOLUME while it keeps playing.
        assertEquals(AudioService.DUCK_VOLUME, shadowOf(player).getLeftVolume(), 0f);

        // A full loss of focus stops playback and tells the page, but the service stays so that a
        // later gain can resume.
        h.audio.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        h.settle();
        assertFalse(shadowOf(player).isReallyPlaying());
        assertTrue(h.page().endsWith("mesh._emit('Playlist.stopped',[])"));
        assertNotNull("a temporary stop keeps the service", h.audio);

        // After a gain, h.player() is read again because resuming may use a different player; it
        // must play at FULL_VOLUME.
        h.audio.get().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        h.settle();
        assertTrue(shadowOf(h.player()).isReallyPlaying());
        assertEquals(AudioService.FULL_VOLUME, shadowOf(h.player()).getLeftVolume(), 0f);
    }

    @Test
    public void playerErrorShowsItsToastAndStops() throws Exception {
        h.play();
        MediaPlayer player = h.player();
        // An unknown error must give the generic error toast, stop playback and end the service.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        h.settle();
        assertEquals(h.app.getString(R.string.unknown_mediaplayer_error), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(player).isReallyPlaying());
        assertNull(h.audio);
    }

    @Test
    public void unreadableAudioShowsItsToastAndStops() throws Exception {
        h.launch();
        h.ready();
        String url = response().getPlaylistItem(response().getCurrentPosition()).getMp4HighQualityAudioUrl();
        // The shadow throws this IOException when the player is given this URL, as a failed
        // download would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(h.app, Uri.parse(url)), new IOException("unreadable"));
        h.mesh("mesh://Playlist|play|3|[]");
        assertEquals(h.app.getString(R.string.media_player_could_not_download_audio), ShadowToast.getTextOfLatestToast());
        // The failure reaches the page as an ordinary stop.
        assertTrue(h.page().endsWith("mesh._emit('Playlist.stopped',[])"));
        assertNull(h.audio);
    }
}
