/*
 * Checks that session events written to shared preferences read back equal, and that stored lines
 * which fail to parse are skipped rather than failing the read. The test adds events to a session
 * and injects four malformed lines under the same preferences key. It then reads back through
 * getEvents and toJson.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedEventsReadBackEqualAndOnesThatDoNotParseAreLeftOut() throws Exception {
        // "nid-7" is the notification id that events without their own are expected to carry at
        // 342.
        Session session = new Session(context, "nid-7");
        session.start();
        session.end();
        SessionEvent impression = new SessionEvent("2001");
        // A quote and a comma in the id, and at 317 in the value, test the quoting of the stored
        // comma-separated line.
        impression.setMessageId("msg-\"1\", b");
        impression.setSessionHash("other-hash");
        session.addEvent(impression);
        CustomEvent custom = new CustomEvent("shop", "a, \"quoted\" value,");
        session.addEvent(custom);

        SharedPreferences prefs = context.getSharedPreferences(Global.PREFS_KEY, Context.MODE_PRIVATE);
        String key = "com.belmenia.sdk.CSV_EVENTS_SET";
        Set<String> stored = new HashSet<String>(prefs.getStringSet(key, null));
        // Start, end and the two added events give four stored lines.
        assertEquals(4, stored.size());
        // These four lines are expected to be skipped: a field that is not a number, an
        // unterminated quote, too few fields and an unknown type.
        stored.add("session,\"1100\",,,\"not a number\",\"h\",\"1\"");
        stored.add("custom,\"shop\",\"unterminated");
        stored.add("custom,\"shop\"");
        stored.add("other,\"x\"");
        prefs.edit().putStringSet(key, stored).commit();

        List<Event> events = session.getEvents();
        assertEquals(4, events.size());
        assertTrue(events.contains(impression));
        assertTrue(events.contains(custom));

        JSONObject json = session.toJson().getJSONObject(Session.JSON_SESSION);
        // toJson splits the events, three under JSON_EVENTS and the custom one under
        // JSON_CUSTOM_EVENTS.
        assertEquals(3, json.getJSONArray(Session.JSON_EVENTS).length());
        assertEquals("a, \"quoted\" value,", json.getJSONArray(Session.JSON_CUSTOM_EVENTS).getJSONObject(0).getString("value"));
        for (int i = 0; i < 3; i++) {
            JSONObject event = json.getJSONArray(Session.JSON_EVENTS).getJSONObject(i);
            // The 2001 event keeps the "other-hash" set at 315, so only the others are checked for
            // the session's hash and notification id.
            if (!event.getString("code").equals("2001")) {
                assertEquals(session.getSessionHash(), event.getString("session_hash"));
                assertEquals("nid-7", event.getString("notification_id"));
            }
        }
    }
}
