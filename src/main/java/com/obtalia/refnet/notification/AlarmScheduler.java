/*
 * AlarmScheduler is a thin wrapper over AlarmManager that schedules and cancels wake-up alarms for
 * a PendingIntent, and builds broadcast PendingIntents from the context it was given. Subclasses
 * reach that context through getContext.
 */
package com.obtalia.refnet.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AlarmScheduler {

    private Context mContext;

    public AlarmScheduler(Context context) {
        this.mContext = context;
    }

    public void scheduleNotification(PendingIntent pendingIntent, long atTime) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // From API 23 the alarm is exact and still fires in Doze; on older releases set is used,
        // which may be delivered late.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // RTC_WAKEUP takes atTime as wall-clock epoch milliseconds and wakes the device.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atTime, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, atTime, pendingIntent);
        }
    }

    public void cancelNotification(PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public PendingIntent getPendingIntentForNotification(Intent intent, int pendingIntentId) {
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent matching this id and intent
        // before creating a new one.
        return PendingIntent.getBroadcast(this.getContext(), pendingIntentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    protected Context getContext() {
        return mContext;
    }
}
