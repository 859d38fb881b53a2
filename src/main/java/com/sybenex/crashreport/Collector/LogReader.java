/*
 * Provides text for crash reports from two sources: the first lines of a file, which is deleted
 * once read, and logcat output filtered to lines mentioning this process's id. readLogcat starts a
 * logcat child process, drains its error stream on a separate thread and keeps matching stdout
 * lines until the process closes its output.
 */
package com.sybenex.crashreport.Collector;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class LogReader {

    /**
     * Returns at most size lines, each ending in "\r\n", then deletes the file. Returns "" when
     * the file is missing, or when an IOException occurs before the read completes, in which case
     * the file is kept.
     */
    public String readFileLines(String path, int size) {

        File f = new File(path);

        if (!f.exists()) {
            return "";
        }

        String ret = "";

        StringBuilder log = new StringBuilder();
        InputStream is;

        try {
            is = new FileInputStream(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            String line = null;
            int lineCnt = 0;

            // The limit is checked before appending, so size 0 reads nothing but still deletes the
            // file.
            while ((line = reader.readLine()) != null) {
                if (lineCnt >= size)
                    break;
                lineCnt++;
                log.append(line + "\r\n");
            }

            reader.close();
            is.close();

            f.delete();
            ret = log.toString();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Runs "logcat [-b buffer] <commandArgs>"; a null buffer leaves out -b.
     */
    public String readLogcat(String[] commandArgs, String buffer) {
        String pid = Integer.toString(android.os.Process.myPid());

        List<String> commands = new ArrayList<String>();
        commands.add("logcat");

        if (buffer != null) {
            commands.add("-b");
            commands.add(buffer);
        }

        List<String> allOptions = new ArrayList<String>(Arrays.asList(commandArgs));
        int index = allOptions.indexOf("-t");
        if (index > -1 && index < allOptions.size()) {
            // The number after -t is parsed only to validate it, so a non-numeric value throws
            // NumberFormatException out of this method.
            Integer.parseInt(allOptions.get(index + 1));
            // Below API 8, "-t N" is replaced with "-d", which dumps the log and exits instead of
            // tailing.
            if (Build.VERSION.SDK_INT < 8 /* Build.VERSION_CODES.FROYO */) {
                // LOGCAT_TAIL is introduced on Froyo
                allOptions.remove(index + 1);
                allOptions.remove(index);
                allOptions.add("-d");
            }
        }

        StringBuilder log = new StringBuilder();
        commands.addAll(allOptions);

        BufferedReader bufferedReader = null;
        try {
            final Process process = Runtime.getRuntime().exec(commands.toArray(new String[commands.size()]));
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()), 8192);

            // Drains stderr so a full error pipe cannot block logcat while stdout is being read
            // here.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream errorStream = process.getErrorStream();
                        byte[] buffer = new byte[8192];
                        while (errorStream.read(buffer) >= 0) {
                            // ignore errors
                        }
                    } catch (IOException exc) {
                        // ignore exc
                    }
                }
            }).start();

            // If pid contained in a line mark it as our process and only add the process lines to the log
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // A plain substring test on the pid digits, so with pid 123 a line containing
                // 41234 is also kept.
                if (line.contains(pid)) {
                    log.append(line + "\r\n");
                }
            }

        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
        }

        return log.toString();
    }
}
