/*
 * Caches the device's App Set ID and its scope from Google Play services in private
 * SharedPreferences. init and getAppSetId call updateAppSetId, which asks AppSet asynchronously
 * when no ID or no positive scope is stored. The completion listener writes both values through
 * setAppSetInfo and clears isProcessing, which blocks overlapping requests. Readers get an empty
 * string and scope 0 until a request has finished, and the stored values afterwards.
 */
package com.zalvovan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class AppSetManager
{
    private static final String TAG = "AppSetManager";
    /**
     * Name of the preferences file that holds the ID and scope under the two keys below.
     */
    private static final String SHARED_NAME_INNER_ONLY = "app_set_shared";
    private static final String KEY_APP_SET_ID = "app_set_id";
    private static final String KEY_APP_SET_ID_SCOPE = "app_set_id_scope";
    /**
     * Set before the AppSet task starts; it is cleared in the completion listener, or in the catch
     * block when the request cannot be started.
     */
    private static boolean isProcessing = false;

    public static void init(Context context)
    {
        updateAppSetId(context);
    }

    public static String getAppSetId(Context context)
    {
        String appSetId = context.getSharedPreferences(SHARED_NAME_INNER_ONLY, Context.MODE_PRIVATE).getString(KEY_APP_SET_ID, "");

        // With nothing stored, this starts a fetch but still returns "" now; the result is seen
        // only by a later call after the listener has run.
        if (TextUtils.isEmpty(appSetId))
        {
            updateAppSetId(context);
            return "";
        }

        return  appSetId;
    }

    public static int getAppSetIdScope(Context context)
    {
        // Returns 0 until a successful fetch has stored a scope.
        return context.getSharedPreferences(SHARED_NAME_INNER_ONLY, Context.MODE_PRIVATE).getInt(KEY_APP_SET_ID_SCOPE, 0);
    }


    private static void updateAppSetId(final Context context)
    {
        if (!isAppSetExist())
        {
            return;
        }

        if (isProcessing)
        {
            DLog.d("Already getting appSetIdInfo is processing");
            return;
        }

        isProcessing = true;

        SharedPreferences sharedPref = context.getSharedPreferences(SHARED_NAME_INNER_ONLY, Context.MODE_PRIVATE);
        String appSetId = sharedPref.getString(KEY_APP_SET_ID, "");
        int appSetIdScope = sharedPref.getInt(KEY_APP_SET_ID_SCOPE, 0);

        // A fetch runs only when the ID is empty or the scope is not positive, so once a valid
        // pair is stored no request is made.
        if (TextUtils.isEmpty(appSetId) || appSetIdScope <= 0)
        {
            try
            {
                Task<AppSetIdInfo> task = AppSet.getClient(context).getAppSetIdInfo();
                task.addOnCompleteListener(new OnCompleteListener<AppSetIdInfo>()
                {
                    @Override
                    public void onComplete(@NonNull Task<AppSetIdInfo> task)
                    {
                        // A failed task stores nothing, but the flag is still cleared so the next
                        // getAppSetId call can try again.
                        if (task.isSuccessful())
                        {
                            try
                            {
                                if (task.getResult() != null)
                                {
                                    String appSetId = task.getResult().getId();
                                    int appSetIdScope = task.getResult().getScope();
                                    setAppSetInfo(context, appSetId, appSetIdScope);
                                    DLog.d("updateAppSetId: appSetId = " + appSetId + ", appSetIdScope = " + appSetIdScope);
                                }
                            }
                            catch(Exception ex)
                            {
                                DLog.e("Undefined exception occurred: " + ex.getMessage());
                                ex.printStackTrace();
                            }
                        }

                        isProcessing = false;
                    }
                });
            }
            catch(Exception ex)
            {
                DLog.e("Undefined exception occurred: " + ex.getMessage());
                ex.printStackTrace();
                isProcessing = false;
            }
        }
    }

    private static void setAppSetInfo(Context context, String appSetId, int appSetIdScope)
    {
        // An empty ID is not stored, which leaves the pair missing so a later call fetches again.
        if (!TextUtils.isEmpty(appSetId))
        {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so getAppSetId sees the new ID immediately afterwards.
            context.getSharedPreferences(SHARED_NAME_INNER_ONLY, Context.MODE_PRIVATE).edit().putString(KEY_APP_SET_ID, appSetId).apply();
            context.getSharedPreferences(SHARED_NAME_INNER_ONLY, Context.MODE_PRIVATE).edit().putInt(KEY_APP_SET_ID_SCOPE, appSetIdScope).apply();
        }
    }

    private static boolean isAppSetExist()
    {
        return true;
    }
}
