package com.obtalia.refnet.notifications;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class TimerAlarmScheduler extends AlarmScheduler {
	private static final int TIMER_PENDING_INTENT_ID = 51734;

	public static final String TIMER_FILE = "sleeptimer.json";

	public TimerAlarmScheduler(Context context) {
		super(context);
	}

	/**
	 * Schedules an alarm
	 * to stop playback
	 * at stopTime
	 *
	 * @param alarmDurationInMinutes
	 */
	public void scheduleTimer(int alarmDurationInMinutes) {
		// Create date for stopTime
		Date stopTime = new Date();
		// Minutes to milliseconds in int arithmetic: 30 gives 1,800,000; above about 35,791
		// minutes the product overflows.
		stopTime.setTime(stopTime.getTime() + (alarmDurationInMinutes * 60 * 1000));

		// Write the timer file
		File timerFile = new File(getContext().getFilesDir(), TIMER_FILE);

		if (timerFile.exists()) {
			// Deleted first so FileWriter starts from an empty file.
			timerFile.delete();
		}

		try (FileWriter writer = new FileWriter(timerFile)) {
			// Stored as epoch milliseconds so the service can reschedule the same absolute stop
			// time later.
			writer.write(String.valueOf(stopTime.getTime()));
			writer.flush();
		} catch (IOException e) {
			// A failed write is only logged; the alarm is still set.
			Crashlytics.logException(e);
		}

		// Start it
		super.scheduleNotification(getPendingIntentForTimer(), stopTime.getTime());
	}

	/**
	 * Schedules an alarm to stop playback
	 * at a specific UNIX timestamp in milliseconds.
	 *
	 * @param actualMillisToSchedule
	 */
	public void scheduleTimer(long actualMillisToSchedule) {
		// Does not touch the timer file; used when the file is already the source of the time.
		super.scheduleNotification(getPendingIntentForTimer(), actualMillisToSchedule);
	}

	/**
	 * Cancels a timer
	 */
	public void cancelTimer() {
		// Delete the timer file
		File timerFile = new File(getContext().getFilesDir(), TIMER_FILE);
		// Deleting the file stops the service from rescheduling a cancelled timer.
		if (timerFile.exists()) {
			timerFile.delete();
		}

		super.cancelNotification(getPendingIntentForTimer());
	}

	/**
	 * Returns the pending intent for the timer
	 */
	private PendingIntent getPendingIntentForTimer() {
		// Create intent that stops playback
		Intent stopPlaybackIntent = new Intent(getContext(), SleepTimerReceiver.class);

		// The fixed id makes scheduling, rescheduling and cancelling all address the same single
		// alarm.
		return super.getPendingIntentForNotification(stopPlaybackIntent, TIMER_PENDING_INTENT_ID);
	}
}
