/*
 * Builds and posts a notification from a string map of push data. The constructor makes sure a
 * high-importance channel exists on Android O and later, then copies the map into a private
 * NotificationModel. The setters configure the content intent, vibration and screen wake, and they
 * take effect only if called before show(). show() checks the model, resolves the icons, assembles
 * a Notification.Builder and posts it. When an image URL is present, posting moves to
 * BigPictureTask, which downloads the picture off the main thread and posts from onPostExecute.
 */
package com.sybenex.authenticator.common.support

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.AsyncTask
import android.os.Build
import android.os.PowerManager
import android.text.Html
import android.text.Spanned
import android.text.TextUtils

import com.sybenex.authenticator.common.AppSettings
import com.sybenex.authenticator.utils.AuthLog
import com.sybenex.authenticator.utils.ResourceLookup

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class NotificationHelper(private val context: Context, data: Map<String, String>) {

    private val tag = "NotificationHelper"

    private val channelId = "sybenex"
    private val channelName = "authenticator"

    private val notificationIdKey = "notification_id"
    private val titleKey = "title"
    private val messageKey = "message"
    private val iconKey = "icon"
    private val largeIconKey = "large_icon"
    private val tickerKey = "ticker"
    private val imageUrlKey = "image_url"
    private val landingUrlKey = "landing_url"
    private val clickActionKey = "click_action"
    private val colorKey = "color"
    private val extraDataKey = "extra_data"
    private val foregroundKey = "foreground"
    private val bigTextKey = "big_text"

    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Holds the parsed map values; show() and BigPictureTask read only from the model, never from
     * the map.
     */
    private val model: NotificationModel

    /**
     * Set through setPendingIntent; while null the notification has no content intent, and below
     * Android O it never gets maximum priority.
     */
    private var pendingIntent: PendingIntent? = null
    private var wakeScreen: Boolean = false
    private var vibrate: Boolean = false

    init {
        model = NotificationModel()

        // Channels exist only from Android O; show() passes this same channel id to
        // Notification.Builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH
                ).also {
                    it.setShowBadge(true)
                }
            )
        }

        model.title = data[titleKey]
        model.message = data[messageKey]
        model.icon = data[iconKey]
        model.largeIcon = data[largeIconKey]
        model.ticker = data[tickerKey]
        model.imageUrl = data[imageUrlKey]
        model.landingUrl = data[landingUrlKey]
        model.clickAction = data[clickActionKey]
        // The map must contain big_text, or the !! throws from the constructor; any value other
        // than a case-insensitive "true" turns big text off.
        model.bigText = data[bigTextKey]!!.toBoolean()
        // A value that fails to parse as a JSON object is only logged, leaving extraData null.
        try {
            model.extraData = JSONObject(data[extraDataKey])
        } catch (e: Exception) {
            AuthLog.instance.trace(tag, "init() error: ${e.message}")
        }
        // If parsing throws, the model keeps its default color, so a malformed color value never
        // stops the notification.
        try {
            model.color = Color.parseColor(data[colorKey])
        } catch (e: Exception) {
            AuthLog.instance.trace(tag, "init() error2: ${e.message}")
        }
    }

    /**
     * Shows the full HTML-rendered message under the title when the notification is expanded.
     */
    private fun buildBigTextStyle(title: String?, spanned: Spanned?): Notification.BigTextStyle {
        val style: Notification.BigTextStyle = Notification.BigTextStyle()
        style.setBigContentTitle(title)
        style.bigText(spanned)
        return style
    }

    /**
     * Returns this so the call can be chained between the constructor and show().
     */
    fun setPendingIntent(pendingIntent: PendingIntent): NotificationHelper {
        this.pendingIntent = pendingIntent
        return this
    }

    fun show() {
        // Kotlin's or on Booleans evaluates all three checks; if any value is null or empty,
        // nothing is posted.
        if (TextUtils.isEmpty(model.icon) or TextUtils.isEmpty(model.title) or TextUtils.isEmpty(model.message)) {
            AuthLog.instance.error(
                tag,
                "Icon resource name, title or message cannot be null or empty. Please check your parameters."
            )
            return
        }

        // Resolve the small icon by resource name, trying the second lookup if the first finds nothing
        var iconResourceId: Int = ResourceLookup.instance.getDrawableId(context, model.icon!!)
        if (iconResourceId == 0) {
            iconResourceId = ResourceLookup.instance.getMipmapId(context, model.icon!!)
            if (iconResourceId == 0) {
                AuthLog.instance.error(
                    tag,
                    "Resource of notification icon can not found. Please check file and name. It should be included in 'drawable' directory."
                )
                return
            }
        }

        // On O and later, priority comes from the channel's IMPORTANCE_HIGH, so a per-notification
        // priority is set only on the older builder.
        val builder: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(context, channelId)
        } else {
            val builder = Notification.Builder(context)
            val powerManager =
                context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // Maximum priority is requested only when a content intent exists, AppSettings reports
            // enabled and the screen is already on.
            if (pendingIntent != null && AppSettings.isEnabled() && powerManager.isScreenOn) {
                builder.setPriority(Notification.PRIORITY_MAX)
            }
            builder
        }

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent)
        }

        builder.setSmallIcon(iconResourceId)
        // The large icon is optional: if neither lookup finds the name, it is skipped instead of
        // aborting the way a missing small icon does.
        if (!TextUtils.isEmpty(model.largeIcon)) {
            var largeResourceId = ResourceLookup.instance.getDrawableId(context, model.largeIcon!!)
            if (largeResourceId == 0) {
                largeResourceId = ResourceLookup.instance.getMipmapId(context, model.largeIcon!!)
            }
            if (largeResourceId != 0) {
                builder.setLargeIcon(
                    ResourceLookup.instance.decodeBitmap(context, largeResourceId)
                )
            }
        }

        builder.setContentTitle(model.title)

        if (!TextUtils.isEmpty(model.message)) {
            // The message is treated as HTML; the same Spanned serves as the collapsed text and as
            // the big-text body.
            val spanned = Html.fromHtml(model.message)
            builder.setContentText(spanned)
            if (model.bigText) {
                val title = model.title
                builder.setStyle(buildBigTextStyle(title, spanned))
            }
        }

        // Tapping the notification dismisses it.
        builder.setAutoCancel(true)

        // setColor exists only from Lollipop; the color is either the parsed color value or the
        // model default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(model.color)
        }

        if (vibrate) {
            // In a vibration pattern the first entry is the delay and the second the duration, so
            // this waits 300 ms and then vibrates once for 300 ms.
            val vibratePattern: LongArray = longArrayOf(300, 300)
            builder.setVibrate(vibratePattern)
        }

        // Without an image the notification is posted right away; otherwise after the image is loaded
        if (TextUtils.isEmpty(model.imageUrl)) {
            // The model's id stays defaultId, so each show replaces the previously posted
            // notification instead of adding another.
            notificationManager.cancel(model.notificationId)
            notificationManager.notify(model.notificationId, builder.build())
        } else {
            // The task gets this same builder, so the style set above is replaced only if the
            // image downloads.
            this.BigPictureTask(model, builder).execute(model.imageUrl)
        }

        // Runs right after posting or after starting the image task, so with an image URL the
        // screen can wake before the notification appears.
        if (wakeScreen) {
            val powerManager =
                context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            val wakeLock = powerManager.newWakeLock(
                PowerManager.FULL_WAKE_LOCK or
                        PowerManager.ACQUIRE_CAUSES_WAKEUP or
                        PowerManager.ON_AFTER_RELEASE,
                "ExampleApp:$tag"
            )
            // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire and ON_AFTER_RELEASE keeps it
            // on for a short time after release, which is why the lock is released at once.
            wakeLock.acquire()
            wakeLock.release()
        }
    }

    fun setVibrate(vibrate: Boolean) {
        this.vibrate = vibrate
    }

    /**
     * The parsed extra_data object, or null when that value did not parse.
     */
    val extraData: JSONObject?
        get() = model.extraData

    fun setWakeScreen(wakeScreen: Boolean) {
        this.wakeScreen = wakeScreen
    }

    /**
     * Inner class so it can reach notificationManager and tag; doInBackground runs on a worker
     * thread and onPostExecute on the main thread.
     */
    private inner class BigPictureTask(
        private val model: NotificationModel,
        private val builder: Notification.Builder
    ) :
        AsyncTask<String, Void, Bitmap>() {

        override fun doInBackground(vararg params: String): Bitmap? {
            return loadBitmap(*params)
        }

        override fun onPostExecute(result: Bitmap?) {
            showBigPicture(result)
        }

        /**
         * Posts in every case: with a bitmap, the expanded view shows the picture with the title
         * and the HTML message as summary; with null, the notification goes out without the
         * picture and keeps any big-text style.
         */
        fun showBigPicture(result: Bitmap?) {
            super.onPostExecute(result)
            if (result != null) {
                val style: Notification.BigPictureStyle = Notification.BigPictureStyle()
                style.bigPicture(result)
                style.setBigContentTitle(model.title)
                style.setSummaryText(Html.fromHtml(model.message))
                builder.setStyle(style)
            }
            notificationManager.cancel(model.notificationId)
            notificationManager.notify(model.notificationId, builder.build())
        }

        /**
         * Only the first URL is used; any connection or decoding failure is logged and returns
         * null instead of throwing.
         */
        private fun loadBitmap(vararg params: String): Bitmap? {
            var bitmap: Bitmap? = null
            if (params.isNotEmpty()) {
                var inputStream: InputStream? = null
                var urlConnection: HttpURLConnection? = null
                try {
                    val url: URL = URL(params[0])
                    urlConnection = url.openConnection() as HttpURLConnection
                    urlConnection.doInput = true
                    urlConnection.connect()
                    inputStream = urlConnection.inputStream
                    bitmap = BitmapFactory.decodeStream(inputStream)
                } catch (e: Exception) {
                    AuthLog.instance.errorf(
                        tag,
                        "GeneratePictureStyleNotification doInBackground Exception : ",
                        e
                    )
                } finally {
                    // The stream and the connection are released whether or not decoding
                    // succeeded, and a failure while closing is logged as well.
                    try {
                        inputStream?.close()
                        urlConnection?.disconnect()
                    } catch (e: Exception) {
                        AuthLog.instance.errorf(
                            tag,
                            "GeneratePictureStyleNotification doInBackground Exception : ",
                            e
                        )
                    }
                }
            }
            return bitmap
        }
    }

    companion object {

        val defaultId = 0

    }

    private class NotificationModel {
        /**
         * Nothing in this class assigns another id, so every notification uses defaultId.
         */
        var notificationId = Companion.defaultId
        var title: String? = null
        var message: String? = null
        var icon: String? = null
        var largeIcon: String? = null
        var ticker: String? = null
        var imageUrl: String? = null
        var landingUrl: String? = null
        var clickAction: String? = null
        /**
         * Used when the color value is missing or does not parse.
         */
        var color: Int = Color.parseColor("#2B3139")
        var extraData: JSONObject? = null
        /**
         * Replaced by the constructor with the value parsed from big_text.
         */
        var bigText: Boolean = true
    }
}
