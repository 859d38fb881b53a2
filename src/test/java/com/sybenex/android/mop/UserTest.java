package com.sybenex.android.mop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

/**
 * NcUser's calls as an app makes them: the user's ids, profile, associated accounts and accounts
 * in a game, and the game profile image kept by the server.
 */
public class UserTest extends SdkTest {


    /** Logs in on the third-party page of the provider as this account. */
    private void loginOnThirdPartyPage(String provider, String account) throws Exception {
        AtomicReference<NcResult> result = begin(cb -> NcAuth.loginViaAuthProviderCode(driver.activity(), provider, cb));
        driver.usePage(sdkPage().replace("/login/authntoken?", "/login/authntoken/submit?account="
                + java.net.URLEncoder.encode(account, "UTF-8") + "&"));
        assertOk(await(result));
    }

    /** getUserId and getGameAccountId give the logged-in user's ids, and nothing after logout. */
    @Test
    public void userIdsAreTheLoggedInUsers() throws Exception {
        String userId = login("ida@example.com");

        assertEquals(userId, NcUser.getUserId());
        assertEquals(server.gameAccountIdOf(userId), NcUser.getGameAccountId());
        call(NcAuth::logout);
        assertNull(NcUser.getUserId());
    }

    /** getMyProfile: the user's profile, or the server's 6411 while it has none. */
    @Test
    public void myProfileIsTheServersProfile() throws Exception {
        String userId = login("pam@example.com");
        assertEquals(6411, call(NcUser::getMyProfile).getError().getInt("error"));
        server.setUserProfile(userId, true);

        NcResult profile = call(NcUser::getMyProfile);

        assertOk(profile);
        assertEquals(userId, profile.getData().getString("user_id"));
        assertEquals("pam@example.com", profile.getData().getString("login_name"));
    }

    /** getAssociatedAccountInfo: the account's own login and its external accounts, by name. */
    @Test
    public void associatedAccountInfoListsTheAccounts() throws Exception {
        login("nora@example.com");
        NcResult own = call(NcUser::getAssociatedAccountInfo);
        assertOk(own);
        assertEquals("[{\"auth_provider_code\":\"plaync\",\"account_name\":\"nora\"}]", own.getData().getJSONArray("accounts").toString());

        call(NcAuth::logout);
        loginOnThirdPartyPage("twitter", "tess@twitter.example");
        NcResult external = call(NcUser::getAssociatedAccountInfo);
        assertOk(external);
        JSONObject account = external.getData().getJSONArray("accounts").getJSONObject(0);
        assertEquals("twitter", account.getString("auth_provider_code"));
        assertEquals("tess@twitter.example", account.getString("account_name"));
    }

    /**
     * getAssociatedAuthProviders lists the providers of the account's logins; given a provider
     * code it lists that one only if the account has it.
     */
    @Test
    public void associatedAuthProvidersAllOrOne() throws Exception {
        loginOnThirdPartyPage("line", "lin@line.example");

        assertEquals("[\"line\"]", call(NcUser::getAssociatedAuthProviders).getData().getJSONArray("auth_providers").toString());
        assertEquals("[\"line\"]", call(cb -> NcUser.getAssociatedAuthProviders("line", cb)).getData().getJSONArray("auth_providers").toString());
        assertEquals("[]", call(cb -> NcUser.getAssociatedAuthProviders("plaync", cb)).getData().getJSONArray("auth_providers").toString());
    }

    /** getAccountsByGameCode: the user's accounts in the game of that code. */
    @Test
    public void accountsByGameCodeAreTheUsersAccountsInThatGame() throws Exception {
        String userId = login("gus@example.com");
        String knight = server.addGameAccount(userId, "lineage", "Knight");
        server.addGameAccount(userId, "aion", "Mage");

        NcResult result = call(cb -> NcUser.getAccountsByGameCode("lineage", cb));

        assertOk(result);
        JSONArray accounts = result.getData().getJSONArray("accounts");
        assertEquals(1, accounts.length());
        assertEquals(knight, accounts.getJSONObject(0).getString("game_account_id"));
        assertEquals(0, call(cb -> NcUser.getAccountsByGameCode("tera", cb)).getData().getJSONArray("accounts").length());
    }

    private static byte[] png(int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The image at the URL the server gives, as the server keeps it. */
    private static BufferedImage fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return ImageIO.read(new ByteArrayInputStream(in.readAllBytes()));
        }
    }

    /**
     * uploadMyProfileImage uploads the picture to the file server and makes it the game account's
     * profile image; getProfileImage gives back where the server keeps it.
     */
    @Test
    public void uploadedProfileImageIsKeptAndGivenBack() throws Exception {
        login("img@example.com");
        String gameAccount = NcUser.getGameAccountId();

        String picture = Base64.encodeToString(png(64, 48, 0x3366cc), Base64.NO_WRAP);
        NcResult uploaded = call(cb -> NcUser.uploadMyProfileImage(picture, Map.of("size", "large"), cb));
        assertOk(uploaded);
        assertEquals("fileserver", uploaded.getData().getString("image_type"));

        NcResult image = call(cb -> NcUser.getProfileImage(gameAccount, null, cb));
        assertOk(image);
        assertEquals(uploaded.getData().getString("image_key"), image.getData().getString("image_key"));
        assertEquals("large", image.getData().getString("size"));
        BufferedImage kept = fetch(image.getData().getString("image_url"));
        assertArrayEquals(new int[] {64, 48, 0x3366cc}, new int[] {kept.getWidth(), kept.getHeight(), kept.getRGB(10, 10) & 0xffffff});
    }

    /**
     * setMyProfileImage makes an image already uploaded the profile image again, and
     * removeMyProfileImage removes it, so getProfileImage then finds none.
     */
    @Test
    public void profileImageIsSetAgainAndRemoved() throws Exception {
        login("set@example.com");
        String gameAccount = NcUser.getGameAccountId();
        String red = Base64.encodeToString(png(8, 8, 0xff0000), Base64.NO_WRAP);
        String green = Base64.encodeToString(png(8, 8, 0x00ff00), Base64.NO_WRAP);
        String redKey = call(cb -> NcUser.uploadMyProfileImage(red, null, cb)).getData().getString("image_key");
        assertOk(call(cb -> NcUser.uploadMyProfileImage(green, null, cb)));

        assertOk(call(cb -> NcUser.setMyProfileImage("fileserver", redKey, null, cb)));
        NcResult image = call(cb -> NcUser.getProfileImage(gameAccount, null, cb));
        assertEquals(0xff0000, fetch(image.getData().getString("image_url")).getRGB(1, 1) & 0xffffff);
        assertEquals(3010, call(cb -> NcUser.setMyProfileImage("fileserver", "img-unknown", null, cb)).getError().getInt("error"));

        assertOk(call(cb -> NcUser.removeMyProfileImage(null, cb)));
        assertEquals(3010, call(cb -> NcUser.getProfileImage(gameAccount, null, cb)).getError().getInt("error"));
    }
}
