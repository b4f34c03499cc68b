/*
 * TimerAlarmScheduler controls the single sleep timer alarm. scheduleTimer(int) saves the target
 * time to a file and arms the alarm. scheduleTimer(long) arms it again without touching the file,
 * and cancelTimer removes both. All of them use one PendingIntent id and target, so each call
 * refers to the same alarm.
 */
package com.obtalia.refnet.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class TimerAlarmScheduler extends AlarmScheduler {

    public static final String TIMER_FILE = "sleeptimer.json";
    /**
     * The same id and receiver intent are used for scheduling and cancelling, so each one targets
     * the same alarm.
     */
    private static final int TIMER_PENDING_INTENT_ID = 51734;

    public TimerAlarmScheduler(Context context) {
        super(context);
    }

    public void scheduleTimer(int minutes) {
        // schedule the timer to go off 'minutes' minutes from now
        Date timerDate = new Date();
        // The product is int arithmetic, for example 30 minutes gives 1,800,000 ms; it stays in
        // int range up to 35791 minutes.
        timerDate.setTime(timerDate.getTime() + (minutes * 60 * 1000));

        // if the file exists, delete it
        File timerFile = new File(getContext().getFilesDir(), TIMER_FILE);
        if(timerFile.exists()) {
            timerFile.delete();
        }

        // write a new file with the timer's timestamp
        try (FileWriter fw = new FileWriter(timerFile)) {
            // Saved as epoch milliseconds in plain text, the form ScheduleSleepTimerIntentService
            // parses with Long.parseLong.
            fw.write(String.valueOf(timerDate.getTime()));
            fw.flush();
        } catch (IOException e) {
            // A write failure is only logged; the alarm below is still scheduled, but the service
            // will have no time to restore.
            Crashlytics.logException(e);
        }

        // schedule the timer for later
        super.scheduleNotification(getPendingIntentForTimer(), timerDate.getTime());
    }

    /**
     * Used when re-arming from the saved time, so the file is left as it is.
     */
    public void scheduleTimer(long timerTimestamp) {
        // schedule the timer for the given timestamp
        super.scheduleNotification(getPendingIntentForTimer(), timerTimestamp);
    }


    public void cancelTimer() {
        File timerFile = new File(getContext().getFilesDir(), TIMER_FILE);
        // Deleting the file first means the re-arming service will find nothing to restore.
        if(timerFile.exists()) {
            timerFile.delete();
        }
        super.cancelNotification(getPendingIntentForTimer());
    }

    private PendingIntent getPendingIntentForTimer() {
        Intent intent = new Intent(this.getContext(), SleepTimerReceiver.class);
        return super.getPendingIntentForNotification(intent, TIMER_PENDING_INTENT_ID);
    }
}
