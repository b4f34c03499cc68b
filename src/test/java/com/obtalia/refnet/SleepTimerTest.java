/*
 * Checks the sleep timer started through the Playlist mesh. startTimer with a minute count writes
 * the trigger instant, in epoch milliseconds as text, to a file under the app's files directory
 * and sets an RTC_WAKEUP alarm at that instant. cancelTimer is expected to remove both. A boot
 * broadcast re-arms the alarm from the file, and firing the alarm stops playback. A non-numeric
 * minute count sets nothing.
 */
package com.obtalia.refnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.obtalia.refnet.notification.TimerAlarmScheduler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class SleepTimerTest extends AppTestBase {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE));
    }

    private File timerFile() {
        return new File(h.app.getFilesDir(), TimerAlarmScheduler.TIMER_FILE);
    }

    private long fileTime() throws Exception {
        // Parses the whole file as one decimal long; any other content throws
        // NumberFormatException.
        return Long.parseLong(new String(Files.readAllBytes(timerFile().toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void timerWritesItsFileSetsAnExactAlarmAndTheAlarmStopsPlayback() throws Exception {
        h.play();
        long before = System.currentTimeMillis();
        h.mesh("mesh://Playlist|startTimer|4|[1]");
        long at = fileTime();
        // [1] means one minute, so the instant must lie 60000 ms after some moment between the
        // calls before and after the command.
        assertTrue(at >= before + 60000 && at <= System.currentTimeMillis() + 60000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(at, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

        alarms().fireAlarm(alarm);
        h.settle();
        // endsWith requires the stop emit to be the last call made into the page.
        assertTrue(h.page().endsWith("mesh._emit('Playlist.stopped',[])"));
        assertNull(h.audio);
    }

    @Test
    public void cancelDeletesTheFileAndTheAlarm() throws Exception {
        h.launch();
        h.mesh("mesh://Playlist|startTimer|1|[30]");
        h.mesh("mesh://Playlist|cancelTimer|2|[]");
        assertFalse(timerFile().exists());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootReArmsTheTimerFromItsFile() throws Exception {
        h.launch();
        h.mesh("mesh://Playlist|startTimer|1|[30]");
        // getNextScheduledAlarm removes the alarm, unlike peek, which leaves the alarm in place
        // until the boot broadcast.
        alarms().getNextScheduledAlarm(); // a reboot clears alarms
        h.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        h.settle();
        assertEquals(fileTime(), alarms().peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void bootWithAnUnreadableTimerFileReArmsNothing() throws Exception {
        h.launch();
        // A file with no content cannot be parsed as a number.
        Files.write(timerFile().toPath(), "".getBytes(StandardCharsets.UTF_8));
        h.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        h.settle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void invalidMinutesSetNoTimer() throws Exception {
        h.launch();
        h.mesh("mesh://Playlist|startTimer|1|[\"soon\"]");
        assertFalse(timerFile().exists());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }
}
