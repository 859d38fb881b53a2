/*
 * Uploads a file as a gzip-compressed POST body on a background thread started by send. run
 * compresses the file into a sibling path ending in .gz and streams that copy over the connection,
 * then classifies the status code: a 400 removes the uncompressed file, and other non-2xx codes
 * are logged as errors. When deleteFile is set, both files are removed after every attempt.
 */
package com.sybenex.crashreport.sender;

import com.sybenex.crashreport.NccrLog;
import com.sybenex.crashreport.util.CompressUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpReportSender implements Runnable {
    String url;
    String path;
    boolean deleteFile;

    public HttpReportSender(String url, String path, boolean deleteFile) {
        this.url = url;
        this.path = path;
        this.deleteFile = deleteFile;
    }


    /**
     * Returns as soon as the thread starts; the caller gets no result, and the outcome only shows
     * in the log.
     */
    public static void send(String url, String path, boolean deleteFile) {
        HttpReportSender sender = new HttpReportSender(url, path, deleteFile);
        Thread th = new Thread(sender);
        th.start();
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        DataOutputStream dataOutputStream = null;
        BufferedReader reader = null;
        FileInputStream fileInputStream = null;
        // The compressed copy sits beside the source; for example, crash.json gives crash.json.gz.
        // The same name is rebuilt for deletion in finally.
        String zipPath = this.path + ".gz";

        try {
            URL serverUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) serverUrl.openConnection();
            connection = conn;

            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Encoding", "gzip");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "application/json");
            // Only the connect phase is bounded, at 500 ms; no read timeout is set.
            connection.setConnectTimeout(500);
            // Obtaining the output stream opens the connection, so a connect failure is thrown
            // before the file is compressed.
            dataOutputStream = new DataOutputStream(connection.getOutputStream());


            CompressUtil.gzipFile(this.path, zipPath);
            fileInputStream = new FileInputStream(zipPath);
            // Chunk size follows available(), capped at 1024. For a 2500-byte .gz, the reads are
            // 1024, 1024 and 452 bytes; then available() is 0, a zero-length read returns 0 and
            // the loop ends.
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
            } else if (responseCode < 200 || responseCode > 299) {
                NccrLog.logError("Error send crash report : " + this.url + ", responseCode : " + responseCode + ", file : " + this.path);
            } else {
                NccrLog.logInfo("Send Report File success = " + this.url + ", responseCode : " + responseCode);
            }
        } catch (Exception e) {
            NccrLog.logError("[ ReportSender_File ] 서버 전송 실패 !!! : " + this.url);
            e.printStackTrace();
        } finally {
            // Each close is guarded separately, so one failing close cannot skip the later closes
            // or the deletion.
            if (reader != null) {
                try { reader.close(); } catch (IOException ignored) {}
            }

            if (dataOutputStream != null) {
                try { dataOutputStream.close(); } catch (IOException ignored) {}
            }

            if (fileInputStream != null) {
                try { fileInputStream.close(); } catch (IOException ignored) {}
            }

            // Deletion runs regardless of response code or exception, so with deleteFile set
            // neither the source nor the .gz is left for a later attempt.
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
