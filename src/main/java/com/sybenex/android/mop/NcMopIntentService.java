package com.sybenex.android.mop;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import java.util.Map;

/**
 * Started by a tap on a notification of NotificationManager: sends the open log for the payload's
 * push_id, clears the grouped FCM messages and launches the app.
 */
public class NcMopIntentService extends IntentService {
	private static final String TAG = NcMopIntentService.class.getSimpleName();

	public NcMopIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		NcPlatformSdk.setApplicationContextInternal(getApplicationContext());

		Map<?, ?> payload = (Map<?, ?>) intent.getSerializableExtra("bundle_extra_data");
		Object pushId = payload == null ? null : payload.get(NotificationManager.KEY_PUSH_ID);
		if (pushId != null && !TextUtils.isEmpty(pushId.toString()))
			NcLogger.sendPushLog(pushId.toString());

		if (TextUtils.equals(intent.getAction(), "com.sybenex.android.mop.ACTION_FCM_RECEIVE"))
			NcPreference.removeFcmMessages();

		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launch.putExtras(intent);
			startActivity(launch);
		}
	}
}
