/*
 * Tests NcPush as an embedding app would use it, through the SdkTest harness: each test makes an
 * SDK call through call() and then checks either the server's records or Robolectric's shadow
 * alarm and notification managers. The token tests begin with register, which logs in a fresh user
 * and registers the Firebase token with one option. The local notification tests check the alarm
 * the SDK schedules, fire it by hand, and run the host until a notification with the requested id
 * appears. The last test follows a Firebase message from the listener service, through a tap on
 * the notification, to the intent service that handles that tap.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.sybenex.authenticator.ui.activity.SplashActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NcPush as an app that embeds the SDK uses it: the Firebase token registered with the push
 * server, local notifications set on the alarm manager and posted when they fire, and a push
 * received from Firebase shown and opened.
 */
public class PushTest extends SdkTest {

    /**
     * Icon value that every notification call and payload in these tests uses, so they all share
     * one setting.
     */
    private static final String ICON = "icon";

    /**
     * Logs in a new user and registers this device's Firebase token with night_push off, failing
     * the test unless the call succeeds; gives the user id so that tests can look up the server's
     * device records.
     */
    private String register(String loginName) throws Exception {
        String userId = login(loginName);
        NcResult registered = call(cb -> NcPush.registerDeviceToken(Map.of("night_push", "off"), cb));
        assertOk(registered);
        return userId;
    }

    /**
     * The shadow keeps posted notifications by id and gives null for an id that has not been
     * posted, so tests use this both to assert absence and as a wait condition.
     */
    private Notification posted(int id) {
        return shadowNotifications().getNotification(id);
    }

    /**
     * Robolectric's shadow of the app's notification manager, which records what the SDK posts.
     */
    private ShadowNotificationManager shadowNotifications() {
        return shadowOf(app.getSystemService(android.app.NotificationManager.class));
    }

    /**
     * Shadow alarm manager: it lists the alarms the SDK set and lets a test fire one at once
     * instead of waiting for its trigger time.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Options with foreground set to "true", given to each local notification; the payload tests
     * set the same key by hand.
     */
    private static Map<String, String> shownOnScreen() {
        return Map.of("foreground", "true");
    }

    @Test
    public void registerDeviceTokenKeepsTheFirebaseTokenOnThePushServer() throws Exception {
        String userId = register("push-register@standin");

        // getResult reads the Firebase task's value at once, with no wait.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, NcPush.getDeviceToken());
        JSONObject device = new JSONObject(server.pushDevicesOf(userId).get(0));
        assertEquals(token, device.getString("device_token"));
        assertEquals("off", device.getString("night_push"));

        // A second registration in the same session is refused with
        // ALREADY_REGISTERED_DEVICE_TOKEN, even when the options are null.
        NcResult again = call(cb -> NcPush.registerDeviceToken(null, cb));
        assertEquals(NcError.Error.ALREADY_REGISTERED_DEVICE_TOKEN.getErrorCode(), again.getError().getInt("error"));
    }

    @Test
    public void deviceTokenOptionsAreUpdatedAndReadBack() throws Exception {
        register("push-options@standin");

        NcResult updated = call(cb -> NcPush.updateDeviceTokenOptions(Map.of("night_push", "on"), cb));
        assertOk(updated);
        NcResult info = call(cb -> NcPush.getDeviceTokenInfo(cb));

        assertEquals(NcPush.getDeviceToken(), info.getData().getString("device_token"));
        // The options written by updateDeviceTokenOptions come back under "options", and the
        // provider code must read "GCM".
        assertEquals("GCM", info.getData().getString("push_provider_code"));
        assertEquals("on", info.getData().getJSONObject("options").getString("night_push"));
    }

    @Test
    public void unregisterDeviceTokenRemovesItFromThePushServer() throws Exception {
        String userId = register("push-unregister@standin");

        NcResult gone = call(cb -> NcPush.unregisterDeviceToken(cb));

        assertTrue(gone.isSucceed());
        // Unregistering clears the token kept by the SDK and also empties the server's device list
        // for the user.
        assertNull(NcPush.getDeviceToken());
        assertTrue(server.pushDevicesOf(userId).isEmpty());
    }

    /**
     * The user-to-user push message (NcPush.sendPushMessage, private and called by nothing, so it
     * is reached by reflection): an empty key sends it to the user's own devices.
     */
    @Test
    public void pushMessageReachesTheUsersDevices() throws Exception {
        register("push-message@standin");
        // getDeclaredMethod needs the exact parameter types, so the last one is the boxed
        // Boolean.class and not boolean; setAccessible is needed because the method is private.
        Method send = NcPush.class.getDeclaredMethod("sendPushMessage", String.class, String.class, Boolean.class);
        send.setAccessible(true);

        // A null target works here only because the method is static; the empty second argument is
        // the case this test covers.
        send.invoke(null, "Your turn", "", false);

        // The send takes no callback, so the test waits for the server's message list to fill, for
        // up to WAIT milliseconds.
        assertTrue(driver.runUntil(() -> !server.pushMessages().isEmpty(), WAIT));
        JSONObject message = new JSONObject(server.pushMessages().get(0));
        assertEquals("Your turn", message.getString("payload"));
        assertEquals("info", message.getString("push_type"));
        assertEquals(NcPush.getDeviceToken(), message.getString("device_token"));
    }

    @Test
    public void localNotificationWithCalendarIsPostedWhenItsAlarmFires() throws Exception {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 5);

        NcResult set = call(cb -> NcPush.registerLocalNotificationWithCalendar(app, at, 7, "Daily bonus",
                "Come and take it", ICON, shownOnScreen(), cb));

        assertTrue(set.isSucceed());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // The alarm must trigger at exactly the calendar's millisecond value, five minutes after
        // the test started.
        assertEquals(at.getTimeInMillis(), alarm.getTriggerAtMs());
        assertNull(posted(7));
        // Firing the alarm delivers its intent, but the notification is posted only while the host
        // runs, so the test then waits with runUntil.
        alarms().fireAlarm(alarm);
        assertTrue(driver.runUntil(() -> posted(7) != null, WAIT));
        assertEquals("Daily bonus", posted(7).extras.getString(Notification.EXTRA_TITLE));
        // EXTRA_TEXT holds a CharSequence, so it is turned into a String before the comparison.
        assertEquals("Come and take it", String.valueOf(posted(7).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void localNotificationWithIntervalRepeatsFromItsAlarm() throws Exception {
        Map<String, String> options = new HashMap<>(shownOnScreen());
        options.put("repeat", "true");
        options.put("repeat_interval", "3600");
        // Read before the call so the trigger can be bounded: if before is 1,000,000, the trigger
        // must fall between 1,060,000 and the time just after the call plus 60,000.
        long before = System.currentTimeMillis();

        NcResult set = call(cb -> NcPush.registerLocalNotificationWithInterval(app, 60, 8, "Energy full",
                "Play again", ICON, options, cb));

        assertTrue(set.isSucceed());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 60_000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60_000);
        // repeat_interval is in seconds: 3600 becomes an interval of 3,600,000 ms.
        assertEquals(3_600_000, alarm.getIntervalMs());
        alarms().fireAlarm(alarm);
        assertTrue(driver.runUntil(() -> posted(8) != null, WAIT));
        assertEquals("Energy full", posted(8).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void localNotificationCancelledBeforeItFiresIsNeverPosted() throws Exception {
        call(cb -> NcPush.registerLocalNotificationWithInterval(app, 60, 9, "Soon", "Not at all", ICON, shownOnScreen(), cb));
        // The register result is not checked; instead, exactly one scheduled alarm shows that the
        // registration took effect.
        assertEquals(1, alarms().getScheduledAlarms().size());

        NcResult cancelled = call(cb -> NcPush.unregisterLocalNotification(app, 9, cb));

        assertTrue(cancelled.isSucceed());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertNull(posted(9));
    }

    @Test
    public void showNotificationPostsABundleOrAMapPayload() throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("notification_id", "11");
        bundle.putString("title", "From a bundle");
        bundle.putString("message", "Bundle text");
        bundle.putString("icon", ICON);
        bundle.putString("foreground", "true");
        Map<String, String> map = Map.of("notification_id", "12", "title", "From a map", "message", "Map text",
                "icon", ICON, "foreground", "true");

        // Both calls pass 2 as the int argument, yet the notifications are found under 11 and 12,
        // the notification_id from each payload.
        assertTrue(NcPush.showNotification(app, 2, bundle));
        assertTrue(NcPush.showNotification(app, 2, map));

        assertEquals("From a bundle", posted(11).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("From a map", posted(12).extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * A Firebase message from the app's sender, while the app is in the background, is shown; a
     * tap on it starts NcMopIntentService, which sends the push's open log and launches the app.
     */
    @Test
    public void pushFromFirebaseIsShownAndOpensTheApp() throws Exception {
        // A running process for the app's package, marked IMPORTANCE_CACHED, puts the app in the
        // background for the SDK's check.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[] {app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        Bundle data = new Bundle();
        // "from" carries the app's own sender id string, which marks the message as coming from
        // the app's sender.
        data.putString("from", app.getString(com.sybenex.authenticator.R.string.gcm_defaultSenderId));
        data.putString("notification_id", "21");
        data.putString("title", "New season");
        data.putString("message", "It starts today");
        data.putString("icon", ICON);
        // The push_id must come back in the open log as "open_season-2".
        data.putString("push_id", "season-2");

        // The service is built through Robolectric so it has a context, and onMessageReceived is
        // called directly on this thread, so the notification can be checked without running the
        // host.
        Robolectric.buildService(NcMopFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));

        Notification shown = posted(21);
        assertNotNull(shown);
        assertEquals("New season", shown.extras.getString(Notification.EXTRA_TITLE));
        // Under Robolectric, sending the content intent only records the started service;
        // getNextStartedService takes that intent from the record.
        shown.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NcMopIntentService.class.getName(), started.getComponent().getClassName());
        // handleIntent runs the intent service's work on the test thread with the intent from the
        // tap.
        Robolectric.buildIntentService(NcMopIntentService.class, started).create().handleIntent();
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The open log reaches the server later, so the test waits for it.
        assertTrue(driver.runUntil(() -> server.mapLogsJson().contains("\"open_season-2\""), WAIT));
    }
}
