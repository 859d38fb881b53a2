/*
 * Builds JSON crash and run reports and writes them to UTF-8 files. Callers first push state
 * through the setters (breadcrumbs, handled flag, start and crash times, dump or stack trace text,
 * log file name), then call collectCrashInfo or collectRunInfo, or the matching write method. Each
 * report is assembled from helpers for the app, session, OS, device and, for crashes, system and
 * crash sections. A helper that fails logs the error and returns null instead of throwing. The
 * CRASHDATA_TYPE passed in decides the crash section's payload, timestamp and log source.
 */
package com.sybenex.crashreport.Collector;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sybenex.crashreport.Config;
import com.sybenex.crashreport.CrashReporter;
import com.sybenex.crashreport.NccrLog;
import com.sybenex.crashreport.util.TimeUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NCCRCollector {

    /**
     * Chooses the payload, the timestamp source and the log source that buildCrashInfo uses for
     * the crash section.
     */
    public enum CRASHDATA_TYPE {
        DUMP(0), STACKTRACE(1), SAMPLED(2);
        private final int code;
        CRASHDATA_TYPE(int code){
            this.code = code;
        }
    }

    /**
     * Serialized as a JSON array in every crash section; setBreadcrumbs stores the caller's queue
     * reference itself.
     */
    Queue<Object> breadcrumbs;
    /**
     * Joined directly to CrashReporter.getReportPath() with no separator added, so the report path
     * has to end with one.
     */
    String logFileName;
    String appStartTime = "";
    String crashTime = "";
    /**
     * Static, so every instance shares it. It sets how many log lines DUMP and STACKTRACE reports
     * attach; zero or less skips the log entirely and also skips the SAMPLED log-file deletion.
     */
    public static int logLineCount = 5;
    boolean handled = false;
    String debuggingData;
    /**
     * Each list holds at most one entry, because its setter clears the list before adding.
     */
    List<String> dumpData = new ArrayList<>();
    List<String> stackTraceData = new ArrayList<>();

    /**
     * Fills the crash section from the collector's fields according to type, then appends log
     * text, and returns null if anything throws. A null result makes collectCrashInfo drop the
     * crash key, since org.json removes a key that is put with null.
     */
    private JSONObject buildCrashInfo(CRASHDATA_TYPE type)
    {
        try{
            JSONObject jobjItem;
            JSONObject jobjSubItem = new JSONObject();

            jobjSubItem.put("lastActivity","");
            jobjSubItem.put("nccrVersion", "0.9.8p11");
            NccrLog.logInfo("nccrVersion : " + "0.9.8p11");

            switch(type) {
                case DUMP:
                    // DUMP reports the time stored by setCrashTime and always marks the crash as
                    // unhandled.
                    jobjSubItem.put("isHandled", false);
                    jobjSubItem.put("crashTime", crashTime);
                    jobjSubItem.put("dataType", "miniDump");
                    jobjSubItem.put("data", new JSONArray(dumpData));
                    break;

                case STACKTRACE:
                    // STACKTRACE is the only type that reports the setHandled flag, and it stamps
                    // the time at collection rather than the stored crash time.
                    jobjSubItem.put("isHandled", handled);
                    jobjSubItem.put("crashTime", TimeUtil.currentTimestamp());
                    jobjSubItem.put("dataType", "stacktrace");
                    jobjSubItem.put("data", new JSONArray(stackTraceData));
                    break;

                case SAMPLED:
                    jobjSubItem.put("isHandled", false);
                    jobjSubItem.put("crashTime", TimeUtil.currentTimestamp());
                    jobjSubItem.put("dataType", "(sampled)");
                    // A single empty string makes data serialize as [""] rather than an empty
                    // array.
                    List <String> emptyList = new ArrayList<>();
                    emptyList.add("");
                    jobjSubItem.put("data", new JSONArray(emptyList));
                    break;

                default:
                    jobjSubItem.put("dataType","");
                    break;

            }

            jobjSubItem.put("breadcrumbs", new JSONArray(breadcrumbs)); // 배열로 묶어서 필요한 경우

            // This is the same object, not a copy. The info log below therefore prints the report
            // before the log key is added.
            jobjItem = jobjSubItem;

            if (type == CRASHDATA_TYPE.DUMP)
                NccrLog.logInfo("_collectCrashInfo 서버 전송용 보고서 [ Dump ]: " + jobjItem.toString());
            else if (type == CRASHDATA_TYPE.STACKTRACE)
                NccrLog.logInfo("_collectCrashInfo 서버 전송용 보고서 [ StackTrace ]: " + jobjItem.toString());
            else
                NccrLog.logInfo("_collectCrashInfo 서버 전송용 보고서 [ Sampled ]: " + jobjItem.toString());

            if (logLineCount > 0) {
                LogReader logreader = new LogReader();
                if (type == CRASHDATA_TYPE.DUMP) {
                    // 덤프 데이터와 같이 올라온 로그 파일을 읽어서 같이 보낸다
                    String jarray = logreader.readFileLines(CrashReporter.getReportPath() + logFileName, logLineCount);
                    jobjItem.put("log", jarray);

                } else if (type == CRASHDATA_TYPE.STACKTRACE) {
                    // The logcat arguments ask for the last logLineCount lines (-t), in time
                    // format (-v time), for all tags at verbose level (*:v).
                    String jarray = logreader.readLogcat(new String[]{"-t", Integer.toString(logLineCount), "-v", "time", "*:v"}, null);
                    jobjItem.put("log", jarray);

                } else { // SAMPLED
                    File file = new File(CrashReporter.getReportPath() + logFileName);

                    // A SAMPLED report carries no log, so the matching log file is removed instead
                    // of being read.
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
            return jobjItem;

        } catch(JSONException jsonError) {
            NccrLog.logError("_collectCrashInfo JSON 데이터 입력에 실패하였습니다.");
            jsonError.printStackTrace();
        } catch(Exception unknownError){
            NccrLog.logError("_collectCrashInfo : 처리하지 않은 예외가 발생하였습니다");
            unknownError.printStackTrace();
        }
        return null;
    }

    private JSONObject collectAppInfo()
    {
        try{
            Context context = CrashReporter.getContext();
            String packageName = context.getPackageName();
            // Both values stay empty strings when the package name or the package manager is null.
            String versionName = "", versionCode = "";
            if (packageName != null) {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                    versionName = packageInfo.versionName;
                    // Below API 28 (P) the int versionCode is used; from P on, getLongVersionCode
                    // is used, which also carries the major version bits.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) versionCode = Integer.toString(packageInfo.versionCode);
                    else versionCode = Long.toString(packageInfo.getLongVersionCode());
                }
            }

            JSONObject jobjItem = new JSONObject();
            jobjItem.put("appId", Config.appId);
            jobjItem.put("platformId","");
            jobjItem.put("version", versionName);
            jobjItem.put("build", versionCode);
            return jobjItem;
        } catch(PackageManager.NameNotFoundException namenotFoundError) {
            NccrLog.logError("App 정보 수집에 실패하였습니다.");
            namenotFoundError.printStackTrace();
        } catch(JSONException jsonError) {
            NccrLog.logError("JSON 데이터 입력에 실패하였습니다.");
            jsonError.printStackTrace();
        } catch(Exception unknownError){
            NccrLog.logError("_collectAppInfo : 처리하지 않은 예외가 발생하였습니다");
            unknownError.printStackTrace();
        }
        return null;
    }

    /**
     * Returns a device ID that stays the same across launches, kept in the private nccrPref
     * preferences. Both a missing value and an empty string cause a new ID to be generated.
     */
    private String getDeviceUUID()
    {
        // 저장소에 저장된 기기 ID 를 가져오고, 없으면 새로 생성하여 저장한다.
        SharedPreferences nccrPref = CrashReporter.getContext().getSharedPreferences( "nccrPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor nccrPrefEdit = nccrPref.edit();

        NccrLog.logInfo("_getDevicesUUID");

        String deviceId = nccrPref.getString("nccrPref_key_did", "");

        if (deviceId == null || deviceId.length() == 0 ){
            // A UUID string is 36 characters with 4 hyphens; removing them leaves 32 hex
            // characters.
            deviceId = UUID.randomUUID().toString().replace("-", "");
            nccrPrefEdit.putString("nccrPref_key_did", deviceId);
            // commit writes synchronously, so the ID is saved before it is returned.
            nccrPrefEdit.commit();
            NccrLog.logInfo("nccr deviceId 를 새로 생성하여 저장하였습니다.." + deviceId);
        }else{
            NccrLog.logInfo("nccr deviceId 가 이미 저장되어 있습니다." + deviceId);
        }


        return deviceId;
    }

    /**
     * The ID lookup runs outside the try block, so an exception there reaches the caller rather
     * than being logged here.
     */
    private JSONObject collectSessionInfo()
    {
        NccrLog.logInfo( "_collectSessionInfo");

        String deviceID = getDeviceUUID();
        NccrLog.logInfo("_collectSessionInfo deviceID : "+ deviceID);

        try{
            JSONObject jobjItem = new JSONObject();

            jobjItem.put("userId", "");
            jobjItem.put("loginType", "");
            jobjItem.put("deviceId", deviceID);
            jobjItem.put("appStartTime", appStartTime);

            return jobjItem;
        } catch(JSONException jsonError) {
            NccrLog.logError("_collectSessionInfo JSON 데이터 입력에 실패하였습니다.");
            jsonError.printStackTrace();
        } catch(Exception unknownError){
            NccrLog.logError("_collectSessionInfo : 처리하지 않은 예외가 발생하였습니다");
            unknownError.printStackTrace();
        }

        NccrLog.logError("_collectSessionInfo null");
        return null;
    }

    private JSONObject collectSystemInfo()
    {
         return new DeviceInfoCollector().collectDeviceInfo();
    }

    /**
     * Builds the lighter run report: app, session, OS and device model, but no system or crash
     * section.
     */
    public String collectRunInfo()
    {

        try{
            JSONObject jobjItem = new JSONObject();

            jobjItem.put("app", collectAppInfo());
            jobjItem.put("session", collectSessionInfo());
            jobjItem.put("os", collectDeviceOsInfo());
            jobjItem.put("device", android.os.Build.MODEL);

            return  jobjItem.toString();
        } catch(JSONException jsonError) {
            NccrLog.logError("JSON 데이터 입력에 실패하였습니다.");
            jsonError.printStackTrace();
        } catch(Exception unknownError){
            NccrLog.logError("CollectRunInfo : 처리하지 않은 예외가 발생하였습니다");
            unknownError.printStackTrace();
        }

        // An empty string signals failure, and the write methods then produce an empty file.
        return "";
    }

    public String collectCrashInfo(CRASHDATA_TYPE crash_type)
    {
        try{
            JSONObject jobjItem = new JSONObject();

            jobjItem.put("app", collectAppInfo());
            jobjItem.put("session", collectSessionInfo());
            jobjItem.put("os", collectDeviceOsInfo());
            jobjItem.put("device", android.os.Build.MODEL);
            jobjItem.put("system", collectSystemInfo());
            // The crash section is built last, so its logcat snapshot comes after the other
            // collectors' work.
            jobjItem.put("crash", buildCrashInfo(crash_type));
            // debuggingData has no setter in this class and is added only when it is non-null.
            if (debuggingData != null)
                jobjItem.put("debuggingData", debuggingData );

            return  jobjItem.toString();
        } catch(JSONException jsonError) {
            NccrLog.logError("JSON 데이터 입력에 실패하였습니다.");
            jsonError.printStackTrace();
        } catch(Exception unknownError){
            NccrLog.logError("CollectCrashInfo : 처리하지 않은 예외가 발생하였습니다");
            unknownError.printStackTrace();
        }
        return "";
    }

    public void writeCrashInfoToFile(CRASHDATA_TYPE crash_type, String fileName)
    {
        try{
            // Data collection happens before the file is opened, so a failure while collecting
            // still produces a file.
            String crashinfo = collectCrashInfo(crash_type);
            // FileOutputStream truncates any existing file at this path instead of appending.
            Writer writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(fileName), "utf-8"));
            try {
                writer.write(crashinfo.toString());

                writer.flush();
            } finally {
                // Closing in finally releases the file even when write or flush throws; the
                // IOException is then logged below.
                writer.close();
            }
        } catch(IOException ioError){
            NccrLog.logError("앱 Crash 정보 파일 생성에 실패하였습니다.");
            ioError.printStackTrace();
        } catch(Exception unknownError){
            NccrLog.logError("CollectCrashInfoToFile : 처리하지 않은 예외가 발생하였습니다");
            unknownError.printStackTrace();
        }
    }

    public void writeRunInfoToFile(String fileName)
    {
        try{
            String runinfo = collectRunInfo();
            Writer writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(fileName), "utf-8"));
            try {
                writer.write(runinfo);
                writer.flush();
            } finally {
                writer.close();
            }
        } catch(IOException ioError){
            NccrLog.logError("앱 실행정보 파일 생성에 실패하였습니다.");
            ioError.printStackTrace();
        } catch(Exception unknownError){
            NccrLog.logError("CollectRunInfoToFile : 처리하지 않은 예외가 발생하였습니다");
            unknownError.printStackTrace();
        }
    }

    /**
     * A null argument throws at the log call before the field is assigned.
     */
    public void setBreadcrumbs(Queue<Object> input_breadcrumbs){
        NccrLog.logInfo("SetBreadCrumbs : "+ input_breadcrumbs.toString());
        breadcrumbs = input_breadcrumbs;
    }

    public void setHandled(boolean isHandled){
        handled = isHandled;
    }

    /**
     * Package-private, so other classes in this package can build the OS section too. It holds the
     * VM type, the Android version name, the release string and the default locale, such as en_US.
     */
    JSONObject collectDeviceOsInfo()
    {
        try{
            JSONObject jobjItem = new JSONObject();
            jobjItem.put("vmType", CrashReporter.getVmType());

            String androidVersionName = DeviceInfoCollector.getAndroidVersionName();

            jobjItem.put("name", androidVersionName);
            jobjItem.put("version", android.os.Build.VERSION.RELEASE);
            jobjItem.put("locale", Locale.getDefault().toString());
            return jobjItem;
        } catch(JSONException jsonError) {
            NccrLog.logError("_collectDeviceInfo_OS JSON 데이터 입력에 실패하였습니다.");
            jsonError.printStackTrace();
        } catch(Exception unknownError){
            NccrLog.logError("_collectDeviceInfo_OS : 처리하지 않은 예외가 발생하였습니다");
            unknownError.printStackTrace();
        }
        return null;
    }


    public void setAppStartTime(String startTime){
        appStartTime = startTime;
    }
    public void setCrashTime(String crashTime){
        this.crashTime = crashTime;
    }

    public boolean isNetworkConnected()
    {
        Context context = CrashReporter.getContext();

        // Network 연결되었는지 체크
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;
        if ( cm != null ) {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when no network is active, and that counts as
            // disconnected.
            isConnected = networkInfo != null && networkInfo.isConnected();
        }

        return isConnected;
    }

    /**
     * Replaces any earlier dump text, so a DUMP report's data array always holds exactly the last
     * value set.
     */
    public void setDumpData( String dumpData ){
        this.dumpData.clear();
        this.dumpData.add(dumpData);
    }


    /**
     * Works like setDumpData, but for the STACKTRACE payload.
     */
    public void setStackTraceData( String stackTraceData ){
        this.stackTraceData.clear();
        this.stackTraceData.add(stackTraceData);
    }

    public void setLogFileName( String logFileName ){
        this.logFileName = logFileName;
    }

}
