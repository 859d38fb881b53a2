/*
 * Handles incoming Firebase pushes and token refreshes. A push is dropped if it has no payload or
 * if its user_id matches no stored account. Otherwise it becomes a notification that opens
 * SplashActivity in a fresh task. The payload is stamped with an absolute expiry, saved to
 * preferences, and its app name is broadcast locally for PushNoticeActivity's receiver action. The
 * expiry must be added before the payload is saved, so the stored copy carries expired_date.
 */
package com.sybenex.authenticator.service

import android.app.PendingIntent
import android.content.Intent
import android.support.v4.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.authenticator.common.AppSettings
import com.sybenex.authenticator.common.DatabaseHelper
import com.sybenex.authenticator.common.IntentKeys
import com.sybenex.authenticator.common.PreferenceKeys
import com.sybenex.authenticator.common.PreferenceStore
import com.sybenex.authenticator.common.support.NotificationHelper
import com.sybenex.authenticator.network.NetworkApis
import com.sybenex.authenticator.ui.activity.PushNoticeActivity
import com.sybenex.authenticator.ui.activity.SplashActivity
import com.sybenex.authenticator.utils.AuthLog

class FcmReceiveService : FirebaseMessagingService() {
    private val logTag = FcmReceiveService::class.java.simpleName

    override fun onMessageReceived(data: RemoteMessage?) {
        super.onMessageReceived(data)

        if (data == null) {
            return
        }

        AuthLog.trace(logTag, "onMessageReceived - from : " + data.from)

        if (data.data == null) {
            AuthLog.error(logTag, "onMessageReceived - data is null")
            return
        }

        AuthLog.trace(logTag, "onMessageReceived - data : " + data.data.toString())
        // The SDK context is set only when it is missing, so an existing one is kept.
        if (NcPlatformSdk.getApplicationContext() == null) {
            NcPlatformSdk.setApplicationContext(applicationContext)
        }

        val notificationHelper = NotificationHelper(applicationContext, data.data)
        // A push without extra_data is dropped below as a user not stored.
        val userId = notificationHelper.extraData?.optString("user_id")
        val account = DatabaseHelper.findAccount(userId)
        if (account == null) {
            AuthLog.warnf(logTag, "user_id(%s) is not registered.", userId)
            return
        }

        val intent = Intent(this, SplashActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent for this
        // intent and refreshes it, rather than creating a separate one.
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        notificationHelper.setPendingIntent(pendingIntent)

        // remaining_time is relative, so it is turned into a wall-clock time: at 1,000,000 ms with
        // remaining_time 30000, expired_date becomes 1,030,000. A missing remaining_time reads as
        // 0, which expires immediately.
        if (notificationHelper.extraData != null) {
            notificationHelper.extraData!!.put(
                "expired_date",
                System.currentTimeMillis() + notificationHelper.extraData!!.optLong(
                    "remaining_time"
                )
            )
        }

        PreferenceStore.putString(
            PreferenceKeys.gcmExtraKey,
            notificationHelper.extraData.toString()
        )

        // Vibration and screen wake are applied only when AppSettings.isEnabled; otherwise the
        // helper's defaults stand.
        if (AppSettings.isEnabled) {
            notificationHelper.setVibrate(true)
            notificationHelper.setWakeScreen(true)
        }
        notificationHelper.show()
        // The refresh broadcast needs the payload's app_name, so it is sent only when extra data
        // exists.
        if (notificationHelper.extraData == null)
            return

        val intentAction = PushNoticeActivity.getReceiverAction()
        val intentRefresh = Intent(intentAction)
        intentRefresh.putExtra(
            IntentKeys.appNameKey,
            notificationHelper.extraData!!.optString("app_name")
        )
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentRefresh)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        AuthLog.trace(logTag, "onNewToken")

        // The new token goes to AuthApi.completeCallback with -1 as its first argument.
        NetworkApis.AuthApi.completeCallback(-1, token)
    }
}
