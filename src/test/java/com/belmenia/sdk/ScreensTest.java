/*
 * Robolectric tests for what the user sees: the in-app message card laid over a started activity,
 * MessageActivity showing one message or an error, and FakePhoneCallActivity playing its media.
 * Most tests start the engine through EngineTestBase, drive views with clicks and read what a tap
 * started with shadowOf(activity).getNextStartedActivity(). Event codes are checked by reading
 * stored events back through a new Session. The display-listener tests check both what the app is
 * offered and that a declined or disabled card never enters the view hierarchy.
 */
package com.belmenia.sdk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.mivito.dirtydozen.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends EngineTestBase {

    /**
     * Reads events through a new Session on the app context, so the codes are those stored, which
     * SessionTest shows are kept under a shared preferences key.
     */
    private List<String> storedEventCodes() throws Exception {
        List<String> codes = new ArrayList<String>();
        for (Event event : new Session(app).getEvents()) {
            codes.add(event.toJson().getString("code"));
        }
        return codes;
    }

    @Test
    public void theInAppMessageShowsOverTheStartedActivityAndATapOpensIt() throws Exception {
        startEngine();
        Activity activity = startActivity().get();

        // The card is expected inside the activity's own view hierarchy, since the activity's
        // findViewById is what reaches its title.
        TextView title = activity.findViewById(R.id.titleTextView);
        assertEquals("Hello again", title.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.thumbnailImageView).getVisibility());
        // Code 2001 is expected among stored events once the card shows, and 2003 once it is
        // tapped, at 163.
        assertTrue(storedEventCodes().contains("2001"));

        ((View) title.getParent()).performClick();
        settle();

        // The tap goes to the title's parent, the card's clickable view; a null title afterwards
        // means the card was removed from the activity.
        assertNull(activity.findViewById(R.id.titleTextView));
        // getNextStartedActivity pops the next intent this activity started, so a second call
        // returns the one after it.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("msg-inapp", opened.getStringExtra(Carnival.EXTRA_MESSAGE_ID));
        assertTrue(storedEventCodes().contains("2003"));
    }

    @Test
    public void disabledInAppNotificationsAskForNothingAndAfterAPauseADecliningListenerGetsTheWholeMessage() throws Exception {
        // The toggles end on false, and the check at 174 expects that last call to be the one in
        // force.
        Carnival.setInAppNotificationsEnabled(false);
        Carnival.setInAppNotificationsEnabled(true);
        Carnival.setInAppNotificationsEnabled(false);
        startEngine();
        ActivityController<Activity> controller = startActivity();
        Activity activity = controller.get();
        assertNull(activity.findViewById(R.id.titleTextView));

        final List<Message> offered = new ArrayList<Message>();
        // Returning false declines the card, so each offer is recorded while nothing is drawn.
        Carnival.setOnInAppNotificationDisplayListener(new Carnival.OnInAppNotificationDisplayListener() {
            public boolean shouldPresentInAppNotification(Message message) {
                offered.add(message);
                return false;
            }
        });
        // Pausing and resuming while disabled, then enabling at 184, is the path expected to reach
        // the listener exactly once after settle.
        controller.pause().resume();
        Carnival.setInAppNotificationsEnabled(true);
        settle();

        assertEquals(1, offered.size());
        assertEquals("msg-inapp", offered.get(0).getMessageID());
        // The offered Message is expected complete, shareable flag and creation time included, not
        // just its id.
        assertTrue(offered.get(0).isShareable());
        // The format sets no zone, so the expected Date is 10:30 in the JVM's default time zone;
        // the assertion holds only if getCreatedAt reads the stored time the same way.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse("2024-03-02T10:30:00"),
                offered.get(0).getCreatedAt());
        // Declined by the listener, so the card's title must still be absent.
        assertNull(activity.findViewById(R.id.titleTextView));
    }

    @Test
    public void aTapOnAPushedFakeCallCardOpensTheCallScreen() throws Exception {
        startEngine();
        // Presents only fake-call messages; any other in-app message is declined.
        Carnival.setOnInAppNotificationDisplayListener(new Carnival.OnInAppNotificationDisplayListener() {
            public boolean shouldPresentInAppNotification(Message message) {
                return Message.TYPE_FAKE_CALL_MESSAGE.equals(message.getType());
            }
        });
        Activity activity = startActivity().get();
        // A push with only "_nid" is delivered straight to the service, as in PushTest, and the
        // card shown afterwards is expected to carry the caller's name.
        android.os.Bundle push = new android.os.Bundle();
        push.putString("_nid", "nid-call");
        Robolectric.buildService(GcmIntentService.class).create().get().onMessageReceived("123456789012", push);
        settle();

        TextView title = activity.findViewById(R.id.titleTextView);
        assertEquals("Alex Morgan", title.getText().toString());
        ((View) title.getParent()).performClick();
        settle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(FakePhoneCallActivity.class.getName(), opened.getComponent().getClassName());
        // The intent the card started is replayed into a new activity to check it carries enough
        // to show the caller's name.
        Activity call = Robolectric.buildActivity(FakePhoneCallActivity.class, opened).setup().get();
        assertEquals("Alex Morgan", ((TextView) call.findViewById(R.id.callerNameTextView)).getText().toString());
    }

    @Test
    public void messageActivityShowsTheMessageOrSaysWhyNot() throws Exception {
        // The same intent is reused at 250 with a different message id.
        Intent intent = new Intent(app, MessageActivity.class).putExtra(Carnival.EXTRA_MESSAGE_ID, "msg-push");
        // Built before startEngine, so the activity is expected to show the not-started error text
        // instead of a message.
        Activity notStarted = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.carnival_error_carnival_not_started),
                ((TextView) notStarted.findViewById(R.id.bodyTextView)).getText().toString());

        startEngine();
        Activity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        settle();
        assertEquals("News", ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString());
        // onCreateOptionsMenu is called by hand on a RoboMenu so the share item's visibility can
        // be read: "msg-push" is expected shareable, "msg-text" at 248 not.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_item_share).isVisible());
        activity.findViewById(R.id.interactionButton).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        // The VIEW intent was already popped at 235, so this pop is the share menu's chooser,
        // whose EXTRA_INTENT holds the share intent with the URL in its text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://example.com/news"));

        Intent cached = new Intent(app, MessageActivity.class).putExtra(Carnival.EXTRA_MESSAGE_ID, "msg-text");
        // No settle() follows, so "msg-text" is expected to show right after setup, with no
        // interaction button and no share item.
        Activity text = Robolectric.buildActivity(MessageActivity.class, cached).setup().get();
        assertEquals("Welcome", ((TextView) text.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals(View.GONE, text.findViewById(R.id.interactionButton).getVisibility());
        menu = new RoboMenu(text);
        text.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_item_share).isVisible());

        // Changes the extra on the intent used at 223; "msg-none" is expected to resolve to no
        // message, giving the generic error text after settle.
        intent.putExtra(Carnival.EXTRA_MESSAGE_ID, "msg-none");
        Activity missing = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        settle();
        assertEquals(app.getString(R.string.carnival_something_went_wrong),
                ((TextView) missing.findViewById(R.id.bodyTextView)).getText().toString());
    }

    @Test
    public void theFakeCallPlaysItsMediaWhenAcceptedAndEndsWhenDeclinedOrOver() throws Exception {
        // Built straight from JSON with no engine running, so the call screen is tested on its
        // own; "custom" and "notifications" are given as empty values.
        Message message = new Message(new JSONObject()
                .put("id", "msg-call").put("type", Message.TYPE_FAKE_CALL_MESSAGE)
                .put("title", "Alex").put("text", "Mobile").put("card_media_url", "https://media.example/call.mp4")
                .put("custom", new JSONObject()).put("notifications", new org.json.JSONArray()));
        // buildBundle packs the message into extras that the activity reads back when it is set
        // up.
        Intent intent = new Intent(app, FakePhoneCallActivity.class).putExtras(FakePhoneCallActivity.buildBundle(message));

        Activity call = Robolectric.buildActivity(FakePhoneCallActivity.class, intent).setup().get();
        TextView status = call.findViewById(R.id.callStatusTextView);
        assertEquals("Mobile", ((TextView) call.findViewById(R.id.callSubtitleTextView)).getText().toString());
        assertEquals(app.getString(R.string.carnival_call_status_incoming), status.getText().toString());
        // Accepting is expected to switch the status to connected and start the video at
        // card_media_url.
        call.findViewById(R.id.callAcceptButton).performClick();
        ShadowVideoView video = shadowOf((VideoView) call.findViewById(R.id.videoView));
        assertEquals(app.getString(R.string.carnival_call_status_connected), status.getText().toString());
        assertEquals("https://media.example/call.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // The error listener is expected to report the error as handled (true) and show the error
        // status.
        assertTrue(video.getOnErrorListener().onError(null, 1, 0));
        assertEquals(app.getString(R.string.carnival_call_error), status.getText().toString());
        // Completion of the video is expected to finish the activity.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(call.isFinishing());

        // A fresh activity from the same intent is declined without being accepted first, and is
        // expected to finish.
        Activity declined = Robolectric.buildActivity(FakePhoneCallActivity.class, intent).setup().get();
        declined.findViewById(R.id.callDeclineButton).performClick();
        assertTrue(declined.isFinishing());
    }
}
