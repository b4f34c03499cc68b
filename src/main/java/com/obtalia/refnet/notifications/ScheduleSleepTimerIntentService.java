package com.obtalia.refnet.notifications;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
public class ScheduleSleepTimerIntentService extends IntentService
{
	private static final String TAG = "ScheduleSleepTimerIntentService";

	public ScheduleSleepTimerIntentService() {
		super(TAG);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Reschedules the sleep timer alarm from the stored timer file,
	 * then releases the wake lock.
	 * @param workIntent
	 */
	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		try {
			File timerFile = new File(
					getApplicationContext().getFilesDir(),
					TimerAlarmScheduler.TIMER_FILE);

			// No file means no timer is set; the finally block still releases the wake lock.
			if (!timerFile.exists()) {
				return;
			}

			long millisToSchedule;
			try (FileReader fileReader = new FileReader(timerFile);
					BufferedReader br = new BufferedReader(fileReader)) {
				String line = br.readLine();
				// The file holds one epoch-millisecond line; an empty file yields a null line and
				// parseLong throws NumberFormatException, caught below like a failed read.
				millisToSchedule = Long.parseLong(line);
			} catch (FileNotFoundException e) {
				Crashlytics.logException(e);
				return;
			} catch (IOException | NumberFormatException e) {
				Crashlytics.logException(e);
				return;
			}

			// -1 is treated as no timer to reschedule.
			if (millisToSchedule != -1) {
				new TimerAlarmScheduler(getApplicationContext()).scheduleTimer(millisToSchedule);
			}
		} finally {
			// Runs on every exit path so the lock acquired in getWakeAndStartService is released
			// even on early return or exception.
			PowerManager.WakeLock lock = getLock(getApplicationContext());
			if (lock.isHeld()) {
				lock.release();
			}
		}
	}

	private static volatile PowerManager.WakeLock STATIC_LOCK = null;

	public static void getWakeAndStartService(Context context, Intent intent) {
		// Held until onHandleIntent finishes, so the device cannot sleep between the broadcast and
		// the service starting.
		getLock(context).acquire();
		try {
			context.startService(intent);
		} catch (SecurityException secException) {
			Crashlytics.logException(secException);
			// The service will not run, so its finally block cannot release this acquire.
			getLock(context).release();
		}
	}

	/**
	 * Synchronized so concurrent callers share one lock instance.
	 */
	synchronized private static PowerManager.WakeLock getLock(Context context) {
		if( STATIC_LOCK == null) {
			PowerManager wakeManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			STATIC_LOCK = wakeManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			// Reference counted: each acquire needs its own release, so repeated starts do not
			// release early.
			STATIC_LOCK.setReferenceCounted(true);
		}
		return( STATIC_LOCK );
	}

}
