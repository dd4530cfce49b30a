/*
 * Captures the device log once, in the constructor, and keeps it as text for getLogText. The
 * constructor runs logcat with -d and -v time, plus the package name as an extra argument. It
 * reads lines until the stream ends and joins them with the platform line separator.
 */
package com.ex.jo.showdb.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ReadLog {
    public static final String mBarStr = "--------------------------------------------";
    Process mLogcatProc = null;
    StringBuilder log;
    BufferedReader reader = null;

    private String resultStr = "";

    public ReadLog() {
        try {
            mLogcatProc = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-v", "time", "com.ex.jo.showdb"});
            reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));
            log = new StringBuilder();
            String line;
            String separator = System.getProperty("line.separator");
            while ((line = reader.readLine()) != null) {
                log.append(line);
                log.append(separator);
            }
        } catch (IOException e) {
            // If exec fails, reader stays null, the finally block skips the copy, and resultStr
            // stays empty.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                    // This runs even after readLine has thrown part way through, so whatever lines
                    // were read before the failure are kept.
                    resultStr = log.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public String getLogText() {

        return resultStr;
    }
}
