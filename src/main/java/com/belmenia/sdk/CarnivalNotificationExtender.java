/*
 * Builds the tap action for a pushed message's notification as a NotificationCompat extender.
 * setMessage supplies the message, then extend picks the target activity, copies the push's
 * notification id onto it and wraps it in a PendingIntent that becomes the content intent. When
 * the SDK's own screen is the target, the app's launch activity is stacked beneath it.
 */
package com.belmenia.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

/**
 * Sets the content intent of a message's notification: the app's notification responder, else the
 * screen for the message, else the app's launch activity. The intent carries the push's "_nid".
 */
public class CarnivalNotificationExtender implements NotificationCompat.Extender {

    private final Context context;
    private Message message;

    public CarnivalNotificationExtender(Context context) {
        this.context = context;
    }

    public CarnivalNotificationExtender setMessage(Message message) {
        this.message = message;
        return this;
    }

    @Override
    public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
        // Looked up first because it is both the last fallback target and the bottom of the back
        // stack; it is null when the package has no launcher activity.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent intent;
        boolean sdkScreen = false;
        // An app-set responder wins over every other case, even a fake call; the message id and
        // type ride along only when a message was set.
        if (GcmIntentService.notificationResponder != null) {
            intent = new Intent(GcmIntentService.notificationResponder);
            if (message != null) {
                intent.putExtra(Carnival.EXTRA_MESSAGE_ID, message.getMessageID());
                intent.putExtra(Carnival.EXTRA_MESSAGE_TYPE, message.getType());
            }
        } else if (message != null && Message.TYPE_FAKE_CALL_MESSAGE.equals(message.getType())) {
            intent = new Intent(context, FakePhoneCallActivity.class).putExtras(FakePhoneCallActivity.buildBundle(message));
            sdkScreen = true;
        } else if (message != null) {
            intent = new Intent(context, MessageActivity.class).putExtra(Carnival.EXTRA_MESSAGE_ID, message.getMessageID());
            sdkScreen = true;
        } else if (launchIntent != null) {
            intent = launchIntent;
        } else {
            // With no responder, no message and no launcher activity, the notification keeps
            // whatever content intent it already had.
            return builder;
        }

        String notificationId = builder.getExtras().getString(Global.EXTRA_NOTIFICATION_ID);
        intent.putExtra(Global.EXTRA_NOTIFICATION_ID, notificationId);
        // Distinct notification ids give distinct request codes, so FLAG_UPDATE_CURRENT refreshes
        // only the PendingIntent of the same notification instead of overwriting another's extras;
        // every notification without an id shares code 0.
        int requestCode = notificationId != null ? notificationId.hashCode() : 0;

        PendingIntent pendingIntent;
        if (sdkScreen) {
            // The app's launch activity goes beneath the message screen, so back leads into the app.
            TaskStackBuilder stack = TaskStackBuilder.create(context);
            if (launchIntent != null) {
                stack.addNextIntent(launchIntent);
            }
            pendingIntent = stack.addNextIntent(intent).getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return builder.setContentIntent(pendingIntent);
    }
}
