/*
 * Sets up crash reporting for an Android app through static state and methods. initialize or
 * initializeWithContext checks the arguments, stores the context and server URLs, and starts an
 * asynchronous property fetch. applyServerProperties reads the sampling, live and emulator
 * settings, then calls setup unless the device is a blocked emulator. setup builds and reloads the
 * breadcrumb queue, creates the report directory, starts native dump capture and the Java crash
 * handler, then writes a run-info file and sends stored reports. The breadcrumb helpers only log
 * until setup has created the queue.
 */
package com.sybenex.crashreport;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.sybenex.crashreport.Collector.NCCRBreadCrumbs;
import com.sybenex.crashreport.Collector.NCCRCollector;
import com.sybenex.crashreport.util.PropertiesFetcher;
import com.sybenex.crashreport.util.TimeUtil;
import com.sybenex.crashreport.util.VmTypeReader;
import com.sybenex.crashreport.exception.CrashHandler;
import com.sybenex.crashreport.sender.StoredReportSender;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Dictionary;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exception control and report handler.
 */

public final class CrashReporter {

    /**
     * Percentage (1 to 100) of exceptions whose full data is written; at 100 no random draw is
     * made.
     */
    private static int samplingRate = 100;

    /**
     * 앱 모드 (LIVE 등록된 상태 : LIVE, 그렇지 않으면 DEV)
     */
    private static boolean isLive = true;

    /**
     * 대상 기종 예외처리 플래그
     */
    private static boolean skipBadEmulators = false;

    private static Context appContext;
    private static File storageDir;
    /**
     * Ends with "/", so file names are appended directly; it stays null until setup runs.
     */
    private static String reportPath;

    private static String vmType;
    /**
     * Holds the initBreakpad result: 0 means failed, 1 means started with the module, 2 means
     * started without it.
     */
    private static int breakpadState = 0;

    private static Dictionary<String, String> extras = null;

    private static NCCRBreadCrumbs breadCrumbs = null;

    // Singleton 패턴
    static final CrashReporter instance = new CrashReporter();

    /**
     * Time in milliseconds of the last exception saved in live mode; 0 means none has been saved
     * yet.
     */
    private long lastExceptionTime = 0;

    /**
     * A cached value is returned and also logged as a breadcrumb. Otherwise the value is read from
     * preferences; when none is stored, "Unknown" is returned but not cached, so the next call
     * reads preferences again.
     */
    public static String getVmType() {
        String result = null;
        if (vmType != null && vmType.length() != 0) {
            NccrLog.logInfo("VM Type이 이미 저장되어 있습니다." + vmType);
            addBreadCrumb("VM type is " + vmType);
            result = vmType;
        }
        else
        {
            vmType = getContext().getSharedPreferences("nccrPref", Context.MODE_PRIVATE).
                    getString("nccrPref_key_vmtype", null);

            if( vmType == null ) {
                NccrLog.logInfo("VM Type = " + Config.VM_TYPE.Unknown.toString());
                result = Config.VM_TYPE.Unknown.toString();
            }
            else {
                result = vmType;
            }
        }
        return result;
    }

    // 중복되지 않는 파일명을 생성함
    public static String createUniqueName(String extension) {
        return UUID.randomUUID().toString() + "." + extension;
    }

    /**
     * Returns null before setup has created the queue.
     */
    public static Queue<Object> getBreadCrumbs(Boolean afterDeleteHandledException) {
        if (breadCrumbs == null) {
            NccrLog.logError("breadCrumbs is null !!!");
            return null;
        }

        return breadCrumbs.getBreadCrumbs(afterDeleteHandledException);
    }

    public static void leaveBreadCrumb(String message, NCCRBreadCrumbs.BREADCRUMB_TYPE breadCrumbType, String timestamp) {
        if (breadCrumbs == null) {
            NccrLog.logError("breadCrumbs is null !!!");
            return;
        }

        breadCrumbs.leaveBreadCrumb(message, breadCrumbType, timestamp);
    }

    /**
     * 초기화 설정 복구
     * @param serverProperties 서버설정
     */
    public static void applyServerProperties(JSONObject serverProperties)
    {
        // Starts before the properties are parsed, so the check runs even when parsing fails.
        VmTypeReader.startVmTypeCheck(5000, 500, 2);

        // Each getter throws when its key is missing, and the reads after it are skipped. For
        // example, without "isLive" the new samplingRate is kept, while isLive and
        // skipBadEmulators keep their earlier values.
        try {
            samplingRate = serverProperties.getInt(Config.samplingRateKey);
            isLive = serverProperties.getBoolean(Config.isLiveKey);
            skipBadEmulators = serverProperties.getBoolean(Config.skipBadEmulatorsKey);

            NccrLog.logInfo("[ServerProperties] samplingRate = " + samplingRate);
            NccrLog.logInfo("[ServerProperties] App mode = " + (isLive ? "Live": "Dev"));
            NccrLog.logInfo("[ServerProperties] Skip bad emultors mode = " + (skipBadEmulators ? "Activated" : "Deactivated") );
        } catch (JSONException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // setup is skipped only when skipBadEmulators is set and isEmulatorBlocked reports a
        // blocked emulator.
        if( skipBadEmulators )
        {
            if( isEmulatorBlocked() == false ) {
                setup();
            }
        }
        else {
            setup();
        }
    }

    public static boolean initialize(Activity activity, String appId, String serverUrl,
                                     int maxLogMessageCount) {
        if (null == activity)    {
            Log.e(NccrLog.logTag, "Initialize failed. - activity is null");
            return false;
        }

        // Only the application context is kept, so the activity itself is not retained by this
        // static field.
        appContext = activity.getApplication().getApplicationContext();

        return initializeWithContext(appContext, appId, serverUrl, maxLogMessageCount);
    }
    public static boolean initializeWithContext(Context context, String appId, String serverUrl,
                                     int maxLogMessageCount) {

        // The checks run in order, and the first failure returns false before any Config field or
        // the stored context is changed.
        if (null == context)    {
            Log.e(NccrLog.logTag, "Initialize failed. - activity is null");
            return false;
        }

        if (appId.length() == 0) {
            Log.e(NccrLog.logTag, "Initialize failed. - App ID is empty");
            return false;
        }

        if (appId.contentEquals("NCCR AppId")) {
            Log.e(NccrLog.logTag, "Initialize failed. - Default NCCR AppId is not allowed.");
            return false;
        }

        if (serverUrl.length() == 0) {
            Log.e(NccrLog.logTag, "Initialize failed. - Collect server url is empty");
            return false;
        }

        appContext = context;
        Config.appId = appId;

        if (Config.appId.length() == 0) {
            Config.appId = "com.example.crashreport.demo";
        }

        // The URLs are rebuilt here because their defaults were derived from the built-in
        // serverUrl at class load.
        Config.serverUrl = serverUrl;
        Config.crashUrl = serverUrl + "/cr/v1.0/crash/";
        Config.runInfoUrl = serverUrl + "/cr/v1.0/run-info/";
        NCCRCollector.logLineCount = maxLogMessageCount;
        NccrLog.logInfo("MaxLogMessageCount = " + maxLogMessageCount);

        // Returns true without waiting for the properties, so setup has not run yet when
        // initialization reports success.
        PropertiesFetcher.fetchPropertiesAsync(serverUrl, appId);

        Log.v(NccrLog.logTag, "Successfully Initialized. AppID : " + appId);

        return true;
    }

    // 리포트 파일의 경로를 얻음
    public static String getReportPath() {
        return reportPath;
    }

    // 미처리 Exception 정보를 저장하고 저장된 리포트를 전송함
    public static void reportUnhandledException(String backtraceData) {

        // Passing false keeps the full breadcrumb history in the report, because getBreadCrumbs
        // does no trimming in that case.
        instance.saveExceptionInfo(backtraceData, false);

        // Send stored report files
        sendStoredReports();
    }

    public static int getSamplingRate() {
        return samplingRate;
    }

    public static void addBreadCrumb(String str) {
        if (breadCrumbs == null) {
            NccrLog.logError("breadCrumbs is null !!!");
            return;
        }

        breadCrumbs.leaveUserBreadCrumb(str);
    }

    /**
     * Each call replaces the breadcrumb queue with a new one capped at 100 entries and refills it
     * from storage. A breakpad state of 0 or a failed handler install returns early, so dumps are
     * not converted and no reports are sent.
     */
    public static void setup() {

        NCCRCollector collector = new NCCRCollector();
        breadCrumbs = new NCCRBreadCrumbs(100);

        collector.setAppStartTime(TimeUtil.currentTimestamp());
        NccrLog.logInfo("Init time = " + TimeUtil.currentTimestamp());

        loadBreadCrumbs();

        // The report directory must exist before native capture starts, since its path is passed
        // to initBreakpad.
        reportPath = createReportDirectory();
        String packedModuleFilePath = getContext().getApplicationInfo().nativeLibraryDir + "/" + "libnccrid.so";
        NccrLog.logInfo("packedModuleFilePath = " + packedModuleFilePath);

        breakpadState = BreakpadManager.initBreakpad(reportPath, packedModuleFilePath);
        if (breakpadState == 0) {
            Log.e(NccrLog.logTag, "BreakpadManager.Initialize is failed !!!");
            return;
        }

        if (!CrashHandler.install()) {
            Log.e(NccrLog.logTag, "Initialize failed. - ExceptionHandler");
            return;
        }

        // Runs after native capture and the crash handler are set up, using the same report
        // directory.
        StoredReportSender.convertDumpFiles(reportPath);

        // Make the Run info file, save to the report directory
        saveRunInfo();

        // Send stored report files
        sendStoredReports();

        // The breadcrumb records whether the packed module was loaded, using the state returned
        // above.
        if (breakpadState == 1) {
            addBreadCrumb("NC Crash Reporter is initialized with apk packer");
        }
        else if (breakpadState == 2) {
            addBreadCrumb("NC Crash Reporter is initialized without apk packer.");
        }
    }

    /**
     * NCGuard를 이용하여 VM타입을 검사한다.
     * @return NCGuard가 반환한 VM Type 값 / NCGuard가 로드되지 않았다면 10001 / 조회에 실패하면 10002
     */
    public static long detectVmType() {

        // Stays 10002 if any reflection step fails, and becomes 10001 when NCGuard is not loaded.
        // isEmulatorBlocked does not treat either of them as an emulator.
        long vmType = 10002;

        try {
            // The classes and methods are looked up by name, so the app builds and runs without
            // the guard library present.
            Class ncguard = Class.forName("com.sybenex.ncgm.INCGuard");
            Class initiatorEx = Class.forName("com.sybenex.ncgm.InitiatorEx");

            Object initiatorExInstance = initiatorEx.getMethod("getNCGuardInterface").invoke(null);
            if (initiatorExInstance == null) {
                NccrLog.logInfo("Cannot find VM mode. NCGuard is not loaded.");
                vmType = 10001;
            }
            else {
                Object iNCGuard = initiatorExInstance;

                //request vm type sync
                Object obj_vm_type = ncguard.getMethod("requestData",int.class).invoke(iNCGuard,0x00010002);
                NccrLog.logInfo("VM mode is " + obj_vm_type.toString());
                // The result's string form is parsed as a long; other codes are compared in
                // isEmulatorBlocked.
                vmType = Long.parseLong(obj_vm_type.toString());
            }

        } catch (ClassNotFoundException e) {
            Log.w(NccrLog.logTag, "Warnning : Cannot find VM types. ClassNotFoundException");
        } catch (IllegalAccessException e) {
            Log.w(NccrLog.logTag, "Warnning : Cannot find VM types. IllegalAccessException");
        } catch (NoSuchMethodException e) {
            Log.w(NccrLog.logTag, "Warnning : Cannot find VM types. NoSuchMethodException");
        } catch (InvocationTargetException e) {
            Log.w(NccrLog.logTag, "Warnning : Cannot find VM types. InvocationTargetException");
        }

        return vmType;
    }

    // runinfo 파일을 리포트 디렉토리에 저장함
    protected static void saveRunInfo() {
        // reportPath already ends with "/", so the file lands inside the report directory.
        String fullPath = reportPath + createUniqueName("runrp");
        NccrLog.logInfo("SaveRunInfo : " + fullPath);

        NCCRCollector collector = new NCCRCollector();

        collector.writeRunInfoToFile(fullPath);

        // The existence check only adds a success log; a failed write is not reported.
        if (new File(fullPath).exists()) {
            NccrLog.logInfo("SaveRunInfo Success : " + fullPath);
        }
    }

    public static void sendStoredReports() {
        // Crash, runinfo 리포트 파일들을 검사한다.
        NCCRCollector collector = new NCCRCollector();
        // Without a network connection, stored files stay on disk for the next call.
        if (!collector.isNetworkConnected()) {
            NccrLog.logInfo("SendStoredReportFiles failed : no network connection ");
            return;
        }

        StoredReportSender.startStoredReportSender(reportPath, collector, 500, true);
    }

    public static void clearBreadCrumbs() {
        if (breadCrumbs == null) {
            NccrLog.logError("breadCrumbs is null !!!");
            return;
        }

        breadCrumbs.clear();
    }

    public static void loadBreadCrumbs() {
        if (breadCrumbs == null) {
            NccrLog.logError("breadCrumbs is null !!!");
            return;
        }

        breadCrumbs.loadBreadCrumbs();
    }

    public static Context getContext() {
        return appContext;
    }

    private static boolean isEmulatorBlocked() {
        //VM타입을 검사한다.
        long vmMode = detectVmType();

        // Any positive value counts, except the 10001 and 10002 results. A device without
        // NCGuard is therefore not blocked.
        boolean isEmulator = (vmMode > 0 && vmMode != 10001 && vmMode != 10002);

        //타입이 0보다 크면 가상기기가 맞다.
        if( isEmulator )
        {
            // An emulator is blocked only on Android release "5.1.1" or "7.1.2"; emulators on any
            // other release keep going.
            if("5.1.1".equals(Build.VERSION.RELEASE)){
                Log.e(NccrLog.logTag, "Initialize failed. - This device is not supported emulator.");
                return true;
            }
            if("7.1.2".equals(Build.VERSION.RELEASE)){
                Log.e(NccrLog.logTag, "Initialize failed. - This device is not supported emulator.");
                return true;
            }
        }

        return false;
    }

    /**
     * 디렉토리 경로를 작성한다.
     * @return 리포트 디렉토리 경로
     */
    private static String createReportDirectory() {
        // Uses the app's internal files directory, so no storage permission is involved.
        storageDir = appContext.getFilesDir();

        NccrLog.logInfo("inner storage path = " + storageDir.getAbsolutePath());

        if (null == storageDir || !(storageDir.exists() || storageDir.mkdirs())) {
            NccrLog.logError("Development mode active, but sdcard is not available.  Make sure you have added\n" +
                    "<uses-permission android:name='android.permission.WRITE_EXTERNAL_STORAGE' />\n" +
                    "to your AndroidManifest.xml file.");
            storageDir = appContext.getFilesDir();
        }

        // Reports go in an "app_info" subdirectory; the returned path has a trailing slash, such
        // as ".../files/app_info/".
        File newDirectory = new File(storageDir, "app_info");
        if (!newDirectory.exists()) {
            newDirectory.mkdir();
            NccrLog.logInfo("create folder path = " + newDirectory.getAbsolutePath());
        }

        return newDirectory.toString() + "/";
    }

    protected void saveExceptionInfo(String backtraceData, boolean handled) {
        NccrLog.logInfo("SaveExceptionInfo = " + handled);

        if(isLive) {
            long now = System.currentTimeMillis();
            // Live mode drops an exception that comes within 18 seconds of the last saved one.
            // With exceptions at 0 s, 10 s and 20 s, the one at 10 s is dropped with no breadcrumb
            // or file, and the one at 20 s is saved.
            if(lastExceptionTime != 0 && now - lastExceptionTime < 18000) {
                NccrLog.logInfo("Skip saveExceptionInfo file : too many exception occurred");
                return;
            }

            lastExceptionTime = now;
        }

        // The breadcrumb is added before the report is built, so the exception appears as the
        // newest entry in its own breadcrumbs.
        if (handled) {
            leaveBreadCrumb(backtraceData, NCCRBreadCrumbs.BREADCRUMB_TYPE.HANDLED_EXCEPTION, null);
        }
        else {
            leaveBreadCrumb(backtraceData, NCCRBreadCrumbs.BREADCRUMB_TYPE.UN_HANDLED_EXCEPTION, null);
        }

        NCCRCollector.CRASHDATA_TYPE dataType = NCCRCollector.CRASHDATA_TYPE.STACKTRACE;

        int val = getSamplingRate();
        // nextInt(100) gives 0 to 99, so with val 30 about 70 draws in 100 mark the report as
        // SAMPLED. A SAMPLED file carries no stack trace, breadcrumbs or handled flag.
        if (val != 100 && new Random().nextInt(100) >= val) {
            dataType = NCCRCollector.CRASHDATA_TYPE.SAMPLED;
        }

        NCCRCollector collector = new NCCRCollector();

        if (dataType != NCCRCollector.CRASHDATA_TYPE.SAMPLED) {
            collector.setStackTraceData(backtraceData);
            // For a handled exception, the queue is cut back to the entries after the
            // second-newest handled exception, and the one just added counts as the newest.
            collector.setBreadcrumbs(breadCrumbs.getBreadCrumbs(handled));
            collector.setHandled(handled);
        }

        String fullPath = reportPath + createUniqueName("tracerp");
        NccrLog.logInfo("SaveExceptionInfo : " + fullPath);
        collector.writeCrashInfoToFile(dataType, fullPath);

        if (new File(fullPath).exists()) {
            NccrLog.logInfo("SaveExceptionInfo Success : " + fullPath);
        }
    }
}
