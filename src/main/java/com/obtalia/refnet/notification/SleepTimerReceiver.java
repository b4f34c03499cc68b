/*
 * SleepTimerReceiver receives sleep timer broadcasts. An intent without an action posts a
 * StopPlayingEvent to the default EventBus. Any intent with an action is passed, with its extras,
 * to ScheduleSleepTimerIntentService to re-arm the timer.
 */
package com.obtalia.refnet.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtalia.refnet.event.StopPlayingEvent;

import org.greenrobot.eventbus.EventBus;

public class SleepTimerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The intent built by TimerAlarmScheduler has no action, so a fired sleep timer takes this
        // branch and stops playback.
        if(intent == null || intent.getAction() == null) {
            EventBus.getDefault().post(new StopPlayingEvent());
            return;
        }

        Intent serviceIntent = new Intent(context, ScheduleSleepTimerIntentService.class);
        if(intent.getExtras() != null) {
            serviceIntent.putExtras(intent.getExtras());
        }
        // Receivers must finish quickly, so the file reading is done in the queued job.
        ScheduleSleepTimerIntentService.enqueueWork(context, serviceIntent);
    }
}
