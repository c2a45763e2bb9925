package com.belmenia.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

import org.json.JSONException;

/**
 * Shows an in-app message, broadcast as JSON under Global.CARNIVAL_MESSAGE, over the activity this
 * receiver was bound to. A tap asks for the message screen through a DISPLAY_STREAM broadcast.
 */
class ActivityMessageReceiver extends BroadcastReceiver {

    /**
     * Held weakly like in InAppInteractionReceiver; once the activity is gone, broadcasts are
     * ignored.
     */
    private WeakReference<Activity> activity = new WeakReference<Activity>(null);

    public ActivityMessageReceiver setActivity(final Activity activity) {
        this.activity = new WeakReference<Activity>(activity);
        return this;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Activity currentActivity = activity.get();
        String jsonMessage = intent.getStringExtra(Global.CARNIVAL_MESSAGE);
        if (currentActivity == null || TextUtils.isEmpty(jsonMessage)) {
            return;
        }
        Message message;
        try {
            message = new Message(jsonMessage);
        } catch (JSONException e) {
            return;
        }

        Carnival.OnInAppNotificationDisplayListener listener = Carnival.getOnInAppNotificationDisplayListener();
        if (!Carnival.isInAppNotificationsEnabled()
                || (listener != null && !listener.shouldPresentInAppNotification(message))) {
            return;
        }

        Carnival.showInAppNotification(currentActivity, message);
    }
}
