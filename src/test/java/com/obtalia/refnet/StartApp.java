/*
 * Runs the app by hand and prints what happens, rather than asserting. After launch, it splits the
 * steps system property on semicolons and performs each step as the page or the device would, then
 * settles and reports. perform turns a step into a mesh call, a clock wait, an activity pause or
 * resume, an alarm firing, a boot broadcast, an audio focus change, or a player buffer, error or
 * completion event. report prints page calls and toasts newer than the previous report, and on
 * every report all notifications, newly started activities, alarms and the AudioService state.
 */
package com.obtalia.refnet;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The start example (README): runs the app with the schedule stand-in, then the steps given in
 * -Dsteps (';' between them) as the page or the device would, printing after each what a listener
 * would see. Item length in seconds: -DitemSeconds (default 1800). Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private AppHarness h;
    /**
     * How many page calls were already printed, so each report shows only newer ones.
     */
    private int mPageShown;
    /**
     * How many toasts had been shown at the previous report.
     */
    private int mToastsShown;

    @Test
    public void run() throws Exception {
        h = new AppHarness(Integer.parseInt(System.getProperty("itemSeconds", "1800")));
        try {
            System.out.println("> launch");
            h.launch();
            report();
            // With no steps property the split yields one empty string, which the check below
            // skips.
            for (String step : System.getProperty("steps", "").split(";")) {
                step = step.trim();
                if (step.isEmpty()) {
                    continue;
                }
                System.out.println("> " + step);
                perform(step);
                h.settle();
                report();
            }
        } finally {
            // Closing in finally ensures close runs even when a step throws.
            h.close();
        }
    }

    private void perform(String step) throws Exception {
        // A word step missing its number, such as a bare wait, throws
        // ArrayIndexOutOfBoundsException, and the run ends through the finally block.
        String[] words = step.split("\\s+");
        AlarmManager alarms = (AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE);
        // Mesh URLs are tested first, before the step is matched against any step word.
        if (step.startsWith("mesh://")) {
            h.mesh(step);
        } else if ("wait".equals(words[0])) {
            h.waitSeconds(Integer.parseInt(words[1]));
        } else if ("pause".equals(step)) {
            h.activity.pause();
        } else if ("resume".equals(step)) {
            h.activity.resume();
        } else if ("alarm".equals(step)) {
            ShadowAlarmManager.ScheduledAlarm next = shadowOf(alarms).peekNextScheduledAlarm();
            if (next == null) {
                System.out.println("  (no alarm is set)");
            } else {
                shadowOf(alarms).fireAlarm(next);
            }
        } else if ("boot".equals(step)) {
            h.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        } else if ("focus".equals(words[0])) {
            // Any second word other than loss, transient or duck, such as gain, gives
            // AUDIOFOCUS_GAIN.
            int change = "loss".equals(words[1]) ? AudioManager.AUDIOFOCUS_LOSS
                    : "transient".equals(words[1]) ? AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    : "duck".equals(words[1]) ? AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                    : AudioManager.AUDIOFOCUS_GAIN;
            // With no audio service the focus step silently does nothing.
            if (h.audio != null) {
                h.audio.get().onAudioFocusChange(change);
            }
        } else if (h.audio == null) {
            System.out.println("  (AudioService is not running: no player)");
        } else if ("buffer".equals(words[0])) {
            h.audio.get().onBufferingUpdate(h.player(), Integer.parseInt(words[1]));
        } else if ("error".equals(step)) {
            shadowOf(h.player()).invokeErrorListener(1, 0);
        } else if ("complete".equals(step)) {
            shadowOf(h.player()).invokeCompletionListener();
        } else {
            System.out.println("  (unknown step)");
        }
    }

    private void report() {
        List<String> loaded = RecordingWebView.LOADED;
        for (int i = mPageShown; i < loaded.size(); i++) {
            String call = AppHarness.read(loaded.get(i));
            // Page calls longer than 200 characters are cut to 200 and marked with an ellipsis.
            System.out.println("  page <- " + (call.length() > 200 ? call.substring(0, 200) + "…" : call));
        }
        mPageShown = loaded.size();

        List<Toast> toasts = shadowOf(h.app).getShownToasts();
        // Only the latest toast's text is printed, even if several appeared since the last report.
        if (toasts.size() > mToastsShown) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        mToastsShown = toasts.size();

        NotificationManager notifications = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every current notification is printed on each report, not just the new ones.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }

        Intent started;
        // getNextStartedActivity consumes each intent, so every started activity is printed once.
        while ((started = shadowOf(h.app).getNextStartedActivity()) != null) {
            StringBuilder extras = new StringBuilder();
            Bundle bundle = started.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    extras.append(' ').append(key).append('=')
                            .append(value instanceof String[] ? String.join(",", (String[]) value) : value);
                }
            }
            System.out.println("  activity started: " + started.getAction() + " " + started.getType()
                    + " " + started.getData() + extras);
        }

        AlarmManager alarms = (AlarmManager) h.app.getSystemService(Context.ALARM_SERVICE);
        // Alarm times are shown in the device zone, to the second.
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss");
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            System.out.println("  alarm set for " + clock.format(new Date(alarm.getTriggerAtMs())));
        }
        System.out.println("  AudioService " + (h.audio != null ? "running" : "not running"));
    }
}
