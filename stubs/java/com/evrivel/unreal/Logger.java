/*
 * Stand-in for the game engine's logger: writes to the Android log under the given tag, prefixed
 * with the category.
 */
package com.evrivel.unreal;

import android.util.Log;

public class Logger {
    private final String tag;
    private final String category;

    public Logger(String tag, String category) {
        this.tag = tag;
        this.category = category;
    }

    public void info(String msg) {
        Log.i(tag, category + ": " + msg);
    }

    public void warning(String msg) {
        Log.w(tag, category + ": " + msg);
    }
}
