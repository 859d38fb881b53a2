/*
 * Runs the FIDO client end to end in Robolectric. request builds an RP reply's request list;
 * launch passes it to FidoAuthLauncher from a plain host activity and rebuilds the
 * FidoAuthActivity that the launcher started; run supplies the fingerprint and checks that the
 * result succeeded. Returned assertions are parsed as little-endian TLV with item and value, and
 * their signatures are verified with SHA256withECDSA against the public key taken from
 * registration. In the first test, order matters: Auth and Dereg act on the key that Reg created.
 */
package com.sybenex.fido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import com.google.gson.Gson;
import com.sybenex.authenticator.AppDriver;
import com.sybenex.authenticator.common.RequestReplyData;
import com.sybenex.authenticator.utils.FidoAuthLauncher;
import com.sybenex.fido.client.FidoAuthActivity;
import com.sybenex.fido.uaf.crypto.Base64url;
import com.sybenex.fido.uaf.crypto.FidoKeystoreAndroidM;
import com.sybenex.fido.uaf.model.UafRequestData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.OutputStream;
import java.io.PrintStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The FIDO client's Reg, Auth and Dereg, each started through FidoAuthLauncher as the app does,
 * with the finger put on the sensor; the assertions are checked as a UAF server would.
 */
@RunWith(RobolectricTestRunner.class)
public class FidoClientTest {

    /**
     * Username put into every request; hasKey checks the keystore under the same name.
     */
    private static final String USER = "user1";
    /**
     * Plain activity that launches FidoAuthActivity for result. launch uses it, so it must be set
     * first.
     */
    private Activity host;

    @Test
    public void regThenAuthSignWithTheRegisteredKeyAndDeregRemovesIt() throws Exception {
        // The driver's output goes to a null stream; stop in finally runs even when an assertion
        // fails.
        AppDriver driver = new AppDriver(0, new PrintStream(OutputStream.nullOutputStream()));
        try {
            AppDriver.fingerprint(true, true);
            host = Robolectric.buildActivity(Activity.class).setup().get();

            // The registration assertion's item tagged 0x3E03 (krd) holds a nested 0x2E0C item
            // whose value is an X.509-encoded EC public key.
            byte[] reg = assertion(run(request("Reg", "regChallenge")), "regChallenge");
            byte[] krd = item(reg, 0x3E03);
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(value(item(krd, 0x2E0C))));
            // The 0x2E06 signature inside the 0x3E08 item must verify over the whole 0x3E03 item,
            // header included.
            assertTrue("self-attestation", verifies(key, krd, value(item(item(reg, 0x3E08), 0x2E06))));

            byte[] auth = assertion(run(request("Auth", "authChallenge")), "authChallenge");
            // Verified with the key from registration, which ties the Auth signature to the Reg
            // key.
            assertTrue("auth signature", verifies(key, item(auth, 0x3E04), value(item(auth, 0x2E06))));

            // Dereg answers with an empty array as its protocol message, and afterwards the
            // keystore has no key for USER.
            assertEquals("[]", new JSONObject(run(request("Dereg", "")).getStringExtra("message")).getString("uafProtocolMessage"));
            assertFalse(new FidoKeystoreAndroidM().hasKey(USER));

            // The launcher's error payload for an empty request list finishes the activity with an error.
            FidoAuthActivity failed = launch(new ArrayList<>());
            // An empty list still starts the activity, which finishes at once as cancelled with a
            // non-zero errorCode.
            assertTrue(failed.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
            assertTrue(shadowOf(failed).getResultIntent().getIntExtra("errorCode", 0) != 0);
        } finally {
            driver.stop();
        }
    }

    @Test
    public void intentWithoutExtrasFinishesWithAnErrorResult() throws Exception {
        AppDriver driver = new AppDriver(0, new PrintStream(OutputStream.nullOutputStream()));
        try {
            AppDriver.fingerprint(true, true);
            // The intent names only the component and carries no extras; the activity must finish
            // as cancelled during setup.
            Intent started = new Intent(RuntimeEnvironment.getApplication(), FidoAuthActivity.class);
            FidoAuthActivity fido = Robolectric.buildActivity(FidoAuthActivity.class, started).setup().get();
            assertTrue(fido.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(fido).getResultCode());
        } finally {
            driver.stop();
        }
    }

    /** The requests of an RP reply, as /regRequest, /authRequest or /deregRequest sends them. */
    private static ArrayList<UafRequestData> request(String op, String challenge) {
        // The reply is built by string concatenation, so op and challenge must not contain quotes.
        // statusCode and the single accepted aaid are fixed, and Gson maps the text to
        // RequestReplyData, of which only the request list is returned.
        return new Gson().fromJson("{\"statusCode\":1200,\"uafRequest\":[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\""
                + op + "\",\"appID\":\"\",\"serverData\":\"sd\"},\"challenge\":\"" + challenge + "\",\"username\":\"" + USER
                + "\",\"policy\":{\"accepted\":[[{\"aaid\":[\"0001#0000\"]}]]}}]}", RequestReplyData.class).getUafRequest();
    }

    private FidoAuthActivity launch(ArrayList<UafRequestData> requests) throws Exception {
        FidoAuthLauncher.INSTANCE.launchFidoAuth(host, USER, requests);
        // The intent the launcher started for result on host is replayed into a FidoAuthActivity,
        // and setup runs its lifecycle through resume.
        Intent started = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FidoAuthActivity.class, started).setup().get();
    }

    /** Launches, puts the finger on the sensor if the dialog asks for it, and returns the result. */
    private Intent run(ArrayList<UafRequestData> requests) throws Exception {
        FidoAuthActivity fido = launch(requests);
        // An activity that is already finishing did not ask for a finger, so the sensor step is
        // skipped.
        if (!fido.isFinishing()) {
            ShadowFingerprintManager sensor = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
            sensor.authenticationSucceeds();
            // Idling the main looper delivers the success callback and any posted work before the
            // result is read.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Activity.RESULT_OK, shadowOf(fido).getResultCode());
        // Defaults to -1, so a missing errorCode fails this check instead of passing as 0.
        assertEquals(0, shadowOf(fido).getResultIntent().getIntExtra("errorCode", -1));
        return shadowOf(fido).getResultIntent();
    }

    /** The response's assertion, after checking that its final challenge holds the challenge. */
    private static byte[] assertion(Intent result, String challenge) throws Exception {
        // uafProtocolMessage is itself a JSON array in a string; only its first response is
        // checked.
        JSONObject response = new JSONArray(new JSONObject(result.getStringExtra("message")).getString("uafProtocolMessage")).getJSONObject(0);
        // fcParams is base64url-encoded JSON, searched by plain substring for the exact challenge
        // field.
        assertTrue(new String(Base64url.decode(response.getString("fcParams"))).contains("\"challenge\":\"" + challenge + "\""));
        return Base64url.decode(response.getJSONArray("assertions").getJSONObject(0).getString("assertion"));
    }

    /** The whole TLV item (tag, length, value) of this tag among the items inside the given item. */
    private static byte[] item(byte[] outer, int tag) {
        // Starts at 4 to skip the outer item's own tag and length, then walks sibling items; i + 4
        // <= length stops before a partial header.
        for (int i = 4; i + 4 <= outer.length; ) {
            // Tag and length are two-byte little-endian values: bytes 0x03 then 0x3E read as tag
            // 0x3E03.
            int t = (outer[i] & 0xFF) | (outer[i + 1] & 0xFF) << 8, n = (outer[i + 2] & 0xFF) | (outer[i + 3] & 0xFF) << 8;
            if (t == tag) {
                // Returns the header plus the value. If a length runs past the end of outer,
                // copyOfRange pads with zeros instead of throwing.
                return Arrays.copyOfRange(outer, i, i + 4 + n);
            }
            i += 4 + n;
        }
        // A tag that is absent fails the test.
        throw new AssertionError("no TLV item " + Integer.toHexString(tag));
    }

    private static byte[] value(byte[] item) {
        // Drops the four-byte tag and length, leaving only the value.
        return Arrays.copyOfRange(item, 4, item.length);
    }

    private static boolean verifies(PublicKey key, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(data);
        // verify returns false for a signature that does not match; a malformed signature can
        // throw SignatureException instead.
        return verifier.verify(signature);
    }
}
