/*
 * ScheduleSleepTimerIntentService is a background job that re-arms the sleep timer from its saved
 * file. It reads the epoch time that TimerAlarmScheduler.scheduleTimer(int) wrote, and if a usable
 * time is found it schedules the alarm again for that same moment. A missing file, or a file it
 * cannot read or parse, leaves no alarm set.
 */
package com.obtalia.refnet.notification;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class ScheduleSleepTimerIntentService extends JobIntentService {

    /**
     * JobIntentService requires every enqueueWork call for one service class to use the same job
     * id.
     */
    private static final int JOB_ID = 424242;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ScheduleSleepTimerIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // This must match the name TimerAlarmScheduler writes and deletes, since it is the only
        // link between them.
        File timerFile = new File(getApplicationContext().getFilesDir(), TimerAlarmScheduler.TIMER_FILE);

        // No file means no timer was set or cancelTimer removed it.
        if(!timerFile.exists()) {
            return;
        }

        long timerTimestamp;
        try (FileReader fr = new FileReader(timerFile);
             BufferedReader br = new BufferedReader(fr)) {
            String lineInFile = br.readLine();
            // The first line must hold epoch milliseconds. An empty file makes readLine return
            // null, and that or bad text throws NumberFormatException, so nothing is re-armed.
            timerTimestamp = Long.parseLong(lineInFile);
        } catch (FileNotFoundException e) {
            Crashlytics.logException(e);
            return;
        } catch (IOException | NumberFormatException e) {
            Crashlytics.logException(e);
            return;
        }

        // A stored -1 is taken to mean no timer; any other value is treated as an absolute time.
        if(timerTimestamp == -1) {
            // no timer requested, do nothing
        } else {
            TimerAlarmScheduler scheduler = new TimerAlarmScheduler(getApplicationContext());
            // The time is absolute, so a moment already in the past makes AlarmManager deliver the
            // alarm right away.
            scheduler.scheduleTimer(timerTimestamp);
        }


    }
}
