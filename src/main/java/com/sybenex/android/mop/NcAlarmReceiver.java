package com.sybenex.android.mop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms of NcPush's local notifications (registerLocalNotificationWith*) and shows
 * the notification held in the intent's "data" bundle as a local one (type 2).
 */
public class NcAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The alarm may wake a process in which the app has not set the SDK's context yet.
		NcPlatformSdk.setApplicationContextInternal(context);
		NotificationManager.get(context.getApplicationContext())
				.showNotification(context, 2, intent.getBundleExtra("data"));
	}
}
