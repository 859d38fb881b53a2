/*
 * Uploads a file over an HTTPS connection as a gzip-compressed POST body, on a thread that send
 * starts and does not wait for. run gzips the file to path plus .gz and writes that copy to the
 * request stream. It then reads the status code: a 400 deletes the uncompressed file and is logged
 * as an error, and other non-2xx codes are only logged. With deleteFile set, the source and its
 * .gz copy are both removed whatever the outcome.
 */
package com.sybenex.crashreport.sender;

import android.util.Log;

import com.sybenex.crashreport.NccrLog;
import com.sybenex.crashreport.util.CompressUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpsReportSender implements Runnable {
    String url;
    String path;
    boolean deleteFile;

    public HttpsReportSender(String url, String path, boolean deleteFile) {
        this.url = url;
        this.path = path;
        this.deleteFile = deleteFile;
    }

    /**
     * Starts a new unnamed thread for each call; concurrent calls with the same path would share
     * the same .gz name.
     */
    public static void send(String url, String path, boolean deleteFile) {
        HttpsReportSender sender = new HttpsReportSender(url, path, deleteFile);
        Thread th = new Thread(sender);
        th.start();
    }


    @Override
    public void run() {
        HttpsURLConnection connection = null;
        DataOutputStream dataOutputStream = null;
        BufferedReader reader = null;
        FileInputStream fileInputStream = null;
        // The derived name is needed again in finally, so it is built once up front; for example,
        // logs/r1.txt gives logs/r1.txt.gz.
        String zipPath = this.path + ".gz";

        try {
            URL serverUrl = new URL(url);
            HttpsURLConnection conn = (HttpsURLConnection) serverUrl.openConnection();
            connection = conn;

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "application/json");
            // Limits connection setup to 500 ms; response reading has no timeout set here.
            connection.setConnectTimeout(500);
            // Getting the output stream connects first, so TLS or connect errors surface before
            // any compression work is done.
            dataOutputStream = new DataOutputStream(connection.getOutputStream());


            CompressUtil.gzipFile(this.path, zipPath);
            fileInputStream = new FileInputStream(zipPath);
            // Each chunk is sized min(available(), 1024). A 1500-byte .gz gives reads of 1024 and
            // 476, after which available() returns 0, the read of zero bytes yields 0 and the loop
            // stops.
            int bufferSize = Math.min(fileInputStream.available(), 1024);
            byte[] buffer = new byte[bufferSize];

            int length = fileInputStream.read(buffer, 0, bufferSize);
            while (length > 0) {
                dataOutputStream.write(buffer, 0, bufferSize);
                bufferSize = Math.min(fileInputStream.available(), 1024);
                buffer = new byte[bufferSize];
                length = fileInputStream.read(buffer, 0, bufferSize);
            }
            dataOutputStream.flush();


            // Fetching the status code finishes the exchange after the flushed body has been sent.
            int responseCode = connection.getResponseCode();
            if (200 <= responseCode && responseCode <= 299) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            } else if (connection.getErrorStream() != null) {
                reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
            }

            // 400 입력값 오류로 인한 에러 처리
            if (responseCode == 400) {
                File destDir = new File(this.path);
                if (destDir.exists()) {
                    destDir.delete();
                    NccrLog.logInfo("file deleted = " + destDir.getName());
                }

                NccrLog.logError("Error send crash report : " + this.url + ", responseCode : " + responseCode + ", file : " + this.path);
            } else if (responseCode < 200 || responseCode > 299) {
                NccrLog.logError("Error send crash report : " + this.url + ", responseCode : " + responseCode + ", file : " + this.path);
            } else {
                NccrLog.logInfo("Send Report File success = " + this.url + ", responseCode : " + responseCode);
            }
        } catch (Exception e) {
            // Failures go to logcat under the library tag rather than through NccrLog, followed by
            // the stack trace on standard error.
            Log.e(NccrLog.logTag, "send crash-report is failed. Please check nccr-url : " + this.url);
            e.printStackTrace();
        } finally {
            // Each close is wrapped on its own, so a failing close never prevents the others or
            // the file cleanup below.
            if (reader != null) {
                try { reader.close(); } catch (IOException ignored) {}
            }

            if (dataOutputStream != null) {
                try { dataOutputStream.close(); } catch (IOException ignored) {}
            }

            if (fileInputStream != null) {
                try { fileInputStream.close(); } catch (IOException ignored) {}
            }

            // Runs after success, HTTP error or exception alike, so with deleteFile set no copy of
            // the report stays on disk after this attempt.
            if (deleteFile) {
                File file = new File(this.path);
                if (file.exists()) {
                    NccrLog.logInfo("file deleted = " + file.getName() + ", size : " + Long.toString(file.length()) + " bytes");
                    file.delete();
                }
                File zipFile = new File(zipPath);
                if (zipFile.exists()) {
                    NccrLog.logInfo("gzipfile deleted = " + zipFile.getName() + ", size : " + Long.toString(zipFile.length()) + " bytes");
                    zipFile.delete();
                }
            }
        }
    }
}
