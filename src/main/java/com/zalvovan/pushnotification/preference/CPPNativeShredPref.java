package com.zalvovan.pushnotification.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the push settings that the engine's native side stores in shared preferences. Values are
 * read on each call, so changes the engine makes later are seen.
 */
public class CPPNativeShredPref {
    public static final String PREF_NAME = "cpp_native_shared_pref";
    public static final String KEY_GAME_CODE = "gameCode";
    public static final String KEY_PUSH_LOG_URL = "pushLogUrl";
    public static final String KEY_ALLOW_FOREGROUND_NOTICE_PUSH = "allowForegroundNoticePush";
    public static final String KEY_ALLOW_FOREGROUND_GAME_PUSH = "allowForegroundGamePush";

    private static final CPPNativeShredPref instance = new CPPNativeShredPref();
    private static volatile SharedPreferences preferences;

    /**
     * The common fields of every push log.
     */
    public static class CommonLogData {
        public String gameCode;
        public String pushLogUrl;
    }

    /**
     * Binds the preferences of the given context's application.
     */
    public static synchronized CPPNativeShredPref getInstanceWithInit(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return instance;
    }

    /**
     * Its values can only be read after getInstanceWithInit has run.
     */
    public static CPPNativeShredPref getInstance() {
        return instance;
    }

    public CommonLogData getCommonLogData() {
        CommonLogData data = new CommonLogData();
        data.gameCode = preferences.getString(KEY_GAME_CODE, "");
        data.pushLogUrl = preferences.getString(KEY_PUSH_LOG_URL, "");
        return data;
    }

    public boolean isAllowForegroundNoticePush() {
        return preferences.getBoolean(KEY_ALLOW_FOREGROUND_NOTICE_PUSH, false);
    }

    public boolean isAllowForegroundGamePush() {
        return preferences.getBoolean(KEY_ALLOW_FOREGROUND_GAME_PUSH, false);
    }
}
