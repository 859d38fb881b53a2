package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

/**
 * NcCampaign as an app that embeds the SDK uses it: a native-type placement's data handed to the
 * app, a web campaign closed by the app, and the app's listener on a campaign page's links.
 */
public class CampaignTest extends SdkTest {

    /** The stand-in's default placement "app_launch" holds one web campaign, id 1. */
    private AtomicReference<NcResult> showLaunchCampaign() throws InterruptedException {
        AtomicReference<NcResult> shown = new AtomicReference<>();
        NcCampaign.showWebTypeCampaignOrGetNativeTypeCampaignData(driver.activity(), "app_launch", shown::set);
        assertTrue(driver.runUntil(() -> driver.dialogHas("ncmop_campaign_close"), WAIT));
        return shown;
    }

    @Test
    public void nativePlacementGivesItsCampaignDataAndShowsNothing() throws Exception {
        server.setPlacements("[{\"placement\":\"shop_banner\",\"display\":\"client\",\"campaigns\":["
                + "{\"id\":\"n2\",\"eType\":2,\"order\":2,\"values\":{\"image\":\"sale.png\"}},"
                + "{\"id\":\"n1\",\"eType\":2,\"order\":1,\"values\":{\"image\":\"new.png\"}}]}]");

        NcResult result = call(cb -> NcCampaign.showWebTypeCampaignOrGetNativeTypeCampaignData(driver.activity(), "shop_banner", cb));

        assertOk(result);
        assertEquals("client", result.getData().getString("display"));
        assertEquals(2, result.getData().getJSONArray("campaigns").length());
        JSONObject first = result.getData().getJSONArray("campaigns").getJSONObject(0);
        assertEquals("n2", first.getString("id"));
        assertEquals("sale.png", first.getJSONObject("values").getString("image"));
        assertNull(driver.dialog());
    }

    /** closeCampaign takes the campaign off the screen; the app closed it, so no answer comes. */
    @Test
    public void closeCampaignTakesTheCampaignOffTheScreen() throws Exception {
        AtomicReference<NcResult> shown = showLaunchCampaign();

        NcCampaign.closeCampaign();

        assertTrue(driver.runUntil(() -> driver.dialog() == null, WAIT));
        assertNull(shown.get());
    }

    /**
     * A custom_value link on the campaign page reaches the app's listener; wv_close closes the
     * campaign, which sends its view log, and the call answers.
     */
    @Test
    public void campaignLinkReachesTheWebViewEventListener() throws Exception {
        AtomicReference<String> value = new AtomicReference<>();
        NcCampaign.setOnWebViewEventListener(value::set);
        AtomicReference<NcResult> shown = showLaunchCampaign();

        driver.openUrl("ncmop://custom_value?values=coupon-7&wv_close=yes");

        assertEquals("coupon-7", value.get());
        assertTrue(driver.runUntil(() -> shown.get() != null, WAIT));
        assertTrue(shown.get().isSucceed());
        assertTrue(driver.runUntil(() -> server.mapLogsJson().contains("\"view_1\""), WAIT));
    }

    /**
     * A market link on the campaign page, on a device with no app that opens it: the campaign
     * still closes as the link asks, and the call answers.
     */
    @Test
    public void marketLinkWithNoAppToOpenItStillClosesTheCampaign() throws Exception {
        AtomicReference<NcResult> shown = showLaunchCampaign();
        shadowOf(app).checkActivities(true);

        driver.openUrl("ncmop://campaign_action?action_code=2&return_url=market%3A%2F%2Fdetails%3Fid%3Dx&wv_close=yes");

        assertTrue(driver.runUntil(() -> shown.get() != null, WAIT));
        assertTrue(driver.runUntil(() -> driver.dialog() == null, WAIT));
    }
}
