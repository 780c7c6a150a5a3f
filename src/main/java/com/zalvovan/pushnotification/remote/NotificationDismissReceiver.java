/*
 * Handles broadcasts carrying ACTION_DISMISS by sending one DISMISS push log built from the
 * intent's extras.
 */
package com.zalvovan.pushnotification.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalvovan.pushnotification.log.PushLogSender;
import com.zalvovan.pushnotification.preference.CPPNativeShredPref;
import com.zalvovan.pushnotification.util.Utils;

import java.util.Collections;

/**
 * Sends a DISMISS log for a push notification that the user swiped away.
 */
public class NotificationDismissReceiver extends BroadcastReceiver {
    public static final String ACTION_DISMISS = "com.zalvovan.pushnotification.action.DISMISS";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_DISMISS.equals(intent.getAction())) {
            return;
        }
        // The receiver can run before anything else has bound the preferences, so they are bound
        // here before sendLog reads the log URL.
        CPPNativeShredPref.getInstanceWithInit(context);
        new PushLogSender().sendLog(Collections.singletonList("DISMISS"), intent.getStringExtra("gameCode"),
                intent.getStringExtra("pushId"), Utils.optString(intent.getStringExtra("abTest")));
    }
}
