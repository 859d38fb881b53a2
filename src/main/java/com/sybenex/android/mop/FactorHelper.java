/*
 * Gathers device facts (system settings, locale, storage, installed packages, fonts, input
 * methods, identifiers, a root check and a rendered canvas image) and returns each as a number,
 * flag or string. Every getter stands alone and reads through the application context from
 * NcPlatformSdk, so that context must be available before any of them is called. Lists are
 * returned in List.toString form, such as "[a, b]" or "[]" when empty. The storage and font
 * getters parse text from executeShellCommand, and getCanvasInfo chains the private drawing
 * helpers into one Base64 PNG. The only state is the lazily created singleton.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FactorHelper {
    /**
     * Sets each circle bitmap to 100x100 and places the drawings: the second circle at x=50, the
     * third at (25, 50), and the ring centred at (75, 75).
     */
    private static final int CANVAS_INFO_GRAPHIC_RADIUS = 50;
    private static FactorHelper instance;

    private FactorHelper() {
    }

    /**
     * The instance is created on the first call, with a second null check under the class lock so
     * two threads racing past the first check still build only one.
     */
    public static FactorHelper get() {
        if (instance == null) {
            synchronized (FactorHelper.class) {
                if (instance == null) {
                    instance = new FactorHelper();
                }
            }
        }

        return instance;
    }

    public String getPlatform() {
        return "AOS";
    }

    String getAppId() {
        return NcPlatformSdk.getAppId();
    }

    /**
     * The setting is stored in milliseconds and returned in whole seconds, so 30000 becomes 30. If
     * the setting is missing, the result is 0.
     */
    int getScreenOffTimeout() {
        int value = 0;

        try {
            value = Settings.System.getInt(NcPlatformSdk.getApplicationContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return value / 1000;
    }

    /**
     * Returns the raw setting value: 0 for manual and 1 for automatic in the platform constants. A
     * missing setting also yields 0.
     */
    int getScreenBrightnessMode() {
        int value = 0;

        try {
            value = Settings.System.getInt(NcPlatformSdk.getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Any nonzero stored value counts as rotation on, and a missing setting counts as off.
     */
    boolean isAutomaticRotationScreen() {
        int value = 0;

        try {
            value = Settings.System.getInt(NcPlatformSdk.getApplicationContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return value != 0;
    }

    boolean isSoundEffectsEnabled() {
        // The default of 0 makes an unset value read as disabled, so no exception path is needed
        // here.
        return 0 != Settings.System.getInt(NcPlatformSdk.getApplicationContext().getContentResolver(), Settings.System.SOUND_EFFECTS_ENABLED, 0);
    }

    /**
     * Joins language and country with a dash, as in "en-US". A locale with no country gives a
     * trailing dash, such as "ko-".
     */
    String getSystemLanguage() {
        String country = Locale.getDefault().getCountry();
        return Locale.getDefault().getLanguage() + "-" + country;
    }

    String getFormatOfHour() {
        boolean is24Format = android.text.format.DateFormat.is24HourFormat(NcPlatformSdk.getApplicationContext());

        return is24Format ? "24" : "12";
    }

    /**
     * Only a SimpleDateFormat exposes its pattern string. Any other DateFormat yields "".
     */
    String getFormatOfDate() {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(NcPlatformSdk.getApplicationContext());

        if (dateFormat instanceof SimpleDateFormat) {
            return ((SimpleDateFormat) dateFormat).toPattern();
        }

        return "";
    }

    boolean isGpsProviderEnabled() {
        LocationManager locationManager = (LocationManager) NcPlatformSdk.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // A null location service is reported as GPS off rather than failing.
        if (locationManager != null) {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return false;
    }

    //
    //  rooting related
    //
    boolean isRootedDevice() {
        // The checks run in order and the first hit returns true: test-keys in the build tags,
        // then a Superuser.apk file, then starting "su", then an installed busybox package.
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }

        try {
            // Any error while checking the file is swallowed so the next check still runs.
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Throwable e) {
        }

        try {
            // If the process starts, the result is true. The process is destroyed right away and
            // is not waited for.
            Process process = Runtime.getRuntime().exec("su");
            process.destroy();
            return true;
        } catch (IOException e) {
            // The package check is reached only when starting "su" throws IOException. A missing
            // package means every check failed, so the result is false.
            PackageManager packageManager = NcPlatformSdk.getApplicationContext().getPackageManager();
            try {
                packageManager.getPackageInfo("stericson.busybox", PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e1) {
            }

            return false;
        }
    }

    /**
     * Keeps packages without FLAG_SYSTEM, so both user-installed apps and this app appear.
     */
    String getUserPackageList() {
        PackageManager pm = NcPlatformSdk.getApplicationContext().getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        List<String> result = new ArrayList<>();
        for (ApplicationInfo appInfo : packages) {
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                result.add(appInfo.packageName);
            }
        }
        return result.toString();
    }

    /**
     * The complement of getUserPackageList: only packages flagged as system.
     */
    String getSystemPackageList() {
        PackageManager pm = NcPlatformSdk.getApplicationContext().getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        List<String> result = new ArrayList<>();
        for (ApplicationInfo appInfo : packages) {
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                result.add(appInfo.packageName);
            }
        }
        return result.toString();
    }

    String getDeviceId() {
        return Utils.getDeviceGuid(NcPlatformSdk.getApplicationContext());
    }

    String getAndroidId() {
        return Settings.Secure.getString(NcPlatformSdk.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    /**
     * Prefixes the release string, as in "Android 11".
     */
    String getOsName() {
        return "Android " + Build.VERSION.RELEASE;
    }

    String getDeviceModel() {
        return Utils.getDeviceModel();
    }

    String getManufacturer() {
        return Build.MANUFACTURER;
    }

    float getFontSize() {
        return NcPlatformSdk.getApplicationContext().getResources().getConfiguration().fontScale;
    }

    /**
     * Resolves the default ringtone URI to a Ringtone and returns its display title;
     * getNotification and getAlarm do the same for their own types.
     */
    String getRingtone() {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(NcPlatformSdk.getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
        Ringtone ringtone = RingtoneManager.getRingtone(NcPlatformSdk.getApplicationContext(), uri);
        return ringtone.getTitle(NcPlatformSdk.getApplicationContext());
    }

    String getNotification() {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(NcPlatformSdk.getApplicationContext(), RingtoneManager.TYPE_NOTIFICATION);
        Ringtone ringtone = RingtoneManager.getRingtone(NcPlatformSdk.getApplicationContext(), uri);
        return ringtone.getTitle(NcPlatformSdk.getApplicationContext());
    }

    String getAlarm() {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(NcPlatformSdk.getApplicationContext(), RingtoneManager.TYPE_ALARM);
        Ringtone ringtone = RingtoneManager.getRingtone(NcPlatformSdk.getApplicationContext(), uri);
        return ringtone.getTitle(NcPlatformSdk.getApplicationContext());
    }

    String getDeviceTag() {
        String deviceTag = NcPreference.getDeviceTag();
        // A missing tag is reported as "" so callers never receive null.
        return deviceTag == null ? "" : deviceTag;
    }

    // first column of each "df" output line, header line skipped
    String getStructureOfSystemStorage() {
        // If the command fails, the output is empty and the result is "[]".
        String outputOfDf = executeShellCommand("df");

        List<String> result = new ArrayList<>();
        StringTokenizer tokenizer = new StringTokenizer(outputOfDf, "\n");
        if (tokenizer.hasMoreTokens()) {
            tokenizer.nextToken();
        }

        while (tokenizer.hasMoreTokens()) {
            // Splits on single spaces, so tokens[0] is the text before the first space: the device
            // or filesystem name in df's first column.
            String[] tokens = tokenizer.nextToken().split(" ");

            String dev = tokens[0];

            result.add(dev);
        }

        return result.toString();
    }

    /**
     * Total bytes of the data partition in whole MiB. For example, a 4096-byte block size with
     * 15,000,000 blocks gives 61,440,000,000 bytes, which is 58593 MiB after integer division. The
     * long getters are used from API 18 on, and the older int ones before that.
     */
    int getTotalInternalStorageSize() {
        File path = Environment.getDataDirectory();

        StatFs statFs = new StatFs(path.getPath());

        long blockSize = 0;
        long blockCount = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = statFs.getBlockSizeLong();
            blockCount = statFs.getBlockCountLong();
        } else {
            blockSize = statFs.getBlockSize();
            blockCount = statFs.getBlockCount();
        }


        return (int) ((blockSize * blockCount) / (1024 * 1024));
    }

    int getTotalExternalStorageSize() {
        long blockSize = 0;
        long blockCount = 0;

        String state = Environment.getExternalStorageState();

        // When external storage is not mounted, the size is reported as 0 instead of calling
        // StatFs on an unavailable path.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return 0;
        }

        File file = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(file.getPath());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = statFs.getBlockSizeLong();
            blockCount = statFs.getBlockCountLong();
        } else {
            blockSize = statFs.getBlockSize();
            blockCount = statFs.getBlockCount();
        }

        return (int) ((blockSize * blockCount) / (1024 * 1024));
    }

    /**
     * A nonzero value means automatic time zone is on; a missing setting reads as off.
     */
    boolean isAutoTimezone() {
        int value = 0;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            }
            value = Settings.System.getInt(NcPlatformSdk.getApplicationContext().getContentResolver(), Settings.System.AUTO_TIME_ZONE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return value != 0;
    }

    /**
     * Same shape as isAutoTimezone, reading the automatic time setting.
     */
    boolean isAutoTimeSync() {
        int value = 0;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            }
            value = Settings.System.getInt(NcPlatformSdk.getApplicationContext().getContentResolver(), Settings.System.AUTO_TIME);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return value != 0;
    }

    int getTimezone() {
        TimeZone timeZone = TimeZone.getDefault();

        // Converts the raw offset from milliseconds to minutes and flips its sign. For UTC+9,
        // 32400000 ms becomes 32400 seconds, then 540 minutes, then -540. Daylight saving time is
        // not included, since only the raw offset is read.
        return timeZone.getRawOffset() / 1000 / 60 * -1;
    }

    private String getKernelVersion() {
        return System.getProperty("os.version");
    }

    private String getKernelName() {
        return System.getProperty("os.name");
    }

    private String getKernelArch() {
        return System.getProperty("os.arch");
    }

    String getKernelInfo() {
        // Joins version, name and architecture with underscores. An absent property appears as the
        // text "null".
        return this.getKernelVersion() + "_" + this.getKernelName() + "_" + this.getKernelArch();
    }

    int getWifiSleepPolicy() {
        int value = 0;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            }
            // Returns the stored Wi-Fi sleep policy value, or 0 when it is missing.
            value = Settings.System.getInt(NcPlatformSdk.getApplicationContext().getContentResolver(), Settings.Global.WIFI_SLEEP_POLICY);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }

    String getUserAgentStringInHttp() {
        // A temporary WebView is built only to read its default user-agent string and is destroyed
        // right after.
        WebView webView = new WebView(NcPlatformSdk.getApplicationContext());

        String userAgent = webView.getSettings().getUserAgentString();
        webView.destroy();
        return userAgent;
    }

    /**
     * Returns the display size in pixels as "[width, height]", for example "[1080, 2340]".
     */
    String getScreenInfo() {
        List<Integer> result = new ArrayList<>();

        DisplayMetrics displayMetrics = NcPlatformSdk.getApplicationContext().getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        result.add(screenWidth);
        result.add(screenHeight);

        return result.toString();
    }

    // font files listed in /system/fonts, at most 50
    String getFontList() {
        String outputOfLs = executeShellCommand("ls -act /system/fonts");

        List<String> result = new ArrayList<>();
        // Tokens are split on any whitespace, so each file name from the listing becomes one
        // token. Scanning stops once 50 font names are collected.
        StringTokenizer stringTokenizer = new StringTokenizer(outputOfLs);
        while (stringTokenizer.hasMoreTokens() && result.size() < 50) {
            String fileName = stringTokenizer.nextToken();
            if (isFontFile(fileName)) {
                result.add(fileName);
            }
        }
        return result.toString();
    }

    private boolean isFontFile(String fileName) {
        // Matches a name without whitespace ending in .ttf or .otf. The name is lowercased first,
        // so "Roboto-Regular.TTF" also matches.
        Pattern pattern = Pattern.compile("^\\S+\\.(ttf|otf)$");
        Matcher matcher = pattern.matcher(fileName.toLowerCase());
        return matcher.matches();
    }

    String getEnabledInputMethodList() {
        // A null input method service gives "[]"; otherwise each enabled method's service class
        // name is listed.
        InputMethodManager im = (InputMethodManager) NcPlatformSdk.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        List<String> result = new ArrayList<>();
        if (im != null) {
            List<InputMethodInfo> inputMethodInfoList = im.getEnabledInputMethodList();
            for (InputMethodInfo inputMethodInfo : inputMethodInfoList) {
                result.add(inputMethodInfo.getServiceName());
            }
        }
        return result.toString();
    }

    String getInstanceId() {
        return FirebaseInstanceId.getInstance().getId();
    }

    /**
     * The result has the form "canvas winding:yes~canvas fp:data:image/png;base64,<PNG>". If no
     * bitmap is produced, the result is "".
     */
    String getCanvasInfo() {
        Bitmap customBitmap = getCustomBitamp();
        if (customBitmap == null) {
            return "";
        }

        String webglBase64String = "data:image/png;base64," + getEncodedStringFromBitmap(customBitmap);

        String canvasWinding = "yes";
        String canvasFp = webglBase64String;
        return "canvas winding:" + canvasWinding + "~canvas fp:" + canvasFp;
    }

    /**
     * Draws onto a 2000x200 ARGB bitmap in a fixed order: an orange rectangle, two lines of text
     * with an emoji in two sizes and colours, three overlapping circles blended with DARKEN, and
     * finally a magenta ring.
     */
    private Bitmap getCustomBitamp() {
        Bitmap bitmap = Bitmap.createBitmap(2000, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        // Color.parseColor accepts the six- or eight-digit form, so "#f60" is first expanded to
        // "#ff6600".
        paint.setColor(Color.parseColor(convertHexCode3to6("#f60")));
        // The rectangle spans x 125 to 186 and y 1 to 20.
        canvas.drawRect(125, 1, 62 + 125 - 1, 20 + 1 - 1, paint);
        paint.setColor(Color.parseColor(convertHexCode3to6("#069")));
        paint.setTextSize(convertPtToPixel(NcPlatformSdk.getApplicationContext(), 11));
        canvas.drawText("Cwm fjordbank glyphs vext quiz, \uD83D\uDE03", 2, 15, paint);
        // Green text at alpha 51, drawn partly over the first line.
        paint.setARGB(convertAlphaUnit(), 102, 204, 0);
        paint.setTextSize(convertPtToPixel(NcPlatformSdk.getApplicationContext(), 18));
        canvas.drawText("ud83d Cwm fjordbank glyphs vext quiz, \uD83D\uDE03", 4, 45, paint);

        Bitmap magentaCircleBitmap = getCircleBitmap(Color.rgb(255, 0, 255));
        Bitmap cyanCircleBitmap = getCircleBitmap(Color.rgb(0, 255, 255));
        Bitmap yellowCircleBitmap = getCircleBitmap(Color.rgb(255, 255, 0));

        Paint drawCircleBitmapPaint = new Paint();
        drawCircleBitmapPaint.setFilterBitmap(false);
        // For opaque overlap, DARKEN keeps the lower value of each colour channel. Magenta
        // (255,0,255) over cyan (0,255,255) gives blue (0,0,255), so every overlap region gets its
        // own colour.
        drawCircleBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

        canvas.drawBitmap(magentaCircleBitmap, 0, 0, drawCircleBitmapPaint);
        canvas.drawBitmap(cyanCircleBitmap, CANVAS_INFO_GRAPHIC_RADIUS, 0, drawCircleBitmapPaint);
        canvas.drawBitmap(yellowCircleBitmap, CANVAS_INFO_GRAPHIC_RADIUS / 2, CANVAS_INFO_GRAPHIC_RADIUS, drawCircleBitmapPaint);
        // The blend mode is cleared after the three circles, so it does not apply to drawing that
        // follows with this paint.
        drawCircleBitmapPaint.setXfermode(null);

        Path path = new Path();
        // Two concentric circles centred at (75, 75), with radius 75 and radius 25.
        path.addCircle(CANVAS_INFO_GRAPHIC_RADIUS + CANVAS_INFO_GRAPHIC_RADIUS / 2, CANVAS_INFO_GRAPHIC_RADIUS + CANVAS_INFO_GRAPHIC_RADIUS / 2, CANVAS_INFO_GRAPHIC_RADIUS + CANVAS_INFO_GRAPHIC_RADIUS / 2, Path.Direction.CCW);
        path.addCircle(CANVAS_INFO_GRAPHIC_RADIUS + CANVAS_INFO_GRAPHIC_RADIUS / 2, CANVAS_INFO_GRAPHIC_RADIUS + CANVAS_INFO_GRAPHIC_RADIUS / 2, CANVAS_INFO_GRAPHIC_RADIUS / 2, Path.Direction.CCW);
        // Under the even-odd rule, the inner circle's area is covered twice and stays unfilled,
        // leaving a ring.
        path.setFillType(Path.FillType.EVEN_ODD);

        drawCircleBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
        Paint drawTextPaint = new Paint();
        drawTextPaint.setColor(Color.rgb(255, 0, 255));
        canvas.drawPath(path, drawTextPaint);
        return bitmap;
    }

    /**
     * Points are 1/72 inch, scaled by the display's horizontal dpi. For example, 11 pt at 320 dpi
     * is about 48.9 px.
     */
    private float convertPtToPixel(Context context, int pt) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, pt, context.getResources().getDisplayMetrics());
    }

    // 20% of full alpha (255)
    private int convertAlphaUnit() {
        return 51;
    }

    /**
     * Doubles each digit of a three-digit hex colour: "#069" becomes "#006699". Any other input is
     * returned unchanged.
     */
    private String convertHexCode3to6(String hexCode) {
        hexCode = hexCode.replaceAll("#([0-9a-fA-F])([0-9a-fA-F])([0-9a-fA-F])", "#$1$1$2$2$3$3");
        return hexCode;
    }

    /**
     * Fills a 100x100 bitmap with one full-size disc of the given colour; the corners stay
     * transparent.
     */
    private Bitmap getCircleBitmap(int color) {
        Bitmap bitmap = Bitmap.createBitmap(CANVAS_INFO_GRAPHIC_RADIUS * 2, CANVAS_INFO_GRAPHIC_RADIUS * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);

        Paint paint = new Paint();
        paint.setColor(color);

        Path path = new Path();
        path.addCircle(CANVAS_INFO_GRAPHIC_RADIUS, CANVAS_INFO_GRAPHIC_RADIUS, CANVAS_INFO_GRAPHIC_RADIUS, Path.Direction.CCW);
        canvas.drawPath(path, paint);

        return bitmap;
    }

    private String getEncodedStringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 0 has no effect. NO_WRAP keeps the Base64 on
        // one line, as a data URI needs.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
        byte[] b = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /**
     * Returns standard output with each line ending in "\n". Standard error is not read. If an
     * exception occurs, the result holds whatever was collected so far, possibly "".
     */
    private static String executeShellCommand(String command) {
        StringBuilder output = new StringBuilder();
        try {
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line);
                output.append('\n');
            }
            reader.close();
            // Waits for the process to exit only after its output has been fully read.
            process.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return output.toString();
    }
}
