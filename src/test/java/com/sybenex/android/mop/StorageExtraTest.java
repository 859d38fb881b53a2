package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;

/**
 * NcStorage's buckets and objects of a logged-in user on the stand-in, and NcExtra's geolocation,
 * device factors and abuse reports.
 */
public class StorageExtraTest extends SdkTest {


    /**
     * The metadata text is parsed here, so malformed text throws in the test before any SDK call;
     * the result is returned only after assertOk has passed it.
     */
    private NcResult addBucket(String name, String metadata) throws Exception {
        JSONObject json = new JSONObject(metadata);
        return assertOk(call(cb -> NcStorage.addBucket(name, json, cb)));
    }

    /**
     * The null fourth argument passes no metadata, so this helper is used only for buckets already
     * added.
     */
    private NcResult addObject(String bucket, String name, String value) throws Exception {
        return assertOk(call(cb -> NcStorage.addBucketObject(bucket, name, value, null, cb)));
    }

    @Test
    public void bucketsAreAddedListedAndRead() throws Exception {
        login("buckets@standin");
        addBucket("saves", "{\"slots\":3}");
        addBucket("settings", "{\"sync\":true}");

        NcResult listed = assertOk(call(cb -> NcStorage.getBuckets(1, 5, cb)));
        NcResult saves = assertOk(call(cb -> NcStorage.getBucket("saves", cb)));

        assertEquals(2, listed.getData().getInt("total_count"));
        JSONArray buckets = listed.getData().getJSONArray("buckets");
        assertEquals(1, buckets.length());
        assertEquals("settings", buckets.getJSONObject(0).getString("bucket_name"));
        assertEquals(3, saves.getData().getJSONObject("bucket_metadata").getInt("slots"));
    }

    /** A removed bucket, like one never added, answers the missing bucket's error. */
    @Test
    public void removedBucketIsMissing() throws Exception {
        login("bucket-gone@standin");
        addBucket("old", "{\"v\":1}");

        assertOk(call(cb -> NcStorage.removeBucket("old", cb)));

        // 3010 is the answer for a missing bucket: a removed bucket and one never added get the
        // same code, the second through addBucketObject with null metadata.
        assertEquals(3010, call(cb -> NcStorage.getBucket("old", cb)).getError().getInt("error"));
        assertEquals(3010, call(cb -> NcStorage.addBucketObject("never", "o", "v", null, cb)).getError().getInt("error"));
    }

    /** Objects added to a bucket, or with its metadata to a new one, listed, read one and several. */
    @Test
    public void objectsAreAddedListedAndRead() throws Exception {
        login("objects@standin");
        addBucket("saves", "{\"slots\":3}");
        addObject("saves", "slot 1", "{\"level\":4}");
        addObject("saves", "slot 2", "{\"level\":9}");
        // Unlike addObject, this passes metadata, and the bucket "profile" was never added, yet
        // the call succeeds.
        assertOk(call(cb -> NcStorage.addBucketObject("profile", "nick", "Hero", new JSONObject(Map.of("kind", "text")), cb)));

        // Same paging as the bucket listing: total_count counts both objects while the first
        // listed is slot 2.
        NcResult listed = assertOk(call(cb -> NcStorage.getBucketObjects("saves", 1, 10, cb)));
        NcResult one = assertOk(call(cb -> NcStorage.getBucketObject("saves", "slot 1", cb)));
        // Each entry names its own bucket, so one request reads from two buckets; the checks below
        // expect answers in request order.
        JSONArray names = new JSONArray().put(new JSONObject(Map.of("bucket_name", "saves", "object_name", "slot 2")))
                .put(new JSONObject(Map.of("bucket_name", "profile", "object_name", "nick")));
        NcResult several = assertOk(call(cb -> NcStorage.getMultipleBucketObjects(names, cb)));

        assertEquals(2, listed.getData().getInt("total_count"));
        assertEquals("slot 2", listed.getData().getJSONArray("objects").getJSONObject(0).getString("object_name"));
        // The value comes back as the stored string, unparsed, so it is compared as text.
        assertEquals("{\"level\":4}", one.getData().getString("object_value"));
        JSONArray found = several.getData().getJSONArray("objects");
        assertEquals("{\"level\":9}", found.getJSONObject(0).getString("object_value"));
        assertEquals("Hero", found.getJSONObject(1).getString("object_value"));
    }

    @Test
    public void objectIsUpdatedThenRemoved() throws Exception {
        login("object-edit@standin");
        addBucket("saves", "{\"slots\":1}");
        addObject("saves", "slot", "first");

        // The expiration constant is the SDK's own, so the update keeps the object with no expiry.
        assertOk(call(cb -> NcStorage.updateBucketObject("saves", "slot", "second", NcStorage.EXPIRATION_INFINITY, cb)));
        assertEquals("second", assertOk(call(cb -> NcStorage.getBucketObject("saves", "slot", cb))).getData().getString("object_value"));
        assertOk(call(cb -> NcStorage.removeBucketObject("saves", "slot", cb)));

        assertEquals(3010, call(cb -> NcStorage.getBucketObject("saves", "slot", cb)).getError().getInt("error"));
        // Removing the last object leaves the bucket in place with object_count 0.
        assertEquals(0, assertOk(call(cb -> NcStorage.getBucket("saves", cb))).getData().getInt("object_count"));
    }

    @Test
    public void emptyBucketNameIsRefusedBeforeAnyRequest() throws Exception {
        login("empty-bucket@standin");

        // INVALID_PARAMETER for an empty name, and no storage path among the server's received
        // requests shows the check runs on the device.
        NcResult result = call(cb -> NcStorage.addBucket("", new JSONObject(Map.of("a", 1)), cb));

        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), result.getError().getInt("error"));
        assertFalse(server.received().toString().contains("/storage/"));
    }

    /** The location the stand-in holds for this device, asked before any login. */
    @Test
    public void geoLocationIsThisDevicesLocation() throws Exception {
        // No login: the location is set on the server and asked for as a plain device.
        server.setGeoLocation("KR", "Busan");

        NcResult location = assertOk(call(cb -> NcExtra.getGeoLocation(cb)));

        assertEquals("KR", location.getData().getString("country"));
        assertEquals("Busan", location.getData().getString("city"));
    }

    @Test
    public void sendDeviceFactorSendsFactorHelpersValues() throws Exception {
        // A device has its ANDROID_ID, which the device id is made from; Robolectric's has none.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c0a17e2b94d61");
        assertOk(call(cb -> NcExtra.sendDeviceFactor(cb)));

        JSONObject factors = new JSONObject(server.deviceFactors());
        // Values are compared with FactorHelper's own rather than fixed ones, since the device id
        // is derived from the ANDROID_ID put above.
        FactorHelper helper = FactorHelper.get();
        assertEquals(helper.getPlatform(), factors.getString("platform"));
        assertEquals(helper.getAppId(), factors.getString("app_id"));
        assertEquals(helper.getDeviceId(), factors.getString("device_id"));
        assertEquals(helper.getOsName(), factors.getString("os_name"));
        assertEquals(helper.getDeviceModel(), factors.getString("device_model"));
        assertEquals(helper.getTimezone(), factors.getInt("timezone"));
    }

    /** A device with no ANDROID_ID, as Robolectric's, still sends a device id. */
    @Test
    public void sendDeviceFactorWithoutAndroidIdSendsADeviceId() throws Exception {
        // Here no ANDROID_ID is put, and the device id sent must still equal FactorHelper's.
        assertOk(call(cb -> NcExtra.sendDeviceFactor(cb)));

        assertEquals(FactorHelper.get().getDeviceId(), new JSONObject(server.deviceFactors()).getString("device_id"));
    }

    /**
     * A report is kept, and its state read back for that abuser and not for another; a report with
     * an id below 1 is refused before it is sent.
     */
    @Test
    public void reportIsKeptAndItsStateRead() throws Exception {
        login("reporter@standin");
        Map<String, Object> reporter = Map.of("char_name", "Hero");
        Map<String, Object> abuser = Map.of("char_name", "Troll");

        // The first report on this server gets report_id 1, and the server keeps the extra map's
        // reason in the stored report text.
        NcResult report = assertOk(call(cb -> NcExtra.report(1, 2, 3, reporter, abuser, Map.of("reason", "spam"), cb)));
        NcResult state = assertOk(call(cb -> NcExtra.getReportingState(1, 2, 3, reporter, abuser, null, cb)));
        // Same ids and reporter but another abuser name: not reported, so the state follows the
        // abuser's data.
        NcResult other = assertOk(call(cb -> NcExtra.getReportingState(1, 2, 3, reporter, Map.of("char_name", "Nice"), null, cb)));

        assertEquals(1, report.getData().getInt("report_id"));
        assertTrue(server.reports().get(0).contains("\"reason\":\"spam\""));
        assertTrue(state.getData().getBoolean("is_reported"));
        assertEquals(1, state.getData().getInt("report_count"));
        assertFalse(other.getData().getBoolean("is_reported"));
        // A first id of 0 is refused with INVALID_PARAMETER, and the server still holds one
        // report, so nothing was sent.
        NcResult refused = call(cb -> NcExtra.report(0, 2, 3, reporter, abuser, Map.of("reason", "spam"), cb));
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), refused.getError().getInt("error"));
        assertEquals(1, server.reports().size());
    }
}
