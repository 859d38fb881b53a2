package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's request path against the stand-in server: the configuration it reads, the JWT it
 * signs and the errors it hands back.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiGateTest {

    private StandInServer server;
    private KeyPair appKey;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0);
        server.start();
        // A new 2048-bit key for every test; the private key goes to the SDK as its encoded bytes
        // in unwrapped Base64, and the public half stays here for the signature check.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        appKey = generator.generateKeyPair();
        NcPlatformSdk.initialize(RuntimeEnvironment.getApplication(), "test-app",
                Base64.encodeToString(appKey.getPrivate().getEncoded(), Base64.NO_WRAP), "1.0.0");
        NcConfiguration.setConfigurationServerUrl(server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper, where Volley delivers, until the reference is set. */
    static <T> T await(AtomicReference<T> ref) throws InterruptedException {
        // At most 500 rounds of about 10 ms each, so roughly five seconds plus idle time; if the
        // reference is still null after that, the assertNotNull below fails with "no answer".
        for (int i = 0; i < 500 && ref.get() == null; i++) {
            // Runs the tasks queued on the main looper, which is where the callback that sets the
            // reference is run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no answer", ref.get());
        return ref.get();
    }

    private NcResult configure() throws InterruptedException {
        AtomicReference<NcResult> result = new AtomicReference<>();
        NcConfiguration.getConfiguration("1.0.0", null, result::set);
        return await(result);
    }

    @Test
    public void configurationIsDecryptedIntoTheEnvironment() throws Exception {
        NcResult result = configure();

        // If the call failed, the error JSON becomes the assertion message, so the cause shows up
        // in the test report.
        assertTrue(String.valueOf(result.getError()), result.isSucceed());
        assertEquals(server.getBaseUrl(), NcEnvironment.get().getApiUrl());
        assertEquals(server.getBaseUrl() + "/rp", result.getData().getString("rp_server_url"));
    }

    @Test
    public void requestCarriesSignedJwtWithParamsInRequestClaim() throws Exception {
        configure();
        AtomicReference<HttpResponse> response = new AtomicReference<>();
        JSONObject params = new JSONObject().put("user_id", "u1");
        new NcHttpRequest(1, "/logs/v1.0/test-app/logs", params, new NcAccessToken(NcAccessToken.Type.SESSION, "s1"),
                new BaseHttpRequest.Listener() {
                    @Override public void onResponse(HttpResponse r) { response.set(r); }
                    @Override public void onError(HttpResponse r) { response.set(r); }
                }).execute(MetaData.get());
        await(response);

        // The header looks like "JWT header.payload.signature"; the dot is escaped because split
        // takes a regex.
        String[] jwt = server.lastAuthorization().substring("JWT ".length()).split("\\.");
        JSONObject payload = new JSONObject(new String(Base64.decode(jwt[1], Base64.URL_SAFE)));
        assertEquals("test-app", payload.getString("iss"));
        assertEquals("s1", payload.getString("access_token"));
        assertEquals("u1", payload.getJSONObject("request").getString("user_id"));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(appKey.getPublic());
        // The signed input is the header and the payload joined by a dot, exactly as sent, and
        // SHA256withRSA with the test's public key must accept the third part.
        verifier.update((jwt[0] + "." + jwt[1]).getBytes());
        assertTrue(verifier.verify(Base64.decode(jwt[2], Base64.URL_SAFE)));
    }

    @Test
    public void serverErrorReachesTheCallbackAsThatError() throws Exception {
        server.failNext("/MobileAppConfigSdk/app/key", 13001, "not existed version");

        NcResult result = configure();

        assertTrue(result.hasError());
        assertEquals(13001, result.getError().getInt("error"));
        assertEquals("not existed version", result.getError().getString("message"));
        // Besides the server's code and message, the error names the domain of the call that
        // failed, here the configuration fetch.
        assertEquals(NcDomain.NcConfiguration_GetConfiguration.getCode(), result.getError().getInt("domain"));
    }
}
