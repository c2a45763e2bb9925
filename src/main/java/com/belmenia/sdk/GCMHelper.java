package com.belmenia.sdk;

import android.content.Context;

/**
 * Holds the push project id the server gave when the engine started.
 */
class GCMHelper {

    static final String KEY_PROJECT_ID = "com.belmenia.sdk.GCM_PROJECT_ID";

    static String getGcmProjectId() {
        Context context = Carnival.getInstance().getApplicationContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE).getString(KEY_PROJECT_ID, null);
    }
}
