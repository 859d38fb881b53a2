package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import com.sybenex.authenticator.AppDriver;
import com.sybenex.authenticator.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * NcUtil's device calls, as an app that embeds the SDK makes them.
 */
public class NcUtilTest extends SdkTest {

    /** A picture, as a gallery or camera gives it (a 1x1 PNG). */
    private static final byte[] PICTURE = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", Base64.DEFAULT);

    /** checkAndroidEmulator tells an emulator's build, as initialize found it, from a device's. */
    @Test
    public void checkAndroidEmulatorTellsTheEmulatorFoundAtInitialize() {
        assertFalse(NcUtil.checkAndroidEmulator());

        ShadowBuild.setModel("Android SDK built for x86");
        NcPlatformSdk.initialize(app, app.getString(R.string.settings_app_id), app.getString(R.string.settings_app_signature), VERSION);

        assertTrue(NcUtil.checkAndroidEmulator());
    }

    /** getAdvertisingId answers the device's ad id: none here, where Play services are missing. */
    @Test
    public void getAdvertisingIdAnswersEmptyWithoutPlayServices() throws Exception {
        NcResult result = call(cb -> NcUtil.getAdvertisingId(app, cb));

        assertTrue(result.isSucceed());
        assertEquals("", result.getData().getString("adid"));
    }

    /** getDeviceModelName is the device's model; getTimeZoneOffset the zone's offset as +HH:MM or -HH:MM. */
    @Test
    public void modelNameAndTimeZoneOffset() {
        ShadowBuild.setModel("Pixel 9");
        assertEquals("Pixel 9", NcUtil.getDeviceModelName());

        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            assertEquals("+05:30", NcUtil.getTimeZoneOffset());
            TimeZone.setDefault(TimeZone.getTimeZone("America/Caracas"));
            assertEquals("-04:00", NcUtil.getTimeZoneOffset());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** openAppSettings opens the system's settings screen of this app. */
    @Test
    public void openAppSettingsOpensThisAppsSettings() throws Exception {
        NcResult result = call(cb -> NcUtil.openAppSettings(driver.activity(), cb));
        driver.runUntil(() -> driver.outside() != null, WAIT);

        assertTrue(result.isSucceed());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, driver.outside().getAction());
        assertEquals("package:" + app.getPackageName(), driver.outside().getDataString());
    }

    /** getDeviceResource type 1 asks for the storage permission, then gives the gallery's picture. */
    @Test
    public void getDeviceResourceGivesTheGallerysPicture() throws Exception {
        Uri picture = AppDriver.galleryPicture("cat.png", PICTURE);
        driver.answerPermissions(true);
        driver.answerNextOutside(new Intent().setData(picture));

        NcResult result = call(cb -> NcUtil.getDeviceResource(driver.activity(), 1, null, cb));

        assertOk(result);
        assertEquals(1, result.getData().getInt("type"));
        assertTrue(Base64.decode(result.getData().getString("resource"), Base64.DEFAULT).length > 0);
        assertEquals(Intent.ACTION_PICK, driver.outside().getAction());
        assertEquals(0, app.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE));
    }

    /** An image_size option downsamples the picture toward that size: 64x32 at 16 gives 16x8. */
    @Test
    public void getDeviceResourceScalesThePictureToTheSizeAsked() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", png);
        Uri picture = AppDriver.galleryPicture("wide.png", png.toByteArray());
        driver.answerPermissions(true);
        driver.answerNextOutside(new Intent().setData(picture));

        NcResult result = call(cb -> NcUtil.getDeviceResource(driver.activity(), 1, Map.of("image_size", 16), cb));

        assertOk(result);
        BufferedImage given = ImageIO.read(new ByteArrayInputStream(Base64.decode(result.getData().getString("resource"), Base64.DEFAULT)));
        assertEquals(List.of(16, 8), List.of(given.getWidth(), given.getHeight()));
    }

    /**
     * getDeviceResource type 0 asks for the camera permission, has the camera write its picture to
     * a file of the app's FileProvider, gives that picture and leaves no file behind.
     */
    @Test
    public void getDeviceResourceGivesTheCamerasPicture() throws Exception {
        driver.answerPermissions(true);
        driver.answerNextOutside(started -> {
            Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
                out.write(PICTURE);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return new Intent();
        });

        NcResult result = call(cb -> NcUtil.getDeviceResource(driver.activity(), 0, Map.of("image_format", "jpg"), cb));

        assertOk(result);
        assertEquals(0, result.getData().getInt("type"));
        assertTrue(Base64.decode(result.getData().getString("resource"), Base64.DEFAULT).length > 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, driver.outside().getAction());
        Uri output = driver.outside().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(app.getPackageName() + ".ncmop_image", output.getAuthority());
        assertEquals(0, app.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);
    }

    /**
     * A denied permission answers RESOURCE_DENY; a type other than 0 or 1, or an image_size that
     * is not an integer, INVALID_PARAMETER; none opens a picker.
     */
    @Test
    public void getDeviceResourceRefusedOrMisused() throws Exception {
        driver.answerPermissions(false);
        NcResult denied = call(cb -> NcUtil.getDeviceResource(driver.activity(), 1, null, cb));
        assertEquals(NcError.Error.RESOURCE_DENY.getErrorCode(), denied.getError().getInt("error"));
        assertEquals(NcDomain.NcUtil_GetDevicelResource.getCode(), denied.getError().getInt("domain"));

        NcResult badType = call(cb -> NcUtil.getDeviceResource(driver.activity(), 2, null, cb));
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), badType.getError().getInt("error"));
        NcResult badSize = call(cb -> NcUtil.getDeviceResource(driver.activity(), 1, Map.of("image_size", 512.5), cb));
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), badSize.getError().getInt("error"));
        assertFalse(Intent.ACTION_PICK.equals(driver.outside().getAction()));
    }
}
