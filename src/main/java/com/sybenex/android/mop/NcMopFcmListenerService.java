/*
 * Receives Firebase Cloud Messaging pushes and shows a notification only when the sender matches
 * the app's configured sender id. Each message is first logged, and then recorded through
 * ApiLogManager when that is active for this API.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class NcMopFcmListenerService extends FirebaseMessagingService {
	private static final String TAG = NcMopFcmListenerService.class.getSimpleName();

	/**
	 * Exact match against the configured id; a null or different sender fails.
	 */
	private boolean validateNotification(String from) {
		return TextUtils.equals(from, ResourceUtils.getFcmSenderId(this));
	}

	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		String from = remoteMessage.getFrom();
		Map<String, String> data = remoteMessage.getData();
		// Copied into a HashMap because showNotification takes that type.
		HashMap<String, String> sendData = new HashMap<String, String>(data);
		LogUtils.d(TAG, "onMessageReceived - from : " + from + " / " + sendData);

		// Stores the application context before the SDK helpers below are called.
		NcPlatformSdk.setApplicationContextInternal(getApplicationContext());

		// ApiLogManager
		MetaData metaData = MetaData.get().setApiInfo(TAG, "onMessageReceived");
		if (ApiLogManager.get().isActive(metaData))
			ApiLogManager.get().event(metaData, new String[]{"from", "data"}, from, data);

		if (validateNotification(from)) {
			// The fixed 1 is passed with the message data to the notification manager.
			NotificationManager.get(getApplicationContext())
					.showNotification(getApplicationContext(), 1, sendData);
		} else {
			LogUtils.d(TAG, "validateNotification Failed" + ", Expected : " + ResourceUtils.getFcmSenderId(this) + "Actual : " + from);
		}

	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		LogUtils.d(TAG, "onNewToken");
	}

}
