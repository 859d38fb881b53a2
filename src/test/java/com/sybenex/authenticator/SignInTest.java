/*
 * Robolectric tests of the push sign-in flow, each starting from the home screen that toHome
 * reaches through the shared driver. Tests raise requests on driver.server, hand Firebase-shaped
 * data maps to FcmReceiveService through push, then tap views and wait with runUntil for home
 * status text, dialogs or server outcomes. Results are checked in three places: posted
 * notifications, the UserRecord rows that outcomes reads from DatabaseHelper, and the history list
 * read row by row. record writes history rows directly, so list order and the ninety-day and
 * ten-row limits can be checked without real sign-ins.
 */
package com.sybenex.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.sybenex.authenticator.common.AuthRecord;
import com.sybenex.authenticator.common.AuthResultType;
import com.sybenex.authenticator.common.DatabaseHelper;
import com.sybenex.authenticator.common.PreferenceKeys;
import com.sybenex.authenticator.common.PreferenceStore;
import com.sybenex.authenticator.common.ProviderType;
import com.sybenex.authenticator.common.UserRecord;
import com.sybenex.android.mop.internal.ProgressSpinnerDialog;
import com.sybenex.authenticator.service.FcmReceiveService;
import com.sybenex.authenticator.ui.activity.HistoryActivity;
import com.sybenex.authenticator.ui.activity.HomeActivity;
import com.sybenex.authenticator.ui.activity.RegistrationIdentificationActivity;
import com.sybenex.authenticator.ui.activity.SplashActivity;
import com.sybenex.authenticator.utils.AccountUtils;
import com.sybenex.fido.client.FidoAuthActivity;
import com.sybenex.fido.client.FidoPreferences;
import com.sybenex.fido.uaf.crypto.FidoKeystoreAndroidM;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Signing in by push against the stand-in server: the push and its notification, the request
 * confirmed with the finger or refused from the home screen, the history, and their branches.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTest {

    /**
     * One day in milliseconds, held as a long. 86,400,000 alone would fit an int, but 91 * DAY is
     * 7,862,400,000, which is past the int range and is only correct because DAY is long.
     */
    private static final long DAY = 24 * 3600_000L;
    /**
     * App name for every raised request; home status strings and history rows are compared against
     * it.
     */
    private static final String APP = "Lineage";

    /**
     * Every test begins on the home screen. Tests that raise a request launch to home again
     * afterwards so the screen reads the new request.
     */
    @Before
    public void toHome() throws Exception {
        driver.launchToHome(true, WAIT);
    }

    /** Hands the data message to the app's service, as Firebase does. */
    private static void push(Map<String, String> data) {
        // Each map entry becomes a string extra, the form RemoteMessage reads its data from.
        Bundle bundle = new Bundle();
        data.forEach(bundle::putString);
        // A fresh service is built and created through Robolectric for each push, so its onCreate
        // has run before the message is handed over.
        Robolectric.buildService(FcmReceiveService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    private static List<Notification> notifications() {
        // Robolectric's shadow NotificationManager records every notification posted in the
        // process; tests read index 0 from this list.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** Runs until home shows this status. */
    private boolean homeShows(int status, Object... args) throws InterruptedException {
        // Polls until the current activity is HomeActivity and its status text equals the resource
        // formatted with args, so the app name must appear exactly as formatted. The boolean from
        // runUntil is false when WAIT runs out, and callers assert on it.
        return driver.runUntil(() -> driver.activity() instanceof HomeActivity && driver.activity().getString(status, args)
                .equals(((TextView) driver.activity().findViewById(R.id.txt_home_status)).getText().toString()), WAIT);
    }

    /** Registers alice, raises a sign-in request for her and opens the app on it. */
    private String requestOnHome() throws Exception {
        // Registration already lands on home before the request exists.
        String userId = driver.registerOwnAccount("alice@example.com", WAIT);
        driver.server.raiseSignInRequest(userId, APP);
        // Home is launched again so it picks up the request raised just above.
        driver.launchToHome(false, WAIT);
        assertTrue(homeShows(R.string.home_status_request, APP));
        return userId;
    }

    /** The results kept in the user's history. */
    private static List<Integer> outcomes(String userId) {
        // Passes 0 as the date argument and keeps only each row's result value, in the order the
        // database returns them.
        return DatabaseHelper.INSTANCE.findAllByUserAndDate(UserRecord.class, userId, 0).stream()
                .map(UserRecord::getAuthType).collect(Collectors.toList());
    }

    private static void record(String userId, String app, AuthResultType type, long timestamp) {
        // Saves a history row directly, bypassing sign-in, so a test can choose any app name,
        // result and timestamp.
        DatabaseHelper.INSTANCE.saveObject(new UserRecord(userId, app, type.getValue(), timestamp));
    }

    /** Row i of the history list on screen: its app name, result text and result icon. */
    private String row(int i) {
        ListView list = driver.activity().findViewById(R.id.list_history);
        // Builds the row view straight from the adapter instead of the list's visible children, so
        // rows off screen can be read too.
        View row = list.getAdapter().getView(i, null, list);
        ImageView icon = row.findViewById(R.id.img_history_result);
        // The icon is named by the resource entry it was created from, for example
        // ic_history_success.
        return ((TextView) row.findViewById(R.id.txt_history_game_name)).getText() + " "
                + ((TextView) row.findViewById(R.id.txt_history_result)).getText() + " "
                + driver.activity().getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private int rows() {
        ListView list = driver.activity().findViewById(R.id.list_history);
        // A hidden list counts as zero rows, which is how an empty history is shown next to
        // txt_history_none.
        return list.getVisibility() == View.VISIBLE ? list.getAdapter().getCount() : 0;
    }

    @Test
    public void pushNotifiesKeepsTheRequestAndItsNoticeLeadsHome() throws Exception {
        String userId = driver.registerOwnAccount("alice@example.com", WAIT);
        Map<String, String> data = driver.server.raiseSignInRequest(userId, APP);
        // An extra color is added before the push; the notification must carry it as its accent
        // color.
        data.put("color", "#FF5722");
        push(data);

        // The first recorded notification must echo the push's title and message, both as plain
        // and as big text.
        Notification shown = notifications().get(0);
        assertEquals(data.get("title"), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(data.get("message"), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(data.get("message"), shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.icon, shown.getSmallIcon().getResId());
        assertNotNull(shown.getLargeIcon());
        assertEquals(Color.parseColor("#FF5722"), shown.color);
        // Sending the content intent acts as the tap; it must start SplashActivity in a new,
        // cleared task.
        shown.contentIntent.send(); // a tap on it
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, tap.getFlags());
        // The request's extra data is kept as JSON under gcmExtraKey; a request that was just
        // raised must have an expired_date in the future.
        JSONObject kept = new JSONObject(PreferenceStore.INSTANCE.getString(PreferenceKeys.gcmExtraKey));
        assertEquals(APP, kept.getString("app_name"));
        assertTrue(kept.getLong("expired_date") > System.currentTimeMillis());

        // With an image, the notification shows it once it is loaded.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/large_icon.png"));
        // A loopback HTTP server on port 0 (any free port) serves the app's own PNG, so image
        // loading needs no outside network.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/push.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        try {
            // Same data plus image_url. The picture is loaded asynchronously, so the check waits
            // with runUntil instead of asserting at once.
            data.put("image_url", "http://127.0.0.1:" + images.getAddress().getPort() + "/push.png");
            push(data);
            assertTrue(driver.runUntil(() -> notifications().get(0).extras.get(Notification.EXTRA_PICTURE) != null, WAIT));
        } finally {
            // Stopped in finally so the port is released even when the wait fails.
            images.stop(0);
        }

        // On a screen that takes push notices, the broadcast shows the app's name, then goes home.
        driver.tapScreen("btn_home_history");
        driver.on(HistoryActivity.class, WAIT);
        // The same data is pushed again, now while HistoryActivity is in front.
        push(data);
        assertTrue(driver.runUntil(() -> driver.dialogHas("content_txt")
                && APP.equals(((TextView) driver.dialog().findViewById(R.id.content_txt)).getText().toString()), WAIT));
        // The positive button must lead back to home with the request still showing.
        driver.tap("positive_btn");
        assertTrue(homeShows(R.string.home_status_request, APP));
    }

    @Test
    public void confirmedSignInIsApprovedAndKeptInHistory() throws Exception {
        String userId = requestOnHome();
        // The token is read before confirming so the server outcome of this exact request can be
        // checked afterwards.
        String token = driver.server.latestSignInToken(userId);
        driver.tapScreen("btn_home_confirm");
        driver.on(FidoAuthActivity.class, WAIT);
        // touchSensor supplies the fingerprint that FidoAuthActivity waits for.
        driver.touchSensor();
        assertTrue(homeShows(R.string.home_status_success, APP));
        assertEquals("approved", driver.server.signInOutcome(token));
        // Exactly one history entry, SUCCESS, for alice.
        assertEquals(List.of(AuthResultType.SUCCESS.getValue()), outcomes(userId));
    }

    /** A push for another account while the finger is asked leaves the outcome with the confirmed account. */
    @Test
    public void pushForAnotherAccountDuringConfirmationKeepsTheOutcomeWithTheConfirmed() throws Exception {
        String userId = requestOnHome();
        // bob is saved as a second account so that the push naming bob-id belongs to a known user
        // and is not dropped as unknown.
        DatabaseHelper.INSTANCE.saveObject(new AuthRecord("bob-id", "bob@example.com", "bob-session", ProviderType.PLAYNC.getValue()));
        driver.tapScreen("btn_home_confirm");
        driver.on(FidoAuthActivity.class, WAIT);
        // This push arrives while FidoAuthActivity is waiting for the finger and names bob with a
        // different app.
        push(new HashMap<>(Map.of("title", "Sign-in request", "message", "m", "icon", "icon", "big_text", "true",
                "extra_data", "{\"user_id\":\"bob-id\",\"app_name\":\"Aion\",\"remaining_time\":60000}")));
        driver.touchSensor();
        assertTrue(homeShows(R.string.home_status_success, APP));
        assertEquals(List.of(AuthResultType.SUCCESS.getValue()), outcomes(userId));
        // bob has no rows, so the incoming push did not move the result to his account.
        assertEquals(List.of(), outcomes("bob-id"));
    }

    /** After a new finger, logging in to register again closes the home screen's progress. */
    @Test
    public void registeringAgainAfterANewFingerClosesTheProgress() throws Exception {
        String userId = requestOnHome();
        FidoPreferences.INSTANCE.init(RuntimeEnvironment.getApplication());
        // Marks alice's key as invalidated, so confirming is expected to open the
        // fingerprint-added dialog instead of FidoAuthActivity.
        FidoPreferences.INSTANCE.setInvalidate(userId, true);
        driver.tapScreen("btn_home_confirm");
        assertTrue(driver.runUntil(() -> driver.dialogShows(R.string.dialog_fingerprint_added), WAIT));
        driver.tap("positive_btn");
        driver.on(RegistrationIdentificationActivity.class, WAIT);
        // Every ProgressSpinnerDialog shown so far must be closed; a spinner still showing over
        // the registration screen makes this wait fail.
        assertTrue(driver.runUntil(() -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressSpinnerDialog && d.isShowing()), WAIT));
    }

    @Test
    public void refusedSignInIsCancelledAndKept() throws Exception {
        String userId = requestOnHome();
        String token = driver.server.latestSignInToken(userId);
        // Refusing is reported to the server asynchronously, so the outcome below is awaited with
        // runUntil.
        driver.tapScreen("btn_home_cancel");
        assertTrue(homeShows(R.string.home_status_cancel, APP));
        assertTrue(driver.runUntil(() -> "cancelled".equals(driver.server.signInOutcome(token)), WAIT));
        // The refusal is stored as one CANCEL row.
        assertEquals(List.of(AuthResultType.CANCEL.getValue()), outcomes(userId));
    }

    @Test
    public void historyShowsTheChosenAccountsResultsNewestFirst() throws Exception {
        String userId = driver.registerOwnAccount("alice@example.com", WAIT);
        // bob exists only so the account switcher has a second entry with no history.
        AuthRecord bob = new AuthRecord("bob-id", "bob@example.com", "bob-session", ProviderType.PLAYNC.getValue());
        DatabaseHelper.INSTANCE.saveObject(bob);
        long now = System.currentTimeMillis();
        // Saved out of time order (3 s, 1 s and 2 s ago), so the screen must sort by timestamp,
        // newest first: Aion, Blade, Lineage.
        record(userId, "Lineage", AuthResultType.SUCCESS, now - 3000);
        record(userId, "Aion", AuthResultType.CANCEL, now - 1000);
        record(userId, "Blade", AuthResultType.FAIL, now - 2000);
        driver.tapScreen("btn_home_history");
        driver.on(HistoryActivity.class, WAIT);
        assertEquals(3, rows());
        // CANCEL and FAIL both use ic_history_fail; only SUCCESS uses ic_history_success.
        assertEquals("Aion Cancelled ic_history_fail", row(0));
        assertEquals("Blade Failed ic_history_fail", row(1));
        assertEquals("Lineage Approved ic_history_success", row(2));

        // The account switcher: bob has no history yet.
        driver.tapScreen("view_account_select");
        ListView accounts = driver.dialog().findViewById(R.id.list_account);
        // Clicks entry 1 in the switcher dialog's account list; the account-name check below
        // confirms that this entry is bob.
        accounts.getAdapter().getView(1, null, accounts).findViewById(R.id.layout_account_manage_container).performClick();
        assertEquals(AccountUtils.INSTANCE.getAccountName(bob),
                ((TextView) driver.activity().findViewById(R.id.txt_account_current)).getText().toString());
        // bob has no rows, so the list is hidden and the none text is shown.
        assertEquals(0, rows());
        assertEquals(View.VISIBLE, driver.activity().findViewById(R.id.txt_history_none).getVisibility());
    }

    @Test
    public void signatureTheServerRefusesFails() throws Exception {
        String userId = requestOnHome();
        // The device's key is no longer the one registered, under the same KeyID.
        FidoPreferences.INSTANCE.init(RuntimeEnvironment.getApplication());
        // The registered KeyID is read before the key pair is replaced.
        String keyId = FidoPreferences.INSTANCE.getUserKeyId(userId);
        // A new key pair for the user replaces the device key the server registered.
        new FidoKeystoreAndroidM().generateKeyPair(userId);
        // Restoring the old KeyID means the signature claims the registered key but is made with
        // the new one.
        FidoPreferences.INSTANCE.setUserKeyId(userId, keyId);

        driver.tapScreen("btn_home_confirm");
        driver.on(FidoAuthActivity.class, WAIT);
        driver.touchSensor();
        assertTrue(homeShows(R.string.home_status_fail, APP));
        // Only the prefix of the outcome is checked; any detail after rejected is ignored.
        assertTrue(driver.server.signInOutcome(driver.server.latestSignInToken(userId)).startsWith("rejected"));
        assertEquals(List.of(AuthResultType.FAIL.getValue()), outcomes(userId));
    }

    @Test
    public void expiredRequestShowsItsDialog() throws Exception {
        String userId = driver.registerOwnAccount("alice@example.com", WAIT);
        // With a one-second lifetime, the 1.5 s sleep puts the request past its expiry before home
        // loads it.
        driver.server.setSignInLifetimeSeconds(1);
        push(driver.server.raiseSignInRequest(userId, APP));
        Thread.sleep(1500);
        driver.launchToHome(false, WAIT);
        assertTrue(driver.runUntil(() -> driver.dialogShows(R.string.all_time_expire), WAIT));
        assertTrue(homeShows(R.string.home_status_norequest));
        // The server itself must have marked the request expired.
        assertEquals("expired", driver.server.signInOutcome(driver.server.latestSignInToken(userId)));
    }

    @Test
    public void noPendingRequestShowsNoRequest() throws Exception {
        driver.registerOwnAccount("alice@example.com", WAIT);
        assertTrue(homeShows(R.string.home_status_norequest));
        // With no request, the confirm button is GONE, not just disabled.
        assertEquals(View.GONE, driver.activity().findViewById(R.id.btn_home_confirm).getVisibility());
    }

    @Test
    public void pushForUnknownUserPostsNothing() throws Exception {
        // The first push has no extra_data at all; the second names a user id that is not
        // registered. Neither may post a notification or store gcmExtraKey.
        Map<String, String> data = new HashMap<>(Map.of("title", "Sign-in request", "message", "m",
                "icon", "icon", "big_text", "true"));
        push(data);
        data.put("extra_data", "{\"user_id\":\"nobody\",\"app_name\":\"" + APP + "\",\"remaining_time\":60000}");
        push(data);
        assertTrue(notifications().isEmpty());
        assertNull(PreferenceStore.INSTANCE.getString(PreferenceKeys.gcmExtraKey));
    }

    @Test
    public void historyKeepsTheNewestTenOfTheLastNinetyDays() throws Exception {
        String userId = driver.registerOwnAccount("alice@example.com", WAIT);
        long now = System.currentTimeMillis();
        // 91 days ago is outside the window and 89 days is inside, so only Day89 is listed.
        record(userId, "Old", AuthResultType.SUCCESS, now - 91 * DAY);
        record(userId, "Day89", AuthResultType.SUCCESS, now - 89 * DAY);
        driver.tapScreen("btn_home_history");
        driver.on(HistoryActivity.class, WAIT);
        assertEquals(1, rows());
        assertTrue(row(0).startsWith("Day89 "));

        // Closing to home means the history screen is reopened below and reloads with the new
        // records.
        driver.tapScreen("btn_close");
        driver.on(HomeActivity.class, WAIT);
        // Eleven records from now to 10 days back, plus Day89, put twelve inside the window; only
        // the ten newest, App0 to App9, are shown, so App10 and Day89 are cut.
        for (int i = 0; i < 11; i++) {
            record(userId, "App" + i, AuthResultType.SUCCESS, now - i * DAY);
        }
        driver.tapScreen("btn_home_history");
        driver.on(HistoryActivity.class, WAIT);
        assertEquals(10, rows());
        assertTrue(row(0).startsWith("App0 "));
        assertTrue(row(9).startsWith("App9 "));
    }
}
