/*
 * Builds a push log as JSON on the calling thread and posts it from a new named thread, so the
 * caller never waits on the network. The URL is read from the shared preferences when sendLog
 * runs. getInstance's values can only be read after getInstanceWithInit, so that must have been
 * called first. The body is turned into a fixed string before the thread starts.
 */
package com.zalvovan.pushnotification.log;

import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.util.DLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Posts push logs to the push log server named in the common log data.
 */
public class PushLogSender {
    /**
     * Sends one log carrying every type in types, on a thread of its own. abTest is left out when
     * empty.
     */
    public void sendLog(List<String> types, String gameCode, String pushId, String abTest) {
        // Read on the caller's thread. An empty URL is not rejected here; new URL fails inside
        // post and only a log line results.
        final String url = CPPNativeShredPref.getInstance().getCommonLogData().pushLogUrl;
        final JSONObject log = new JSONObject();
        try {
            log.put("logTypes", new JSONArray(types))
                    .put("gameCode", gameCode)
                    .put("pushId", pushId);
            // A null abTest is skipped as well as an empty one.
            if (abTest != null && !abTest.isEmpty()) {
                log.put("abTest", abTest);
            }
        } catch (Exception e) {
            DLog.e("Push log not built: " + e);
            // A body that could not be built is never sent, and no thread is started.
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                post(url, log.toString());
            }
        }, "PushLogSender").start();
    }

    private static void post(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Any status, 2xx or not, is only logged, and no retry follows.
            DLog.d("Push log sent: " + connection.getResponseCode() + " " + body);
        } catch (Exception e) {
            DLog.e("Push log not sent: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
