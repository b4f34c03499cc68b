/*
 * Exercises RefnetResponse parsing on JSON built in the test. The response helper wraps item and
 * slot fragments into the playlist and schedule shape the parser reads. The tests then check four
 * things: time shifting, which item counts as current, how media URLs join the base path, and the
 * seek offset into the running item. Times use the format RefnetResponse names, as UTC wall clock
 * with no zone.
 */
package com.obtalia.refnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obtalia.refnet.model.PlaylistItem;
import com.obtalia.refnet.model.RefnetResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.junit.Test;

public class RefnetResponseTest extends AppTestBase {
    private static final long MINUTE = 60000;

    /** The API's times: UTC wall clock, no zone. */
    private static String utc(long millis) {
        SimpleDateFormat format = new SimpleDateFormat(RefnetResponse.YYYY_MM_DD_T_HH_MM_SS);
        // Without UTC the strings would carry the device's wall clock, not the API's.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Media names derive from the id, so id 7 gives 7.m3u8, 7-hi.mp4, 7-lo.mp4, 7-hi.webm and
     * 7-lo.webm.
     */
    private static String item(int id, String starts, String ends) {
        return "{\"id\":" + id + ",\"starts\":\"" + starts + "\",\"ends\":\"" + ends + "\",\"m3u8\":\"" + id + ".m3u8\","
                + "\"mp4\":{\"hi\":\"" + id + "-hi.mp4\",\"lo\":\"" + id + "-lo.mp4\"},"
                + "\"webm\":{\"hi\":\"" + id + "-hi.webm\",\"lo\":\"" + id + "-lo.webm\"}}";
    }

    private static RefnetResponse response(String items, String slots) throws JSONException {
        // The base path is http here; the URL test expects the joined item URLs to come back as
        // https.
        return RefnetResponse.getInstanceSynchronously("{\"playlist\":{\"meta\":{\"base_path\":\"http://media.webradio.example/a/\"},"
                + "\"collection\":[" + items + "]},\"schedule\":{\"collection\":[" + slots + "]}}");
    }

    @Test
    public void timesAreShiftedByNewYorkLessTheDeviceOffset() throws Exception {
        TimeZone device = TimeZone.getDefault();
        // Tokyo is set so the device offset differs from New York's. The finally block restores
        // the zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            RefnetResponse response = response(item(1, "2026-01-15T10:00:00", "2026-01-15T10:30:00"),
                    "{\"title\":\"A\",\"starts\":\"2026-01-15T10:00:00\",\"ends\":\"2026-01-15T10:30:00\","
                            + "\"songs\":[{\"title\":\"S\",\"starts\":\"2026-01-15T10:15:00\",\"ends\":\"2026-01-15T10:30:00\"}]}");
            long now = System.currentTimeMillis();
            // The delta is New York's offset minus the device offset at the current instant. With
            // New York on standard time (UTC-5) and Tokyo at UTC+9, the delta is -14 hours, so
            // 2026-01-15T10:00:00 is expected as 2026-01-14T20:00:00Z.
            long delta = TimeZone.getTimeZone("America/New_York").getOffset(now) - TimeZone.getDefault().getOffset(now);
            SimpleDateFormat local = new SimpleDateFormat(RefnetResponse.YYYY_MM_DD_T_HH_MM_SS);
            String starts = local.format(new Date(local.parse("2026-01-15T10:00:00").getTime() + delta)) + "Z";
            String songStarts = local.format(new Date(local.parse("2026-01-15T10:15:00").getTime() + delta)) + "Z";
            assertEquals(starts, response.getPlaylistCollectionJsonArray().getJSONObject(0).getString("starts"));
            assertEquals(starts, response.getSlotsJsonObject().getJSONArray("collection").getJSONObject(0).getString("starts"));
            assertEquals(songStarts, response.getSlotsJsonObject().getJSONArray("collection").getJSONObject(0)
                    .getJSONArray("songs").getJSONObject(0).getString("starts"));
            // The full JSON text must carry the same shifted start, not the original one.
            assertTrue(response.getAllJson().contains("\"starts\":\"" + starts + "\""));
        } finally {
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void currentPositionIsTheItemHoldingNowOrPastTheEnd() throws Exception {
        // Truncated to a whole second because the format drops milliseconds. For example, 12345678
        // ms becomes 12345000, so item edges fall exactly on this value.
        long second = System.currentTimeMillis() / 1000 * 1000;
        String items = item(1, utc(second - MINUTE), utc(second)) + "," + item(2, utc(second), utc(second + MINUTE))
                + "," + item(3, utc(second + MINUTE), utc(second + 2 * MINUTE));
        // The items cover [now-1m, now), [now, now+1m) and [now+1m, now+2m), so index 1 is
        // expected.
        assertEquals("an item ending at now is over, one starting at now holds it", 1, response(items, "").getCurrentPosition());

        RefnetResponse past = response(item(1, utc(second - 2 * MINUTE), utc(second - MINUTE)), "");
        // With every item already over, the position is expected to be the value
        // getMaxInPlaylistCollectionJsonArray gives.
        assertEquals(past.getMaxInPlaylistCollectionJsonArray(), past.getCurrentPosition());
    }

    @Test
    public void playlistItemsJoinAnHttpsBasePathAndStopAtTheEnd() throws Exception {
        RefnetResponse response = response(item(7, "2026-01-15T10:00:00", "2026-01-15T10:30:00"), "");
        PlaylistItem item = response.getPlaylistItem(0);
        assertEquals(7, item.getId());
        assertEquals("https://media.webradio.example/a/7-hi.mp4", item.getMp4HighQualityAudioUrl());
        assertEquals("https://media.webradio.example/a/7-lo.webm", item.getWebmLowQualityAudioUrl());
        try {
            response.getPlaylistItem(1);
            fail("an index past the end must throw");
        } catch (JSONException expected) {
            // setupNextMediaPlayer turns this into its toast
        }
    }

    @Test
    public void seekOffsetIsTheTimeSinceTheItemStarted() throws Exception {
        long now = System.currentTimeMillis();
        // The item started 90 s ago. Formatting drops up to 999 ms, which moves the start earlier,
        // so the check allows up to 2 s over 90000.
        RefnetResponse response = response(item(1, utc(now - 90000), utc(now + MINUTE)), "");
        int offset = response.getPlaylistItemSeekOffset(0);
        assertTrue("offset " + offset, offset >= 90000 && offset < 92000);
    }
}
