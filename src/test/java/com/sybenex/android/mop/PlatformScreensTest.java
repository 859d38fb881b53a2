/*
 * Drives the SDK's screens under Robolectric and checks what each one answers through its NcResult
 * callback. Each test starts a screen through the public API, then uses driver.runUntil to wait
 * for an NcActivity, a dialog with a given view id, or an outside intent. It then taps or types on
 * views found by their resource name and waits until the callback has filled an AtomicReference.
 * The shared server is set up before a call, with its service status or maintenance message, and
 * the web view listeners are registered before the page that fires them is opened. runUntil
 * returns false when WAIT runs out, so each wait sits inside assertTrue.
 */
package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.sybenex.android.mop.internal.RatingView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's screens that an app opens through NcPlatformSdk, NcCampaign, NcConfiguration and
 * NcExtra: the permission request, the web view, the agreement, the maintenance notice and the
 * good-reviews dialog.
 */
public class PlatformScreensTest extends SdkTest {

    /**
     * These are the terms and privacy addresses that showAgreement needs. A map without
     * privacy_url is answered with INVALID_PARAMETER, as the misuse test shows.
     */
    private static final Map<String, String> URLS = Map.of("terms_url", "http://127.0.0.1/web/terms",
            "privacy_url", "http://127.0.0.1/web/privacy");

    /** checkRuntimePermission asks the person through RequestPermissionFragment; once granted, it answers without asking. */
    @Test
    public void checkRuntimePermissionAsksAndTellsGranted() throws Exception {
        // The answer is queued before the call, because the permission prompt is raised inside
        // checkRuntimePermission itself.
        driver.answerPermissions(true);
        NcResult asked = call(cb -> NcPlatformSdk.checkRuntimePermission(driver.activity(), Manifest.permission.CAMERA, cb));

        assertOk(asked);
        assertTrue(asked.getData().getBoolean("is_granted_all"));
        JSONObject detail = asked.getData().getJSONArray("details").getJSONObject(0);
        assertEquals(Manifest.permission.CAMERA, detail.getString("permission"));
        assertTrue(detail.getBoolean("is_granted"));
        // An outside action ending in REQUEST_PERMISSIONS shows that this first answer came from a
        // system prompt.
        assertTrue(driver.outside().getAction().endsWith("REQUEST_PERMISSIONS"));

        // There is no call helper and no wait here, and index 0 is read at once. The test
        // therefore passes only if the callback runs before checkRuntimePermission returns, with
        // no prompt started.
        List<NcResult> again = new ArrayList<>();
        NcPlatformSdk.checkRuntimePermission(driver.activity(), Manifest.permission.CAMERA, again::add);
        assertTrue(again.get(0).getData().getBoolean("is_granted_all"));
    }

    /** A permission the person denies is told apart from the granted ones, entry by entry. */
    @Test
    public void checkRuntimePermissionsTellsADeniedOneApart() throws Exception {
        // CAMERA is granted beforehand, so only READ_EXTERNAL_STORAGE reaches the denied prompt.
        // The details follow the order of the asked array: CAMERA at index 0, the storage
        // permission at index 1.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        driver.answerPermissions(false);
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};

        NcResult result = call(cb -> NcPlatformSdk.checkRuntimePermissions(driver.activity(), asked, cb));

        assertOk(result);
        // One denied entry out of two is enough to make is_granted_all false.
        assertFalse(result.getData().getBoolean("is_granted_all"));
        JSONArray details = result.getData().getJSONArray("details");
        assertTrue(details.getJSONObject(0).getBoolean("is_granted"));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, details.getJSONObject(1).getString("permission"));
        assertFalse(details.getJSONObject(1).getBoolean("is_granted"));
    }

    /**
     * openWebView shows the page in the SDK's web view screen; its ncmop://custom_value link
     * reaches NcPlatformSdk's listener, and closing it answers the callback.
     */
    @Test
    public void openWebViewShowsThePageAndPassesItsEvents() throws Exception {
        List<String> values = new ArrayList<>();
        // The listener is registered before the page opens. It collects the values parameter of
        // each custom_value link.
        NcPlatformSdk.setOnWebViewEventListener(values::add);
        String url = server.getBaseUrl() + "/web/notice";
        // The callback arrives later on the main looper, so null here means the screen has not
        // answered yet.
        AtomicReference<NcResult> closed = new AtomicReference<>();

        NcPlatformSdk.openWebView(driver.activity(), url, false, closed::set);
        assertTrue(driver.runUntil(() -> driver.activity() instanceof NcActivity, WAIT));
        assertEquals(url, driver.page());

        // A custom_value link without wv_close passes its value on but leaves the screen open, so
        // closed is still null.
        driver.openUrl("ncmop://custom_value?values=coupon-7");
        assertEquals(List.of("coupon-7"), values);
        assertNull(closed.get());

        driver.openUrl("ncmop://close");
        assertTrue(driver.runUntil(() -> closed.get() != null, WAIT));
        assertTrue(closed.get().isSucceed());
        assertFalse(driver.activity() instanceof NcActivity);

        // This overload takes no callback. The wv_close=yes link passes x on and then closes the
        // screen, and the same listener adds x after coupon-7.
        NcPlatformSdk.openWebView(driver.activity(), url);
        assertTrue(driver.runUntil(() -> driver.activity() instanceof NcActivity, WAIT));
        driver.openUrl("ncmop://custom_value?values=x&wv_close=yes");
        assertTrue(driver.runUntil(() -> !(driver.activity() instanceof NcActivity), WAIT));
        assertEquals(List.of("coupon-7", "x"), values);
    }

    /** With isAuthNeeded the page opens through the SSO page with the user's authn token. */
    @Test
    public void openWebViewSignsTheUserInWhenAuthIsNeeded() throws Exception {
        login("reader@example.com");
        String url = server.getBaseUrl() + "/web/account";

        NcPlatformSdk.openWebView(driver.activity(), url, true, null);
        // The wait needs both the NcActivity and an SSO page. By then the server must have
        // received the authn token request.
        assertTrue(driver.runUntil(() -> driver.activity() instanceof NcActivity
                && driver.page() != null && driver.page().contains("/login/sso?"), WAIT));
        assertTrue(server.received().contains("POST /sessions/v1.0/authn_token"));

        // Following the SSO page should land on the asked url with an sso_session query appended.
        // driver.page() is passed as the message so that a failure shows the address actually
        // reached.
        driver.usePage(driver.page());
        assertTrue(driver.page(), driver.page().startsWith(url + "?sso_session="));
    }

    /** NcCampaign's listener gets the campaign page's custom_value link, which closes it; NcPlatformSdk's does not. */
    @Test
    public void campaignListenerGetsTheCampaignsEvents() throws Exception {
        // Two separate lists show the routing: a campaign event reaches only NcCampaign's
        // listener.
        List<String> campaign = new ArrayList<>();
        List<String> platform = new ArrayList<>();
        NcCampaign.setOnWebViewEventListener(campaign::add);
        NcPlatformSdk.setOnWebViewEventListener(platform::add);
        AtomicReference<NcResult> done = new AtomicReference<>();

        NcCampaign.showWebTypeCampaignOrGetNativeTypeCampaignData(driver.activity(), "app_launch", done::set);
        // The campaign shows as a dialog, found by its close view, rather than as an NcActivity.
        assertTrue(driver.runUntil(() -> driver.dialogHas("ncmop_campaign_close"), WAIT));
        driver.openUrl("ncmop://custom_value?values=event-1&wv_close=yes");

        assertTrue(driver.runUntil(() -> done.get() != null, WAIT));
        assertEquals(List.of("event-1"), campaign);
        assertEquals(List.of(), platform);
    }

    /**
     * showAgreement shows each display type's rows; agreeing to all answers the push options (the
     * night option in type 1, the newsletter in type 5, the day and night options in type 6).
     */
    @Test
    public void showAgreementAnswersEachTypesOptions() throws Exception {
        // The entries are indexed by type - 1. They are compared as JSON strings, so their key
        // order must match toString.
        String[] pushOptions = {"{\"ad_push_enable\":\"1\",\"night_push_enable\":\"1\"}",
                "{\"ad_push_enable\":\"1\"}", "{\"ad_push_enable\":\"1\"}", "{\"ad_push_enable\":\"1\"}",
                "{\"ad_push_enable\":\"1\"}", "{\"ad_push_enable\":\"1\",\"night_push_enable\":\"1\"}"};
        // These are the visible checkbox rows per type. For example, type 4 shows rows 0 and 1 and
        // hides rows 2 and 3.
        int[] rows = {3, 3, 3, 2, 3, 4};
        for (int type = 1; type <= 6; type++) {
            int displayType = type;
            // A fresh reference on each pass keeps one type's answer from satisfying the next
            // type's wait.
            AtomicReference<NcResult> result = new AtomicReference<>();
            NcPlatformSdk.showAgreement(driver.activity(), displayType, URLS, result::set);
            assertTrue(driver.runUntil(() -> driver.dialogHas("btn_agreement_and_start"), WAIT));
            for (int row = 0; row < 4; row++) {
                View box = driver.dialog().findViewById(id("chk_agreement_" + row));
                // A row is expected to be visible exactly when row < rows[type - 1]. For type 4
                // and row 2, 2 < 2 is false, so the row must be hidden.
                assertEquals("type " + type + " row " + row, row < rows[type - 1], box.getVisibility() == View.VISIBLE);
            }
            driver.tap("btn_agreement_and_start");

            assertTrue(driver.runUntil(() -> result.get() != null, WAIT));
            JSONObject data = result.get().getData();
            assertEquals("type " + type, pushOptions[type - 1], data.getJSONObject("push_options").toString());
            // Only type 5 answers an extra object. Every other type must leave the extra key out.
            assertEquals("type " + type, type == 5 ? "{\"newsletter_enable\":\"1\"}" : null,
                    data.has("extra") ? data.getJSONObject("extra").toString() : null);
            // The test waits for the dialog to close so that the next pass's dialogHas finds the
            // new dialog, not this one.
            assertTrue(driver.runUntil(() -> driver.dialog() == null, WAIT));
        }
    }

    /** Start waits for the required rows; the optional ones left unticked answer "0". */
    @Test
    public void showAgreementStartsOnlyWithTheRequiredRows() throws Exception {
        AtomicReference<NcResult> result = new AtomicReference<>();
        NcPlatformSdk.showAgreement(driver.activity(), 6, URLS, result::set);
        // btn_start is the plain start button, apart from the agree-all button used above.
        assertTrue(driver.runUntil(() -> driver.dialogHas("btn_start"), WAIT));

        driver.tap("chk_agreement_0");
        driver.tap("chk_agreement_3");
        driver.tap("btn_start");
        // Rows 0 and 3 alone are not enough. This 500 ms wait is expected to time out, and its
        // result is ignored.
        driver.runUntil(() -> result.get() != null, 500);
        assertNull(result.get());

        // Once row 1 is ticked, start answers. Row 2, the only row left unticked, is the one that
        // turns ad_push_enable to "0" here, while row 3 keeps night_push_enable at "1".
        driver.tap("chk_agreement_1");
        driver.tap("btn_start");
        assertTrue(driver.runUntil(() -> result.get() != null, WAIT));
        JSONObject options = result.get().getData().getJSONObject("push_options");
        assertEquals("0", options.getString("ad_push_enable"));
        assertEquals("1", options.getString("night_push_enable"));
    }

    /** Closing the agreement answers USER_CANCELED; a type out of 1..6 or a missing URL answers INVALID_PARAMETER and shows nothing. */
    @Test
    public void showAgreementClosedOrMisusedAnswersItsError() throws Exception {
        NcResult closed = call(cb -> {
            NcPlatformSdk.showAgreement(driver.activity(), 5, URLS, cb);
            // The tap happens inside the call lambda, right after the dialog is shown, so the
            // close is what answers the callback.
            driver.tap("btn_agreement_close");
        });
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), closed.getError().getInt("error"));
        assertEquals(NcDomain.NcPlatformSdk_ShowAgreement.getCode(), closed.getError().getInt("domain"));
        assertTrue(driver.runUntil(() -> driver.dialog() == null, WAIT));

        // Both misuses are refused before any dialog opens, which the null dialog check afterwards
        // confirms.
        NcResult badType = call(cb -> NcPlatformSdk.showAgreement(driver.activity(), 7, URLS, cb));
        NcResult noPrivacy = call(cb -> NcPlatformSdk.showAgreement(driver.activity(), 1, Map.of("terms_url", "http://127.0.0.1/t"), cb));
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), badType.getError().getInt("error"));
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), noPrivacy.getError().getInt("error"));
        assertNull(driver.dialog());
    }

    /**
     * showMaintenanceInfo shows the server's maintenance notice; confirming answers its data and
     * opens the landing page. With the service open it answers at once, showing nothing.
     */
    @Test
    public void showMaintenanceInfoShowsTheNotice() throws Exception {
        // The maintenance call fetches from the configuration server, so that server must be the
        // test server.
        assertEquals(server.getBaseUrl(), NcConfiguration.getConfigurationServerUrl());
        // Status 2 makes the notice show. Status 1, set later, is answered straight away.
        server.setServiceStatus(2);
        server.setMaintenanceMessage("Back at ten");
        AtomicReference<NcResult> result = new AtomicReference<>();

        NcConfiguration.showMaintenanceInfo(driver.activity(), VERSION, "en_US", result::set);
        assertTrue(driver.runUntil(() -> driver.dialogShows("Back at ten"), WAIT));
        assertTrue(driver.dialogShows(com.sybenex.authenticator.R.string.ncmop_common_maintenance));
        // The notice is on screen but nothing has been answered yet; the answer waits for the
        // positive button.
        assertNull(result.get());
        ((AlertDialog) driver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(driver.runUntil(() -> result.get() != null, WAIT));
        assertEquals(2, result.get().getData().getInt("service_status"));
        assertTrue(driver.runUntil(() -> driver.outside() != null, WAIT));
        // Confirming also starts an outside intent for the server's /web/store landing page.
        assertEquals(server.getBaseUrl() + "/web/store", driver.outside().getDataString());

        server.setServiceStatus(1);
        // With status 1 the call helper's wait is enough, since no dialog needs a tap.
        NcResult open = call(cb -> NcConfiguration.showMaintenanceInfo(driver.activity(), VERSION, "en_US", cb));
        assertEquals(1, open.getData().getInt("service_status"));
    }

    /** showGoodReviews: the stars touched, the type picked and the text typed come back on Done. */
    @Test
    public void showGoodReviewsAnswersTheRatingTypeAndText() throws Exception {
        AtomicReference<NcResult> result = new AtomicReference<>();
        NcExtra.showGoodReviews(driver.activity(), result::set);
        assertTrue(driver.runUntil(() -> driver.dialogHas("ncmop_rating_view"), WAIT));

        Dialog reviews = driver.dialog();
        RatingView stars = reviews.findViewById(id("ncmop_rating_view"));
        // A touch at the rightmost pixel gives the full five stars. A touch at x = 1, further
        // down, gives one star.
        touch(stars, stars.getWidth() - 1);
        ((EditText) reviews.findViewById(id("ncmop_feedback_content"))).setText("Fun");
        // The feedback type opens an AlertDialog list. Position 1 is answered as type 2.
        driver.tap("ncmop_feedback_type");
        assertTrue(driver.runUntil(() -> driver.dialog() instanceof AlertDialog, WAIT));
        ((AlertDialog) driver.dialog()).getListView().performItemClick(null, 1, 1);
        // The type list has to close first. reviews is kept in a local because driver.dialog()
        // pointed at the list meanwhile.
        assertTrue(driver.runUntil(() -> driver.dialog() == null, WAIT));
        reviews.findViewById(id("ncmop_done")).performClick();

        assertTrue(driver.runUntil(() -> result.get() != null, WAIT));
        assertEquals(5, result.get().getData().getInt("score"));
        assertEquals(2, result.get().getData().getInt("type"));
        assertEquals("Fun", result.get().getData().getString("content"));
        assertTrue(driver.runUntil(() -> driver.dialog() == null, WAIT));
    }

    /** Closing the good-reviews dialog answers USER_CANCELED; a low rating is answered like any other. */
    @Test
    public void showGoodReviewsClosedAnswersUserCanceled() throws Exception {
        AtomicReference<NcResult> closed = new AtomicReference<>();
        NcExtra.showGoodReviews(driver.activity(), closed::set);
        assertTrue(driver.runUntil(() -> driver.dialogHas("ncmop_close"), WAIT));
        driver.tap("ncmop_close");
        assertTrue(driver.runUntil(() -> closed.get() != null, WAIT));
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), closed.get().getError().getInt("error"));
        assertEquals(NcDomain.NcExtra_ShowGoodReviews.getCode(), closed.get().getError().getInt("domain"));

        AtomicReference<NcResult> low = new AtomicReference<>();
        NcExtra.showGoodReviews(driver.activity(), low::set);
        assertTrue(driver.runUntil(() -> driver.dialogHas("ncmop_done"), WAIT));
        // x = 1 sits at the left edge of the stars, which gives the lowest score, 1.
        touch(driver.dialog().findViewById(id("ncmop_rating_view")), 1);
        driver.tap("ncmop_done");
        assertTrue(driver.runUntil(() -> low.get() != null, WAIT));
        assertEquals(1, low.get().getData().getInt("score"));
    }

    /**
     * This resolves an app view id from its resource name at run time, so tests can refer to views
     * by the names the layouts use.
     */
    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** A finger on the view at x, then the view drawn again, as the screen would. */
    private static void touch(View view, float x) {
        // A width of 0 would mean the view was never laid out, and x would then hit no star.
        assertTrue(view.getWidth() > 0);
        // The arguments are downTime, eventTime, action, x, y and metaState. Only ACTION_DOWN is
        // sent, at y = 1.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0);
        view.dispatchTouchEvent(down);
        // The event is not used after dispatch, so it is returned to the pool.
        down.recycle();
        view.draw(new Canvas());
    }
}
