/*
 * Stand-in for the CWAC wakeful library, which no registry reachable here serves: an IntentService
 * that holds a partial wake lock from sendWakefulWork until its doWakefulWork has run.
 */
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {
	private static PowerManager.WakeLock lock;

	public WakefulIntentService(String name) {
		super(name);
	}

	protected abstract void doWakefulWork(Intent intent);

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lock == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WakefulIntentService.class.getName());
		}
		return lock;
	}

	public static void sendWakefulWork(Context context, Intent intent) {
		getLock(context).acquire();
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			PowerManager.WakeLock l = getLock(this);
			if (l.isHeld()) l.release();
		}
	}
}
