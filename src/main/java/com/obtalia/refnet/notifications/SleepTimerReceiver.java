/*
 * A bare intent, as the timer alarm sends, stops playback through the shared Bus; an intent with
 * an action is passed to ScheduleSleepTimerIntentService, which re-arms the alarm from the saved
 * stop time.
 */
package com.obtalia.refnet.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtalia.refnet.EventBus.BusProvider;
import com.obtalia.refnet.EventBus.StopPlayingEvent;
import com.squareup.otto.Bus;

public class SleepTimerReceiver extends BroadcastReceiver {
	public SleepTimerReceiver() {}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Without an action this is the timer alarm firing: stop playback via the Bus.
		if (intent == null || intent.getAction() == null) {
			Bus bus = BusProvider.getInstance();
			bus.register(this);
			bus.post(new StopPlayingEvent());
			bus.unregister(this);
		} else {
			Intent i = new Intent(context, ScheduleSleepTimerIntentService.class);
			if (intent.getExtras() != null) {
				i.putExtras(intent.getExtras());
			}
			// The wake lock taken here is released by the service once it finishes its work.
			ScheduleSleepTimerIntentService.getWakeAndStartService(context, i);
		}
	}
}
