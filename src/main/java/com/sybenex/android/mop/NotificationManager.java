/*
 * Builds and posts system notifications from key/value payloads, and schedules local notifications
 * through AlarmManager. The two register methods pack options into a Bundle and hand it to
 * NcAlarmReceiver through a broadcast PendingIntent whose request code is the notification id;
 * unregisterLocalNotification rebuilds that PendingIntent to cancel it. showNotification turns a
 * Bundle or map into NotificationData via generateNotificationData, then posts only when the
 * payload forces foreground display or the app is in the background. With an image URL, posting is
 * deferred to an AsyncTask that downloads the picture first. One instance, created by get, makes
 * the notification channel on API 26 and later.
 */
package com.sybenex.android.mop;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

class NotificationManager extends BaseManager {

    private final static String TAG = NotificationManager.class.getSimpleName();

    /**
     * Fixed id given to every FCM push on API 23 and below, so each new push replaces the previous
     * notification and its grouped inbox view; it also serves as the PendingIntent request code
     * there.
     */
    static final int FCM_NOTIFICATION_ID = Integer.MIN_VALUE;
    /**
     * Payload keys, written into the alarm Bundle by the register methods and read back by
     * generateNotificationData when the alarm or push arrives.
     */
    static final String KEY_REPEAT = "repeat";
    static final String KEY_REPEAT_INTERVAL = "repeat_interval";
    static final String KEY_REPEAT_UNIT = "repeat_unit";
    static final String KEY_NOTIFICATION_ID = "notification_id";
    static final String KEY_TITLE = "title";
    static final String KEY_MESSAGE = "message";
    static final String KEY_ICON = "icon";
    static final String KEY_LARGE_ICON = "large_icon";
    static final String KEY_TICKER = "ticker";
    static final String KEY_FOREGROUND = "foreground";
    static final String KEY_COLOR = "color";
    static final String KEY_BIG_TEXT = "big_text";
    static final String KEY_IMAGE_URL = "image_url";
    static final String KEY_PUSH_ID = "push_id";
    static final String KEY_EXTRA_DATA = "extra_data";

    private static NotificationManager instance;
    /**
     * Set by the constructor from the context passed to the first get call.
     */
    private static Context mContext;

    /**
     * Used as both the id and the visible name of the single channel.
     */
    private static final String PRIMARY_CHANNEL_ID = "sybenex";

    private NotificationManager(Context context) {
        mContext = context;

        //for API level 26
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            //channel ID, channel name
            NotificationChannel channel = new NotificationChannel(PRIMARY_CHANNEL_ID, PRIMARY_CHANNEL_ID, android.app.NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(true);

            android.app.NotificationManager notificationManager = getManager(context);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Double-checked locking creates the instance once; the context of the first call creates the
     * channel and later contexts are ignored here.
     */
    static NotificationManager get(Context context) {
        if (instance == null) {
            synchronized (NotificationManager.class) {
                if (instance == null)
                    instance = new NotificationManager(context);
            }
        }

        return instance;
    }

    /**
     * Flat holder for one notification's display settings; color stays 0 and the booleans stay
     * false when the payload lacks them.
     */
    private static class NotificationData implements Serializable {
        public int id;
        public String title;
        public String message;
        public String iconResName;
        public String largeIconResName;
        public String ticker;
        public PendingIntent pendingIntent;
        public boolean foreground = false;
        public int color;
        public Uri sound;
        public boolean bigText = false;
        public String imageUrl;
        public boolean isGrouped = false;
    }

    private android.app.NotificationManager getManager(Context context) {
        return (android.app.NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns null only when payload is null; every other field may be null when its key is
     * absent, and showNotification checks the required ones.
     */
    NotificationData generateNotificationData(Context context, String intentAction, HashMap<String, String> payload) {
        NotificationData notificationData = null;

        if(payload != null) {
            notificationData = new NotificationData();

            // On API 23 and below, FCM pushes share FCM_NOTIFICATION_ID and are marked grouped so
            // showNotification stacks them into one inbox notification instead of posting separate
            // ones.
            if ((Build.VERSION.SDK_INT <= 23) && TextUtils.equals(intentAction, "com.sybenex.android.mop.ACTION_FCM_RECEIVE")) {
                notificationData.id = FCM_NOTIFICATION_ID;
                notificationData.isGrouped = true;
            } else {
                try {
                    // A missing or non-numeric id (for example "abc") throws and falls back to 0,
                    // so such notifications overwrite each other.
                    notificationData.id = Integer.parseInt(payload.get(NotificationManager.KEY_NOTIFICATION_ID));
                } catch(Exception e) {
                    notificationData.id = 0;
                }
            }

            notificationData.title = payload.get(NotificationManager.KEY_TITLE);
            notificationData.message = payload.get(NotificationManager.KEY_MESSAGE);
            notificationData.iconResName = payload.get(NotificationManager.KEY_ICON);
            notificationData.largeIconResName = payload.get(NotificationManager.KEY_LARGE_ICON);
            notificationData.ticker = payload.get(NotificationManager.KEY_TICKER);
            // Only the exact string "true" enables these flags; "TRUE" or "1" leaves them false.
            notificationData.foreground = TextUtils.equals(payload.get(NotificationManager.KEY_FOREGROUND), "true");
            notificationData.bigText = TextUtils.equals(payload.get(NotificationManager.KEY_BIG_TEXT), "true");
            notificationData.imageUrl = payload.get(NotificationManager.KEY_IMAGE_URL);

            try {
                notificationData.color = Color.parseColor(payload.get(NotificationManager.KEY_COLOR));
            } catch (Exception e) {
                //missing or invalid color, notificationData.color keeps its default value 0.
            }

            notificationData.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Tapping the notification starts NcMopIntentService with the same action and the
            // whole payload under "bundle_extra_data".
            Intent intent = new Intent(context, NcMopIntentService.class);
            intent.setAction(intentAction);
            intent.putExtra("bundle_extra_data", payload);
            // The id is the request code and FLAG_UPDATE_CURRENT is set, so notifications sharing
            // an id share one PendingIntent whose extras are replaced by the latest payload.
            notificationData.pendingIntent = PendingIntent.getService(context, notificationData.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return notificationData;
    }

    /**
     * Copies only the ten optional keys; absent keys are stored as null, and a null options map
     * gives an empty Bundle. Callers add id, title, message and icon themselves.
     */
    private Bundle getPayloadFromOptions(Map<String, String> options) {
        Bundle data = new Bundle();

        if(options != null) {
            data.putString(NotificationManager.KEY_REPEAT, options.get(NotificationManager.KEY_REPEAT));
            data.putString(NotificationManager.KEY_REPEAT_INTERVAL, options.get(NotificationManager.KEY_REPEAT_INTERVAL));
            data.putString(NotificationManager.KEY_REPEAT_UNIT, options.get(NotificationManager.KEY_REPEAT_UNIT));
            data.putString(NotificationManager.KEY_LARGE_ICON, options.get(NotificationManager.KEY_LARGE_ICON));
            data.putString(NotificationManager.KEY_TICKER, options.get(NotificationManager.KEY_TICKER));
            data.putString(NotificationManager.KEY_COLOR, options.get(NotificationManager.KEY_COLOR));
            data.putString(NotificationManager.KEY_FOREGROUND, options.get(NotificationManager.KEY_FOREGROUND));
            data.putString(NotificationManager.KEY_BIG_TEXT, options.get(NotificationManager.KEY_BIG_TEXT));
            data.putString(NotificationManager.KEY_PUSH_ID, options.get(NotificationManager.KEY_PUSH_ID));
            data.putString(NotificationManager.KEY_EXTRA_DATA, options.get(NotificationManager.KEY_EXTRA_DATA));
        }

        return data;
    }

    private void setAlarm(Context context, long timeInMillis, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // From KitKat on, set may be deferred and batched by the system, so setExact is used to
        // fire at the requested wall-clock time; RTC_WAKEUP wakes the device.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                    timeInMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    timeInMillis, pendingIntent);
        }
    }

    /**
     * The interval is in milliseconds; callers convert from seconds.
     */
    private void setRepeatingAlarm(Context context, long timeInMillis, long interval, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                timeInMillis, interval, pendingIntent);
    }

    /**
     * Units in seconds; callers multiply by 1000 for AlarmManager, e.g. DAY is 86400, giving
     * 86,400,000 ms.
     */
    static final long SECOND = 1;
    static final long MINUTE = 60;
    static final long HOUR = 60 * MINUTE;
    static final long DAY = 24 * HOUR;
    static final long WEEK = 7 * DAY;

    /**
     * Schedules one alarm for the calendar time, or a repeating one aligned to it; the callback
     * gets exactly one result, and meta is read only on failure.
     */
    void registerLocalNotificationWithCalendar(Context context, Calendar calendar, int id, String title, String message, String iconResName, Map<String, String> options, NcCallback callback, MetaData meta) {
        Bundle bundle = getPayloadFromOptions(options);
        bundle.putString(NotificationManager.KEY_NOTIFICATION_ID, String.valueOf(id));
        bundle.putString(NotificationManager.KEY_TITLE, title);
        bundle.putString(NotificationManager.KEY_MESSAGE, message);
        bundle.putString(NotificationManager.KEY_ICON, iconResName);

        Intent intent = new Intent(context, NcAlarmReceiver.class);
        intent.putExtra("data", bundle);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent with this id, so re-registering an
        // id replaces its old payload.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        String repeatUnit = bundle.getString(NotificationManager.KEY_REPEAT_UNIT);
        long repeatInterval = 0;
        // Starts from the current time in the calendar's zone; the switch below copies fields from
        // calendar to find the next occurrence not in the past.
        Calendar repeatCalendar = Calendar.getInstance(calendar.getTimeZone());
        if(TextUtils.equals(bundle.getString(NotificationManager.KEY_REPEAT), "true") && repeatUnit != null) {
            repeatCalendar.set(Calendar.SECOND, 0);
            repeatCalendar.set(Calendar.MILLISECOND, 0);
            // Truncates the caller's calendar in place so both times fall on whole minutes.
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            switch(repeatUnit) {
                // Next time at calendar's minute within the current hour, moved one hour on if
                // already past. Example: now 10:40, minute 15 gives 10:15, which is past, so
                // 11:15, then every 3600 s.
                case "hour":
                    repeatInterval = HOUR;
                    repeatCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                    if(repeatCalendar.getTimeInMillis() < Calendar.getInstance(calendar.getTimeZone()).getTimeInMillis()) {
                        repeatCalendar.add(Calendar.HOUR_OF_DAY, 1);
                    }
                    break;
                // Same as hour, also copying the hour of day; a passed time moves to tomorrow.
                case "day":
                    repeatInterval = DAY;
                    repeatCalendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                    repeatCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                    if(repeatCalendar.getTimeInMillis() < Calendar.getInstance(calendar.getTimeZone()).getTimeInMillis()) {
                        repeatCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    break;
                // Copies weekday, hour and minute into the current week; a passed time moves one
                // week on.
                case "week":
                    repeatInterval = WEEK;
                    repeatCalendar.set(Calendar.DAY_OF_WEEK, calendar.get(Calendar.DAY_OF_WEEK));
                    repeatCalendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
                    repeatCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
                    if(repeatCalendar.getTimeInMillis() < Calendar.getInstance(calendar.getTimeZone()).getTimeInMillis()) {
                        repeatCalendar.add(Calendar.WEEK_OF_YEAR, 1);
                    }
                    break;
                // Any other unit, "none" included, lands here and leaves interval 0, so a single
                // alarm fires at calendar's time.
                default:
                    LogUtils.w(TAG, "Optional value repeat_unit should be \"none\", \"hour\", \"day\" or \"week\" [repeat_unit=%s]", repeatUnit);
                    repeatInterval = 0;
                    break;
            }
        }

        // Any exception from AlarmManager is reported as UNKNOWN with an alarm-limit message, and
        // no success is sent afterwards.
        try {
            if (repeatInterval > 0) {
                // Seconds × SECOND × 1000 gives milliseconds, e.g. HOUR becomes 3,600,000.
                setRepeatingAlarm(context, repeatCalendar.getTimeInMillis(), repeatInterval * SECOND * 1000, pendingIntent);
            } else {
                setAlarm(context, calendar.getTimeInMillis(), pendingIntent);
            }
        }
        catch(Exception e) {
            if(callback != null)
                callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.UNKNOWN, "Exceeding the number of alarms that can be registered."));
            return;
        }

        if(callback != null)
            callback.onCompleted(NcResultBuilder.buildSuccess());
    }

    /**
     * Schedules the first alert interval seconds from now, repeating every repeat_interval seconds
     * when repeat is "true"; result reporting matches the calendar variant.
     */
    void registerLocalNotificationWithInterval(Context context, int interval, int id, String title, String message, String iconResName, Map<String, String> options, NcCallback callback, MetaData meta) {
        Bundle bundle = getPayloadFromOptions(options);
        bundle.putString(NotificationManager.KEY_NOTIFICATION_ID, String.valueOf(id));
        bundle.putString(NotificationManager.KEY_TITLE, title);
        bundle.putString(NotificationManager.KEY_MESSAGE, message);
        bundle.putString(NotificationManager.KEY_ICON, iconResName);

        Intent intent = new Intent(context, NcAlarmReceiver.class);
        intent.putExtra("data", bundle);
        // FLAG_CANCEL_CURRENT replaces any earlier alarm payload registered under the same id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, interval);

        try {
            int repeatInterval = 0;

            try {
                // A missing or non-numeric repeat_interval keeps 0, which gives a one-shot alarm.
                // Example: interval 60, repeat "true", repeat_interval "300" fires at now+60 s,
                // then every 300,000 ms.
                repeatInterval = Integer.parseInt(bundle.getString(NotificationManager.KEY_REPEAT_INTERVAL));
            } catch(Exception e) {}

            if (TextUtils.equals(bundle.getString(NotificationManager.KEY_REPEAT), "true") && repeatInterval > 0) {
                setRepeatingAlarm(context, calendar.getTimeInMillis(), repeatInterval * 1000L, pendingIntent);
            } else {
                setAlarm(context, calendar.getTimeInMillis(), pendingIntent);
            }
        }
        catch(Exception e) {
            if(callback != null)
                callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.UNKNOWN, "Exceeding the number of alarms that can be registered."));
            return;
        }

        if(callback != null)
            callback.onCompleted(NcResultBuilder.buildSuccess());
    }

    /**
     * Flattens the Bundle into strings with toString, keeping null values; a null Bundle yields an
     * empty map, whose notification then fails the required-field check.
     */
    boolean showNotification(Context context, int type, Bundle payload) {
        HashMap<String, String> data = new HashMap<>();

        if(payload != null) {
            for (String key : payload.keySet()) {
                Object obj = payload.get(key);
                String value = obj == null ? null : obj.toString();
                data.put(key, value);
            }
        }

        return showNotification(context, type, data);
    }

    /**
     * Returns true when a notification was posted or its image download started, false when it was
     * skipped or invalid.
     */
    boolean showNotification(Context context, int type, HashMap<String, String> data) {
        String intentAction = null;

        // Type 1 is an FCM push and type 2 a local alarm; any other type leaves the action null,
        // which still goes into the tap intent.
        switch(type) {
            case 1:
                intentAction = "com.sybenex.android.mop.ACTION_FCM_RECEIVE";
                break;
            case 2:
                intentAction = "com.sybenex.android.mop.ACTION_LOCAL_NOTIFICATION";
                break;
        }

        NotificationData notificationData = generateNotificationData(context, intentAction, data);

        // Null only when the map itself is null.
        if(notificationData == null) {
            LogUtils.w(TAG, "Alarm received but data is null[notificationData == null]");
            return false;
        }

        // Posts only when the payload forces foreground display or the app is in the background;
        // otherwise returns false without posting.
        if(notificationData.foreground || Utils.isAppIsInBackground(context)) {
            // Icon name, title and message must all be non-empty.
            boolean checkNotNullFields = TextUtils.isEmpty(notificationData.iconResName) || TextUtils.isEmpty(notificationData.title) || TextUtils.isEmpty(notificationData.message);

            if (checkNotNullFields) {
                LogUtils.e(TAG, "Icon resource name, title or message cannot be null or empty. Please check your parameters.");
                return false;
            }

            // The small icon must resolve in drawable; 0 means not found.
            int smallIconResId = ResourceUtils.getDrawableResId(context, notificationData.iconResName);
            if (smallIconResId == 0) {
                LogUtils.e(TAG, "Resource of notification icon can not found. Please check file and name. It should be included in 'drawable' directory.");
                return false;
            }

            Notification.Builder builder = new Notification.Builder(context);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Matches the channel created in the constructor; without it nothing is shown on
                // API 26+.
                builder.setChannelId(PRIMARY_CHANNEL_ID);
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                builder.setShowWhen(true);

            builder.setSmallIcon(smallIconResId);

            if(!TextUtils.isEmpty(notificationData.largeIconResName)) {
                int largeIconResId = ResourceUtils.getDrawableResId(context, notificationData.largeIconResName);
                // The large icon tries drawable, then mipmap; if neither resolves it is left out
                // without error.
                if(largeIconResId == 0) largeIconResId = ResourceUtils.getMipmapResId(context, notificationData.largeIconResName);
                if(largeIconResId != 0) {
                    builder.setLargeIcon(ResourceUtils.getBitmapFromResource(context, largeIconResId));
                }
            }

            builder.setTicker(notificationData.ticker);
            builder.setContentTitle(notificationData.title);


            if (!TextUtils.isEmpty(notificationData.message)) {
                // The message is rendered as HTML for the collapsed text and the styles below.
                Spanned text = Html.fromHtml(notificationData.message);
                builder.setContentText(text);

                if (notificationData.isGrouped) {
                    // Grouped pushes append this message to the list stored in NcPreference; with
                    // more than one stored, all are shown as inbox lines with the count as the
                    // number badge.
                    NcPreference.putFcmMessage(notificationData.message);
                    ArrayList<String> messages = NcPreference.getFcmMessages();

                    if (messages.size() > 1) {
                        Notification.InboxStyle style = new Notification.InboxStyle();
                        style.setBigContentTitle(notificationData.title);
                        for (String each : messages) {
                            style.addLine(Html.fromHtml(each));
                        }

                        builder.setNumber(messages.size());
                        builder.setStyle(style);
                    } else {
                        if (notificationData.bigText) {
                            builder.setStyle(getBigTextStyle(notificationData.title, text));
                        }
                    }
                } else {
                    if (notificationData.bigText) {
                        builder.setStyle(getBigTextStyle(notificationData.title, text));
                    }
                }
            }

            builder.setSound(notificationData.sound);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                builder.setColor(notificationData.color);

            builder.setContentIntent(notificationData.pendingIntent);
            // Dismisses the notification once tapped.
            builder.setAutoCancel(true);

            // Cancelling before notify removes an existing notification with this id so it is
            // posted anew rather than updated in place.
            if(TextUtils.isEmpty(notificationData.imageUrl)) {
                final android.app.NotificationManager notificationManager = getManager(context);
                notificationManager.cancel(notificationData.id);
                notificationManager.notify(notificationData.id, builder.build());
            } else {
                // The task posts later, so true here means the post was started, not finished.
                GeneratePictureStyleNotification task = new GeneratePictureStyleNotification(context, notificationData, builder);
                task.execute(notificationData.imageUrl);
            }

            return true;
        }

        return false;
    }

    /**
     * Expanded style that shows the full message under the title.
     */
    private Notification.BigTextStyle getBigTextStyle(String title, Spanned text) {
        Notification.BigTextStyle style = new Notification.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(text);

        return style;
    }

    /**
     * Rebuilds the PendingIntent with the same component and request code; Intent matching ignores
     * extras, so it finds the one registered with the Bundle. Both the alarm and the PendingIntent
     * are cancelled, and success is always reported.
     */
    void unregisterLocalNotification(Context context, int id, NcCallback callback, MetaData meta) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, new Intent(context, NcAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();

        if(callback != null) {
            callback.onCompleted(NcResultBuilder.buildSuccess());
        }
    }

    /**
     * Fetches the big picture off the main thread, then posts the prepared builder on the main
     * thread.
     */
    private class GeneratePictureStyleNotification extends AsyncTask<String, Void, Bitmap> {

        private Context context;
        private Notification.Builder builder;
        private NotificationData notificationData;

        private GeneratePictureStyleNotification(Context context, NotificationData notificationData, Notification.Builder builder) {
            this.context = context;
            this.builder = builder;
            this.notificationData = notificationData;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            if(params != null && params.length >= 1) {
                InputStream in = null;
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(params[0]);
                    connection = (HttpURLConnection)url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    in = connection.getInputStream();
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    LogUtils.e(TAG, "GeneratePictureStyleNotification doInBackground Exception : ", e);
                } finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if(connection != null) {
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        LogUtils.e(TAG, "GeneratePictureStyleNotification doInBackground Exception : ", e);
                    }
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            // App state is checked again because it may have changed during the download; if the
            // app came to the foreground without forced display, nothing is posted.
            if(notificationData.foreground || Utils.isAppIsInBackground(context)) {
                // A failed download still posts the notification, keeping any style set earlier.
                if(result != null) {
                    Notification.BigPictureStyle style = new Notification.BigPictureStyle();
                    style.bigPicture(result);
                    style.setBigContentTitle(notificationData.title);
                    style.setSummaryText(Html.fromHtml(notificationData.message));
                    builder.setStyle(style);
                }

                final android.app.NotificationManager notificationManager = getManager(context);
                notificationManager.cancel(notificationData.id);
                notificationManager.notify(notificationData.id, builder.build());
            }
        }
    }
}
