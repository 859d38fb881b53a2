/*
 * Measures round-trip latency to a host by running the system ping command once and reading the
 * time= value from its output. getLatency starts from mDefaultLatency and returns it unchanged
 * when the process exits non-zero, no line has a time, the number cannot be parsed, or anything
 * throws. The reader and the process are released in the finally block in every case.
 */
package com.sybenex.android.mop.internal;

import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SimplePing extends BasePing {

    private final String TAG = this.getClass().getName();
    /**
     * One echo request; the first placeholder is the wait timeout and the second is the host.
     */
    private final String CMD_PING = "ping -c 1 -W %s %s";

    SimplePing(float defaultLatency, OnCompleteListener listener) {
        mDefaultLatency = defaultLatency;
        mListener = listener;
    }

    @Override
    protected float getLatency(String url) {
        float resultLatency = mDefaultLatency;

        BufferedReader bufferedReader = null;
        Process process = null;

        try {
            // getDefaultTimeout() is divided by 1000 for the -W argument, so a value of 3000
            // becomes 3.
            process = Runtime.getRuntime().exec(String.format(CMD_PING, getDefaultTimeout() / 1000, url));
            // Blocks until ping ends, so exitValue() can be read without throwing.
            process.waitFor();

            // process가 정상 종료되면 exit 값이 0이다.
            int exitValue = process.exitValue();
            LogUtils.d(TAG, "process exit : %s", exitValue);
            if (exitValue != 0) {
                LogUtils.w(TAG, "Simple BasePing not OK");
                return resultLatency;
            }

            // 정상적으로 프로세스가 종료되었으므로 출력 결과를 읽는다.
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String readString = null;
            // Stops at the first line containing "time="; if there is none, readString ends as
            // null and the parsing below is skipped.
            while ((readString = bufferedReader.readLine()) != null) {
                // 응답 결과 예제
                // 64 bytes from 203.0.113.10: icmp_req=1 ttl=48 time=54.2 ms
                if (readString.contains("time=")) {
                    break;
                }
            }

            if (!TextUtils.isEmpty(readString)) {
                LogUtils.d(TAG, "time line : %s", readString);

                int startPosition = readString.indexOf("time=") + "time=".length();
                String timeString = readString.substring(startPosition);

                // For "54.2 ms", group 1 is "54.2", giving 54.2. A value that starts with a
                // non-digit yields an empty group, parseFloat throws, and the default is kept.
                Pattern pattern = Pattern.compile("^(\\d*\\.?\\d*)");
                Matcher matcher = pattern.matcher(timeString);
                if (matcher.find()) {
                    resultLatency = Float.parseFloat(matcher.group(1));
                    LogUtils.d(TAG, "latency : %s", resultLatency);
                }
            }
        } catch (Exception e) {
            LogUtils.w(TAG, "Simple BasePing Exception : %s", e.getMessage());
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    LogUtils.d(TAG, "IOExcepiton : %s", e.getMessage());
                }
            }
            if (process != null) {
                // Runs even after an exception, so a ping process is not left running.
                process.destroy();
            }
        }

        return resultLatency;
    }
}
