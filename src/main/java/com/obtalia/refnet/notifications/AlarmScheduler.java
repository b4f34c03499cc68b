package com.obtalia.refnet.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmScheduler
{
	private Context mContext;

	/**
	 * Constructor
	 * @param context
	 */
	public AlarmScheduler(Context context) {
		mContext = context;
	}

	/**
	 * Schedules a notification
	 * via an alarm to be fired
	 * at a certain time.
	 * @param alarmIntent
	 * @param scheduleTime
	 */
	public void scheduleNotification(
			PendingIntent alarmIntent,
			long scheduleTime)
	{
		// Set alarm to run at [scheduleTime]
		AlarmManager mgr = (AlarmManager) getContext()
				.getSystemService(Context.ALARM_SERVICE);

		// RTC_WAKEUP takes wall-clock epoch milliseconds and wakes the device; scheduleTime is an
		// absolute time, not a delay.
		mgr.set(AlarmManager.RTC_WAKEUP, scheduleTime, alarmIntent);
	}

	/**
	 * Cancels an existing alarm
	 * @param alarmIntent
	 */
	public void cancelNotification(PendingIntent alarmIntent) {
		AlarmManager mgr = (AlarmManager)getContext()
				.getSystemService(android.content.Context.ALARM_SERVICE);

		// Cancels only alarms whose PendingIntent matches this one by request code and intent.
		mgr.cancel(alarmIntent);
	}

	public PendingIntent getPendingIntentForNotification(
			Intent intent, int notificationId)
	{
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this id, so each call replaces
		// rather than adds an alarm.
		return PendingIntent.getBroadcast(getContext(), notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	protected Context getContext() {
		return mContext;
	}

}
