/*
 * Robolectric tests that play a device's push client: each builds a Bundle of string pairs, hands
 * it straight to GcmIntentService.onMessageReceived, then looks the result up in the shadow
 * NotificationManager by the hash of the bundle's "_nid". A null lookup is how a test asserts that
 * a push posted nothing, so the id expected here must match the one the service posts under. The
 * tests check the notification's text, title, badge and icon and what its content intent opens.
 * They also cover how a URL or heartbeat push is treated and how an app listener that handles a
 * push stops its notification.
 */
package com.belmenia.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mivito.dirtydozen.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends EngineTestBase {

    /** An app's message listener that handles every push itself. */
    public static class HandlingListener implements CarnivalMessageListener {
        /**
         * Static so the listener, which the SDK is given only as a class at 97, can report back;
         * it also outlives a test, hence the clear at 96.
         */
        static final List<String> handled = new ArrayList<String>();

        @Override
        public boolean onMessageReceived(Context context, Bundle bundle, Message message) {
            handled.add(message.getMessageID());
            // Returning true marks the push as handled; the third test expects no notification for
            // such a push.
            return true;
        }
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Arguments alternate key and value, and an odd count throws ArrayIndexOutOfBoundsException on
     * the last key. For ("_nid", "nid-100", "alert", "News") the bundle gets two strings.
     */
    private Notification push(String... keysAndValues) {
        Bundle push = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            push.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The service is created but never started, and onMessageReceived is called directly, so
        // no start command runs before the lookup below.
        Robolectric.buildService(GcmIntentService.class).create().get().onMessageReceived("123456789012", push);
        // Looks up by the hash of "_nid", or of "123" when the push has none, e.g.
        // "nid-100".hashCode(); getNotification gives null when nothing was posted under that id.
        return notifications().getNotification(push.getString("_nid", "123").hashCode());
    }

    /** The intent the notification opens; a back stack's last one. */
    private static Intent opened(Notification notification) {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    @Test
    public void aPushPostsTheMessagesNotificationThatOpensIt() throws Exception {
        Carnival.setNotificationIcon(R.drawable.icon);
        startEngine();

        // The badge travels as the string "3" and is expected back as the int number 3 at 64.
        Notification notification = push("_nid", "nid-100", "alert", "Something new", "badge", "3");

        assertEquals("Something new", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The push has no title key, and the title expected is the app's name.
        assertEquals(app.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(3, notification.number);
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        Intent intent = opened(notification);
        assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
        // No message id is in the push: "msg-push" is expected from the message the engine
        // resolves for nid-100, while "_nid" is passed on as an extra.
        assertEquals("msg-push", intent.getStringExtra(Carnival.EXTRA_MESSAGE_ID));
        assertEquals("nid-100", intent.getStringExtra("_nid"));

        // Opened from the notification, the session is told its notification id.
        Robolectric.buildActivity(MessageActivity.class, intent).setup();
        settle();
        assertEquals("nid-100", postedEvents(Session.JSON_EVENTS).get(0).getString("notification_id"));

        // With a responder set, the next notification opens that action instead of
        // MessageActivity, and the message id and type are expected on it as extras.
        Carnival.setNotificationResponder(new Intent("com.mivito.dirtydozen.OPEN"));
        intent = opened(push("_nid", "nid-100", "alert", "Again"));
        assertEquals("com.mivito.dirtydozen.OPEN", intent.getAction());
        assertEquals("msg-push", intent.getStringExtra(Carnival.EXTRA_MESSAGE_ID));
        assertEquals(Message.TYPE_PUSH, intent.getStringExtra(Carnival.EXTRA_MESSAGE_TYPE));
    }

    @Test
    public void aUrlPushOpensTheUrlAndAHeartbeatPostsNothing() throws Exception {
        startEngine();
        // A push with heartbeat "TRUE" is expected to post nothing under its id.
        assertNull(push("_nid", "nid-hb", "heartbeat", "TRUE", "alert", "ping"));

        Intent intent = opened(push("_nid", "nid-url", "_u", "https://example.com/sale", "alert", "Sale"));
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/sale", intent.getDataString());
        // One notification in all, the URL push's, confirms the heartbeat added none.
        assertEquals(1, notifications().size());
    }

    @Test
    public void aListenerThatHandlesThePushStopsTheNotificationButNotAFakeCallsOne() throws Exception {
        // Cleared first because the static list keeps ids from any earlier test in the same JVM.
        HandlingListener.handled.clear();
        Carnival.setMessageReceivedListener(HandlingListener.class);
        startEngine();

        assertNull(push("_nid", "nid-100", "alert", "News"));
        Notification call = push("_nid", "nid-call", "alert", "Alex is calling");

        // One recorded id means the listener ran once, for the news push, and the call push at 101
        // still posted a notification, which opens FakePhoneCallActivity.
        assertEquals("[msg-push]", HandlingListener.handled.toString());
        assertEquals(FakePhoneCallActivity.class.getName(), opened(call).getComponent().getClassName());
    }
}
