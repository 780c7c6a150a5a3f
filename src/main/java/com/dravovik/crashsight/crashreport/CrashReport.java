/*
 * Builds a JSON crash report from its arguments and posts it synchronously to a URL kept in a
 * static field, so that field must be set before any post. The calling thread blocks until the
 * server answers. Every failure, from building the body to a non-2xx status, ends in a log line
 * rather than an exception.
 */
package com.dravovik.crashsight.crashreport;

import com.dravovik.crashsight.crashreport.common.utils.ELog;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends exception reports to the report server, whose address the engine sets at start-up.
 */
public final class CrashReport {
    /**
     * Volatile, so a URL set on one thread is seen by the threads that post reports. While it is
     * null, new URL throws and the post is only logged.
     */
    private static volatile String serverUrl;

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * Posts one report as JSON and waits for the server's answer. A failed send is logged.
     */
    public static void postException(int category, String type, String message, String stack,
                                     Map<String, String> extras, int dumpFlag, String extraInfo) {
        HttpURLConnection connection = null;
        try {
            // org.json drops a key whose value is null, so a null message, extras or extraInfo
            // leaves that field out of the body.
            JSONObject report = new JSONObject()
                    .put("category", category)
                    .put("type", type)
                    .put("message", message)
                    .put("stack", stack)
                    .put("extras", extras == null ? null : new JSONObject(extras))
                    .put("dumpFlag", dumpFlag)
                    .put("extraInfo", extraInfo);
            connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(report.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // A status of 204 gives 2 and passes. A 404 gives 4, and -1 gives 0, and both are
            // logged.
            if (code / 100 != 2) {
                ELog.error("Report not accepted, HTTP " + code);
            }
        } catch (Exception e) {
            ELog.error(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
