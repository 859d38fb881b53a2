package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sybenex.android.mop.internal.LoginItemView;
import com.sybenex.android.mop.internal.SimpleLoginListViewItem;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's login dialogs as an app shows them: showLogin's choice of logins, and
 * showSimpleLogin's list of the users saved on this device.
 */
public class LoginDialogTest extends SdkTest {

    private static final List<String> TYPES = Arrays.asList("twitter", "guest", "plaync");

    // ---- the login dialog ----

    private DialogFragment loginDialog() {
        return (DialogFragment) driver.activity().getFragmentManager().findFragmentByTag(NcLoginDialogFragment.NC_DIALOG_FRAGMENT_KEY);
    }

    private boolean loginDialogShows() {
        DialogFragment dialog = loginDialog();
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    private static List<View> find(Dialog dialog, Class<?> type) {
        List<View> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), type, found);
        return found;
    }

    /** The providers of the login dialog's items, in the order shown. */
    private List<String> items() {
        List<String> names = new ArrayList<>();
        for (View item : find(loginDialog().getDialog(), LoginItemView.class)) {
            names.add(((LoginItemView) item).getProviderName());
        }
        return names;
    }

    private void tapItem(String providerName) {
        for (View item : find(loginDialog().getDialog(), LoginItemView.class)) {
            if (providerName.equals(((LoginItemView) item).getProviderName())) {
                ((LoginItemView) item).getLayout().performClick();
                return;
            }
        }
        throw new AssertionError("no item " + providerName);
    }

    private AtomicReference<NcResult> showLogin(boolean handleable) throws InterruptedException {
        AtomicReference<NcResult> result = begin(cb -> NcAuth.showLogin(driver.activity(), TYPES, true, handleable, cb));
        assertTrue(driver.runUntil(this::loginDialogShows, WAIT));
        return result;
    }

    /** Signs in on the SDK's login page that the item opened. */
    private void signInOnPage(String loginName) throws Exception {
        driver.usePage(sdkPage().replace("/login/signin?", "/login/signin/submit?login_name="
                + java.net.URLEncoder.encode(loginName, "UTF-8") + "&password=pw&"));
    }

    private void back(Dialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** showLogin shows an item per login type, plaync and guest first; the guest item logs in and closes it. */
    @Test
    public void showLoginShowsItsItemsAndTheGuestItemLogsIn() throws Exception {
        AtomicReference<NcResult> result = showLogin(true);
        assertEquals(Arrays.asList("plaync", "Guest", "Twitter"), items());

        tapItem("Guest");

        assertTrue(await(result).isSucceed());
        assertEquals("guest", NcAuth.getLastLoggedInAuthProviderCode());
        assertTrue(driver.runUntil(() -> !loginDialogShows(), WAIT));
    }

    /** The plaync item opens the SDK's login page, whose sign-in logs in. */
    @Test
    public void playncItemLogsInOnTheSdksLoginPage() throws Exception {
        String userId = server.createUser("dan@example.com", "pw");
        AtomicReference<NcResult> result = showLogin(true);

        tapItem("plaync");
        signInOnPage("dan@example.com");

        assertTrue(await(result).isSucceed());
        assertEquals(userId, NcUser.getUserId());
        assertTrue(driver.runUntil(() -> !loginDialogShows(), WAIT));
    }

    /** The Twitter item opens the third-party page, whose sign-in logs in as that account. */
    @Test
    public void twitterItemLogsInOnTheThirdPartyPage() throws Exception {
        AtomicReference<NcResult> result = showLogin(true);

        tapItem("Twitter");
        driver.usePage(sdkPage().replace("/login/authntoken?", "/login/authntoken/submit?account=tia%40twitter.example&"));

        NcResult login = await(result);
        assertTrue(login.isSucceed());
        assertEquals("tia@twitter.example", login.getData().getString("login_name"));
        assertEquals("twitter", NcAuth.getLastLoggedInAuthProviderCode());
    }

    /** Closing the dialog, by its button or by Back, gives USER_CANCELED. */
    @Test
    public void closingTheLoginDialogCancels() throws Exception {
        AtomicReference<NcResult> closed = showLogin(true);
        find(loginDialog().getDialog(), View.class).stream()
                .filter(v -> v.getId() == app.getResources().getIdentifier("ncmop_btn_close", "id", app.getPackageName()))
                .findFirst().get().performClick();
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), await(closed).getError().getInt("error"));
        assertTrue(driver.runUntil(() -> !loginDialogShows(), WAIT));

        AtomicReference<NcResult> backed = showLogin(true);
        back(loginDialog().getDialog());
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), await(backed).getError().getInt("error"));
        assertNull(NcAuth.getCurrentSession());
    }

    /**
     * Unhandled (handleable false), a failed login shows the fail view and the dialog stays for
     * another choice; handled, the error goes to the app and the dialog closes.
     */
    @Test
    public void failedLoginShowsTheFailViewUnlessTheAppHandlesIt() throws Exception {
        String userId = server.createUser("doris@example.com", "pw");
        server.setLoginError(userId, 3766);

        AtomicReference<NcResult> unhandled = showLogin(false);
        tapItem("plaync");
        signInOnPage("doris@example.com");
        String failure = app.getString(com.sybenex.authenticator.R.string.ncmop_dormant_user, 3766);
        assertTrue(driver.runUntil(() -> driver.dialogShows(failure), WAIT));
        assertNull(unhandled.get());
        assertTrue(loginDialogShows());
        driver.dialog().dismiss();
        tapItem("Guest");
        assertTrue(await(unhandled).isSucceed());

        AtomicReference<NcResult> handled = showLogin(true);
        tapItem("plaync");
        signInOnPage("doris@example.com");
        assertEquals(3766, await(handled).getError().getInt("error"));
        assertTrue(driver.runUntil(() -> !loginDialogShows(), WAIT));
    }

    // ---- the simple login dialog ----

    private DialogFragment simpleDialog() {
        return (DialogFragment) driver.activity().getFragmentManager().findFragmentByTag(NcSimpleLoginDialogFragment.NC_SIMPLE_LOGIN_DIALOG_FRAGMENT_KEY);
    }

    private boolean simpleDialogShows() {
        DialogFragment dialog = simpleDialog();
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
    }

    private ListView simpleList() {
        return (ListView) find(simpleDialog().getDialog(), ListView.class).get(0);
    }

    /** The user ids of the simple dialog's rows, in the order shown. */
    private List<String> rows() {
        List<String> ids = new ArrayList<>();
        ListAdapter adapter = simpleList().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof SimpleLoginListViewItem) {
                ids.add(((SimpleLoginListViewItem) adapter.getItem(i)).getUserId());
            }
        }
        return ids;
    }

    /** Taps the row of this user, as drawn by the list's adapter. */
    private void tapRow(String userId) {
        ListView list = simpleList();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof SimpleLoginListViewItem && userId.equals(((SimpleLoginListViewItem) item).getUserId())) {
                adapter.getView(i, null, list).findViewById(id("layout_simple_login_item")).performClick();
                return;
            }
        }
        throw new AssertionError("no row of " + userId);
    }

    private void tapAddAccount() {
        ListView list = simpleList();
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        footer.findViewById(id("layout_simple_login_add_account")).performClick();
    }

    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    private AtomicReference<NcResult> showSimpleLogin() {
        return begin(cb -> NcAuth.showSimpleLogin(driver.activity(), TYPES, true, true, cb));
    }

    /** Through showSimpleLogin's dialogs, signs in a new user on the SDK's login page; gives its id. */
    private String addUser(String loginName) throws Exception {
        String userId = server.createUser(loginName, "pw");
        AtomicReference<NcResult> result = showSimpleLogin();
        assertTrue(driver.runUntil(() -> simpleDialogShows() || loginDialogShows(), WAIT));
        if (simpleDialogShows()) {
            tapAddAccount();
            assertTrue(driver.runUntil(this::loginDialogShows, WAIT));
        }
        tapItem("plaync");
        signInOnPage(loginName);
        assertOk(await(result));
        assertTrue(driver.runUntil(() -> !(driver.activity() instanceof NcActivity), WAIT));
        return userId;
    }

    private static String savedSession(String userId) {
        JSONObject user = NcPreference.getUser(userId);
        assertNotNull(user);
        return user.optString("session");
    }

    /**
     * With no user saved, showSimpleLogin shows the login dialog, whose login saves the user;
     * then it lists the saved users (the newest first), "add account" leads to the login dialog,
     * and an item logs in as its user with the session saved for it.
     */
    @Test
    public void simpleLoginListsTheSavedUsersAndAnItemLogsIn() throws Exception {
        String ann = addUser("ann@example.com");
        String bob = addUser("bob@example.com");
        assertEquals(bob, NcUser.getUserId());

        AtomicReference<NcResult> result = showSimpleLogin();
        assertTrue(driver.runUntil(this::simpleDialogShows, WAIT));
        assertEquals(Arrays.asList(bob, ann), rows());
        tapRow(ann);

        NcResult login = await(result);
        assertTrue(login.isSucceed());
        assertEquals("ann@example.com", login.getData().getString("login_name"));
        assertEquals(ann, NcUser.getUserId());
        assertEquals(savedSession(ann), NcAuth.getCurrentSession().optString("session"));
        assertTrue(driver.runUntil(() -> !simpleDialogShows(), WAIT));
    }

    /** A saved session that has expired is refreshed when its item is tapped, and saved anew. */
    @Test
    public void expiredSavedSessionIsRefreshedOnItsItem() throws Exception {
        String ann = addUser("ann@example.com");
        String old = savedSession(ann);
        addUser("bob@example.com");
        server.expireSession(old);

        AtomicReference<NcResult> result = showSimpleLogin();
        assertTrue(driver.runUntil(this::simpleDialogShows, WAIT));
        tapRow(ann);

        assertOk(await(result));
        assertEquals(ann, NcUser.getUserId());
        assertFalse(old.equals(savedSession(ann)));
        assertTrue(server.isSessionActive(savedSession(ann)));
        assertEquals(savedSession(ann), NcAuth.getCurrentSession().optString("session"));
    }

    /** A saved session the server forgot fails its item with that error and drops the user. */
    @Test
    public void forgottenSavedSessionDropsItsUser() throws Exception {
        String ann = addUser("ann@example.com");
        String bob = addUser("bob@example.com");
        server.endSession(savedSession(ann));

        AtomicReference<NcResult> result = showSimpleLogin();
        assertTrue(driver.runUntil(this::simpleDialogShows, WAIT));
        tapRow(ann);

        assertEquals(3101, await(result).getError().getInt("error"));
        assertNull(NcPreference.getUser(ann));
        assertEquals(bob, NcUser.getUserId());
    }

    /** Unhandled, a saved session the server forgot still drops its user when Back closed the dialog first. */
    @Test
    public void backBeforeTheItemAnswersCancelsAndDropsItsUser() throws Exception {
        String ann = addUser("ann@example.com");
        addUser("bob@example.com");
        server.endSession(savedSession(ann));

        AtomicReference<NcResult> result = begin(cb -> NcAuth.showSimpleLogin(driver.activity(), TYPES, true, false, cb));
        assertTrue(driver.runUntil(this::simpleDialogShows, WAIT));
        tapRow(ann);
        back(simpleDialog().getDialog());

        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), await(result).getError().getInt("error"));
        assertTrue(driver.runUntil(() -> NcPreference.getUser(ann) == null, WAIT));
    }

    /** At most ten users are saved: the eleventh login drops the one unused longest. */
    @Test
    public void atMostTenUsersAreSaved() throws Exception {
        List<String> users = new ArrayList<>();
        for (int i = 0; i < 11; i++) {
            users.add(addUser("user" + i + "@example.com"));
        }

        assertEquals(10, NcPreference.getUserList().size());
        assertNull(NcPreference.getUser(users.get(0)));
        AtomicReference<NcResult> result = showSimpleLogin();
        assertTrue(driver.runUntil(this::simpleDialogShows, WAIT));
        assertEquals(10, rows().size());
        assertFalse(rows().contains(users.get(0)));
        back(simpleDialog().getDialog());
        await(result);
    }

    /** Closing the simple dialog, by its button or by Back, gives USER_CANCELED. */
    @Test
    public void closingTheSimpleDialogCancels() throws Exception {
        addUser("ann@example.com");

        AtomicReference<NcResult> closed = showSimpleLogin();
        assertTrue(driver.runUntil(this::simpleDialogShows, WAIT));
        simpleDialog().getDialog().findViewById(id("simple_login_btn_close")).performClick();
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), await(closed).getError().getInt("error"));

        AtomicReference<NcResult> backed = showSimpleLogin();
        assertTrue(driver.runUntil(this::simpleDialogShows, WAIT));
        back(simpleDialog().getDialog());
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), await(backed).getError().getInt("error"));
    }
}
