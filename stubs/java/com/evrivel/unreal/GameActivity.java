/*
 * Stand-in for the game engine's activity, which the engine provides in the real game. A plain
 * activity that the plug-ins reach through Get().
 */
package com.evrivel.unreal;

import android.app.Activity;
import android.os.Bundle;

public class GameActivity extends Activity {
    private static GameActivity current;

    /**
     * The running activity, or null before one is created.
     */
    public static GameActivity Get() {
        return current;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
    }

    @Override
    protected void onDestroy() {
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }
}
