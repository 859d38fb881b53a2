package com.sybenex.authenticator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.sybenex.android.mop.NcConfiguration;
import com.sybenex.authenticator.ui.activity.HomeActivity;
import com.sybenex.authenticator.ui.activity.RegistrationAgreementActivity;
import com.sybenex.authenticator.ui.activity.RegistrationCompletionActivity;
import com.sybenex.authenticator.ui.activity.RegistrationIdentificationActivity;
import com.sybenex.authenticator.ui.activity.RegistrationLoginActivity;
import com.sybenex.authenticator.ui.activity.RegistrationStartActivity;
import com.sybenex.android.mop.simpleauth.ui.NcSimpleAuthWebActivity;
import com.sybenex.fido.client.FidoAuthActivity;
import com.sybenex.authenticator.ui.activity.SplashActivity;
import com.sybenex.fido.uaf.crypto.Base64url;
import com.sybenex.fido.uaf.operation.AttestationCertificate;
import com.sybenex.standin.StandInServer;
import com.sybenex.standin.keystore.AndroidKeyStoreStandIn;

import io.realm.Realm;
import io.realm.RealmObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.net.HttpURLConnection;
import java.net.URL;
import java.io.PrintStream;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

/**
 * Runs the app under Robolectric as a person would meet it, against the stand-in server: it starts
 * the launcher activity, lets the main looper and the network run, follows the activities the app
 * starts, and prints what each screen and dialog shows.
 */
public class AppDriver {

    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    public final StandInServer server;
    private final PrintStream out;
    private Activity activity;
    private Dialog reported;
    /** The activities started and not yet gone, the one on screen last. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** For each, the intent that started it for a result, or null. */
    private final List<Intent> forResult = new ArrayList<>();
    /** The last activity outside the app that the app started, and what the next one answers. */
    private Intent outside;
    private UnaryOperator<Intent> nextOutsideAnswer;
    private int nextOutsideCode = Activity.RESULT_OK;
    private ShadowActivity.IntentSenderRequest answeredSender;
    /** What the person answers the next permission request: grant (true), deny (false), or as is. */
    private Boolean permissionAnswer;

    public AppDriver(int port, PrintStream out) throws IOException {
        server = new StandInServer(port);
        server.setEcho(out == System.out);
        server.start();
        this.out = out;
        NcConfiguration.setConfigurationServerUrl(server.getBaseUrl());
        // The device's Android key store, which Robolectric lacks: a plain in-memory stand-in.
        Security.removeProvider(AndroidKeyStoreStandIn.NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
        // The package's signing certificate, which a device gives every installed app (the FIDO
        // client's facet id is its hash); the FIDO client's own fixed certificate stands in for it.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(Base64url.decode(AttestationCertificate.base64DERCert))};
        // The app's database starts empty, as on a fresh install: the in-memory Realm stand-in
        // lives as long as the process, past the test that filled it.
        Realm.getDefaultInstance().where(RealmObject.class).findAll().deleteAllFromRealm();
    }

    public void stop() {
        server.stop();
    }

    /** The device's fingerprint sensor, and whether a finger is enrolled on it. */
    public static void fingerprint(boolean hardware, boolean enrolled) {
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(hardware);
        sensor.setHasEnrolledFingerprints(enrolled);
    }

    public AppDriver launch() {
        stack.clear();
        forResult.clear();
        start(SplashActivity.class, null, false);
        return this;
    }

    /** Starts a plain activity of its own, as an app that embeds the SDK shows its screen. */
    public AppDriver host() {
        stack.clear();
        forResult.clear();
        start(Activity.class, null, false);
        return this;
    }

    public Activity activity() {
        return activity;
    }

    /** Recreates the screen on top, as a rotation does, and shows the new one. */
    public void recreate() {
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        top.recreate();
        show(top.get());
    }

    /** The dialog on screen, or null. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Runs the app until the condition holds or the time is up; says whether it holds. */
    public boolean runUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            follow();
            Dialog dialog = dialog();
            if (dialog != null && dialog != reported) {
                reported = dialog;
                out.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    public boolean dialogShows(String text) {
        Dialog dialog = dialog();
        return dialog != null && texts(dialog.getWindow().getDecorView()).contains(text);
    }

    public boolean dialogShows(int stringId) {
        Dialog dialog = dialog();
        return dialog != null && texts(dialog.getWindow().getDecorView()).contains(activity.getString(stringId));
    }

    /** Taps the view of this id name in the dialog on screen. */
    public void tap(String idName) {
        Dialog dialog = dialog();
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        out.println("  tap: " + idName);
        press(dialog.findViewById(id));
    }

    /** A tap: a view that takes no clicks now (not clickable or disabled) ignores it. */
    private static void press(View view) {
        if (view.isClickable() && view.isEnabled()) {
            view.performClick();
        }
    }

    /**
     * Starts what the app asked to start, drops what finished, hands results back to the activity
     * that asked for them and resumes the one that comes back on screen.
     */
    /** The URL the web view on screen loaded last. */
    public String page() {
        return shadowOf(findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl();
    }

    /** Whether a view of this id name is in the dialog on screen. */
    public boolean dialogHas(String idName) {
        return dialog() != null && dialog().findViewById(id(idName)) != null;
    }

    /** Launches the app and closes the launch's campaign, and the permission notice if it shows. */
    public void launchToHome(boolean permissionNotice, long millis) throws InterruptedException {
        launch();
        check(runUntil(() -> dialogHas("ncmop_campaign_close"), millis), "campaign");
        tap("ncmop_campaign_close");
        if (permissionNotice) {
            check(runUntil(() -> dialogHas("layout_permission_agreement_confirm"), millis), "permission notice");
            tap("layout_permission_agreement_confirm");
        }
        check(runUntil(() -> activity instanceof HomeActivity, millis), "home");
    }

    /** Runs the app until this screen is on top; fails if it doesn't come. */
    public void on(Class<? extends Activity> screen, long millis) throws InterruptedException {
        check(runUntil(() -> screen.isInstance(activity), millis), screen.getSimpleName() + " (on " + activity.getClass().getSimpleName() + ")");
    }

    /** From home, through the start screen and the agreements, to the login screen. */
    public void toLogin(long millis) throws InterruptedException {
        tapScreen("btn_home_add_account");
        on(RegistrationStartActivity.class, millis);
        tapScreen("btn_add_account");
        on(RegistrationAgreementActivity.class, millis);
        tapScreen("chk_agreement_all");
        tapScreen("btn_next");
        on(RegistrationLoginActivity.class, millis);
    }

    /**
     * From home, registers an account of the app's own login (made at the first sign-in, password
     * "pw"), with the SMS code and the finger, and comes back home; returns its user id.
     */
    public String registerOwnAccount(String loginName, long millis) throws Exception {
        toLogin(millis);
        tapScreen("login_plaync_btn");
        on(NcSimpleAuthWebActivity.class, millis);
        usePage(page().replace("/login/signin?", "/login/signin/submit?login_name="
                + java.net.URLEncoder.encode(loginName, "UTF-8") + "&password=pw&"));
        on(RegistrationIdentificationActivity.class, millis);
        // The code is typed once the app has the send's answer (its progress closes), which
        // carries the SMS session the code is checked against.
        check(runUntil(() -> server.lastSmsCode() != null && dialog() == null, millis), "SMS code");
        type("edit_sms_code", server.lastSmsCode());
        tapScreen("btn_confirm");
        on(FidoAuthActivity.class, millis);
        touchSensor();
        on(RegistrationCompletionActivity.class, millis);
        check(runUntil(() -> dialogHas("ncmop_campaign_close"), millis), "registration campaign");
        tap("ncmop_campaign_close");
        tapScreen("btn_confirm");
        on(HomeActivity.class, millis);
        return server.userIdFor(loginName);
    }

    private static void check(boolean held, String what) {
        if (!held) {
            throw new AssertionError("no " + what);
        }
    }

    /** Taps the view of this id name on the screen. */
    public void tapScreen(String idName) {
        out.println("  tap: " + idName);
        press(activity.findViewById(id(idName)));
    }

    /** Types into the text field of this id name on the screen. */
    public void type(String idName, String text) {
        out.println("  type: " + idName);
        ((TextView) activity.findViewById(id(idName))).setText(text);
    }

    /** Lays a finger on the sensor for the fingerprint prompt on screen. */
    public void touchSensor() {
        out.println("  finger on the sensor");
        ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        sensor.authenticationSucceeds();
    }

    /**
     * What a page that the screen's web view shows does when a person uses it: the stand-in page
     * at this address answers with a redirect, which the web view's client gets.
     */
    public void usePage(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        String target = connection.getHeaderField("Location");
        connection.disconnect();
        WebView web = findWebView(activity.getWindow().getDecorView());
        out.println("  page goes to " + target);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, target);
    }

    /** What the page on screen (in the dialog on screen, if it shows one) does when a person
     * follows a link to this address. */
    public void openUrl(String url) {
        WebView web = dialog() != null ? findWebView(dialog().getWindow().getDecorView()) : null;
        web = web != null ? web : findWebView(activity.getWindow().getDecorView());
        out.println("  page goes to " + url);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    /** The last activity outside the app that the app started (a browser, a gallery), or null. */
    public Intent outside() {
        return outside;
    }

    /** The result data the next outside activity started for a result answers with, RESULT_OK. */
    public void answerNextOutside(Intent data) {
        answerNextOutside(Activity.RESULT_OK, data);
    }

    /** The result the next outside activity started for a result answers with, e.g. a cancel. */
    public void answerNextOutside(int resultCode, Intent data) {
        nextOutsideCode = resultCode;
        nextOutsideAnswer = started -> data;
    }

    /** What the next outside activity started for a result does with its intent (a camera writes
     * its picture), and the result data it answers with, RESULT_OK. */
    public void answerNextOutside(UnaryOperator<Intent> answer) {
        nextOutsideAnswer = answer;
    }

    /** How the person answers the app's next permission request: granting or denying them all. */
    public void answerPermissions(boolean grant) {
        permissionAnswer = grant;
    }

    /**
     * A picture in the device's gallery: the file is written to the app's files dir, and the
     * gallery's provider (authority "media") gives its path in the "_data" column and opens it, and
     * the content resolver gives its bytes.
     */
    public static Uri galleryPicture(String name, byte[] bytes) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), bytes);
        Robolectric.setupContentProvider(Gallery.class, "media");
        Uri uri = Uri.parse("content://media/external/images/media/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** The gallery stand-in: each content://media/.../{name} is the file {name} in the files dir. */
    public static class Gallery extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{new File(getContext().getFilesDir(), uri.getLastPathSegment()).getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private int id(String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private void follow() {
        ShadowActivity shadow = shadowOf(activity);
        Intent next = shadow.peekNextStartedActivity();
        // Robolectric keeps one list of started intents for all activities; one started while the
        // activity on top finishes comes from the one beneath, so it waits until that is on top.
        if (next != null && next.getComponent() == null && !activity.isFinishing()) {
            // An activity outside the app (a sign-in service, a browser, the system's permission
            // screen): taken as shown and done at once; asked for a result, directly or through a
            // pending intent, it answers OK with an empty intent, or as the test told.
            shadow.getNextStartedActivity();
            outside = next;
            boolean forResult = takeForResult(shadow, next);
            ShadowActivity.IntentSenderRequest sender = shadow.getLastIntentSenderRequest();
            if (!forResult && (sender == null || sender == answeredSender)) {
                return;
            }
            int code = Activity.RESULT_OK;
            Intent answer;
            if (REQUEST_PERMISSIONS.equals(next.getAction())) {
                answer = permissionsAnswer(next);
            } else {
                code = nextOutsideCode;
                answer = nextOutsideAnswer != null ? nextOutsideAnswer.apply(next) : new Intent();
                nextOutsideAnswer = null;
                nextOutsideCode = Activity.RESULT_OK;
            }
            if (forResult) {
                shadow.receiveResult(next, code, answer);
            } else {
                answeredSender = sender;
                shadow.callOnActivityResult(sender.requestCode, code, answer);
            }
            return;
        }
        if (next != null && next.getComponent() != null) {
            boolean asked = takeForResult(shadow, next);
            if (shadow.peekNextStartedActivity() == next) {
                shadow.getNextStartedActivity();
            }
            if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                for (ActivityController<? extends Activity> gone : stack) {
                    gone.get().finish();
                }
            }
            try {
                start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next, asked);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        boolean topGone = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity each = stack.get(i).get();
            if (!each.isFinishing()) {
                continue;
            }
            ActivityController<? extends Activity> gone = stack.remove(i);
            Intent request = forResult.remove(i);
            if (i == stack.size()) {
                topGone = true;
                gone.pause();
                if (request != null && i > 0) {
                    shadowOf(stack.get(i - 1).get()).receiveResult(request, shadowOf(each).getResultCode(), shadowOf(each).getResultIntent());
                }
            }
            gone.stop().destroy();
        }
        if (topGone && !stack.isEmpty()) {
            stack.get(stack.size() - 1).resume();
            show(stack.get(stack.size() - 1).get());
        }
    }

    /**
     * Takes the intent off the list of those started for a result, where Robolectric lists a plain
     * start too (request code -1); says whether it was really started for a result.
     */
    private static boolean takeForResult(ShadowActivity shadow, Intent next) {
        ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
        if (request == null || request.intent != next) {
            return false;
        }
        shadow.getNextStartedActivityForResult();
        return request.requestCode >= 0;
    }

    /**
     * The system's permission screen: the person grants the permissions asked or denies them (they
     * stay as they were) as answerPermissions told, and it answers with what each now is.
     */
    private Intent permissionsAnswer(Intent request) {
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        Application app = RuntimeEnvironment.getApplication();
        if (permissionAnswer != null) {
            out.println("  permissions " + (permissionAnswer ? "granted: " : "denied: ") + String.join(", ", names));
            if (permissionAnswer) {
                shadowOf(app).grantPermissions(names);
            }
            permissionAnswer = null;
        }
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = app.checkSelfPermission(names[i]);
        }
        return new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
    }

    private void start(Class<? extends Activity> cls, Intent intent, boolean asked) {
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        stack.add(controller);
        forResult.add(asked ? intent : null);
        show(controller.get());
    }

    private void show(Activity shown) {
        activity = shown;
        out.println("screen: " + shown.getClass().getSimpleName() + ": " + texts(shown.getWindow().getDecorView()));
    }

    private static String texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof WebView && ((WebView) view).getUrl() != null) {
            texts.add("page " + ((WebView) view).getUrl());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
